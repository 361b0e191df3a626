/*
 * Runs the periodic update check scheduled by AppUpdateManager in the background, where no
 * activity is available to launch a flow. startWork wraps runUpdateCheck in
 * CallbackToFutureAdapter. The work result is settled either at once or by AppUpdateChecker's
 * callback. An update that cannot run now raises a notification. An available update is announced
 * by a local broadcast, and no update clears the notification.
 */
package com.drarotec.policy.update;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import app.defect.AppLogger;
import app.registry.PersistedValue;
import app.tasks2.TaskCategory;

import com.drarotec.policy.application.CogApplication;
import com.drarotec.policy.application.PolicyNotificationManager;
import com.drarotec.policy.screen.CogMainActivity;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.common.util.concurrent.ListenableFuture;

public class CogAppUpdateWorker extends ListenableWorker {
	boolean finished = false;
	
	private final com.google.android.play.core.appupdate.AppUpdateManager appUpdateManager;
	public CogAppUpdateWorker(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
		appUpdateManager = AppUpdateManagerFactory.create(context);
	}
	
	/**
	 * The returned checker is only the adapter's debug tag; the outcome travels through completer.
	 */
	private AppUpdateChecker runUpdateCheck(CallbackToFutureAdapter.Completer<Result> completer) {
		Log.i("COGO","periodic app update worker running");
		// When the app is not ready, initialisation is started and retry lets WorkManager run this
		// again after its backoff.
		if (!CogApplication.isMareEnabled(getApplicationContext())) {
			Log.i("COGO","app not ready - deferring work");
			CogApplication.initAcorn(getApplicationContext());
			completer.set(Result.retry());
			return new AppUpdateChecker(appUpdateManager);
		}
		final AppLogger logger = new AppLogger(TaskCategory.UPDATE);
		final PersistedValue updateMode = new PersistedValue("MAUE", 0, true);
		final PolicyNotificationManager notifications = new PolicyNotificationManager(getApplicationContext());
		final AppUpdateChecker checker = new AppUpdateChecker(appUpdateManager);
		
		// An update notification already showing ends the run with success, which keeps the
		// periodic schedule without checking again.
		if (notifications.hasAppUpdateNotification()) {
			completer.set(Result.success());
			return checker;
		}
		
		// Play update types: 1 is immediate, 0 is flexible
		int updateType;
		// Same mapping as AppUpdateManager: 2 gives immediate (1), 1 gives flexible (0), and
		// anything else finishes with no check.
		switch (updateMode.getInt()) {
			case 2:
				updateType = 1;
				break;
			case 1:
				updateType = 0;
				break;
			default:
				completer.set(Result.success());
				return checker;
		}
		finished = false;
		checker.checkForUpdate(updateType, new AppUpdateChecker.UpdateCallback() {
			
			@Override
			public void onFailure(Exception error) {
				logger.error(this,"app update check failed with error: ", error);
				notifications.cancelAppUpdateNotification();
				completer.set(Result.failure());
				finished = true;
			}
			
			@Override
			public void onUpdateNotAllowed() {
				// From the background, the notification is the only way to tell the user about an
				// update that cannot start now.
				notifications.showAppUpdateNotification();
				completer.set(Result.success());
				finished = true;
			}
			
			@Override
			public void onUpdateNotAvailable() {
				notifications.cancelAppUpdateNotification();
				completer.set(Result.success());
				finished = true;
			}
			
			@Override
			public void onUpdateAvailable(AppUpdateInfo info, boolean inProgress) {
				// The worker does not start the flow itself; it broadcasts this action locally,
				// and inProgress is not used here.
				Intent intent = new Intent(CogApplication.getApplication().getApplicationContext(), CogMainActivity.class);
				intent.setAction("com.aegismobility.action.APP_UPDATE");
				LocalBroadcastManager.getInstance(CogApplication.getApplication().getApplicationContext())
						.sendBroadcast(intent);
				completer.set(Result.success());
				finished = true;
			}
			
		});
		return checker;
	}
	
	@Override
	public ListenableFuture<Result> startWork() {
		
		// getFuture calls runUpdateCheck at once with the completer that settles the returned
		// future.
		return CallbackToFutureAdapter.getFuture(this::runUpdateCheck);
		
	}
}
