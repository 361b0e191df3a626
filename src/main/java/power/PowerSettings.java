package power;

import android.content.Context;
import android.os.PowerManager;

import com.drarotec.policy.application.CogApplication;

/**
 * The app's power settings as the system holds them.
 */
public abstract class PowerSettings {

    /** True when the system leaves this app out of battery optimisation. */
    public static boolean isBatteryOptimizationOff() {
        Context context = CogApplication.getApplication();
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return manager != null && manager.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
