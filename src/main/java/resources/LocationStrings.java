package resources;

import com.drarotec.policy.R;

/** Texts of the platform library's notification channel. */
public abstract class LocationStrings {
    public static final int CHANNEL_NAME = R.string.acorn_channel_name;
    public static final int CHANNEL_DESCRIPTION = R.string.acorn_channel_description;
}
