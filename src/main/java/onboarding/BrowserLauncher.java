package onboarding;

import android.app.Activity;
import android.content.Intent;

import com.drarotec.policy.screen.CogMainActivity;

/**
 * Leaves an enrollment wizard for the main screen's browser page, where the activation starts over.
 */
public abstract class BrowserLauncher {
    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, CogMainActivity.class).setAction("com.aegismobility.action.ONBOARD");
        activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }
}
