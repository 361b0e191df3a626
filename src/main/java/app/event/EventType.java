/*
 * Fixed set of named event types, each with an integer code. The private constructor limits
 * instances to the constants declared here. The codes are not contiguous: 1, 2 and 8 through 14
 * are not assigned.
 */
package app.event;

import acorn.core.NamedValue;

public class EventType extends NamedValue {
    public static final EventType UNKNOWN = new EventType("EVT-UNKNOWN", 0);
    public static final EventType BACKLIGHT_ON = new EventType("EVT-BACKLIGHT-ON", 3);
    public static final EventType BACKLIGHT_OFF = new EventType("EVT-BACKLIGHT-OFF", 4);
    public static final EventType TEXT_IN = new EventType("EVT-TEXT-IN", 5);
    public static final EventType TEXT_OUT = new EventType("EVT-TEXT-OUT", 6);
    /**
     * Its name uses underscores, unlike the hyphenated names, so lookups by name must use this
     * exact string.
     */
    public static final EventType TALK_TIME = new EventType("EVT_TALK_TIME", 7);
    public static final EventType DRIVE_LOCATION = new EventType("EVT-DRIVE-LOCATION", 15);
    public static final EventType HARD_BRAKING = new EventType("EVT-HARD-BRAKING", 16);
    public static final EventType ROLL_OVER = new EventType("EVT-ROLL-OVER", 17);
    public static final EventType SOS_ALERT = new EventType("EVT-SOS-ALERT", 18);
    public static final EventType ASSOCIATE_DEVICE = new EventType("EVT-ASSOCIATE-DEVICE", 19);
    public static final EventType DISASSOCIATE_DEVICE = new EventType("EVT-DISASSOCIATE-DEVICE", 20);
    public static final EventType HARD_ACCELERATING = new EventType("EVT-HARD-ACCELERATING", 21);
    /**
     * The left and right cornering names mix a hyphen and an underscore in the same string.
     */
    public static final EventType HARD_LEFT_CORNERING = new EventType("EVT-HARD-LEFT_CORNERING", 22);
    public static final EventType HARD_RIGHT_CORNERING = new EventType("EVT-HARD-RIGHT_CORNERING", 23);
    public static final EventType HARD_CORNERING = new EventType("EVT-HARD-CORNERING", 24);
    public static final EventType EXCESSIVE_FORCE = new EventType("EVT-EXCESSIVE-FORCE", 25);


    private EventType(String name, int ordinal) {
        super(name, ordinal);
    }
}
