package app.platform;

/**
 * What the phone platform reports about calls.
 */
public final class Platform {
    private Platform() {
    }

    /**
     * Whether the far end answering an outgoing call arrives as an event of its own. Android's call
     * states go from idle straight to off-hook, so an outgoing call counts as answered once it starts.
     */
    public static boolean isAvailable() {
        return false;
    }
}
