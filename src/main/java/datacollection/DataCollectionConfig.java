package datacollection;

import events.AnchorPackages;

import packages.PackageHelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Wraps shared preferences to determine if data collection is enabled or disabled for a particular
 * app. If there are no shared preferences, delegates to the manifest for the default value.
 *
 * <p>This class is thread safe.
 */
public class DataCollectionConfig {
  /**
   * The preferences key and the manifest metadata key are the same string; the stored value takes
   * priority over the manifest one.
   */
  private static final String DATA_COLLECTION_DEFAULT_ENABLED_PREFS_NAME =
      "firebase_data_collection_default_enabled";
  private static final String DATA_COLLECTION_DEFAULT_ENABLED_MANIFEST_METADATA_NAME =
      "firebase_data_collection_default_enabled";

  private final AnchorPackages listener;
  private final SharedPreferences prefs;
  private final Context context;

  private boolean enabled;

  public DataCollectionConfig(Context appContext, String persistenceKey, AnchorPackages listener) {
    this.context = resolveAppContext(appContext);
    // Each persistenceKey gets its own private preferences file, so two configs with different
    // keys never see each other's stored value.
    this.prefs =
        context.getSharedPreferences(
            "com.google.firebase.common.prefs:" + persistenceKey, Context.MODE_PRIVATE);
    this.listener = listener;
    // The flag is read once, here. isEnabled returns this captured value and does not read
    // preferences again.
    this.enabled = readStoredEnabled();
  }

  private static Context resolveAppContext(Context context) {
    // Resolves the context used for the preferences and the package lookup.
    return Build.VERSION.SDK_INT < 24 ? context : ContextCompat.createDeviceProtectedStorageContext(context);
  }

  /**
   * A stored value wins whenever the key exists. The default passed to getBoolean never applies
   * because contains was checked first.
   */
  private boolean readStoredEnabled() {
    if (prefs.contains(DATA_COLLECTION_DEFAULT_ENABLED_PREFS_NAME)) {
      return prefs.getBoolean(DATA_COLLECTION_DEFAULT_ENABLED_PREFS_NAME, /* defaultValue= */ true);
    }
    return readManifestEnabled();
  }

  /**
   * This falls back to true when the package manager is null, the info or metadata is null, the
   * key is absent, or the lookup throws.
   */
  private boolean readManifestEnabled() {
    try {
      String pkgName = context.getPackageName();
      PackageManager pm = context.getPackageManager();
      if (pm != null) {
        ApplicationInfo ai =
            PackageHelper.getApplicationInfo(
                pm, pkgName, PackageManager.GET_META_DATA);

        if (ai != null && ai.metaData != null) {
          if (ai.metaData.containsKey(DATA_COLLECTION_DEFAULT_ENABLED_MANIFEST_METADATA_NAME)) {
            return ai.metaData.getBoolean(
                DATA_COLLECTION_DEFAULT_ENABLED_MANIFEST_METADATA_NAME);
          }
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      // This shouldn't happen since it's this app's package, but fall through to default
      // if it does.
    }
    // Default is to enable data collection if the flag is absent.
    return true;
  }

  /**
   * This is synchronized so readers on other threads see the value set at construction.
   */
  public synchronized boolean isEnabled() {
    return enabled;
  }

}
