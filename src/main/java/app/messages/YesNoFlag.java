/*
 * Two named instances, YES and NO, with a package-private constructor.
 */
package app.messages;

import acorn.core.NamedValue;

public class YesNoFlag extends NamedValue {

   public static final YesNoFlag YES = new YesNoFlag("YES");
   public static final YesNoFlag NO = new YesNoFlag("NO");


   YesNoFlag(String name) {
      super(name);
   }
}
