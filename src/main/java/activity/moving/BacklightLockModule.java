/*
 * Locks the device through DevicePolicyManager when it is moving, the screen is on and a persisted
 * enable flag is set, and it also drives a notification service from persisted driving, passenger
 * and allowed-package values. isOpen records the current screen state, fetches the policy manager
 * and this app's admin component, registers for the backlight on/off system events and subscribes
 * four registry listeners; close undoes these registrations. onEvent keeps the shared backlightOn
 * flag current, and the flux listener reads that flag. isOpen has to succeed before any listener,
 * event or LockMessage arrives, because the policy manager and admin component stay null until it
 * runs.
 */
package activity.moving;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.drarotec.policy.application.CogNotificationService;
import com.drarotec.policy.permissions.CogDeviceAdmin;

import org.json.JSONArray;
import org.json.JSONException;

import acorn.core.LibraryLoader;
import acorn.core.SystemEvent;
import acorn.core.SystemEventListener;
import app.defect.AppLogger;
import app.messages.MotionState;
import app.messages.TriStateFlag;
import app.messages.TriStateValue;
import app.registry.PersistedValue;
import app.registry.RegistryListener;
import app.sensors.StateDefaults;
import app.task.ManagedTask;
import app.task.Message2;
import app.task.TaskId;
import app.tasks2.AgsTask;
import config.Constants;
import flux.FluxDefaults;

class BacklightLockModule
        extends ManagedTask
        implements SystemEventListener {

    /**
     * Carries no data; receiving one locks the screen at once through lockScreen.
     */
    static class LockMessage extends Message2 { }

    private AppLogger logger =
            new AppLogger(Constants.DEVICE_LOCK);
    /**
     * The flux listener and onEvent check this flag before locking, but the LockMessage path does
     * not read it.
     */
    private PersistedValue lockEnabled =
            new PersistedValue("MDALE", false);

    /**
     * Holds a code that MotionState.fromCode decodes; only MOVING can lead to a lock.
     */
    private final PersistedValue fluxState =
            new PersistedValue("fluxContext", FluxDefaults.CONTEXT);
    private final PersistedValue drivingState =
            new PersistedValue("drivingState", StateDefaults.DRIVING_DEFAULT);
    private final PersistedValue passengerState =
            new PersistedValue("passengerState", StateDefaults.PASSENGER_DEFAULT);
    /**
     * Holds a JSON array of package names, such as ["a","b"]; the default is an empty array.
     */
    private final PersistedValue allowedPackagesState =
            new PersistedValue("MDNDAP", "[]");

    /**
     * isOpen seeds this from storage so that the first lock decision does not wait for a backlight
     * event.
     */
    private boolean backlightOn;
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;
    /**
     * Built during construction from the library context, so a library must already be loaded
     * before this module is created.
     */
    private CogNotificationService notificationService =
            new CogNotificationService(
                    (Context)LibraryLoader.getLibrary().getContext());

    // locks the screen when moving with the backlight on
    private RegistryListener fluxListener = new RegistryListener() {
        // Unlike onNotify, this path ignores the passenger state. For example, when the device is
        // moving, the backlight is on, locking is enabled and passenger is YES, this path locks
        // and onNotify does not.
        @Override
        public boolean onValueChanged() {
            MotionState motionState =
                    MotionState.fromCode(
                            fluxState.getInt());
            if (motionState.equals(MotionState.MOVING) && backlightOn && lockEnabled.getBoolean()) {
                // lockNow needs this app to be an active device admin, so the lock is skipped when
                // it is not.
                if (devicePolicyManager.isAdminActive(adminComponent)) {
                    devicePolicyManager.lockNow();
                }
            }
            return true;
        }

        @Override
        public void onNotify() {
            MotionState motionState =
                    MotionState.fromCode(
                            fluxState.getInt());
            TriStateValue passengerState =
                    TriStateValue.fromInt(
                            BacklightLockModule.this.passengerState.getInt());

            if (motionState.equals(MotionState.MOVING) && !passengerState.equals(TriStateValue.YES) && backlightOn && lockEnabled.getBoolean()) {
                if (devicePolicyManager.isAdminActive(adminComponent)) {
                    devicePolicyManager.lockNow();
                }
            }
        }
    };

    /**
     * Each callback reacts to the driving flag differently: onValueChanged rebinds on YES,
     * onUnchanged unbinds on YES, and onNotify rebinds on YES unless passenger is YES, and unbinds
     * on any other driving value.
     */
    private RegistryListener drivingListener = new RegistryListener() {
        @Override
        public boolean onValueChanged() {
            TriStateFlag state = TriStateFlag.fromInt(
                    drivingState.getInt());
            if (state.equals(TriStateFlag.YES)){
                notificationService.requestListenerRebind();
            }
            return true;
        }

        @Override
        public void onNotify() {
            TriStateFlag drivingState =
                    TriStateFlag.fromInt(
                            BacklightLockModule.this.drivingState.getInt());
            TriStateValue passengerState =
                    TriStateValue.fromInt(
                            BacklightLockModule.this.passengerState.getInt());

            // When driving is YES and passenger is also YES, this callback neither rebinds nor
            // unbinds; the passenger listener does the unbinding.
            if (drivingState.equals(TriStateFlag.YES)) {
                if (!passengerState.equals(TriStateValue.YES)) {
                    notificationService.requestListenerRebind();
                }
            }
            else {
                notificationService.requestListenerUnbind();
            }
        }

        @Override
        public boolean onUnchanged() {
            TriStateFlag state = TriStateFlag.fromInt(
                    drivingState.getInt());
            if (state.equals(TriStateFlag.YES)){
                notificationService.requestListenerUnbind();
            }
            return true;
        }
    };

    /**
     * Only unbinds, never rebinds, so rebinding is left to the driving listener. It reads the new
     * value from getValue instead of the field.
     */
    private RegistryListener passengerListener = new RegistryListener() {
        @Override
        public void onNotify() {
            TriStateValue passengerState =
                    TriStateValue.fromInt(getValue().getIntValue());
            if (passengerState.equals(TriStateValue.YES)) {
                notificationService.requestListenerUnbind();
            }
        }
    };

    /**
     * onValueChanged adds packages on top of the current allowlist, onNotify clears the list and
     * then rebuilds it from the JSON, and onUnchanged only clears it.
     */
    private RegistryListener notificationListener = new RegistryListener() {
        @Override
        public boolean onValueChanged() {
            try {
                JSONArray array = new JSONArray(allowedPackagesState.getString());
                for (int i=0; i<array.length(); i++){
                    notificationService.allowPackage(array.getString(i));
                }
            } catch (JSONException e) {
                logger.error(this, "unable to parse allowed notification packages: " + allowedPackagesState.getString());
            }
            return true;
        }

        @Override
        public void onNotify() {
            notificationService.resetAllowlist();
            // If parsing fails here, the allowlist has already been reset, so it stays empty and
            // the raw string is logged.
            try {
                JSONArray array = new JSONArray(allowedPackagesState.getString());
                for (int i=0; i<array.length(); i++){
                    notificationService.allowPackage(array.getString(i));
                }
            } catch (JSONException e) {
                logger.error(this, "unable to parse allowed notification packages: " + allowedPackagesState.getString());
            }
        }

        @Override
        public boolean onUnchanged() {
            notificationService.resetAllowlist();
            return true;
        }
    };

    /**
     * Registers under the device-lock task id, and that id is also passed to each subscription and
     * event registration in isOpen.
     */
    BacklightLockModule() {
        super(AgsTask.TASK_DEVICE_LOCK);
    }

    private void lockScreen() {
        if (devicePolicyManager.isAdminActive(adminComponent)) {
            devicePolicyManager.lockNow();
        }
    }

    /**
     * A LockMessage locks the screen. Any other message type is logged with its source task and
     * then dropped.
     */
    @Override
    protected void handleUnknownMessage(
            TaskId source, Message2 message) {
        if (message instanceof LockMessage) {
            lockScreen();
        }
        else {
            logger.warn(
                    this,
                    "Unrecognized message: source task = " + source.getName()
                            + " message type = " + message.getClass().getName()
            );
        }
    }

    /**
     * Only the two backlight events change state; any other event name is ignored. Turning the
     * backlight on while moving locks right away, and unlike the flux listener's onNotify path,
     * this check does not look at the passenger state.
     */
    @Override
    public void onEvent(SystemEvent event) {
        if (event.getEventName().equals("com.drarotec.event.backlight.off")) {
            backlightOn = false;
            return;
        }
        else if (event.getEventName().equals("com.drarotec.event.backlight.on")) {
            backlightOn = true;
            if (lockEnabled.getBoolean()) {
                MotionState motionState =
                        MotionState.fromCode(fluxState.getInt());;
                if (motionState.equals(MotionState.MOVING)) {
                    if (devicePolicyManager.isAdminActive(adminComponent)) {
                        devicePolicyManager.lockNow();
                    }
                }
            }
        }
    }

    @Override
    public boolean isOpen() {
        // When the base task fails to open, nothing is registered and the module stays closed.
        if (!super.isOpen()) {
            return false;
        }

        backlightOn = LibraryLoader.getLibrary().getStorage().isScreenOn();

        // The policy manager and admin component are set before any event registration or
        // subscription, because the callbacks that follow use them.
        devicePolicyManager = (DevicePolicyManager)
                ((Context)LibraryLoader.getLibrary().getContext())
                        .getSystemService(Context.DEVICE_POLICY_SERVICE);
        String appPkgName = ((Context)LibraryLoader.getLibrary().getContext()).getPackageName();
        // Names this app's own device admin receiver, which isAdminActive checks before each lock.
        adminComponent = new ComponentName(appPkgName, CogDeviceAdmin.class.getCanonicalName());

        LibraryLoader.getLibrary().getExecutor().registerWith(
                "com.drarotec.event.backlight.off",
                getTaskId(),
                this);

        LibraryLoader.getLibrary().getExecutor().registerWith(
                "com.drarotec.event.backlight.on",
                getTaskId(),
                this);

        fluxState.subscribe(getTaskId(),fluxListener);
        drivingState.subscribe(getTaskId(),drivingListener);
        passengerState.subscribe(getTaskId(),passengerListener);
        allowedPackagesState.subscribe(getTaskId(),notificationListener);

        return true;
    }

    @Override
    public boolean close(boolean forceClose) {
        // When the base close refuses, the event registrations and subscriptions are kept.
        if (!super.close(forceClose)) {
            return false;
        }
        
        LibraryLoader.getLibrary().getExecutor().unregister(
                "com.drarotec.event.backlight.off",
                this);
        
        LibraryLoader.getLibrary().getExecutor().unregister(
                "com.drarotec.event.backlight.on",
                this);

        // Unsubscribes all four values that isOpen subscribed, so no listener fires after the task
        // has closed.
        fluxState.unsubscribe();
        drivingState.unsubscribe();
        passengerState.unsubscribe();
        allowedPackagesState.unsubscribe();

        return true;
    }
}
