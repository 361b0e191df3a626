/*
 * Declares the callbacks a call consumer implements: notification hooks for contacts, incoming
 * calls, values, status, slot and lifecycle changes, plus three queries (shouldIntercept,
 * isAvailable, isReady) whose boolean answer goes back to the caller. The two nested classes are
 * value holders with package-private constructors, so only code in app.solrarix can build the
 * CallDetails and CallInfo objects handed to onCallDetails and onCallInfo. Both keep every field
 * final and expose getters only, so a received object cannot be changed by the implementer.
 */
package app.solrarix;

public interface CallSink {
    void onContactEvent(String first, String second, boolean flag);
    void onIncomingEvent(String first, String second, boolean flag);
    void onCallInfo(CallInfo info);
    void onValueReceived(String key, int value);
    void onStatusChanged(boolean flag);
    void onConnectionChanged(boolean connected);
    void onAvailabilityChanged(boolean available);
    void onVisibilityChanged(boolean visible);
    void onCleared();
    void onRefreshed();
    void onSlotChanged(int slot, boolean flag);
    void onEnabledChanged(boolean enabled);
    void onActiveChanged(boolean active);
    void onDismissed();
    void onIdentifierReceived(String identifier);
    void onTextReceived(String text);
    void onCallEnded();
    void onSensorsStarted();
    void onExpired();
    void onOpened();
    void onStarted();
    void onStopped();
    /**
     * One of the three members that return a decision rather than just receiving a notification.
     */
    boolean shouldIntercept(boolean flag, int value);
    boolean isAvailable();
    boolean isReady();
    /**
     * Receives the active, held and muted snapshot defined in CallDetails below.
     */
    void onCallDetails(CallDetails details);
    void onPolicyApplied(PolicyBase policy);
    /**
     * Immutable snapshot of the active, held and muted flags, passed whole to onCallDetails.
     */
    class CallDetails {
        final private boolean active;
        final private boolean held;
        final private boolean muted;

        /**
         * Package-private, so implementers of the interface can read a CallDetails but not create
         * one.
         */
        CallDetails(boolean active, boolean held, boolean muted) {
            this.active = active;
            this.held = held;
            this.muted = muted;
        }

        /**
         * The getters are positional: getFirstFlag returns active, getSecondFlag held and
         * getThirdFlag muted.
         */
        public boolean getSecondFlag() {
            return held;
        }

        public boolean getThirdFlag() {
            return muted;
        }

        public boolean getFirstFlag() {
            return active;
        }
    }
    /**
     * Immutable display settings passed to onCallInfo.
     */
    class CallInfo {
    final private String title;
    final private String subtitle;
    final private boolean ongoing;
    final private String extra;
    /**
     * Which edge the edge field names; the constructor takes it as its third-to-last argument.
     */
    public enum CallEdge { TOP, BOTTOM}
    final private CallEdge edge;
    final private String ringtone;
    final private boolean urgent;
    final private String header;
    final private String footer;
    final private String message;
    final private boolean vibrate;
    final private String sound;
    final private boolean repeat;
    final private String pattern;
    final private boolean silent;
    final private String extraInfo;
    final private String tag;
    final private boolean sticky;
    final private boolean autoClose;
    final private boolean prominent;
    final private boolean showIcon;
    final private String caption;
    final private String note;
    final private boolean dismissable;
    final private boolean cancelable;
        /**
         * The 25 parameters come in an order unlike the field declarations, for example ongoing
         * first and title second while title is declared first. Many neighbouring parameters share
         * a type (String or boolean), so a swapped pair still compiles; callers must follow this
         * parameter list exactly.
         */
        CallInfo(boolean ongoing, String title, String subtitle, String extra, boolean urgent,
                 String ringtone, boolean vibrate, String header, String footer, String caption,
                 boolean sticky, String note, boolean silent, boolean showIcon, boolean autoClose,
                 String message, String pattern, boolean repeat, String tag,
                 boolean dismissable, String sound, boolean cancelable, CallEdge edge,
                 boolean prominent, String extraInfo) {
            this.ongoing = ongoing;
            this.title = title;
            this.subtitle = subtitle;
            this.extra = extra;
            this.urgent = urgent;
            this.ringtone = ringtone;
            this.vibrate = vibrate;
            this.header = header;
            this.footer = footer;
            this.caption = caption;
            this.sticky = sticky;
            this.note = note;
            this.silent = silent;
            this.showIcon = showIcon;
            this.autoClose = autoClose;
            this.message = message;
            this.pattern = pattern;
            this.repeat = repeat;
            this.tag = tag;
            this.dismissable = dismissable;
            this.sound = sound;
            this.cancelable = cancelable;
            this.edge = edge;
            this.prominent = prominent;
            this.extraInfo = extraInfo;
        }

        public CallEdge getEdge() { return edge; }

        /**
         * Positional getters: getFirstFlag returns silent, getSecondFlag showIcon and getThirdFlag
         * autoClose.
         */
        public boolean getSecondFlag() { return showIcon; }

        public boolean getThirdFlag() {   return autoClose; }

        public boolean isRepeat() {
            return repeat;
        }

        public boolean isDismissable() {
            return dismissable;
        }

        public boolean isCancelable() {
            return cancelable;
        }

        public boolean getFirstFlag() {
            return silent;
        }

        public String getTag() {
            return tag;
        }

        public String getPattern() {
            return pattern;
        }

        public String getSound() {
            return sound;
        }

        public boolean isVibrate() {
            return vibrate;
        }

        public String getHeader() {
            return header;
        }

        public String getFooter() {
            return footer;
        }

        public String getMessage() {
            return message;
        }

        public boolean isUrgent() {
            return urgent;
        }

        public String getRingtone() {
            return ringtone;
        }

        public boolean isProminent() {
            return prominent;
        }

        public String getExtraInfo() {
            return extraInfo;
        }

        public boolean isSticky() {
            return sticky;
        }

        public boolean isOngoing() {
            return ongoing;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }
    }
}
