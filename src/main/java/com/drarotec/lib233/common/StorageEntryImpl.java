package com.drarotec.lib233.common;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.store.DataSource;
import app.store.LineReader;
import app.store.Readiness;
import app.store.StorageEntry;
import app.store.TaskState;
import app.store.Transaction;

import ble.BluetoothAdapterWrapper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The state of the device as the platform library reports it: build facts, network, screen,
 * power, audio and car kit state, and the location, Bluetooth and physical activity status. States
 * this platform does not track read false.
 */
class StorageEntryImpl implements StorageEntry {
    private final DeviceStateMonitor monitor;
    private final ActivityState activity;

    StorageEntryImpl(DeviceStateMonitor monitor, ActivityState activity) {
        this.monitor = monitor;
        this.activity = activity;
    }

    private Context context() {
        return (Context) monitor.getAppProvider().getContext();
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(context(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether the app may post notifications. */
    @Override
    public boolean isOpen() {
        return NotificationManagerCompat.from(context()).areNotificationsEnabled();
    }

    /** Whether a data network is connected. */
    @Override
    public boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether the screen is on. */
    @Override
    public boolean isScreenOn() {
        PowerManager manager = (PowerManager) context().getSystemService(Context.POWER_SERVICE);
        return manager != null && manager.isInteractive();
    }

    /** Whether external power is connected. */
    @Override
    public boolean isWritable() {
        Intent battery = context().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /** Whether the keyguard is locked. */
    @Override
    public boolean isLocked() {
        KeyguardManager manager = (KeyguardManager) context().getSystemService(Context.KEYGUARD_SERVICE);
        return manager != null && manager.isKeyguardLocked();
    }

    /** Whether one of the app's activities is in the foreground. */
    @Override
    public boolean isFile() {
        return activity.isForeground();
    }

    /** Whether a headset (wired, Bluetooth or the speakerphone) is connected. */
    @Override
    public boolean isPinned() {
        return monitor.isHeadsetConnected();
    }

    /** Whether a car kit is connected. */
    @Override
    public boolean isSealed() {
        return monitor.isCarKitConnected();
    }

    /** Whether the UI is in car mode. */
    @Override
    public boolean isSystem() {
        return monitor.isCarModeActive();
    }

    /** Whether the speakerphone is on. */
    @Override
    public boolean isHidden() {
        return monitor.isSpeakerphoneOn2();
    }

    /** Whether a headset or headphones are among the audio outputs. */
    @Override
    public boolean isExecutable() {
        return monitor.hasAudioOutputDevice();
    }

    /** Whether incoming texts come from the system SMS broadcast. */
    @Override
    public boolean isNew() {
        return monitor.isSmsReceiving();
    }

    /** Turns the speakerphone off. */
    @Override
    public void flush() {
        monitor.disableSpeakerphone();
    }

    /** Build number. */
    @Override
    public String getId() {
        return Build.DISPLAY;
    }

    /** Device model. */
    @Override
    public String getLabel() {
        return Build.MODEL;
    }

    /** Android release. */
    @Override
    public String getDescription() {
        return Build.VERSION.RELEASE;
    }

    /** Android SDK level. */
    @Override
    public String getGroup() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    /** The app's version name. */
    @Override
    public String getTitle() {
        return monitor.getAppProvider().getHardwareId();
    }

    /** Device manufacturer. */
    @Override
    public String getAlias() {
        return Build.MANUFACTURER;
    }

    /** The phone's own number, or "" when it is unknown or may not be read. */
    @Override
    public String getOwner() {
        TelephonyManager manager = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            String number = manager == null ? null : manager.getLine1Number();
            return number == null ? "" : number;
        } catch (SecurityException e) {
            return "";
        }
    }

    /** The app's files directory. */
    @Override
    public String getAbsolutePath() {
        return context().getFilesDir().getAbsolutePath();
    }

    @Override
    public String getMimeType() {
        return "";
    }

    /** Reads the stream line by line as UTF-8. */
    @Override
    public LineReader read(InputStream inputStream) {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, java.nio.charset.StandardCharsets.UTF_8));
        return reader::readLine;
    }

    /**
     * Location status: closed once known, available while the location setting is on, enabled
     * while fine location is granted.
     */
    @Override
    public Readiness getMetadata() {
        final LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        final boolean settingOn = manager != null && (Build.VERSION.SDK_INT >= 28 ? manager.isLocationEnabled()
                : manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        final boolean permitted = granted(Manifest.permission.ACCESS_FINE_LOCATION);
        return new Readiness() {
            @Override
            public boolean isEnabled() {
                return permitted;
            }

            @Override
            public boolean isAvailable() {
                return settingOn;
            }

            @Override
            public void reset() {
            }

            @Override
            public boolean isClosed() {
                return manager != null;
            }
        };
    }

    /** Bluetooth status: the adapter wrapper of this process. */
    @Override
    public Transaction getWriter() {
        return BluetoothAdapterWrapper.getInstance(context());
    }

    /**
     * Physical activity status: ready once known, done while activity recognition is granted,
     * busy while the device has an accelerometer.
     */
    @Override
    public TaskState getReader() {
        final boolean permitted = Build.VERSION.SDK_INT < 29 || granted(Manifest.permission.ACTIVITY_RECOGNITION);
        final boolean sensor = context().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        return new TaskState() {
            @Override
            public boolean isBusy() {
                return sensor;
            }

            @Override
            public boolean isDone() {
                return permitted;
            }

            @Override
            public boolean isReady() {
                return true;
            }
        };
    }

    @Override
    public DataSource child(String str) {
        return null;
    }

    @Override
    public boolean canWrite() {
        return false;
    }

    @Override
    public boolean isCompressed() {
        return false;
    }

    @Override
    public boolean isEncrypted() {
        return false;
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isRoot() {
        return false;
    }

    @Override
    public boolean isSymlink() {
        return false;
    }

    @Override
    public boolean isDeleted() {
        return false;
    }
}
