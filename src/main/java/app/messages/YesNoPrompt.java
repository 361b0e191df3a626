/*
 * Two-valued YES/NO constant type, passed to message flags as the ecn or prompt setting.
 */
package app.messages;

import acorn.core.NamedValue;

public class YesNoPrompt extends NamedValue
   {
   YesNoPrompt(String name)
      {
      super(name);
      }

   public static final YesNoPrompt YES = new YesNoPrompt("YES");
   public static final YesNoPrompt NO = new YesNoPrompt("NO");
   }
