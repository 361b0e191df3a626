/*
 * Maps each view of the firmware update screen to its generated resource id for code outside the
 * app package.
 */
package res;

import com.drarotec.policy.R;

/**
 * Ids of the views in the firmware update layout.
 */
public abstract class ViewIds {
    public static final int statusText = R.id.statusText;
    public static final int totalProgressBar = R.id.totalProgressBar;
    public static final int totalText = R.id.totalText;
    public static final int partProgressBar = R.id.partProgressBar;
    public static final int partText = R.id.partText;
    /**
     * Speed and average speed each pair a progress bar with a text, as total and part progress do.
     */
    public static final int speedProgressBar = R.id.speedProgressBar;
    public static final int speedText = R.id.speedText;
    public static final int avgSpeedProgressBar = R.id.avgSpeedProgressBar;
    public static final int avgSpeedText = R.id.avgSpeedText;
    public static final int abortButton = R.id.abortButton;
    public static final int closeButton = R.id.closeButton;
}
