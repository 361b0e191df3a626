/*
 * Three fixed conformance levels: UNMANAGED 0, CONFORMANT 1 and NONCONFORMANT 2. The private
 * constructor allows no others, and a value of 8 or more is logged as critical before
 * ExitHandlers.exit(1) is called.
 */
package app.messages;

import acorn.core.NamedValue;
import app.defect.AppLogger;
import app.defect.Subsystem;
import app.util.ExitHandlers;

public class ConformanceLevel extends NamedValue {

   public static final ConformanceLevel UNMANAGED = new ConformanceLevel("UNMANAGED", 0);
   public static final ConformanceLevel CONFORMANT = new ConformanceLevel("CONFORMANT", 1);
   public static final ConformanceLevel NONCONFORMANT = new ConformanceLevel("NONCONFORMANT", 2);


   private ConformanceLevel(String name, int value) {
      super(name, value);
      if(value >= 8) {
         AppLogger.critical(Subsystem.OTA, ConformanceLevel.class, "Value must be less than 8");
         ExitHandlers.exit(1);
      }

   }
}
