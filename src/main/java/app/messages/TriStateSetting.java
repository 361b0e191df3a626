/*
 * Three-valued setting: UNKNOWN 0, YES 1 and NO 2. The public constructor accepts other values
 * below 8; at 8 or more it logs a critical error and calls ExitHandlers.exit(1).
 */
package app.messages;

import acorn.core.NamedValue;
import app.defect.AppLogger;
import app.defect.Subsystem;
import app.util.ExitHandlers;

public class TriStateSetting extends NamedValue {

   public static final TriStateSetting UNKNOWN = new TriStateSetting("UNKNOWN", 0);
   public static final TriStateSetting YES = new TriStateSetting("YES", 1);
   public static final TriStateSetting NO = new TriStateSetting("NO", 2);


   public TriStateSetting(String name, int value) {
      super(name, value);
      if(value >= 8) {
         AppLogger.critical(Subsystem.OTA, TriStateSetting.class, "Value must be less than 8");
         ExitHandlers.exit(1);
      }

   }
}
