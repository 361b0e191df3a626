/*
 * Applies device-level location and app-protection settings through the vendor SDK manager when
 * this task opens, and keeps them current afterwards. On open it subscribes to two persisted
 * flags, turns the SDK service on if needed, locks or unlocks the Settings location switch, and
 * registers uninstall and do-not-kill privileges. The flag listeners redo the matching step when a
 * value changes. A SonimPolicyMessage from LocationSettingsMonitor, which reads the same persisted
 * key, can also lock the switch. The switch is locked only when the flag is set and location mode
 * is neither off nor battery saving.
 */
package app.location;

import android.content.Context;
import android.provider.Settings;

import com.sonimtech.sdk.ApplicationPrivileges;
import com.sonimtech.sdk.SentrifyManager;

import app.defect.AppLogger;
import app.defect.Subsystem;

import messages.SonimPolicyMessage;

import app.registry.PersistedValue;
import app.registry.RegistryListener;

import app.task.ManagedTask;
import app.task.Message2;
import app.task.TaskId;

import app.tasks2.AgsTask;

/**
 * Task that applies the Sonim Sentrify settings: locks the location switch in the
 * Settings app and keeps the app from being uninstalled or killed.
 *
 */
public class SentrifyPolicy extends ManagedTask {

    private AppLogger _log = new AppLogger(Subsystem.MAIN);
    private PersistedValue _disableLocationSwitch;

    private Context _context = null;

    public SentrifyPolicy(Context context) {
        super(AgsTask.SONIM_POLICY);
        _disableLocationSwitch = new PersistedValue("PSLGE", false);
        _context = context;
    }

    @Override
    protected void handleUnknownMessage(TaskId source, Message2 message) {
        if (message instanceof SonimPolicyMessage) {
            // Message from LocationSettingsMonitor.
            boolean enforced = ((SonimPolicyMessage) message).disableLocationSwitch;
            // Only a true value acts; a message with the flag false leaves the switch as it is.
            if (enforced) {
                _sentrify.DisableLocationSwitchInSettings(true);
            }
        }
    }

    @Override
    public boolean isOpen() {
        boolean opened = super.isOpen();

        // All setup runs only when the base task reports open, and it runs again on every such
        // call.
        if (opened) {
            _disableLocationSwitch.addListener(getTaskId(), _locationModeListener);
            _noUninstall.addListener(getTaskId(), _uninstallListener);

            if (!_sentrify.isEnabled()) {
                _sentrify.enableService(true);
            }

            // This check only logs and changes nothing.
            if (_sentrify.isPrivilegedApplication("com.aegismobility.guardian")) {
                _log.debug(this, "com.aegismobility.guardian is a Sentrify privileged app");
            } else {
                _log.debug(this, "com.aegismobility.guardian is NOT a Sentrify privileged app");
            }

            boolean blockDisableLocation = _disableLocationSwitch.booleanValue();
            boolean shouldTurnOffLocation = false;

            // If the setting cannot be read, the default 0 and the unlock decision stay in force.
            int locationModeConfig = 0;
            try {
                locationModeConfig =
                        Settings.Secure.getInt(
                                _context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                // Example: mode off or battery saving gives false whatever the flag; high accuracy
                // with the flag true gives true.
                if (locationModeConfig == Settings.Secure.LOCATION_MODE_OFF
                        || locationModeConfig == Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
                    // With a hard off, we should not disable switch input ...
                    shouldTurnOffLocation = false;
                } else {
                    shouldTurnOffLocation = blockDisableLocation;
                }
            } catch (Settings.SettingNotFoundException snf) {
                // PASS - same value as default, so this should indeed be excepted (ignored).
            }
            _sentrify.DisableLocationSwitchInSettings(shouldTurnOffLocation);

            // Do-not-kill is always requested, while no-uninstall follows its persisted flag.
            _privileges.setNoUninstall(_noUninstall.booleanValue());
            _privileges.setDoNotKill(true);
            _sentrify.registerApplication(_privileges);
        }
        return opened;
    }

    @Override
    public boolean close(boolean forceClose) {
        // Returns what the base close reported in both branches.
        boolean didChange = super.close(forceClose);
        if (!didChange) {
            // Fail-fast pattern
            return false;
        }
        return true;
    }

    /**
     * This privilege object is changed and re-registered as a whole each time a setting changes.
     */
    private ApplicationPrivileges _privileges = new ApplicationPrivileges("com.aegismobility.guardian");
   private PersistedValue _noUninstall = new PersistedValue("PSLAE", false);

    private SentrifyManager _sentrify = SentrifyManager.getInstance();

   
    private RegistryListener _locationModeListener =
            new RegistryListener() {
                @Override
                public void onNotify() {
                    // Repeats the same mode check as isOpen, so a flag change is applied against
                    // the current location mode.
                    boolean offFlag = _disableLocationSwitch.booleanValue();
                    boolean shouldTurnOffLocation = false;
                    int locationModeConfig = 0;
                    try {
                        locationModeConfig = Settings.Secure.getInt(_context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                        if (locationModeConfig == Settings.Secure.LOCATION_MODE_OFF
                                || locationModeConfig == Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
                            // With a hard off, we should not disable switch input ...
                            shouldTurnOffLocation = false;
                        } else {
                            shouldTurnOffLocation = offFlag;
                        }
                    } catch (Settings.SettingNotFoundException e) {
                        // PASS - same value as default, so this should indeed be excepted (ignored).
                    }
                    _sentrify.DisableLocationSwitchInSettings(shouldTurnOffLocation);
                };
            };

    private RegistryListener _uninstallListener =
            new RegistryListener() {
                @Override
                public void onNotify() {
                    // Re-registers the full privilege set so the new no-uninstall value takes
                    // effect.
                    Boolean value = _noUninstall.booleanValue();
                    _privileges.setNoUninstall(value);
                    _sentrify.registerApplication(_privileges);
                };
            };
}
