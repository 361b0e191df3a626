/*
 * Three-valued flag constants (UNKNOWN, YES, NO) with integer codes. The constructor logs and ends
 * the process for a code of 8 or more.
 */
package app.messages;

import acorn.core.NamedValue;
import app.defect.AppLogger;
import app.defect.Subsystem;
import app.util.ExitHandlers;

public class TriStateFlag2 extends NamedValue
   {
   public static final TriStateFlag2 UNKNOWN = new TriStateFlag2("UNKNOWN", 0);
   public static final TriStateFlag2 YES = new TriStateFlag2("YES", 1);
   public static final TriStateFlag2 NO = new TriStateFlag2("NO", 2);

   public TriStateFlag2(String name, int id)
      {
      super(name, id);
         // Only codes of 8 or more are rejected, so negative codes are accepted.
         if(id >= 8)
         {
            AppLogger.critical(Subsystem.OTA, TriStateFlag2.class, "Value must be less than 8");
            ExitHandlers.exit(1);
         }

      }
   }
