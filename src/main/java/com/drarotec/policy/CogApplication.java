package com.drarotec.policy;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import b.p.b_2;

import lib.core.common.sdk.AcornSdk;
import lib.core.common.sdk.DeviceInfo;
import lib.core.common.logging.LogTags;
import lib.core.common.logging.LogWriter;
import lib.core.common.state.SessionTracker;
import lib.core.drive.app.AcornManager;
import com.drarotec.policy.manager.PolicyManager;
import com.drarotec.policy.init.AppInitializer;

import java.util.Locale;

/**
 * Initializes and keeps references to things like the Acorn API,
 * which other components will need to function.
 */

public class CogApplication extends b_2 {
	private static Application applicationInstance = null;
	private static int versionCode;
	private static String packageName;
	private static AcornSdk acorn;
	
	private PolicyManager policyManager;
	private SessionTracker sessionTracker;
	private String locale;

	public static String getAppPackage() {
		return packageName;
	}

	public static String getInstallId() {
		return DeviceInfo.getInstallId();
	}

	public static AcornSdk getAcorn() {
		return acorn;
	}

	public static Application getApplicationInstance() {
		return applicationInstance;
	}

	public static boolean isGuardianBuild() {
		// Suffix match on the package name read in onCreate.
		return packageName.endsWith("fleetsafer") || packageName.endsWith("guardian");
	}

	private void initAcornInfrastructure() {
		// Runs once per process: later calls return as soon as the static SDK handle exists.
		if (acorn != null)
			return;

		String appVersion = "0.0.0";
		String app = "guardian";
		try {
			PackageManager pm = getPackageManager();
			appVersion = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName;
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			app = (String) ai.metaData.get("Cogo-Acorn-Application");
			if (app == null)
				app = "guardian";
		} catch (PackageManager.NameNotFoundException e) {
			// keep the defaults
		}
		
		// Lowercased with a fixed locale so the match below does not depend on the device
		// language, for example Turkish dotted and dotless i.
		app = app.toLowerCase(Locale.ENGLISH);
		
		// Any value other than these three is reported to the SDK as "unknown".
		switch (app) {
			case "guardian":
			case "teamsafer":
			case "zoomsafer":
				break;
			default:
				app = "unknown";
				break;
		}

		AcornSdk.init(app, appVersion);
		acorn = AcornSdk.create(this);
		AcornManager mgr = AcornManager.getInstance();

		boolean active = false;
		boolean isTablet = DeviceInfo.isTablet();
		// The SDK is enabled only on tablets and emulators.
		active = isTablet || DeviceInfo.isEmulator();
		acorn.setEnabled(active);

		LogWriter.info(LogTags.APP, AgsService.class, "started minimal acorn infrastructure for " + app);
		mgr.start();
	}

	public void showToast(final String message, final int duration) {
		final Application me = this;
		Handler h = new Handler(Looper.getMainLooper());
		// Posted to the main looper so callers on any thread can show a toast.
		h.post( () -> Toast.makeText(me, message, duration).show() );
	}

	public PolicyManager getPolicyManager() {
		return policyManager;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		String currentLocale = localeTag(newConfig);

		// Only a change of the primary locale tag refreshes the SDK manager and session tracker.
		// Other configuration changes are ignored.
		if (locale.equals(currentLocale))
			return;

		locale = currentLocale;
		
		AcornManager.getInstance().refresh();
		sessionTracker.update();
	}	

	@Override
	public void onCreate() {
		super.onCreate();

		// Order matters here. AppInitializer runs before getApplicationInstance() returns
		// non-null. Package info and locale are set before the SDK and policy manager start. The
		// static getters return null or 0 until then.
		AppInitializer.init(this);

		applicationInstance = this;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			versionCode = pi.versionCode;
			packageName = pi.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			LogWriter.warn(LogTags.APP, CogApplication.class, "WTF, unable to find our own package info");
		}

		Configuration config = getResources().getConfiguration();
		locale = localeTag(config);

		initAcornInfrastructure();
		policyManager = PolicyManager.create(getApplicationContext());

		sessionTracker = new SessionTracker();

		Intent sIntent = new Intent(this, AgsService.class);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			startService(sIntent);
		} else {
			// From API 26 the started service must call startForeground within a few seconds, or
			// the system stops the app.
			startForegroundService(sIntent);
		}
	}

	private String localeTag(Configuration config) {
		Locale locale;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			locale = config.getLocales().get(0);
		} else {
			locale = config.locale;
		}

		// API 22 and up give a language tag such as "en-US". Older releases give "en_US".
		return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
			? locale.toLanguageTag()
			: locale.toString();
	}

	public static String getAcornSessionId() {
		return acorn.getSession().getId();
	}

	public static int getVersionCode() {
		return versionCode;
	}
}
