// Stand-in for the Sonim device SDK's SentrifyManager: no Sonim device service here, so it only keeps the requested state.
package com.sonimtech.sdk;

import java.util.HashMap;
import java.util.Map;

public class SentrifyManager {
    private static final SentrifyManager instance = new SentrifyManager();

    private final Map<String, ApplicationPrivileges> registered = new HashMap<>();
    private boolean enabled;
    private boolean locationSwitchDisabled;

    public static SentrifyManager getInstance() {
        return instance;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void enableService(boolean enable) {
        enabled = enable;
    }

    public synchronized boolean isPrivilegedApplication(String packageName) {
        return registered.containsKey(packageName);
    }

    public synchronized void registerApplication(ApplicationPrivileges privileges) {
        registered.put(privileges.packageName, privileges);
    }

    public synchronized void DisableLocationSwitchInSettings(boolean disable) {
        locationSwitchDisabled = disable;
    }
}
