/*
 * Two-valued YES/NO constant type, passed as a message's API-version flag setting.
 */
package app.messages;

import acorn.core.NamedValue;

public class YesNoSetting2 extends NamedValue
   {
   YesNoSetting2(String name)
      {
      super(name);
      }

   public static final YesNoSetting2 YES = new YesNoSetting2("YES");
   public static final YesNoSetting2 NO = new YesNoSetting2("NO");
   }
