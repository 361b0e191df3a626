/*
 * Named permission-state constants with integer codes. The constructor ends the process if a code
 * is 8 or more; negative codes are not rejected.
 */
package app.messages;

import acorn.core.NamedValue;
import app.defect.AppLogger;
import app.defect.Subsystem;
import app.util.ExitHandlers;

public class PermissionState extends NamedValue
   {
   public PermissionState(String name, int id)
      {
      super(name,id);
      // The constants below are created during class loading, so one with a code of 8 or more
      // would stop the process at that point.
      if(id >= 8)
         {
         AppLogger.critical(Subsystem.OTA, PermissionState.class, "Value must be less than 8");
         ExitHandlers.exit(1);
         }
      }

   public static final PermissionState UNKNOWN = new PermissionState("UNKNOWN", 0);
   public static final PermissionState ALLOWED = new PermissionState("ALLOWED", 1);
   public static final PermissionState DENIED = new PermissionState("DENIED", 2);
   public static final PermissionState RESTRICTED = new PermissionState("RESTRICTED", 3);
   public static final PermissionState NOTREQUIRED = new PermissionState("NOTREQUIRED", 4);
   }
