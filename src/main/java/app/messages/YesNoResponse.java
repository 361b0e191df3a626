/*
 * Two-valued YES/NO constant type used as a message-flag and response setting.
 */
package app.messages;

import acorn.core.NamedValue;

public class YesNoResponse extends NamedValue
   {
   YesNoResponse(String name)
      {
      super(name);
      }

   public static final YesNoResponse YES = new YesNoResponse("YES");
   public static final YesNoResponse NO = new YesNoResponse("NO");
   }
