package resources;

import com.drarotec.policy.R;

/** Icons of the platform library's notifications and dialogs. */
public abstract class IconResources {
    public static final int ICON = R.drawable.ic_launcher;
}
