/*
 * Seeds registry defaults at startup. It moves the stored current start time into the last start
 * time and stamps the current server time. It stores an account id only once, then creates
 * persisted config values whose defaults are empty JSON objects or arrays.
 */
package acorn.core;

import app.registry.PersistedValue;
import app.registry.Registry;
import platform.OsVersionHelper;

public abstract class DefaultConfigs {
    /** Store all defaults here. */
    static void initDefaults() {
        // Save initial start times to the registry
        PersistedValue lastAppStartTime = new PersistedValue("lastStartTimeMs", new PersistedValue("currentStartTimeMs", 0L).getLong());
        // The previous currentStartTimeMs is read above before this value is saved, which is what
        // lets lastStartTimeMs carry the prior start time.
        PersistedValue currentAppStartTime = new PersistedValue("currentStartTimeMs", SessionUtils.getServerTimeMillis(), true, true);
        currentAppStartTime.save();

        // Saves the Big Account ID if none is stored yet
        if(!Registry.getInstance().contains("bigAccountId")){
            // Written and persisted only when the key is absent, so an id already stored is never
            // replaced.
            Registry.getInstance().putString("bigAccountId", OsVersionHelper.getBigAccountId());
            Registry.getInstance().persist("bigAccountId");
        }

        PersistedValue fltCtx = new PersistedValue("FluxCfg", "{}", true);

        PersistedValue bubblesCfg = new PersistedValue("BubblesCfg", "{}", true);

        PersistedValue spotsCfg = new PersistedValue("SpotsCfg", "{}", true);

        PersistedValue circlesCfg = new PersistedValue("CirclesCfg", "[]", true);

        PersistedValue driverCfg = new PersistedValue("DriverCfg", "{}", true);


        PersistedValue histog = new PersistedValue("DriverCfg", "{}", true);


    }
}
