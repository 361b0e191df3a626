/*
 * Two-valued YES/NO constant type. Its private constructor means these are the only two instances.
 */
package app.messages;

import acorn.core.NamedValue;

public class YesNoIndicator extends NamedValue
   {
   private YesNoIndicator(String name)
      {
      super(name);
      }

   public static final YesNoIndicator YES = new YesNoIndicator("YES");
   public static final YesNoIndicator NO = new YesNoIndicator("NO");
   }
