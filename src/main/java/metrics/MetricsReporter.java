/*
 * Sends named app events, each with a map of string data, to the event log of the library that
 * LibraryLoader returns, through one shared reporter.
 */
package metrics;

import java.util.HashMap;
import java.util.Map;

import acorn.core.LibraryLoader;

/**
 * Reports app events with their data to the platform's event log.
 */
public class MetricsReporter {
    /**
     * Each constant's name() is the event name sent, so renaming a constant renames the event in
     * the log.
     */
    public enum Event {
        ActivityRecognizerStartFailed,
        ActivityRecognizerStartSuccess,
        InstallationTypeNew,
        InstallationTypeReinstall,
        FirebaseLost,
        FirebaseRestart,
        PermissionAppHibernationDisableMissing,
        PermissionBatteryOptimizationOffMissing,
        PermissionBluetoothMissing,
        PermissionCallMissing,
        PermissionDrawOverlaysMissing,
        PermissionExactAlarmsMissing,
        PermissionLocationMissing,
        PermissionMdmMissing,
        PermissionPhysicalActivityMissing,
        PermissionPushNotificationMissing,
        StandbyBucketActive,
        StandbyBucketFrequent,
        StandbyBucketRare,
        StandbyBucketRestricted,
        StandbyBucketUnavailable,
        StandbyBucketWorkingSet
    }

    private static final MetricsReporter instance = new MetricsReporter();

    public static MetricsReporter getInstance() {
        return instance;
    }

    public void report(Event event) {
        // Events without data go out with an empty map.
        report(event, new HashMap<String, String>());
    }

    public void report(Event event, Map<String, String> data) {
        // The data is copied into a new HashMap first, so later changes to the caller's map don't
        // reach the event.
        LibraryLoader.getLibrary().logEvent(event.name(), new HashMap(data));
    }
}
