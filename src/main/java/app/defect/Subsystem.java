/*
 * Defines the logging subsystems as named values, each numbered in declaration order and
 * registered under its lower-cased name in a shared static map. Each construction updates that
 * map, a running number and the longest name length, so lookup by name, the count and padded name
 * output all read state built while the constants are created.
 */
package app.defect;

import acorn.core.NamedValue;
import app.errors.DuplicateSubsystemException;

import java.util.HashMap;

public class Subsystem extends NamedValue {
    /**
     * Declared before the constants so the map and counters exist before any constant is created,
     * since static initialisers run in text order.
     */
    private static final HashMap registry = new HashMap();
    private static int maxNameLength = 0;
    private static int subsystemCount = 0;
    public static final Subsystem TRACE = new Subsystem("TRACE");
    public static final Subsystem MAIN = new Subsystem("MAIN");
    public static final Subsystem GPS = new Subsystem("GPS");
    public static final Subsystem ALGORITHM = new Subsystem("ALGORITHM");
    public static final Subsystem TRANSPORT = new Subsystem("TRANSPORT");
    public static final Subsystem TIME = new Subsystem("TIME");
    public static final Subsystem METRICS = new Subsystem("METRICS");
    public static final Subsystem COMMS = new Subsystem("COMMS");
    public static final Subsystem CENG = new Subsystem("CENG");
    public static final Subsystem TASK = new Subsystem("TASK");
    public static final Subsystem LOGMGR = new Subsystem("LOGMGR");
    public static final Subsystem REGISTRY = new Subsystem("REGISTRY");
    public static final Subsystem ACORN = new Subsystem("ACORN");
    public static final Subsystem OTA = new Subsystem("OTA");
    public static final Subsystem PUSH = new Subsystem("PUSH");
    public static final Subsystem RES = new Subsystem("RES");
    public static final Subsystem DRIVE = new Subsystem("DRIVE");
    public static final Subsystem SENSOR = new Subsystem("SENSOR");
    public static final Subsystem TELEM = new Subsystem("TELEM");
    public static final Subsystem SYSEVT = new Subsystem("SYSEVT");
    public static final Subsystem REGIONS = new Subsystem("REGIONS");
    public static final Subsystem OBD = new Subsystem("OBD");
    public static final Subsystem CPULOCK = new Subsystem("CPULOCK");
    public static final Subsystem BLUETOOTH = new Subsystem("BLUETOOTH");
    public static final Subsystem ACCELEROMETER = new Subsystem("ACCELEROMETER");
    public static final Subsystem VEHICLE_FRAME = new Subsystem("VEHICLE_FRAME");
    public static final Subsystem ACCEL_VIN = new Subsystem("ACCEL_VIN");
    public static final Subsystem ACCEL_VOUT = new Subsystem("ACCEL_VOUT");
    public static final Subsystem ACTMGR = new Subsystem("ACTMGR");
    public static final Subsystem BSAFE = new Subsystem("BSAFE");
    public static final Subsystem HTTP = new Subsystem("HTTP");
    public static final Subsystem TELEPHONY = new Subsystem("TELEPHONY");
    public static final Subsystem CONFIG = new Subsystem("CONFIG");
    public static final Subsystem COGOBEACON = new Subsystem("COGOBEACON");
    public static final Subsystem DFU = new Subsystem("DFU");
    public static final Subsystem AUDIO = new Subsystem("AUDIO");

    protected Subsystem(String name) {
        // Each instance takes the current count as its number, so TRACE gets 0, MAIN 1, and so on.
        super(name, subsystemCount++);
        // Names clash regardless of case, so a second "gps" fails even though it differs from
        // "GPS".
        if (registry.containsKey(this.getName().toLowerCase())) {
            throw new DuplicateSubsystemException(this.getName().toLowerCase());
        }
        registry.put(this.getName().toLowerCase(), this);
        if (name.length() > maxNameLength) {
            maxNameLength = name.length();
        }
    }

    /**
     * Lookup ignores case; an unregistered name yields null.
     */
    static Subsystem findByName(String name) {
        return (Subsystem)registry.get(name.toLowerCase());
    }

    /**
     * Counts registered names, which grows if a subclass constructs further subsystems after these
     * constants.
     */
    static int count() {
        return registry.size();
    }

    /**
     * Pads the name with spaces to the longest registered length: left true puts the name first,
     * and false puts the spaces first, giving right alignment.
     */
    String pad(boolean left) {
        StringBuilder buffer = new StringBuilder();
        // For example, with 13 characters the longest among these constants (ACCELEROMETER), GPS
        // gets 10 spaces, while the longest name gets none because the loop stops at zero.
        int length = maxNameLength - this.getName().length();
        if (!left) {
            while (length-- != 0) {
                buffer.append(' ');
            }
        }
        buffer.append(this.getName());
        if (left) {
            while (length-- != 0) {
                buffer.append(' ');
            }
        }
        return buffer.toString();
    }
}
