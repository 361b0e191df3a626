/*
 * Two-valued YES/NO constant type built on MessageOrigin, passed as the first message flag.
 */
package app.messages;

import acorn.core.NamedValue;

class YesNoToggle extends MessageOrigin
   {
   YesNoToggle(String name)
      {
      super(name);
      }

   public static final YesNoToggle YES = new YesNoToggle("YES");
   public static final YesNoToggle NO = new YesNoToggle("NO");
   }
