/*
 * Three-valued flag: UNKNOWN 0, YES 1 and NO 2. The public constructor accepts other values below
 * 8; a value of 8 or more is logged as critical before ExitHandlers.exit(1) is called.
 */
package app.messages;

import acorn.core.NamedValue;
import app.defect.AppLogger;
import app.defect.Subsystem;
import app.util.ExitHandlers;

public class TriStateFlag extends NamedValue {

   public static final TriStateFlag UNKNOWN = new TriStateFlag("UNKNOWN", 0);
   public static final TriStateFlag YES = new TriStateFlag("YES", 1);
   public static final TriStateFlag NO = new TriStateFlag("NO", 2);


   public TriStateFlag(String name, int value) {
      super(name, value);
      if(value >= 8) {
         AppLogger.critical(Subsystem.OTA, TriStateFlag.class, "Value must be less than 8");
         ExitHandlers.exit(1);
      }

   }

   /**
    * Maps 1 to YES and 2 to NO; any other number, such as 0, 3 or -1, gives UNKNOWN.
    */
   public static TriStateFlag fromInt(int value) {
      TriStateFlag flag;
      switch(value) {
      case 1:
         flag = YES;
         break;
      case 2:
         flag = NO;
         break;
      default:
         flag = UNKNOWN;
      }

      return flag;
   }
}
