/*
 * Handles activity-recognition intents on the service's worker thread. Each delivery first reports
 * activity to the shared EventTracker. It then walks the probable activities, logs a readable
 * label with its confidence, and turns the activity-tracking toggle on or off after each record,
 * depending on whether a confident vehicle record has appeared so far.
 */
package com.drarotec.policy.sensor;

import android.app.IntentService;
import android.content.Intent;

import common.agent.base.events.EventTracker;
import common.agent.base.logging.LogTags;
import common.agent.base.logging.LogWriter;
import common.agent.base.util.ServiceConfig;
import common.agent.device.tracking.TrackingToggle;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Activity recognition intent service
 *
 */
public class CogActivityRecognizedService extends IntentService {

	private LogWriter logger = new LogWriter(LogTags.SENSOR);
	private TrackingToggle tracker = new TrackingToggle(ServiceConfig.ACTIVITY_TRACKING);

	public CogActivityRecognizedService() {
		super("CogActivityRecognizedService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs for every intent, even one that carries no recognition result.
		EventTracker.getInstance().notifyActivity();

		if (ActivityRecognitionResult.hasResult(intent)) {
			// If data is available, then extract the ActivityRecognitionResult
			// from the Intent
			ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

			// Once a confident vehicle detection is seen, it stays set for the remaining activities
			boolean vehicleFound = false;
			for (DetectedActivity acRecord : result.getProbableActivities()) {
				// Stays as the fallback label for any type code the switch below does not list.
				String type = "Not Detected";
				switch (acRecord.getType()) {
				case DetectedActivity.IN_VEHICLE: {
					type = "In Vehicle";
					// Confidence runs from 0 to 100 in DetectedActivity, so 75 or 80 counts as
					// confident and 74 does not.
					if (acRecord.getConfidence() >= 75) {
						vehicleFound = true;
					}
					break;
				}
				case DetectedActivity.ON_BICYCLE: {
					type = "On Bicycle";
					break;
				}
				case DetectedActivity.ON_FOOT: {
					type = "On Foot";
					break;
				}
				case DetectedActivity.STILL: {
					type = "Still";
					break;
				}
				case DetectedActivity.UNKNOWN: {
					type = "Unknown";
					break;
				}
				case DetectedActivity.TILTING: {
					type = "Tilting";
					break;
				}
				case DetectedActivity.WALKING: {
					type = "Walking";
					break;
				}
				case DetectedActivity.RUNNING: {
					type = "Running";
					break;
				}
				}

				logger.d(this, "ActivityRecogition: " + type + " : " + acRecord.getConfidence());
				// The toggle is set on every record, so records before the first confident vehicle
				// call disable and every record from then on calls enable; for example, Still
				// followed by In Vehicle at 90 ends enabled.
				if (vehicleFound) {
					tracker.enable();
				} else {
					tracker.disable();
				}
			}
		}
	}
}
