/*
 * Named interrupt-cause constants, each carrying an integer code. The constructor stops the
 * process if a code is 8 or more.
 */
package app.messages;

import acorn.core.NamedValue;
import app.defect.AppLogger;
import app.defect.Subsystem;
import app.util.ExitHandlers;

public class InterruptCause extends NamedValue
   {
   public InterruptCause(String name, int interruptId)
      {
      super(name, interruptId);
      // Only the upper bound is checked, so negative codes are accepted.
      if(interruptId < 8)
         return;
      else
         {
         AppLogger.critical(Subsystem.OTA, InterruptCause.class, "Value must be less than 8");
         // The constants below are built during class initialization. A bad code there would stop
         // the process as soon as the class loads.
         ExitHandlers.exit(1);
         }
      }

   public static final InterruptCause UNKNOWN= new InterruptCause("UNKNOWN",0);
   public static final InterruptCause INTERRUPT = new InterruptCause("INTERRUPT", 1);
   public static final InterruptCause CLEARED= new InterruptCause("CLEARED", 2);
   public static final InterruptCause SECURITY = new InterruptCause("SECURITY", 3);
   public static final InterruptCause EOD_ABUSED = new InterruptCause("EOD_ABUSED", 4);
   public static final InterruptCause OBD = new InterruptCause("OBD", 5);
   }
