/*
 * Watches Android device state through broadcast receivers, a secure-settings observer, a
 * Bluetooth headset profile proxy and a telephony listener, and turns each change into named
 * events handed to an EventDispatcher. isEnabled seeds the cached lock, backlight, power, headset
 * and car kit state and registers the receivers that run for as long as monitoring is on;
 * setEnabled removes every listener and unregisters them. registerWith and removeListener keep a
 * map from event name to a queue of listener entries. The first listener for a gps, call,
 * notification or bluetooth-service event starts that event's own monitor, and the last one
 * leaving stops it. Most notify methods compare against a cached flag, so only transitions are
 * dispatched.
 */
package com.drarotec.lib233.common;

import app.store.Registry;

import acorn.core.SystemEvent;
import acorn.core.SystemEventListener;
import acorn.core.SessionUtils;
import acorn.core.LibraryLoader;

import app.task.EventDispatcher;
import app.task.TaskId;
import app.timer.Clock;
import app.defect.AppLogger;
import app.defect.Subsystem;
import app.registry.PersistedValue;
import app.receiver.MamReceiver;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/**
 * Monitors the current state of the mobile device and notifies registered parties of state changes.
 */
public class DeviceStateMonitor implements Registry {

    // singleton instance
    private static DeviceStateMonitor instance;

    /**
     * The filters are filled in the static initializer, which runs when the class is loaded and so
     * before any instance exists; the instance field initializers below can therefore pass them to
     * MamReceiver already populated.
     */
    private static final IntentFilter foregroundFilter;

    private static final IntentFilter callInFilter;

    private static final IntentFilter outgoingCallFilter;

    private static final IntentFilter powerFilter;

    private static final IntentFilter screenFilter;

    private static final IntentFilter connectivityFilter;

    private static final IntentFilter headsetPlugFilter;

    private static final IntentFilter speakerphoneFilter;

    private static final IntentFilter notificationFilter;

    private static final IntentFilter bluetoothStateFilter;

    private static final IntentFilter bluetoothDeviceFilter;

    private static final IntentFilter carModeFilter;

    /**
     * Used only with LocalBroadcastManager, and only while the gps event has listeners, to make
     * locationReceiver re-check the location permission.
     */
    private static final IntentFilter locationChangeFilter;

    private static final IntentFilter textInFilter;

    private static final IntentFilter smsReceivedFilter;

    /**
     * Every listener callback goes through this dispatcher with TaskId.SYSEVT instead of being
     * called directly from the receivers.
     */
    private final EventDispatcher dispatcher;

    private final AcornLibraryImpl appProvider;

    /**
     * Maps an event name to a ConcurrentLinkedQueue of ListenerEntry. A key is added together with
     * its first entry and removed when its queue empties, so the key's presence marks that event's
     * own monitor as running; registerWith and removeListener rely on this to start and stop
     * monitors.
     */
    private final ConcurrentHashMap listenersByEvent = new ConcurrentHashMap();

    private final AppLogger logger = new AppLogger(Subsystem.MAIN);

    /**
     * Last power state reported to listeners, seeded in isEnabled; the power notify methods return
     * early when a report matches it, so repeated broadcasts do not repeat events.
     */
    private boolean powerConnected = false;

    /**
     * Last car kit state reported. Bluetooth ACL events, the headset profile scan, car mode
     * changes and every wired headset plug event all update it through the same deduplicating
     * notify methods.
     */
    private boolean carKitConnected = false;

    // android device state monitors
    private boolean headsetConnected = false;

    /**
     * -1 until isEnabled seeds it, then 1 after a locked report and 0 after an unlocked report.
     * ScreenOffRetry only schedules while it is 0, and the screen receiver only reports an unlock
     * while it is 1.
     */
    private int deviceLockState = -1;

    /**
     * -1 until isEnabled, then 0 while the screen is on and 1 while it is off, the reverse of the
     * lock state's 1-means-locked pattern. For example, isScreenOn true in isEnabled yields 0, and
     * a later SCREEN_OFF moves it to 1.
     */
    private int backlightState = -1;

    private final ConnectivityManager connectivityManager;

    private final TelephonyManager telephonyManager;

    private final KeyguardManager keyguardManager;

    private final UiModeManager uiModeManager;

    private final BluetoothAdapter bluetoothAdapter;

    private final AudioManager audioManager;

    /**
     * Null below API 31; each use sits behind an SDK_INT >= 31 check, where it replaces the listen
     * path of phoneStateListener.
     */
    private final CallStateCallback telephonyCallback;

    /**
     * Set by isEnabled and cleared by setEnabled; each returns false without doing anything when
     * the flag already holds the value it would set, and unregister ignores calls while it is
     * false.
     */
    private boolean started;

    /**
     * Registered in isEnabled through registerPrivate; it turns the app-state foreground and
     * background actions into the focus events, and any other or missing action is ignored.
     */
    private final MamReceiver appStateReceiver = new MamReceiver(
            new MAMBroadcastReceiver() {
                @Override
                public void onMAMReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (action != null) {
                        if (action.equals("com.cogosense.appstate.FOREGROUND")) {
                            notifyForegroundFocus();
                        } else if (action.equals("com.cogosense.appstate.BACKGROUND")) {
                            notifyBackgroundFocus();
                        }
                    }
                }
            }, foregroundFilter);

    /**
     * Pairs the TaskId handed to the dispatcher with the listener that registered. Registration
     * and removal compare only the owner, so one listener has at most one entry per event.
     */
    private static class ListenerEntry {

        TaskId callback;

        SystemEventListener owner;

        ListenerEntry(TaskId callback, SystemEventListener owner) {
            this.callback = callback;
            this.owner = owner;
        }
    }

    // call state monitor
    private int lastCallState = TelephonyManager.CALL_STATE_IDLE;

    /**
     * Number of the current or last incoming call, "" when unknown. PhoneCallStateListener writes
     * it on every state change, and callInReceiver fills it while phoneNumberKnown is false.
     */
    private String incomingNumber;

    /**
     * Set true by PhoneCallStateListener once the telephony callback delivers a non-empty number;
     * while it is false, the call-in broadcast supplies the number and the ringing branch may
     * delay its event.
     */
    private boolean phoneNumberKnown;

    /**
     * True between a call-in or call-out event and the disconnect event; PhoneCallStateListener
     * uses it to send one call-in or call-out per call and to send disconnect only for a call it
     * reported.
     */
    private boolean callActive;

    private final PhoneStateListener phoneStateListener = new PhoneCallStateListener(this);

    /**
     * Shared count behind the single telephony registration for the four call events. Registration
     * happens when it moves up from 0, and removeListener stops telephony and outgoingCallReceiver
     * when its decrement reaches 0.
     */
    private int phoneListenerRefCount;

    /**
     * Registered through registerLocal in isEnabled. It only records the number, as "" when the
     * extra is null or empty, and only while phoneNumberKnown is false and the intent has extras;
     * the call-in event itself comes from PhoneCallStateListener.
     */
    private final MamReceiver callInReceiver = new MamReceiver(new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {

            if (!phoneNumberKnown && intent.getExtras() != null) {
                incomingNumber = intent.getStringExtra("com.cogosense.arg.callingaddress");
                if (SessionUtils.isNullOrEmpty(incomingNumber)) {
                    incomingNumber = "";
                }
            }
        }
    }, callInFilter);

    private String outgoingNumber;

    /**
     * Set by outgoingCallReceiver on NEW_OUTGOING_CALL and cleared, together with outgoingNumber,
     * when PhoneCallStateListener reports the call out at OFFHOOK.
     */
    private boolean outgoingCallActive;

    /**
     * Registered only while call events are monitored, from registerWith or registerPhoneListener,
     * and unregistered with the telephony listener. Intents without extras are ignored, so they
     * leave the pending-outgoing flag unset.
     */
    private final MamReceiver outgoingCallReceiver = new MamReceiver(
            new MAMBroadcastReceiver() {
                @Override
                public void onMAMReceive(Context context, Intent intent) {
                    if (intent.getExtras() != null) {
                        outgoingCallActive = true;
                        outgoingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                        if (SessionUtils.isNullOrEmpty(outgoingNumber)) {
                            outgoingNumber = "";
                        }
                    }
                }
            }, outgoingCallFilter);

    /**
     * Registered in isEnabled; the power notify methods drop any report that matches
     * powerConnected.
     */
    private final MamReceiver powerReceiver = new MamReceiver(new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {

                if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                    notifyPowerConnected();
                } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                    notifyPowerDisconnected();
                }
            }
        }
    }, powerFilter);

    /**
     * Bound to the main looper, so ScreenOffRetry is posted, run and cancelled on the main thread
     * whichever thread created the monitor.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // retries the device locked detection after the screen has been turned off
    private ScreenOffRetry screenOffRetry;

    /**
     * Drives the backlight events and the lock detection: screen off starts a ScreenOffRetry that
     * later reports the lock, screen on cancels it and may report an unlock, and user present
     * reports an unlock if the keyguard is open.
     */
    private final MamReceiver screenReceiver = new MamReceiver(new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case Intent.ACTION_SCREEN_OFF:
                        notifyBacklightOff();
                        // Cancelling before replacing keeps at most one retry chain posted from
                        // here; the backlight is reported off first, and the retry's run only acts
                        // while backlightState is 1.
                        if (screenOffRetry != null) screenOffRetry.cancel();
                        screenOffRetry = new ScreenOffRetry();
                        screenOffRetry.scheduleNext();
                        break;
                    case Intent.ACTION_SCREEN_ON:
                        // Dropping the retry stops a pending lock report once the screen is back
                        // on.
                        notifyBacklightOn();
                        if (screenOffRetry != null) {
                            screenOffRetry.cancel();
                            screenOffRetry = null;
                        }
                        // the device may already be unlocked when the screen comes on
                        if (!keyguardManager.isKeyguardLocked() && deviceLockState == 1) {
                            notifyDeviceUnlocked();
                        }
                        break;
                    case Intent.ACTION_USER_PRESENT:
                        // screen is on and device was reported locked, so check whether it is unlocked now
                        if (backlightState == 0 && deviceLockState == 1) {
                            if (!keyguardManager.isKeyguardLocked()) {
                                notifyDeviceUnlocked();
                            }
                        }
                        break;
                }
            }
        }
    }, screenFilter);

    private final MamReceiver connectivityReceiver = new MamReceiver(new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {

            // Handles both the Wi-Fi radio state, reported as the service.wifi allowed or denied
            // event, and active network changes, reported as a reachability broadcast plus the
            // data availability events.
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                    // Only DISABLED and ENABLED are reported; the transitional and unknown states
                    // fall through unreported.
                    switch (state) {
                        case WifiManager.WIFI_STATE_DISABLED:
                            notifyWifi("denied");
                            break;
                        case WifiManager.WIFI_STATE_ENABLED:
                            notifyWifi("allowed");
                            break;
                    }
                } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // Three cases in order: a failover takes the type from the other-network extra
                    // and marks the broadcast not connected; no connectivity sends status 0;
                    // otherwise the active network's type decides. For example, a failover whose
                    // other network is TYPE_WIFI broadcasts status 2 with connected false and then
                    // reports Wi-Fi data available. Network types other than mobile and Wi-Fi send
                    // nothing.
                    boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                    intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
                    boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
                    NetworkInfo currentNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    NetworkInfo otherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
                    if (isFailover) {
                        if (otherNetworkInfo == null) {
                            // Without the other network's info the change cannot be classified, so
                            // both the broadcast and the events are skipped.
                            logger.error(this, "during changeover: new network information was unexpectedly null");
                            return;
                        }

                        int otherType = otherNetworkInfo.getType();
                        if (otherType == ConnectivityManager.TYPE_MOBILE) {
                            sendReachabilityBroadcast(context, 1, false);
                            notifyNetworkCellular();
                        } else if (otherType == ConnectivityManager.TYPE_WIFI) {
                            sendReachabilityBroadcast(context, 2, false);
                            notifyNetworkWifi();
                        }
                    } else if (noConnectivity) {
                        sendReachabilityBroadcast(context, 0, false);
                        notifyNetworkNone();
                    } else if (currentNetworkInfo != null) {
                        int type = currentNetworkInfo.getType();
                        if (type == ConnectivityManager.TYPE_MOBILE) {
                            sendReachabilityBroadcast(context, 1, true);
                            notifyNetworkCellular();
                        } else if (type == ConnectivityManager.TYPE_WIFI) {
                            sendReachabilityBroadcast(context, 2, true);
                            notifyNetworkWifi();
                        }
                    } else {
                        logger.error(this, "during connect: current network information was unexpectedly null");
                    }
                }
            }
        }
    }, connectivityFilter);

    private final MamReceiver headsetPlugReceiver = new MamReceiver(new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                int state = intent.getIntExtra("state", -1);
                int microphone = intent.getIntExtra("microphone", -1);
                // A wired plug counts as a headset only when both extras are 1. For example,
                // headphones without a microphone send state 1 and microphone 0 and take the
                // disconnected branch; a missing extra reads as -1 and does the same.
                if (state == 1 && microphone == 1) {
                    notifyHeadsetConnected();
                } else {
                    notifyHeadsetDisconnected();
                }

                // a wired headset is never treated as a car kit
                notifyCarKitDisconnected();
            }
        }
    }, headsetPlugFilter);

    /**
     * Reports speakerphone changes through the headset events: speakerphone on is sent as headset
     * connected, off as disconnected. Below API 29 its filter has no action, so nothing matches
     * it.
     */
    private final MamReceiver speakerphoneReceiver = new MamReceiver(new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(AudioManager.ACTION_SPEAKERPHONE_STATE_CHANGED)) {
                    if (audioManager.isSpeakerphoneOn()) {
                        notifyHeadsetConnected();
                    } else {
                        notifyHeadsetDisconnected();
                    }
                }
            }
        }
    }, speakerphoneFilter);

    /**
     * Persisted notification-service availability, true when nothing is stored; since it outlives
     * the process, only a real change from the stored value is reported.
     */
    private final PersistedValue notificationSetting = new PersistedValue("notificationServiceAvailable", true);

    /**
     * A plain BroadcastReceiver rather than a MamReceiver, registered with LocalBroadcastManager
     * only while the service.notification event has listeners.
     */
    private final BroadcastReceiver notificationReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.cogosense.notifications.allowed")) {
                    // The new value is committed before listeners are told, and a broadcast that
                    // matches the stored value sends nothing.
                    if (!notificationSetting.getBoolean()) {
                        notificationSetting.set(true).commit();
                        notifyNotificationListeners("allowed");
                    }
                } else if (action.equals("com.cogosense.notifications.denied")) {
                    if (notificationSetting.getBoolean()) {
                        notificationSetting.set(false).commit();
                        notifyNotificationListeners("denied");
                    }
                }
            }
        }
    };


    /**
     * Registered only while service.bluetooth has listeners; adapter ON is sent as allowed and OFF
     * as denied, and the turning states are ignored.
     */
    private final MamReceiver bluetoothStateReceiver = new MamReceiver(new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action != null) {
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            notifyBluetoothServiceEvent("allowed");
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            notifyBluetoothServiceEvent("denied");
                            break;
                    }
                }
            }
        }
    }, bluetoothStateFilter);

    /**
     * Reports every ACL connect and disconnect with the device name, and also drives the headset
     * and car kit flags from the device class. A handsfree or car audio device passes both class
     * checks, so it fires both the headset and the car kit event.
     */
    private final MamReceiver bluetoothDeviceReceiver = new MamReceiver(new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    BluetoothDevice device = (BluetoothDevice) extras.get(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        BluetoothClass bluetoothClass = device.getBluetoothClass();
                        // The fallback label keeps the event argument non-null when the device has
                        // no name.
                        String deviceName = device.getName() != null ? device.getName() : "deviceNameUnknown";
                        if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                            notifyBluetoothConnected(deviceName);

                            // if it has appropriate device class and service, notify headset connected listeners, too
                            if (isBluetoothAudioDevice(bluetoothClass)) {
                                notifyHeadsetConnected();
                            }
                            if (isCarKitClass(bluetoothClass)) {
                                notifyCarKitConnected();
                            }
                        } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                            notifyBluetoothDisconnected(deviceName);
                            if (isBluetoothAudioDevice(bluetoothClass)) {
                                notifyHeadsetDisconnected();
                            }
                            if (isCarKitClass(bluetoothClass)) {
                                notifyCarKitDisconnected();
                            }
                        }
                    }
                }
            }
        }
    }, bluetoothDeviceFilter);

    /**
     * Proxy delivered to onServiceConnected, kept so setEnabled can close it with
     * closeProfileProxy.
     */
    private BluetoothProfile headsetProfile = null;

    /**
     * Receives the proxy requested by getProfileProxy in isEnabled and resolves the headset and
     * car kit flags from the devices connected at that moment.
     */
    BluetoothProfile.ServiceListener headsetProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            headsetProfile = proxy;
            boolean audioDeviceConnected = false;
            boolean carKitConnected = false;

            try {
                // The proxy was requested for HEADSET, so it is cast to BluetoothHeadset. The
                // per-device results are ORed, so one matching device is enough to set each flag.
                List<BluetoothDevice> pairedDevices = ((BluetoothHeadset) proxy).getConnectedDevices();
                for (BluetoothDevice device : pairedDevices) {
                    BluetoothClass deviceClass = device.getBluetoothClass();
                    audioDeviceConnected |= isBluetoothAudioDevice(deviceClass);
                    carKitConnected |= isCarKitClass(deviceClass);
                }
            } catch (SecurityException se) {
                // Below API 31 the exception is swallowed and both flags stay false, so headset
                // and car kit are reported disconnected.
                if (Build.VERSION.SDK_INT >= 31) {
                    logger.warn(this, "permission BLUETOOTH_CONNECT not granted, falling back to AudioManager");

                    // fall back to the audio output devices; car kits can't be detected this way
                    AudioManager audioManager = getAudioManager();
                    // Only the Bluetooth SCO, A2DP and BLE headset output types count here, and
                    // the car kit flag stays false on this path.
                    AudioDeviceInfo[] infos = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

                    // evaluate which, if any devices are audio output
                    for (AudioDeviceInfo info : infos) {
                        audioDeviceConnected |= info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
                        audioDeviceConnected |= info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;
                        audioDeviceConnected |= info.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET;
                    }
                }
            }

            // Both results are reported every time; the notify methods ignore any that match the
            // cached flags, so only changes reach listeners.
            if (audioDeviceConnected) {
                notifyHeadsetConnected();
            } else {
                notifyHeadsetDisconnected();
            }

            if (carKitConnected) {
                notifyCarKitConnected();
            } else {
                notifyCarKitDisconnected();
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
        }
    };

    /**
     * Car mode from the UI mode manager feeds the same car kit flag as the Bluetooth class checks.
     */
    private final MamReceiver carModeReceiver = new MamReceiver(new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(UiModeManager.ACTION_ENTER_CAR_MODE)) {
                    notifyCarKitConnected();
                } else if (action.equals(UiModeManager.ACTION_EXIT_CAR_MODE)) {
                    notifyCarKitDisconnected();
                }
            }
        }
    }, carModeFilter);

    /**
     * new Handler() binds to the looper of the thread that builds the monitor, so that thread
     * needs a Looper, and the location observer's onChange runs on it.
     */
    private final Handler handler = new Handler();

    /**
     * Registered on Settings.Secure.CONTENT_URI with descendants, so it fires for any secure
     * setting change; it recomputes the location setting and sends allowed or denied only when the
     * combined readiness flips.
     */
    private final ContentObserver locationSettingObserver = new ContentObserver(handler) {

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            locationSettingOn = appProvider.getStorage().getMetadata().isAvailable();

            // Readiness needs both the setting and the permission. For example, with locationReady
            // true, a setting change that clears isAvailable sends denied once; later unrelated
            // setting changes find readiness still false and send nothing. The new value is stored
            // after the comparison so the next change compares against it.
            boolean locationReady = locationSettingOn && locationPermissionGranted;
            if (locationReady) {
                if (!DeviceStateMonitor.this.locationReady) {
                    notifyGpsListeners("allowed");
                }
            } else {
                if (DeviceStateMonitor.this.locationReady) {
                    notifyGpsListeners("denied");
                }
            }

            DeviceStateMonitor.this.locationReady = locationReady;
        }
    };

    /**
     * Registered with LocalBroadcastManager on locationChangeFilter while gps has listeners; it
     * re-reads the permission and applies the same edge check as the observer, reusing the last
     * stored setting value.
     */
    private final BroadcastReceiver locationReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            locationPermissionGranted = hasLocationPermission();

            boolean locationReady = locationSettingOn && locationPermissionGranted;
            if (locationReady) {
                if (!DeviceStateMonitor.this.locationReady) {
                    notifyGpsListeners("allowed");
                }
            } else {
                if (DeviceStateMonitor.this.locationReady) {
                    notifyGpsListeners("denied");
                }
            }

            DeviceStateMonitor.this.locationReady = locationReady;
        }
    };

    /**
     * Combined location readiness last sent to gps listeners; registerWith seeds it without
     * sending an event.
     */
    private boolean locationReady;

    private boolean locationSettingOn;

    private boolean locationPermissionGranted;

    /**
     * Registered through registerLocal in isEnabled. It is ignored once smsReceiver has set
     * smsReceiving, which nothing in this class clears; otherwise a non-empty originating address
     * becomes an sms.in event.
     */
    private final MamReceiver textInReceiver = new MamReceiver(new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            if (!isSmsReceiving() && intent.getExtras() != null) {
                String phoneNumber = intent.getStringExtra("com.cogosense.arg.originatingaddress");
                if (!SessionUtils.isNullOrEmpty(phoneNumber)) {
                    notifySmsIn(phoneNumber);
                }
            }
        }
    }, textInFilter);

    private boolean smsReceiving;

    /**
     * Each PDU in the broadcast is parsed on its own, and each non-empty originating address sends
     * an sms.in event, so a message split over three PDUs from one sender sends three events.
     */
    private final MamReceiver smsReceiver = new MamReceiver(new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
                    smsReceiving = true;

                    Bundle bundle = intent.getExtras();
                    SmsMessage[] msgs;
                    String format;

                    if (bundle != null) {
                        Object[] pdus = (Object[]) bundle.get("pdus");
                        if (pdus != null) {
                            msgs = new SmsMessage[pdus.length];

                            for (int i = 0; i < msgs.length; i++) {
                                // The format extra is passed to createFromPdu to select the PDU
                                // encoding.
                                format = bundle.getString("format");
                                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
                                String phoneNumber = msgs[i].getOriginatingAddress();
                                if (!SessionUtils.isNullOrEmpty(phoneNumber)) {
                                    notifySmsIn(phoneNumber);
                                }
                            }
                        }
                    }
                }
            }
        }
    }, smsReceivedFilter);

    /**
     * Cached data availability. Each available method clears the other type before setting its
     * own, and the unavailable method clears both, so the two flags are never true together.
     */
    private boolean mobileDataAvailable = false;

    private boolean wifiDataAvailable = false;

    /**
     * Decides the lock state after screen off. While the device is reported unlocked, it re-checks
     * the keyguard at growing intervals measured from the screen-off time, and reports locked once
     * the keyguard locks, when the keyguard is not secure, or when the schedule runs out.
     */
    private class ScreenOffRetry implements Runnable {

        /**
         * Offsets in milliseconds from startTime: 5 s, 15 s, 30 s, then 1, 2, 5, 10 and 30
         * minutes.
         */
        private final long[] delays = new long[]{5000L, 15000L, 30000L, 1 * 60000L, 2 * 60000L, 5 * 60000L, 10 * 60000L, 30 * 60000L};

        /**
         * Index of the next offset; run advances it before each reschedule, and it equals
         * delays.length once the last offset has been used.
         */
        private int attemptIndex = 0;

        private final long startTime;

        /**
         * Delay to the current offset measured from startTime, not from now. At construction
         * attemptIndex is 0 and the clock equals startTime, so the first post waits about 5000 +
         * 2500 = 7500 ms; when that run reschedules with attemptIndex 1, the delay is 15000 - 7500
         * + 2500 = 10000 ms, landing 17.5 s after screen off. A run that is late past the next
         * offset yields a negative delay, which the handler runs as soon as it can.
         */
        private long computeDelay() {
            long delay;

            if (attemptIndex < delays.length) {  // check bounds first
                delay = (startTime + delays[attemptIndex]) - Clock.getMonotonicTime();
                delay += 2500L;  // add 2.5 seconds of slack
            } else {
                // After all offsets are used, the next run is a flat minute away; run then finds
                // no offset left and reports locked.
                delay = 1 * 60000L;
            }

            return delay;
        }

        /**
         * removeCallbacks drops every pending post of this runnable from the main handler.
         */
        void cancel() {
            getMainHandler().removeCallbacks(this);
        }

        /**
         * Posts only while the lock state is 0, so nothing is scheduled when the device is already
         * reported locked or its state is still -1; this also ends a chain once a lock has been
         * reported elsewhere.
         */
        void scheduleNext() {
            if (getDeviceLockState() == 0) {
                getMainHandler().postDelayed(this, computeDelay());
            }
        }

        ScreenOffRetry() {
            // Taken at construction, so every offset counts from the SCREEN_OFF that created this
            // retry.
            startTime = Clock.getMonotonicTime();
        }

        @Override
        public void run() {
            // Does nothing once the screen has been reported on again, since the backlight state
            // is then 0.
            if (getBacklightState() == 1 && getKeyguardManager() != null) {
                if (getKeyguardManager().isKeyguardLocked()) {
                    notifyDeviceLocked();
                } else {
                    // A locked keyguard is reported at once. An open but secure keyguard is
                    // retried while offsets remain; a keyguard that is not secure, or an exhausted
                    // schedule, is reported locked anyway. Counting the first, up to nine runs
                    // happen: eight at the listed offsets and one a minute after the 30-minute
                    // one.
                    if (getKeyguardManager().isKeyguardSecure() && (attemptIndex < delays.length)) {
                        ++attemptIndex;
                        scheduleNext();
                    } else {
                        notifyDeviceLocked();
                    }
                }
            }
        }
    }

    static {

        // service and data access monitors
        foregroundFilter = new IntentFilter();
        foregroundFilter.addAction("com.cogosense.appstate.FOREGROUND");
        foregroundFilter.addAction("com.cogosense.appstate.BACKGROUND");

        callInFilter = new IntentFilter();
        callInFilter.addAction("com.cogosense.call.in");

        outgoingCallFilter = new IntentFilter();
        outgoingCallFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);

        powerFilter = new IntentFilter();
        powerFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        powerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);

        screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);

        connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        headsetPlugFilter = new IntentFilter();
        headsetPlugFilter.addAction(Intent.ACTION_HEADSET_PLUG);

        speakerphoneFilter = new IntentFilter();
        // The speakerphone action exists only from API 29, so below that this filter stays empty.
        if (Build.VERSION.SDK_INT >= 29) {
            speakerphoneFilter.addAction(AudioManager.ACTION_SPEAKERPHONE_STATE_CHANGED);
        }

        notificationFilter = new IntentFilter();
        notificationFilter.addAction("com.cogosense.notifications.allowed");
        notificationFilter.addAction("com.cogosense.notifications.denied");

        bluetoothStateFilter = new IntentFilter();
        bluetoothStateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        bluetoothDeviceFilter = new IntentFilter();
        bluetoothDeviceFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        bluetoothDeviceFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        bluetoothDeviceFilter.addAction(BluetoothDevice.ACTION_FOUND);

        carModeFilter = new IntentFilter();
        carModeFilter.addAction(UiModeManager.ACTION_ENTER_CAR_MODE);
        carModeFilter.addAction(UiModeManager.ACTION_EXIT_CAR_MODE);

        locationChangeFilter = new IntentFilter();
        locationChangeFilter.addAction("com.cogosense.permission.location.change");

        textInFilter = new IntentFilter();
        textInFilter.addAction("com.cogosense.text.in");

        smsReceivedFilter = new IntentFilter();
        smsReceivedFilter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
    }

    // private constructor
    private DeviceStateMonitor(EventDispatcher dispatcher, AcornLibraryImpl appProvider) {
        // Private so that instances come only from getInstance; the system services are fetched
        // once and kept for the life of the singleton.
        this.dispatcher = dispatcher;
        this.appProvider = appProvider;
        // The string names equal Context.CONNECTIVITY_SERVICE, TELEPHONY_SERVICE,
        // KEYGUARD_SERVICE, UI_MODE_SERVICE and AUDIO_SERVICE.
        this.connectivityManager = (ConnectivityManager) ((Application) appProvider.getApplication()).getSystemService("connectivity");
        this.telephonyManager = (TelephonyManager) ((Application) appProvider.getApplication()).getSystemService("phone");
        this.keyguardManager = (KeyguardManager) ((Application) appProvider.getApplication()).getSystemService("keyguard");
        this.uiModeManager = (UiModeManager) ((Application) appProvider.getApplication()).getSystemService("uimode");
        // getDefaultAdapter returns null on a device without Bluetooth; isEnabled and setEnabled
        // check for that before using it.
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.audioManager = (AudioManager) ((Application) appProvider.getApplication()).getSystemService("audio");

        // TelephonyCallback is only available from API level 31
        if (Build.VERSION.SDK_INT >= 31) {
            this.telephonyCallback = new CallStateCallback();
        } else {
            this.telephonyCallback = null;
        }
    }

    /**
     * Builds the instance on the first call; later calls return it and ignore their arguments.
     * Synchronized on the class, so two first calls cannot build two instances.
     */
    static synchronized DeviceStateMonitor getInstance(EventDispatcher dispatcher, AcornLibraryImpl appProvider) {
        if (instance == null) {
            instance = new DeviceStateMonitor(dispatcher, appProvider);
        }

        return instance;
    }

    @Override
    public boolean isEnabled() {
        // Starts monitoring: returns false without touching anything when already started, and
        // true after starting.
        if (started) {
            return false;
        }

        // Seeds the cached states so that the first broadcasts are compared with real values
        // rather than -1: 1 for a locked keyguard and 0 otherwise, and 0 for screen on and 1 for
        // off.
        int keyguardLocked = keyguardManager.isKeyguardLocked() ? 1 : 0;
        deviceLockState = (keyguardLocked==1) ? 1 : 0;
        backlightState = appProvider.getStorage().isScreenOn() ? 0 : 1;

        powerConnected = appProvider.getStorage().isWritable();

        if (bluetoothAdapter != null) {
            // From API level 31, without BLUETOOTH_CONNECT, the headset and car kit flags keep
            // their current values and no profile proxy is requested.
            int permission = ContextCompat.checkSelfPermission((Application) LibraryLoader.getLibrary().getContext(), Manifest.permission.BLUETOOTH_CONNECT);
            if (Build.VERSION.SDK_INT < 31 || permission == PackageManager.PERMISSION_GRANTED) {
                // The initial headset flag comes from the adapter's HEADSET profile state and the
                // car kit flag from the current UI mode; the proxy callback may then revise both.
                headsetConnected = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
                carKitConnected = ((uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR) ? 1 : 0) != 0;

                // getProfileProxy returns at once and delivers the proxy later to
                // headsetProfileListener; a false result is only logged.
                if (!bluetoothAdapter.getProfileProxy((Application) appProvider.getApplication(), headsetProfileListener, BluetoothProfile.HEADSET)) {
                    logger.error(this, "unable to register Bluetooth headset profile proxy");
                }
            } else {
                logger.warn(this, "Bluetooth permission not granted, unable to detect headset");
            }
        }

        // start monitoring for some data connectivity changes immediately
        appStateReceiver.registerPrivate((Application) appProvider.getApplication());
        connectivityReceiver.register((Application) appProvider.getApplication());
        screenReceiver.register((Application) appProvider.getApplication());
        powerReceiver.register((Application) appProvider.getApplication());
        headsetPlugReceiver.register((Application) appProvider.getApplication());
        speakerphoneReceiver.register((Application) appProvider.getApplication());
        bluetoothDeviceReceiver.register((Application) appProvider.getApplication());
        carModeReceiver.register((Application) appProvider.getApplication());

        // The SMS, call-in and text-in receivers start here whatever listeners exist;
        // outgoingCallReceiver alone waits for a call event listener.
        smsReceiver.register((Application) appProvider.getApplication());
        callInReceiver.registerLocal((Application) appProvider.getApplication());
        textInReceiver.registerLocal((Application) appProvider.getApplication());

        started = true;

        return true;
    }

    @Override
    public boolean setEnabled(boolean enabled) {
        // Stops monitoring whatever the argument is: returns false when not started, and true
        // after stopping.
        if (!started) {
            return false;
        }

        started = false;

        // Nulling the closed proxy lets a later isEnabled request a fresh one through
        // getProfileProxy.
        if (bluetoothAdapter != null && headsetProfile != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
            headsetProfile = null;
        }

        // removeListener is called once per entry, so each queue empties, its key is dropped and
        // that event's own monitor is stopped as in a normal unregister.
        Enumeration keys = listenersByEvent.keys();
        while (keys.hasMoreElements()) {
            String event = (String) keys.nextElement();
            ConcurrentLinkedQueue listeners = (ConcurrentLinkedQueue) listenersByEvent.get(event);
            if (listeners != null) {
                Iterator iter = listeners.iterator();
                while (iter.hasNext()) {
                    ListenerEntry entry = (ListenerEntry) iter.next();
                    removeListener(event, entry.owner);
                }
            }
        }

        // stop monitoring for connectivity change
        appStateReceiver.unregister();
        connectivityReceiver.unregister();
        screenReceiver.unregister();
        powerReceiver.unregister();
        headsetPlugReceiver.unregister();
        speakerphoneReceiver.unregister();
        bluetoothDeviceReceiver.unregister();
        carModeReceiver.unregister();

        smsReceiver.unregister();
        callInReceiver.unregister();
        textInReceiver.unregister();

        return true;
    }

    /**
     * Removes the listener from the given event while monitoring is running.
     */
    @Override
    public synchronized void unregister(String event, SystemEventListener listener) {
        // Removal needs the monitor started and the event present; otherwise the call does
        // nothing.
        if (started && listenersByEvent.containsKey(event)) {
            removeListener(event, listener);
        }
    }

    /**
     * Adds the listener to the given event, starting the event's monitoring for its first listener.
     */
    @Override
    public synchronized void registerWith(String event, TaskId callback, SystemEventListener listener) {
        // For an event that already has listeners, the entry is appended unless the same owner is
        // already in the queue, in which case the first callback stays in effect.
        if (listenersByEvent.containsKey(event)) {
            ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get(event);
            if (listenerQueue == null) {
                return;
            }

            // check if we've already registered this listener for this event
            Iterator it = listenerQueue.iterator();
            while (it.hasNext()) {
                ListenerEntry listenerEntry = (ListenerEntry) it.next();
                if (listenerEntry.owner.equals(listener)) {
                    return;  // already registered, don't track again
                }
            }

            // we have a queue of registered listeners for this event type, so just append
            listenerQueue.add(new ListenerEntry(callback, listener));
        } else {  // first time registering anything this event, add a new registry entry
            // The first listener for an event creates its queue and, for the events with their own
            // monitor, starts it; other event names need nothing more because the receivers
            // started in isEnabled already cover them.
            ConcurrentLinkedQueue listenerQueue = new ConcurrentLinkedQueue();
            listenerQueue.add(new ListenerEntry(callback, listener));
            listenersByEvent.put(event, listenerQueue);

            switch (event) {
                case "com.drarotec.event.service.gps":
                    // Seeds location readiness without sending an event, so gps listeners hear
                    // only later changes.
                    locationSettingOn = appProvider.getStorage().getMetadata().isAvailable();
                    locationPermissionGranted = hasLocationPermission();

                    locationReady = locationSettingOn && locationPermissionGranted;
                    ((Application) appProvider.getApplication()).getContentResolver().registerContentObserver(Settings.Secure.CONTENT_URI, true, locationSettingObserver);
                    LocalBroadcastManager.getInstance((Context) appProvider.getApplication()).registerReceiver(locationReceiver, locationChangeFilter);
                    break;
                case "com.drarotec.event.call.in":
                case "com.drarotec.event.call.out":
                case "com.drarotec.event.call.connect":
                case "com.drarotec.event.call.disconnect":
                    // The four call events share one telephony registration: only the key that
                    // finds the count at 0 starts it, and each new call key adds one. For example,
                    // registering for call.in then call.disconnect starts telephony and
                    // outgoingCallReceiver once and leaves the count at 2; both keys must lose
                    // their last listener before they stop.
                    if (phoneListenerRefCount == 0) {
                        try {
                            if (Build.VERSION.SDK_INT >= 31) {
                                Binder.clearCallingIdentity();

                                // get app container context for running executor
                                Context context = (Context) appProvider.getApplication();
                                // The telephony callback is delivered on the application's main
                                // executor.
                                Executor executor = ContextCompat.getMainExecutor(context);
                                telephonyManager.registerTelephonyCallback(executor, telephonyCallback);
                            } else {
                                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                            }
                        } catch (SecurityException se) {
                            // On a missing permission the error is logged, but the outgoing-call
                            // receiver is still registered and the count still grows, so a later
                            // registerPhoneListener takes its re-register branch.
                            logger.error(this, "unable to register phone listener, permission READ_PHONE_STATE not granted yet", se);
                        }
                        outgoingCallReceiver.register((Application) appProvider.getApplication());
                    }
                    ++phoneListenerRefCount;
                    break;
                case "com.drarotec.event.service.notification":
                    LocalBroadcastManager.getInstance((Context) appProvider.getApplication()).registerReceiver(notificationReceiver, notificationFilter);
                    break;
                case "com.drarotec.event.service.bluetooth":
                    bluetoothStateReceiver.register((Application) appProvider.getApplication());
                    break;
            }
        }
    }

    /**
     * Each notify...Listeners method looks up the queue for its event name and, for every entry,
     * dispatches a new SystemEvent with the entry's owner and the event name, plus a string
     * argument for events such as allowed or denied, a phone number or a device name. A missing
     * key means no listeners and makes the call a no-op; methods without a cached flag, like this
     * one, pass every report through.
     */
    private synchronized void notifyBluetoothServiceListeners(String args) {
        ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.service.bluetooth");
        if (listenerQueue != null) {
            Iterator it = listenerQueue.iterator();
            while (it.hasNext()) {
                ListenerEntry entry = (ListenerEntry) it.next();
                dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.service.bluetooth", args), TaskId.SYSEVT);
            }
        }
    }

    private synchronized void notifyNotificationListeners(String args) {
        ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.service.notification");
        if (listenerQueue != null) {
            Iterator it = listenerQueue.iterator();
            while (it.hasNext()) {
                ListenerEntry entry = (ListenerEntry) it.next();
                dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.service.notification", args), TaskId.SYSEVT);
            }
        }
    }

    private synchronized void notifyGpsListeners(String args) {
        ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.service.gps");
        if (listenerQueue != null) {
            Iterator it = listenerQueue.iterator();
            while (it.hasNext()) {
                ListenerEntry entry = (ListenerEntry) it.next();
                dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.service.gps", args), TaskId.SYSEVT);
            }
        }
    }

    /**
     * Location counts as granted only with fine location, plus background location from API 29.
     * For example, on API 30 with fine granted but background denied, the result is false.
     */
    private boolean hasLocationPermission() {
        boolean locationPermission;
        if (ContextCompat.checkSelfPermission((Context) LibraryLoader.getLibrary().getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= 29) {
                locationPermission = ContextCompat.checkSelfPermission((Context) LibraryLoader.getLibrary().getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            } else {
                locationPermission = true;
            }
        } else {
            locationPermission = false;
        }

        return locationPermission;
    }

    private synchronized void notifySmsInListeners(String args) {
        ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.sms.in");
        if (listenerQueue != null) {
            Iterator it = listenerQueue.iterator();
            while (it.hasNext()) {
                ListenerEntry entry = (ListenerEntry) it.next();
                dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.sms.in", args), TaskId.SYSEVT);
            }
        }
    }

    private synchronized void notifyCallInListeners(String args) {
        ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.call.in");
        if (listenerQueue != null) {
            Iterator it = listenerQueue.iterator();
            while (it.hasNext()) {
                ListenerEntry entry = (ListenerEntry) it.next();
                dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.call.in", args), TaskId.SYSEVT);
            }
        }
    }

    private synchronized void notifyCallOutListeners(String args) {
        ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.call.out");
        if (listenerQueue != null) {
            Iterator it = listenerQueue.iterator();
            while (it.hasNext()) {
                ListenerEntry entry = (ListenerEntry) it.next();
                dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.call.out", args), TaskId.SYSEVT);
            }
        }
    }

    private synchronized void notifyCallConnectListeners() {
        ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.call.connect");
        if (listenerQueue != null) {
            Iterator it = listenerQueue.iterator();
            while (it.hasNext()) {
                ListenerEntry entry = (ListenerEntry) it.next();
                dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.call.connect"), TaskId.SYSEVT);
            }
        }
    }

    private synchronized void notifyCallDisconnectListeners() {
        ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.call.disconnect");
        if (listenerQueue != null) {
            Iterator it = listenerQueue.iterator();
            while (it.hasNext()) {
                ListenerEntry entry = (ListenerEntry) it.next();
                dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.call.disconnect"), TaskId.SYSEVT);
            }
        }
    }

    private synchronized void notifyForegroundFocus() {
        notifyFocusForegroundListeners();
    }

    private synchronized void notifyBackgroundFocus() {
        notifyFocusBackgroundListeners();
    }

    private synchronized void notifyFocusForegroundListeners() {
        ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.focus.foreground");
        if (listenerQueue != null) {
            Iterator it = listenerQueue.iterator();
            while (it.hasNext()) {
                ListenerEntry entry = (ListenerEntry) it.next();
                dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.focus.foreground"), TaskId.SYSEVT);
            }
        }
    }

    private synchronized void notifyFocusBackgroundListeners() {
        ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.focus.background");
        if (listenerQueue != null) {
            Iterator it = listenerQueue.iterator();
            while (it.hasNext()) {
                ListenerEntry entry = (ListenerEntry) it.next();
                dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.focus.background"), TaskId.SYSEVT);
            }
        }
    }

    /**
     * Returns before dispatching when the state already says locked, so several reports of one
     * lock send a single event.
     */
    private synchronized void notifyDeviceLockedListeners() {
        if (deviceLockState == 1) {
            return;
        }

        deviceLockState = 1;
        ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.device.locked");
        if (listenerQueue != null) {
            Iterator it = listenerQueue.iterator();
            while (it.hasNext()) {
                ListenerEntry entry = (ListenerEntry) it.next();
                dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.device.locked"), TaskId.SYSEVT);
            }
        }
    }

    private synchronized void notifyDeviceUnlockedListeners() {
        if (deviceLockState == 0) {
            return;
        }

        deviceLockState = 0;
        ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.device.unlocked");
        if (listenerQueue != null) {
            Iterator it = listenerQueue.iterator();
            while (it.hasNext()) {
                ListenerEntry entry = (ListenerEntry) it.next();
                dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.device.unlocked"), TaskId.SYSEVT);
            }
        }
    }

    /**
     * Uses the 0-is-on encoding; a report that matches the cached backlight state sends nothing.
     */
    private synchronized void notifyBacklightOnListeners() {
        if (backlightState == 0) {
            return;
        }

        backlightState = 0;
        ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.backlight.on");
        if (listenerQueue != null) {
            Iterator it = listenerQueue.iterator();
            while (it.hasNext()) {
                ListenerEntry entry = (ListenerEntry) it.next();
                dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.backlight.on"), TaskId.SYSEVT);
            }
        }
    }

    private synchronized void notifyBacklightOffListeners() {
        if (backlightState == 1) {
            return;
        }

        backlightState = 1;
        ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.backlight.off");
        if (listenerQueue != null) {
            Iterator it = listenerQueue.iterator();
            while (it.hasNext()) {
                ListenerEntry entry = (ListenerEntry) it.next();
                dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.backlight.off"), TaskId.SYSEVT);
            }
        }
    }

    /**
     * Sends the per-type loss for whichever type was marked available, then the general loss. For
     * example, with wifiDataAvailable true and mobileDataAvailable false, wifi.unavailable goes
     * out and then data.unavailable; with both false nothing is sent, so a repeated loss is
     * silent.
     */
    private synchronized void notifyDataUnavailableListeners() {
        // Taken before the flags are cleared, so the general event goes out only when some data
        // type was actually available.
        boolean sendGeneral = mobileDataAvailable || wifiDataAvailable;

        if (wifiDataAvailable) {
            wifiDataAvailable = false;
            ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.data.wifi.unavailable");
            if (listenerQueue != null) {
                Iterator it = listenerQueue.iterator();
                while (it.hasNext()) {
                    ListenerEntry entry = (ListenerEntry) it.next();
                    dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.data.wifi.unavailable"), TaskId.SYSEVT);
                }
            }
        }

        if (mobileDataAvailable) {
            mobileDataAvailable = false;
            ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.data.mobile.unavailable");
            if (listenerQueue != null) {
                Iterator it = listenerQueue.iterator();
                while (it.hasNext()) {
                    ListenerEntry entry = (ListenerEntry) it.next();
                    dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.data.mobile.unavailable"), TaskId.SYSEVT);
                }
            }
        }

        if (sendGeneral) {
            ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.data.unavailable");
            if (listenerQueue != null) {
                Iterator iterator = listenerQueue.iterator();
                while (iterator.hasNext()) {
                    ListenerEntry entry = (ListenerEntry) iterator.next();
                    dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.data.unavailable"), TaskId.SYSEVT);
                }
            }
        }
    }

    /**
     * Handles a switch as a loss followed by a gain. For example, moving from mobile to Wi-Fi with
     * mobileDataAvailable true sends mobile.unavailable and then wifi.available; a second Wi-Fi
     * report finds wifiDataAvailable already true and sends nothing.
     */
    private synchronized void notifyWifiDataAvailableListeners() {
        if (mobileDataAvailable) {
            mobileDataAvailable = false;
            ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.data.mobile.unavailable");
            if (listenerQueue != null) {  // switching
                Iterator it = listenerQueue.iterator();
                while (it.hasNext()) {
                    ListenerEntry entry = (ListenerEntry) it.next();
                    dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.data.mobile.unavailable"), TaskId.SYSEVT);
                }
            }
        }

        if (!wifiDataAvailable) {
            wifiDataAvailable = true;  // we're now connected

            ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.data.wifi.available");
            if (listenerQueue != null) {
                Iterator it = listenerQueue.iterator();
                while (it.hasNext()) {
                    ListenerEntry entry = (ListenerEntry) it.next();
                    dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.data.wifi.available"), TaskId.SYSEVT);
                }
            }
        }
    }

    /**
     * Mirror of the Wi-Fi method: a switch from Wi-Fi sends wifi.unavailable first, then
     * mobile.available only if mobile was not already marked available.
     */
    private synchronized void notifyMobileDataAvailableListeners() {
        if (wifiDataAvailable) {
            wifiDataAvailable = false;
            ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.data.wifi.unavailable");
            if (listenerQueue != null) {  // switching
                Iterator it = listenerQueue.iterator();
                while (it.hasNext()) {
                    ListenerEntry entry = (ListenerEntry) it.next();
                    dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.data.wifi.unavailable"), TaskId.SYSEVT);
                }
            }
        }

        if (!mobileDataAvailable) {
            mobileDataAvailable = true;  // we're now connected

            ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.data.mobile.available");
            if (listenerQueue != null) {
                Iterator it = listenerQueue.iterator();
                while (it.hasNext()) {
                    ListenerEntry entry = (ListenerEntry) it.next();
                    dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.data.mobile.available"), TaskId.SYSEVT);
                }
            }
        }
    }

    /**
     * For example, with powerConnected true a disconnect sends power.disconnected and sets it
     * false; a second disconnect broadcast returns early.
     */
    private synchronized void notifyPowerDisconnectedListeners() {
        if (!powerConnected) {
            return;
        }

        powerConnected = false;
        ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.power.disconnected");
        if (listenerQueue != null) {
            Iterator it = listenerQueue.iterator();
            while (it.hasNext()) {
                ListenerEntry entry = (ListenerEntry) it.next();
                dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.power.disconnected"), TaskId.SYSEVT);
            }
        }
    }

    private synchronized void notifyPowerConnectedListeners() {
        if (powerConnected) {
            return;
        }

        powerConnected = true;
        ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.power.connected");
        if (listenerQueue != null) {
            Iterator it = listenerQueue.iterator();
            while (it.hasNext()) {
                ListenerEntry entry = (ListenerEntry) it.next();
                dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.power.connected"), TaskId.SYSEVT);
            }
        }
    }


    /**
     * Car kit reports from every source meet this one flag, so the first source to report a change
     * sends the event and matching reports from the others send nothing.
     */
    private synchronized void notifyCarKitConnectedListeners() {
        if (carKitConnected) {
            return;
        }

        carKitConnected = true;
        ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.carkit.connected");
        if (listenerQueue != null) {
            Iterator it = listenerQueue.iterator();
            while (it.hasNext()) {
                ListenerEntry entry = (ListenerEntry) it.next();
                dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.carkit.connected"), TaskId.SYSEVT);
            }
        }
    }

    private synchronized void notifyCarKitDisconnectedListeners() {
        if (!carKitConnected) {
            return;
        }

        carKitConnected = false;
        ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.carkit.disconnected");
        if (listenerQueue != null) {
            Iterator it = listenerQueue.iterator();
            while (it.hasNext()) {
                ListenerEntry entry = (ListenerEntry) it.next();
                dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.carkit.disconnected"), TaskId.SYSEVT);
            }
        }
    }

    /**
     * The headset flag is shared by the wired plug, speakerphone, Bluetooth ACL and profile scan
     * paths, so whichever reports last sets it, and a report matching the flag sends nothing.
     */
    private synchronized void notifyHeadsetConnectedListeners() {
        if (headsetConnected) {
            return;
        }

        headsetConnected = true;
        ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.headset.connected");
        if (listenerQueue != null) {
            Iterator it = listenerQueue.iterator();
            while (it.hasNext()) {
                ListenerEntry entry = (ListenerEntry) it.next();
                dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.headset.connected"), TaskId.SYSEVT);
            }
        }
    }

    private synchronized void notifyHeadsetDisconnectedListeners() {
        if (!headsetConnected) {
            return;
        }

        headsetConnected = false;

        ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.headset.disconnected");
        if (listenerQueue != null) {
            Iterator it = listenerQueue.iterator();
            while (it.hasNext()) {
                ListenerEntry entry = (ListenerEntry) it.next();
                dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.headset.disconnected"), TaskId.SYSEVT);
            }
        }
    }

    /**
     * No cached state here: each ACL connect or disconnect is sent with the device name, repeats
     * included.
     */
    private synchronized void notifyBluetoothConnectedListeners(String args) {
        ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.bluetooth.connected");
        if (listenerQueue != null) {
            Iterator it = listenerQueue.iterator();
            while (it.hasNext()) {
                ListenerEntry entry = (ListenerEntry) it.next();
                dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.bluetooth.connected", args), TaskId.SYSEVT);
            }
        }
    }

    private synchronized void notifyBluetoothDisconnectedListeners(String args) {
        ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.bluetooth.disconnected");
        if (listenerQueue != null) {
            Iterator it = listenerQueue.iterator();
            while (it.hasNext()) {
                ListenerEntry entry = (ListenerEntry) it.next();
                dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.bluetooth.disconnected", args), TaskId.SYSEVT);
            }
        }
    }

    /**
     * A class counts as audio when its major class is PHONE or AUDIO_VIDEO, its device class is
     * wearable headset, handsfree or car audio, and it offers the telephony or audio service; a
     * null class is not audio.
     */
    private boolean isBluetoothAudioDevice(BluetoothClass bluetoothClass) {
        boolean isAudioDevice = false;

        if (bluetoothClass != null) {
            int majorDeviceClass = bluetoothClass.getMajorDeviceClass();
            int deviceClass = bluetoothClass.getDeviceClass();
            isAudioDevice = ((majorDeviceClass == BluetoothClass.Device.Major.PHONE) || (majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO)) &&

                    // headset, handsfree or car audio device
                    ((deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) ||
                            (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) ||
                            (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO)) &&

                    // telephony or audio service
                    (
                            (bluetoothClass.hasService(BluetoothClass.Service.TELEPHONY)) ||
                                    (bluetoothClass.hasService(BluetoothClass.Service.AUDIO)));
        }

        return isAudioDevice;
    }

    /**
     * Same test as isBluetoothAudioDevice without the wearable headset, so every car kit class is
     * also an audio class. For example, a wearable headset with the audio service is audio but not
     * a car kit, while a handsfree unit with telephony is both.
     */
    private boolean isCarKitClass(BluetoothClass bluetoothClass) {
        boolean isCarKit = false;

        if ((bluetoothClass != null) &&
                (bluetoothClass.hasService(BluetoothClass.Service.TELEPHONY) || bluetoothClass.hasService(BluetoothClass.Service.AUDIO))
                && ((bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.PHONE) || (bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO))
                && ((bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) || (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO))
        ) {

            isCarKit = true;
        }

        return isCarKit;
    }

    private synchronized void notifySmsIn(String arg) {
        notifySmsInListeners(arg);
    }

    /**
     * The call notify methods are package-private so PhoneCallStateListener can send call events;
     * the other notify methods are private and reached only from this class.
     */
    synchronized void notifyCallIn(String arg) {
        notifyCallInListeners(arg);
    }

    synchronized void notifyCallOut(String arg) {
        notifyCallOutListeners(arg);
    }

    synchronized void notifyCallConnect() {
        notifyCallConnectListeners();
    }

    synchronized void notifyCallDisconnect() {
        notifyCallDisconnectListeners();
    }

    private synchronized void notifyPowerConnected() {
        notifyPowerConnectedListeners();
    }

    private synchronized void notifyPowerDisconnected() {
        notifyPowerDisconnectedListeners();
    }

    private synchronized void notifyCarKitConnected() {
        notifyCarKitConnectedListeners();
    }

    private synchronized void notifyCarKitDisconnected() {
        notifyCarKitDisconnectedListeners();
    }

    private synchronized void notifyHeadsetConnected() {
        notifyHeadsetConnectedListeners();
    }

    private synchronized void notifyHeadsetDisconnected() {
        notifyHeadsetDisconnectedListeners();
    }

    private synchronized void notifyBluetoothConnected(String arg) {
        notifyBluetoothConnectedListeners(arg);
    }

    private synchronized void notifyBluetoothDisconnected(String arg) {
        notifyBluetoothDisconnectedListeners(arg);
    }

    private synchronized void notifyBluetoothServiceEvent(String args) {
        notifyBluetoothServiceListeners(args);
    }

    /**
     * Maps the network kinds from connectivityReceiver onto the data availability methods:
     * cellular and Wi-Fi mark that type available, and none clears both.
     */
    private synchronized void notifyNetworkCellular() {
        notifyMobileDataAvailableListeners();
    }

    private synchronized void notifyNetworkWifi() {
        notifyWifiDataAvailableListeners();
    }

    private synchronized void notifyNetworkNone() {
        notifyDataUnavailableListeners();
    }

    /**
     * Wi-Fi radio state is passed through uncached, so each ENABLED or DISABLED broadcast reaches
     * listeners.
     */
    private synchronized void notifyWifi(String args) {
        notifyWifiListeners(args);
    }

    private synchronized void notifyWifiListeners(String args) {
        ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get("com.drarotec.event.service.wifi");
        if (listenerQueue != null) {
            Iterator it = listenerQueue.iterator();
            while (it.hasNext()) {
                ListenerEntry entry = (ListenerEntry) it.next();
                dispatcher.dispatch(entry.callback, new SystemEvent(entry.owner, "com.drarotec.event.service.wifi", args), TaskId.SYSEVT);
            }
        }
    }

    private synchronized void notifyBacklightOn() {
        notifyBacklightOnListeners();
    }

    private synchronized void notifyBacklightOff() {
        notifyBacklightOffListeners();
    }

    private synchronized void notifyDeviceLocked() {
        notifyDeviceLockedListeners();
    }

    private synchronized void notifyDeviceUnlocked() {
        notifyDeviceUnlockedListeners();
    }

    private void removeListener(String event, SystemEventListener listener) {
        // Removes only the first entry whose owner equals the listener. When the queue empties,
        // the key is dropped and that event's monitor is stopped. Called from unregister, which is
        // synchronized, and from setEnabled.
        ConcurrentLinkedQueue listenerQueue = (ConcurrentLinkedQueue) listenersByEvent.get(event);
        if (listenerQueue != null) {
            Iterator it = listenerQueue.iterator();
            while (it.hasNext()) {
                ListenerEntry listenerEntry = (ListenerEntry) it.next();
                if (listenerEntry.owner.equals(listener)) {
                    listenerQueue.remove(listenerEntry);
                    break;
                }
            }

            if (listenerQueue.size() == 0) {
                listenersByEvent.remove(event);

                switch (event) {
                    case "com.drarotec.event.service.gps":
                        ((Application) appProvider.getApplication()).getContentResolver().unregisterContentObserver(locationSettingObserver);
                        LocalBroadcastManager.getInstance((Context) appProvider.getApplication()).unregisterReceiver(locationReceiver);
                        break;
                    case "com.drarotec.event.call.in":
                    case "com.drarotec.event.call.out":
                    case "com.drarotec.event.call.connect":
                    case "com.drarotec.event.call.disconnect":
                        // Only the removal that brings the shared count to 0 stops telephony and
                        // outgoingCallReceiver; other call keys just decrement it.
                        if (--phoneListenerRefCount == 0) {
                            if (Build.VERSION.SDK_INT >= 31) {
                                telephonyManager.unregisterTelephonyCallback(telephonyCallback);
                            } else {
                                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                            }
                            outgoingCallReceiver.unregister();
                        }
                        break;
                    case "com.drarotec.event.service.notification":
                        LocalBroadcastManager.getInstance((Context) appProvider.getApplication()).unregisterReceiver(notificationReceiver);
                        break;
                    case "com.drarotec.event.service.bluetooth":
                        bluetoothStateReceiver.unregister();
                        break;
                }
            }
        }
    }

    /**
     * Local broadcast of the network state: status 0 for none, 1 for mobile and 2 for Wi-Fi, with
     * connected false for failover and no-connectivity cases and true when the active network was
     * read.
     */
    private void sendReachabilityBroadcast(Context context, int networkStatus, boolean connected) {
        Intent intent = new Intent();
        intent.setAction("com.cogosense.reachability.action");
        intent.putExtra("com.cogosense.reachability.extra.network_status", networkStatus);
        intent.putExtra("com.cogosense.reachability.extra.network_connected", connected);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    boolean isCarKitConnected() {
        return carKitConnected;
    }

    /**
     * Queries the UI mode live, unlike isCarKitConnected, which returns the cached flag that
     * Bluetooth and wired headset events also set.
     */
    boolean isCarModeActive() {
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    boolean isHeadsetConnected() {
        return headsetConnected;
    }

    /**
     * Reads the audio manager directly; the cached headset flag is not consulted.
     */
    boolean isSpeakerphoneOn2() {
        return audioManager.isSpeakerphoneOn();
    }

    /**
     * True if any output device is Bluetooth SCO, wired headphones, a wired headset or, from API
     * 26, a USB headset. For example, a device whose only extra output is Bluetooth A2DP returns
     * false.
     */
    boolean hasAudioOutputDevice() {
        boolean found = false;

        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

        for (AudioDeviceInfo device : devices) {
            found |= device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET;
            if (Build.VERSION.SDK_INT >= 26) {
                found |= device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET;
            }
        }

        return found;
    }

    boolean isSmsReceiving() {
        return smsReceiving;
    }

    /**
     * Starts the call-state registration when the count is 0, and otherwise removes and re-adds
     * the existing one without changing the count, so a registration that failed for lack of
     * permission inside registerWith is attempted again.
     */
    void registerPhoneListener() {
        try {
            if (phoneListenerRefCount == 0) {
                if (Build.VERSION.SDK_INT >= 31) {
                    Binder.clearCallingIdentity();

                    // get app container context for running executor
                    Context context = (Context) appProvider.getApplication();
                    Executor executor = ContextCompat.getMainExecutor(context);
                    telephonyManager.registerTelephonyCallback(executor, telephonyCallback);
                } else {
                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                }

                // At count 0 a SecurityException skips these two lines, so neither the receiver
                // nor the count changes.
                outgoingCallReceiver.register((Application) appProvider.getApplication());
                ++phoneListenerRefCount;
            } else {
                // Already counted: the same listener or callback is removed and added again,
                // leaving the count as it is.
                if (Build.VERSION.SDK_INT >= 31) {
                    telephonyManager.unregisterTelephonyCallback(telephonyCallback);

                    Binder.clearCallingIdentity();

                    // get app container context for running executor
                    Context context = (Context) appProvider.getApplication();
                    Executor executor = ContextCompat.getMainExecutor(context);
                    telephonyManager.registerTelephonyCallback(executor, telephonyCallback);
                } else {
                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            }
        } catch (SecurityException se) {
            logger.error(this, "unable to register phone listener, permission READ_PHONE_STATE not granted yet", se);
        }

    }

    void disableSpeakerphone() {
        if (audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(false);
        }
    }

    private AudioManager getAudioManager() {
        return audioManager;
    }

    private KeyguardManager getKeyguardManager() {
        return keyguardManager;
    }

    private int getDeviceLockState() {
        return deviceLockState;
    }

    private int getBacklightState() {
        return backlightState;
    }

    private Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * These accessors expose the call state fields to PhoneCallStateListener, which reads and
     * writes them on each call-state change.
     */
    int getLastCallState() {
        return lastCallState;
    }

    void setLastCallState(int lastCallState) {
        this.lastCallState = lastCallState;
    }

    boolean isOutgoingCallActive() {
        return outgoingCallActive;
    }

    void setOutgoingCallActive(boolean outgoingCallActive) {
        this.outgoingCallActive = outgoingCallActive;
    }

    boolean isCallActive() {
        return callActive;
    }

    void setCallActive(boolean callActive) {
        this.callActive = callActive;
    }

    void setIncomingNumber(String incomingNumber) {
        this.incomingNumber = incomingNumber;
    }

    void setOutgoingNumber(String outgoingNumber) {
        this.outgoingNumber = outgoingNumber;
    }

    String getIncomingNumber() {
        return incomingNumber;
    }

    String getOutgoingNumber() {
        return outgoingNumber;
    }

    AcornLibraryImpl getAppProvider() {
        return appProvider;
    }

    private PhoneStateListener getPhoneStateListener() {
        return phoneStateListener;
    }

    boolean isPhoneNumberKnown() {
        return phoneNumberKnown;
    }

    void setPhoneNumberKnown(boolean phoneNumberKnown) {
        this.phoneNumberKnown = phoneNumberKnown;
    }

    /**
     * From API 31 the telephony service calls this on the main executor given at registration; it
     * forwards to the same PhoneCallStateListener with an empty number, so that path never
     * receives a number from here.
     */
    private final class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {

        @Override
        public void onCallStateChanged(int state) {
            getPhoneStateListener().onCallStateChanged(state, "");
        }
    }
}
