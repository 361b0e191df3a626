package com.drarotec.policy.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import acorn.core.LibraryLoader;
import app.location.LocationStateListener;
import app.permissions.PermissionEvent;
import app.registry.PersistedValue;
import app.task.EventDispatcher;
import app.task.TaskId;

/**
 * The runtime permissions and device features the policy needs: which are needed on this Android
 * version, whether they are held, and the requests that ask the user for the missing ones, one
 * step at a time, through the activity that owns the manager. An activity that is a
 * LocationStateListener hears when the full request of requestPermissions is done.
 */
public class PermissionManager
{
    static final int REQUEST_PERMISSIONS = 0x5001;
    /** The contact filter reloads its lists when it hears a grant here. */
    static final String CONTACTS_TOPIC = "com.cogosense.policy.mm.permissions.contacts";

    public enum PermissionType { LocationFine, LocationBackground, DetectVehicleMovement, Contacts, Phone, Sms, Bluetooth, Notifications, Mdm, cogoB }

    public enum PermissionGroup
    {
        cogoB(PermissionType.cogoB, PermissionType.LocationBackground);

        final List<PermissionType> types;

        PermissionGroup(PermissionType... types)
        {
            this.types = Arrays.asList(types);
        }
    }

    public enum FeatureType
    {
        AutoSmsReply(PermissionType.Sms, PermissionType.Phone),
        Whitelist(PermissionType.Contacts);

        final List<PermissionType> types;

        FeatureType(PermissionType... types)
        {
            this.types = Arrays.asList(types);
        }
    }

    public enum RequestMode { UpgradeBackground }

    /** Hears the outcome of one request: true when everything asked for is held. */
    public static abstract class PermissionCallback
    {
        protected abstract void onResult(boolean granted);
    }

    /** What one step asks for. */
    public interface PermissionRequest
    {
        PermissionType type();

        boolean check();
    }

    /** Runs once the user has answered the step's request, or at once when nothing is missing. */
    public static abstract class PermissionStep
    {
        protected abstract boolean checkPermission();
    }

    /** The permissions the policy needs before it runs, asked for in this order. */
    static final List<PermissionType> REQUIRED = Arrays.asList(PermissionType.LocationFine,
            PermissionType.DetectVehicleMovement, PermissionType.Phone, PermissionType.Notifications);

    private final Context context;
    private Activity activity;
    private boolean provisioned;
    private PermissionStep pending;

    public PermissionManager()
    {
        this(null);
    }

    public PermissionManager(Activity activity)
    {
        this.activity = activity;
        this.context = activity != null ? activity.getApplicationContext() : (Context) LibraryLoader.getLibrary().getContext();
    }

    /**
     * The Android permissions that a type needs on the given version. Below Q background location
     * comes with fine location; on Q both are asked together; from R on background location is a
     * step of its own after fine location. Activity recognition is a runtime permission from Q,
     * Bluetooth scan and connect from S (before, scanning needs fine location), notifications
     * from Tiramisu.
     */
    static List<String> permissionsFor(PermissionType type, int sdk)
    {
        List<String> list = new ArrayList<>();
        switch (type) {
            case LocationFine:
                list.add(Manifest.permission.ACCESS_FINE_LOCATION);
                if (sdk == Build.VERSION_CODES.Q) {
                    list.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                }
                break;
            case LocationBackground:
                list.add(sdk >= Build.VERSION_CODES.Q ? Manifest.permission.ACCESS_BACKGROUND_LOCATION : Manifest.permission.ACCESS_FINE_LOCATION);
                break;
            case DetectVehicleMovement:
                if (sdk >= Build.VERSION_CODES.Q) {
                    list.add(Manifest.permission.ACTIVITY_RECOGNITION);
                }
                break;
            case Contacts:
                list.add(Manifest.permission.READ_CONTACTS);
                list.add(Manifest.permission.WRITE_CONTACTS);
                break;
            case Phone:
                list.add(Manifest.permission.READ_PHONE_STATE);
                list.add(Manifest.permission.CALL_PHONE);
                if (sdk >= Build.VERSION_CODES.O) {
                    list.add(Manifest.permission.ANSWER_PHONE_CALLS);
                }
                break;
            case Sms:
                list.add(Manifest.permission.SEND_SMS);
                break;
            case Bluetooth:
                if (sdk >= Build.VERSION_CODES.S) {
                    list.add(Manifest.permission.BLUETOOTH_SCAN);
                    list.add(Manifest.permission.BLUETOOTH_CONNECT);
                } else {
                    list.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                break;
            case Notifications:
                if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                    list.add(Manifest.permission.POST_NOTIFICATIONS);
                }
                break;
            case cogoB:
                list.addAll(permissionsFor(PermissionType.Bluetooth, sdk));
                if (!list.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    list.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                break;
            case Mdm:
                break;
        }
        return list;
    }

    private List<String> missing(PermissionType type)
    {
        List<String> missing = new ArrayList<>();
        for (String permission : permissionsFor(type, Build.VERSION.SDK_INT)) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /** Mdm stands for the device-admin lock the policy turns on (MDALE); the others for their permissions. */
    public boolean hasPermission(PermissionType type)
    {
        if (type == PermissionType.Mdm) {
            return isDeviceAdminRequired();
        }
        return missing(type).isEmpty();
    }

    /** The contact filter's permission. */
    public boolean hasPermission()
    {
        return hasContactsPermission();
    }

    public boolean hasContactsPermission()
    {
        return hasPermission(PermissionType.Contacts);
    }

    public boolean hasPermissions()
    {
        for (PermissionType type : REQUIRED) {
            if (!hasPermission(type)) {
                return false;
            }
        }
        return hasPermission(PermissionType.LocationBackground);
    }

    public boolean isPhoneRequired()
    {
        return new PersistedValue("MCME", false).getBoolean();
    }

    public boolean isPhoneGranted()
    {
        return hasPermission(PermissionType.Phone);
    }

    public boolean isDeviceAdminRequired()
    {
        return new PersistedValue("MDALE", false).getBoolean();
    }

    /** True when one of this app's device-admin receivers is active. */
    public boolean isDeviceAdminActive()
    {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<ComponentName> admins = dpm != null ? dpm.getActiveAdmins() : null;
        if (admins != null) {
            for (ComponentName admin : admins) {
                if (admin.getPackageName().equals(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The auto-revoke (hibernation) exemption exists from R on. */
    public boolean canCheckAppHibernation()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /** Active device admins are exempt from hibernation; every other install needs the exemption. */
    public boolean isAppHibernationRequired()
    {
        return !isDeviceAdminActive();
    }

    public boolean isAppHibernationDisabled()
    {
        return canCheckAppHibernation() && context.getPackageManager().isAutoRevokeWhitelisted();
    }

    public boolean shouldKeepForeground()
    {
        return provisioned && !hasPermissions();
    }

    public boolean isRequesting()
    {
        return pending != null;
    }

    /**
     * The required permissions are asked for once the device is provisioned; turning provisioned
     * on starts asking.
     */
    public void setProvisioned(boolean provisioned)
    {
        boolean started = provisioned && !this.provisioned;
        this.provisioned = provisioned;
        if (started) {
            checkPermissions();
        }
    }

    public void checkPermissions()
    {
        if (provisioned && !isRequesting() && !hasPermissions()) {
            requestPermissions();
        }
    }

    /** Asks for every required permission; the activity, when a LocationStateListener, hears the outcome. */
    public void requestPermissions()
    {
        requestAll(REQUIRED, new PermissionCallback() {
            @Override
            protected void onResult(boolean granted)
            {
                if (activity instanceof LocationStateListener) {
                    ((LocationStateListener) activity).onEnabledChanged(granted);
                }
            }
        });
    }

    public void request(PermissionType type, PermissionCallback callback)
    {
        requestPermission(type, callback);
    }

    public void request(PermissionGroup group, PermissionCallback callback)
    {
        requestAll(group.types, callback);
    }

    public void requestFeature(FeatureType feature, PermissionCallback callback)
    {
        requestAll(feature.types, callback);
    }

    public void requestPermission(RequestMode mode, PermissionCallback callback)
    {
        requestPermission(PermissionType.LocationBackground, callback);
    }

    /**
     * Asks for what the type misses. The location steps store their result and hand fine location
     * on to the background step from R on. With nothing missing the step runs at once; without an
     * activity nothing can be asked, so a missing permission is a denial.
     */
    public void requestPermission(PermissionType type, PermissionCallback callback)
    {
        PermissionRequest request = new PermissionRequest() {
            @Override
            public PermissionType type()
            {
                return type;
            }

            @Override
            public boolean check()
            {
                return hasPermission(type);
            }
        };
        PermissionStep step;
        if (type == PermissionType.LocationFine || type == PermissionType.LocationBackground) {
            step = new LocationPermissionStep(this, request, callback, new PersistedValue("permission" + type.name(), false));
        } else {
            step = new PermissionStep() {
                @Override
                protected boolean checkPermission()
                {
                    boolean granted = request.check();
                    if (type == PermissionType.Contacts) {
                        EventDispatcher.getInstance().publish(CONTACTS_TOPIC, new PermissionEvent(granted, false), TaskId.ANON);
                    }
                    callback.onResult(granted);
                    return true;
                }
            };
        }
        List<String> missing = missing(type);
        if (missing.isEmpty() || activity == null) {
            step.checkPermission();
            return;
        }
        pending = step;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
    }

    /** Asks for the types one after the other and stops at the first denial. */
    private void requestAll(List<PermissionType> types, PermissionCallback callback)
    {
        if (types.isEmpty()) {
            callback.onResult(true);
            return;
        }
        requestPermission(types.get(0), new PermissionCallback() {
            @Override
            protected void onResult(boolean granted)
            {
                if (granted) {
                    requestAll(types.subList(1, types.size()), callback);
                } else {
                    callback.onResult(false);
                }
            }
        });
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == REQUEST_PERMISSIONS && pending != null) {
            PermissionStep step = pending;
            pending = null;
            step.checkPermission();
        }
    }

    /** Settings pages opened for a permission come back here; the pending step reads the result. */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        onRequestPermissionsResult(requestCode, null, null);
    }

    public void cancelRequest()
    {
        pending = null;
    }

    public void complete()
    {
        release();
    }

    public void release()
    {
        pending = null;
        activity = null;
    }
}
