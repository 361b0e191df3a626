/*
 * Twelve public constants hold fixed values, and reset copies each one into the registry under its
 * own short key through the matching typed put call. The class is a static holder with a private
 * constructor, so callers use the constants directly or call reset.
 */
package app.sensors;

import app.registry.Registry;

/**
 * Default values of the driving policy's prompt, alert and timeout settings. reset writes them at
 * the lowest priority, so only values that no user or server set are put back.
 */
public final class DefaultGuardianHost {
    public static final boolean ALERT_BEEP = true;
    public static final int EOD_DELAY = 60;
    public static final int SPEED_PROMPT_THRESHOLD = 10;
    public static final int STOP_TIMEOUT = 180;
    public static final int PASSENGER_CALL_TIMEOUT = 30;
    public static final int EOD_BACKOFF = 300;
    public static final int NOTIFY_BLOCK_SECONDS = 5;
    public static final int PROMPT_STYLE = 0;
    public static final int PLUGIN_NOTIFY_TIMEOUT = 10;
    public static final int PIST_DELAY = 5;
    public static final int SECONDARY_BT_TIMEOUT = 30;
    public static final String AUTO_REPLY_MESSAGE = "I'm driving right now and will reply when I can.";

    private DefaultGuardianHost() {
    }

    /**
     * Writes all twelve keys in one pass, each exactly once, with the same priority 1 on every
     * write.
     */
    public static void reset() {
        Registry registry = Registry.getInstance();
        // The key strings are the only link between a constant and its registry entry, so a
        // mistyped key writes a separate, unrelated entry, and the intended key keeps its old
        // value.
        registry.putBooleanWithPriority("PDAB", ALERT_BEEP, 1);
        registry.putIntWithPriority("PDEDBT", EOD_DELAY, 1);
        registry.putIntWithPriority("PDSPBT", SPEED_PROMPT_THRESHOLD, 1);
        registry.putIntWithPriority("PDSTOBT", STOP_TIMEOUT, 1);
        registry.putIntWithPriority("PDPCT", PASSENGER_CALL_TIMEOUT, 1);
        registry.putIntWithPriority("EBT", EOD_BACKOFF, 1);
        registry.putIntWithPriority("NBST", NOTIFY_BLOCK_SECONDS, 1);
        registry.putIntWithPriority("PDST", PROMPT_STYLE, 1);
        registry.putIntWithPriority("PLNT", PLUGIN_NOTIFY_TIMEOUT, 1);
        registry.putIntWithPriority("PIST", PIST_DELAY, 1);
        registry.putIntWithPriority("PDSECBT", SECONDARY_BT_TIMEOUT, 1);
        registry.putStringWithPriority("PDARM", AUTO_REPLY_MESSAGE, 1);
    }
}
