/*
 * Fixed endpoint path strings for messages, compared as named constants.
 */
package app.messages;

import acorn.core.NamedValue;

public class EndpointPath extends NamedValue
   {
   protected EndpointPath(String endPoint)
      {
      super(endPoint);
      }

   public static final EndpointPath CE_PATH = new EndpointPath("/K/j/ce");
   public static final EndpointPath PE_PATH = new EndpointPath("/A/j/pe");
   public static final EndpointPath REF_PATH = new EndpointPath("/r/j/ref");
   /**
    * Used by messages that build their whole path themselves.
    */
   public static final EndpointPath EMPTY_PATH = new EndpointPath("");
   }
