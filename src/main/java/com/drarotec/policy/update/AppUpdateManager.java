/*
 * Starts Google Play in-app updates from an activity and schedules a daily background check,
 * through a single shared instance created lazily by InstanceHolder. startUpdate reads the
 * persisted update mode: 2 maps to Play type 1 (immediate), 1 maps to type 0 (flexible), and any
 * other value returns without contacting Play. It then hands the result of AppUpdateChecker to a
 * callback that launches or resumes the flow. For flexible flows, one install-state listener is
 * kept in flexibleListener. That listener is released when a new flow starts, when
 * handleActivityResult reports a cancel or failure, or by the listener itself on a final install
 * status.
 */
package com.drarotec.policy.update;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import android.app.Activity;
import android.content.IntentSender;

import app.defect.AppLogger;
import app.registry.PersistedValue;
import app.tasks2.TaskCategory;

import com.drarotec.policy.application.CogApplication;
import com.drarotec.policy.application.PolicyNotificationManager;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;

import java.util.concurrent.TimeUnit;

public class AppUpdateManager {
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, so the periodic worker runs about once a day.
	 */
	private final static long updateIntervalMillis = 24 * 60 * 60 * 1000;
	private final AppLogger logger = new AppLogger(TaskCategory.UPDATE);
	/**
	 * The same key and default are read by CogAppUpdateWorker, so both follow one mode; the
	 * default 0 makes startUpdate return early.
	 */
	private final PersistedValue updateMode = new PersistedValue("MAUE", 0, true);
	private final boolean enabled;
	private final com.google.android.play.core.appupdate.AppUpdateManager appUpdateManager;
	private final PolicyNotificationManager updateController;
	/**
	 * Holds the listener registered for the current flexible flow, or null when there is none; it
	 * lets a later flow or a failed result unregister it.
	 */
	private InstallStateUpdatedListener flexibleListener;
	
	/**
	 * Uses the application context for the Play manager and notifications, so the long-lived
	 * instance holds no activity.
	 */
	private AppUpdateManager() {
		enabled = true;
		appUpdateManager = AppUpdateManagerFactory.create(CogApplication.getApplication().getApplicationContext());
		updateController = new PolicyNotificationManager(CogApplication.getApplication().getApplicationContext());
	}
	
	public static AppUpdateManager getInstance() {
		return InstanceHolder.get();
	}
	
	/**
	 * requestCode goes to startUpdateFlowForResult; the activity's result handler should pass the
	 * returned resultCode to handleActivityResult. The activity is also captured for the restart
	 * snackbar.
	 */
	public void startUpdate(Activity activity, final int requestCode) {
		if (!enabled) return;
		// A new listener is built on every call but is registered only when a flexible flow is
		// launched.
		InstallStateUpdatedListener installStateListener = new InstallStateUpdatedListener() {
			@Override
			public void onStateUpdate(InstallState state) {
				InstallState installState = (InstallState) state;
				
				// install status: 4 installed, 5 failed, 6 canceled, 11 downloaded
				switch (installState.installStatus()) {
					// Status 11 (downloaded) keeps the listener registered and offers a restart;
					// statuses 4, 5 and 6 are final, so the listener unregisters itself.
					case 11:
						showRestartSnackbar(activity);
						break;
					case 4:
						appUpdateManager.unregisterListener(this);
						break;
					case 5:
						installState.installErrorCode();
						appUpdateManager.unregisterListener(this);
						break;
					case 6:
						appUpdateManager.unregisterListener(this);
						break;
				}
			}
		};
		
		AppUpdateChecker checker = new AppUpdateChecker(appUpdateManager);
		// Play update types: 1 is immediate, 0 is flexible
		int updateType;
		// Example: mode 1 gives updateType 0, so the flexible branch below registers the listener
		// before launching.
		switch(updateMode.getInt()) {
			case 2:
				updateType = 1;
				break;
			case 1:
				updateType = 0;
				break;
			default:
				return;
		}
		checker.checkForUpdate(updateType, new AppUpdateChecker.UpdateCallback() {
			@Override
			public void onFailure(Exception error) {
				logger.error(this,"app update check failed with error: ", error);
				// Clears any pending update notification, since the check gave no usable result.
				updateController.cancelAppUpdateNotification();
			}
			
			@Override
			public void onUpdateNotAllowed() {
			
			}
			
			@Override
			public void onUpdateNotAvailable() {
				updateController.cancelAppUpdateNotification();
			}
			
			@Override
			public void onUpdateAvailable(AppUpdateInfo info, boolean inProgress) {
				if (!inProgress) {
					logger.info(this,"starting update flow");
					// The notification is cleared because the user is now shown the Play flow
					// directly.
					updateController.cancelAppUpdateNotification();
					try {
						// Releasing first keeps at most one listener from this class registered
						// across repeated calls.
						if (updateType == 0) {
							releaseFlexibleListener();
							appUpdateManager.registerListener(installStateListener);
							flexibleListener = installStateListener;
						}
						appUpdateManager.startUpdateFlowForResult(info, updateType, activity, requestCode);
					} catch (IntentSender.SendIntentException e) {
						// Dropping the listener just registered stops it from outliving a flow
						// that never started.
						releaseFlexibleListener();
						logger.critical(this,"unable to start app update flow");
					}
				} else {
					// inProgress comes from availability 3. In flexible mode the download is
					// treated as already present, so only the restart prompt is shown. In
					// immediate mode, the flow is relaunched with type 1 to resume it.
					logger.warn(this,"app update already in progress -resuming install");
					try {
						if (updateType == 0) {
							showRestartSnackbar(activity);
						} else {
							appUpdateManager.startUpdateFlowForResult(info, 1, activity, requestCode);
						}
					} catch (IntentSender.SendIntentException e) {
						logger.critical(this,"unable to resume app update flow");
					}
				}
			}
		});

	}
	
	/**
	 * Does nothing when no listener is held, so callers need not check first.
	 */
	private void releaseFlexibleListener() {
		if (flexibleListener != null) {
			appUpdateManager.unregisterListener(flexibleListener);
			flexibleListener = null;
		}
	}
	
	/**
	 * -2 is Snackbar.LENGTH_INDEFINITE, so the prompt stays until dismissed or until RESTART calls
	 * completeUpdate to install the downloaded update.
	 */
	private void showRestartSnackbar(Activity activity) {
		Snackbar snackbar =
				Snackbar.make(
						activity.findViewById(android.R.id.content),
						"An update has just been downloaded.",
						-2);
		snackbar.setAction(
				"RESTART",
				view -> appUpdateManager.completeUpdate());
		snackbar.setActionTextColor(activity.getResources().getColor(android.R.color.holo_red_light));
		snackbar.show();
	}
	
	/**
	 * Result codes other than RESULT_OK, RESULT_CANCELED and 1 are ignored.
	 */
	public void handleActivityResult(int resultCode) {
		if (!enabled) return;
		if (resultCode == Activity.RESULT_OK) {
			logger.info(this,"app update started");
		} else if (resultCode == Activity.RESULT_CANCELED) {
			releaseFlexibleListener();
			logger.warn(this,"app update canceled");
		} else if (resultCode == 1) {
			// in-app update failed
			releaseFlexibleListener();
			logger.critical(this,"app update failed");
		}
	}
	
	public void scheduleUpdateCheck() {
		if (!enabled) return;
		// The check waits for a connected network and a battery that is not low.
		Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).setRequiresBatteryNotLow(true).build();
		// With linear backoff of 10 s, a retried run waits about 10 s times the attempt count, for
		// example 30 s on the third attempt.
		PeriodicWorkRequest updateCheckRequest =
				new PeriodicWorkRequest.Builder(CogAppUpdateWorker.class, updateIntervalMillis, TimeUnit.MILLISECONDS)
						.addTag("com.cogosense.app.update.tag")
						.setConstraints(constraints)
						.setBackoffCriteria(BackoffPolicy.LINEAR, 10000L, TimeUnit.MILLISECONDS)
						.build();
		
		// KEEP leaves existing work with this unique name untouched, so calling this on every
		// start does not reset the daily schedule.
		WorkManager.getInstance(CogApplication.getApplication()).enqueueUniquePeriodicWork("com.cogosense.app.update", ExistingPeriodicWorkPolicy.KEEP, updateCheckRequest);
	}
	
	/**
	 * The JVM initialises this holder once, on the first get(), which makes instance creation lazy
	 * and single.
	 */
	private static abstract class InstanceHolder {
		private final static AppUpdateManager instance = new AppUpdateManager();
		static AppUpdateManager get() {
			return instance;
		}
	}
	
	
}
