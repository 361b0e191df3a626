package app.policy.curtain;

import android.app.Activity;
import android.content.Intent;

import com.drarotec.policy.screen.CogCurtainScreen;

/**
 * Raises the curtain screen from an activity.
 */
public final class CurtainLauncher {
    private CurtainLauncher() {
    }

    /**
     * Starts the curtain screen over the activity, then runs onShown, if given. Without animate the
     * screen appears at once, with no transition.
     */
    public static void show(Activity activity, Runnable onShown, boolean animate) {
        activity.startActivity(new Intent(activity, CogCurtainScreen.class));
        if (!animate) {
            activity.overridePendingTransition(0, 0);
        }
        if (onShown != null) {
            onShown.run();
        }
    }
}
