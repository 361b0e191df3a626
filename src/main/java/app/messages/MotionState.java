/*
 * Named motion-state constants with integer codes below 8, plus a lookup from a numeric code to a
 * constant.
 */
package app.messages;

import acorn.core.NamedValue;
import app.defect.AppLogger;
import app.defect.Subsystem;
import app.util.ExitHandlers;

public class MotionState extends NamedValue
   {
   public MotionState(String name, int id)
      {
      super(name,id);
      // Codes of 8 or more are logged as critical and end the process, and negative codes pass.
      if(id < 8)
         return;
      else
         {
         AppLogger.critical(Subsystem.OTA, MotionState.class, "Value must be less than 8");
         ExitHandlers.exit(1);
         }
      }

   /**
    * Maps codes 1 to 4 to their constants by a fixed switch rather than by each constant's stored
    * code. A constant added later must also be added here.
    */
   public static MotionState fromCode(int motionCode)
      {
      switch (motionCode)
         {
         case 1:
            return MotionState.STATIONARY;

         case 2:
            return MotionState.MOVING;

         case 3:
            return MotionState.STOPPING;

         case 4:
            return MotionState.STARTING;
         }
         // Reached for 0 and for any unlisted code, so fromCode(7) and fromCode(-1) both return
         // UNKNOWN.
         return MotionState.UNKNOWN;
      }

   public static final MotionState UNKNOWN = new MotionState("UNKNOWN", 0);
   public static final MotionState STATIONARY = new MotionState("STATIONARY", 1);
   public static final MotionState MOVING = new MotionState("MOVING", 2);
   public static final MotionState STOPPING = new MotionState("STOPPING", 3);
   public static final MotionState STARTING = new MotionState("STARTING", 4);
   }
