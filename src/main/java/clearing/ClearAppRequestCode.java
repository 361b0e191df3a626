package clearing;

/** Why the app's data is to be cleared: the agent asked, the agent was uninstalled, or unknown. */
public enum ClearAppRequestCode {
    ANCHOR_APP,
    ANCHOR_APP_UN_INSTALLED,
    UNKNOWN
}
