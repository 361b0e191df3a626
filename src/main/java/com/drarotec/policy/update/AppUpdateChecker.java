package com.drarotec.policy.update;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;

import app.defect.AppLogger;
import app.tasks2.TaskCategory;

class AppUpdateChecker {
	interface UpdateCallback {
		void onFailure(Exception error);
		
		void onUpdateNotAllowed();
		
		void onUpdateNotAvailable();
		
		void onUpdateAvailable(AppUpdateInfo info, boolean inProgress);
	}
	
	private final AppLogger logger = new AppLogger(TaskCategory.UPDATE);
	private final com.google.android.play.core.appupdate.AppUpdateManager appUpdateManager;
	
	AppUpdateChecker(com.google.android.play.core.appupdate.AppUpdateManager manager) {
		appUpdateManager = manager;
	}
	
	/**
	 * updateType is what appUpdateInfo.isUpdateTypeAllowed tests, so the same info can allow one type and refuse the
	 * other.
	 */
	void checkForUpdate(int updateType, UpdateCallback callback) {
		Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
		appUpdateInfoTask.addOnSuccessListener(result -> {
			AppUpdateInfo appUpdateInfo = (AppUpdateInfo) result;
			
			// availability: 0 unknown, 1 not available, 2 available, 3 developer-triggered update in progress
			switch (appUpdateInfo.updateAvailability()) {
				case 2:
					logger.info(this,"app update check returned update available");
					// An available update that this type cannot run now is reported through
					// onUpdateNotAllowed. onUpdateNotAvailable only means availability 1.
					if (appUpdateInfo.isUpdateTypeAllowed(updateType)) {
						logger.info(this,"app update is possible now");
						callback.onUpdateAvailable(appUpdateInfo, false);
						
					} else {
						logger.info(this,"app update is deferred");
						callback.onUpdateNotAllowed();
					}
					break;
				case 3:
					logger.warn(this,"app update already in progress");
					callback.onUpdateAvailable(appUpdateInfo, true);
					break;
				case 1:
					callback.onUpdateNotAvailable();
					break;
				// For 0, and for any unlisted value, no callback is invoked.
				case 0:
					logger.warn(this,"app update check returned unknown availability");
					break;
			}
			
		});
		appUpdateInfoTask.addOnFailureListener(callback::onFailure);
	}
	
}
