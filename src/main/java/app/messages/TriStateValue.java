/*
 * Three-valued value: UNKNOWN 0, YES 1 and NO 2. The public constructor accepts other values below
 * 8; a value of 8 or more is logged as critical before ExitHandlers.exit(1) is called.
 */
package app.messages;

import acorn.core.NamedValue;
import app.defect.AppLogger;
import app.defect.Subsystem;
import app.util.ExitHandlers;

public class TriStateValue extends NamedValue {

   public static final TriStateValue UNKNOWN = new TriStateValue("UNKNOWN", 0);
   public static final TriStateValue YES = new TriStateValue("YES", 1);
   public static final TriStateValue NO = new TriStateValue("NO", 2);


   public TriStateValue(String name, int value) {
      super(name, value);
      if(value >= 8) {
         AppLogger.critical(Subsystem.OTA, TriStateValue.class, "Value must be less than 8");
         ExitHandlers.exit(1);
      }

   }

   /**
    * Maps 1 to YES and 2 to NO; any other number, such as 0, 5 or -1, gives UNKNOWN.
    */
   public static TriStateValue fromInt(int value) {
      TriStateValue result;
      switch(value) {
      case 1:
         result = YES;
         break;
      case 2:
         result = NO;
         break;
      default:
         result = UNKNOWN;
      }

      return result;
   }
}
