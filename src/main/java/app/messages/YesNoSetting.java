/*
 * A YES and NO pair of named values; only code in this package can construct others.
 */
package app.messages;

import acorn.core.NamedValue;

public class YesNoSetting extends NamedValue {

   public static final YesNoSetting YES = new YesNoSetting("YES");
   public static final YesNoSetting NO = new YesNoSetting("NO");


   YesNoSetting(String name) {
      super(name);
   }
}
