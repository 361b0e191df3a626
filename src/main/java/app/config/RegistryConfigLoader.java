package app.config;

import acorn.core.LibraryLoader;
import acorn.core.SessionUtils;
import acorn.core.SettingsKeys;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import app.defect.AppLogger;
import app.defect.Subsystem;

import app.registry.ConfigLoader;
import app.registry.ConfigValue;
import app.registry.Json;
import app.registry.JsonConvertible;
import app.registry.PersistedValue;
import app.registry.Registry;
import app.registry.SyncListener;

import app.timer.Clock;
import app.messages.OptInNotifier;

import json.JsonException;

import app.receiver.MamReceiver;

import packages.PackageHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads configuration into the Registry from, in order: hardware data,
 * managed (MM) app restrictions, the launch URL, the properties file in
 * assets, package metadata and the user's 'Acorn' shared preferences.
 * Registry changes to user configurable items are written back to the
 * 'Acorn' shared preferences and announced with a local broadcast.
 */
public class RegistryConfigLoader implements SharedPreferences.OnSharedPreferenceChangeListener {
  /**
   * Matches the platform broadcast for changed app restrictions, which triggers a reload of MM
   * values.
   */
  private static final IntentFilter RESTRICTIONS_FILTER =
      new IntentFilter("android.intent.action.APPLICATION_RESTRICTIONS_CHANGED");
  private final PersistedValue launchUrlSetting;
  private final MamReceiver mamReceiver;
  private final RestrictionsManager restrictionsManager;
  private final AppLogger logger;
  private final SharedPreferences preferences;
  private final Application application;
  private final Registry registry;
  private final RegistryChangeListener changeListener;
  private long lastReregisterTime;
  private boolean started;

  /**
   * Sets up the config loader. User changes to Acorn shared preferences will
   * automatically be written through to the registry.
   */
  public RegistryConfigLoader() {
    this.launchUrlSetting = new PersistedValue("LaunchUrl", "");
    // The anonymous receiver reads logger only when a broadcast arrives, so logger is set by then.
    this.mamReceiver = new MamReceiver(
        new MAMBroadcastReceiver() {
          @Override
          public void onMAMReceive(Context context, Intent intent) {
            logger.info(this, "MM configuration update received");
            loadMmConfiguration();
          }
        },
        RegistryConfigLoader.RESTRICTIONS_FILTER);
    this.logger = new AppLogger(Subsystem.CONFIG);
    this.started = false;
    this.application = (Application) LibraryLoader.getLibrary().getContext();
    this.preferences = this.application.getSharedPreferences("Acorn", 0);
    // Registering again in start() is harmless because SharedPreferences keeps each listener once.
    // It holds listeners weakly, so this loader must stay referenced for callbacks to arrive.
    this.preferences.registerOnSharedPreferenceChangeListener(this);
    this.registry = Registry.getInstance();
    this.restrictionsManager =
        (RestrictionsManager) this.application.getSystemService("restrictions");
    this.changeListener = new RegistryChangeListener();
  }

  /**
   * Loads the hardware configuration only.
   */
  public void loadHardwareConfiguration() {
    readHardwareConfiguration(this.registry);
  }

  /**
   * Starts the configuration loader. This causes configuration changes
   * from any source to load into the Registry and changes made using the
   * Registry make their way into Acorn's shared preferences.
   */
  public void start() {
    // Repeat calls do nothing, so sources load and receivers register only once.
    if (this.started) {
      return;
    }
    this.started = true;
    // Sources load in this order, each with its own priority: hardware 256, MM 128, launch URL 64,
    // properties file via ConfigLoader, package metadata 8, user preferences 2.
    readHardwareConfiguration(this.registry);
    loadMmConfiguration();
    // A pending launch URL is applied once and then cleared.
    if (this.launchUrlSetting.isSet()) {
      loadLaunchUrlConfiguration(this.launchUrlSetting.getValue(), this.registry);
      this.launchUrlSetting.clear();
    }
    loadPropertiesFileConfiguration(this.registry);
    loadPackageMetadataConfiguration(this.registry);
    loadUserPreferencesConfiguration();
    // Attached only after all loads above, so those loads cannot reach writeUserPreference through
    // this listener.
    this.registry.addLoader(this.changeListener);
    this.preferences.registerOnSharedPreferenceChangeListener(this);
    this.mamReceiver.register(this.application);
  }

  /**
   * Known settings keys go to applyUserValue. Other keys go to applyUserRegistryValue only when
   * RegistryKeys reports a nonzero type, and the rest are ignored. onKeyChanged runs only when the
   * registry actually changed.
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    SettingsKeys.KeyDescriptor data = SettingsKeys.find(key);
    if (data != null) {
      this.logger.info(this, "updating configuration from user shared preferences for key: " + key);
      if (applyUserValue(data, this.preferences)) {
        onKeyChanged(data.name);
      }
    } else {
      int keyType = this.registry.getType(key);
      if (keyType != 0) {
        this.logger
            .info(this, "updating registry from user shared preferences for key: " + key);
        if (applyUserRegistryValue(key, keyType, this.preferences)) {
          onKeyChanged(key);
        }
      }
    }
  }


  /**
   * Stores only a non-empty phone number, as telno at priority 256, and persists nothing.
   */
  private void readHardwareConfiguration(Registry registry) {
    this.logger.info(this, "loading configuration from hardware");
    String phoneNumber = LibraryLoader.getLibrary().getStorage().getOwner();
    if (!SessionUtils.isNullOrEmpty(phoneNumber)) {
      this.logger.info(this, "loaded HARDWARE configuration for key: telno");
      registry.putStringWithPriority("telno", phoneNumber, 256);
    }
  }

  private void loadLaunchUrlConfiguration(String launchUrl, Registry registry) {
    if (!SessionUtils.isNullOrEmpty(launchUrl)) {
      Uri uri = Uri.parse(launchUrl);
      if (uri != null) {
        for (SettingsKeys.KeyDescriptor defaultableKey : SettingsKeys.getDescriptors()) {
          // The try is per key: a bad number for one key is logged and the remaining keys still
          // load.
          try {
            String value = uri.getQueryParameter(defaultableKey.name);
            if (value != null) {
              boolean changed = false;
              switch (defaultableKey.type) {
                case STRING:
                  changed =
                      registry.putStringWithPriority(defaultableKey.name, value, 64);
                  break;
                case INTEGER:
                  changed = registry.putIntWithPriority(defaultableKey.name,
                      Integer.parseInt(value), 64);
                  break;
                case LONG:
                  changed = registry.putLongWithPriority(defaultableKey.name,
                      Long.parseLong(value), 64);
                  break;
                // parseBoolean never throws: only "true", in any case, gives true, so "yes" or "1"
                // give false. The same holds for package metadata.
                case BOOLEAN:
                  changed = registry.putBooleanWithPriority(defaultableKey.name,
                      Boolean.parseBoolean(value), 64);
                  break;
                case FLOAT:
                  changed = registry.putFloatWithPriority(defaultableKey.name,
                      Float.parseFloat(value), 64);
                  break;
                case OBJECT:
                  changed = registry.putObjectWithPriority(defaultableKey.name,
                      Json.parse(value), 64);
                  break;
              }
              // Launch URL values that change the registry are persisted, unlike package metadata
              // values.
              if (changed) {
                this.logger
                    .info(this, "updated registry from launch URL configuration for key: " +
                        defaultableKey.name);
                registry.persist(defaultableKey.name);
              }
            }
          } catch (NumberFormatException e) {
            this.logger
                .error(this, "unable to parse launch URL value for key: " + defaultableKey.name,
                    e);
          }
        }
      }
    }
  }

  private void loadMmConfiguration() {
    this.logger.info(this, "loading configuration from MM");
    if (this.restrictionsManager != null) {
      Bundle extras = this.restrictionsManager.getApplicationRestrictions();
      if (extras != null && !extras.isEmpty()) {
        for (SettingsKeys.KeyDescriptor defaultableKey : SettingsKeys.getDescriptors()) {
          // Only keys present in the bundle are applied, so absent MM keys never overwrite other
          // sources with defaults.
          if (extras.containsKey(defaultableKey.name)) {
            applyMmValue(defaultableKey, extras);
          }
        }
      }
    }
  }

  /**
   * Reads package metadata under each key name with a fixed prefix, at priority 8. These values
   * are not persisted.
   */
  private void loadPackageMetadataConfiguration(Registry registry) {
    this.logger.info(this, "loading configuration from package metadata");
    for (SettingsKeys.KeyDescriptor key : SettingsKeys.getDescriptors()) {
      String value = null;
      try {
        // 128 is PackageManager.GET_META_DATA, needed for metaData to be filled. A missing package
        // skips the key silently.
        value = (String) PackageHelper.getApplicationInfo(this.application.getPackageManager(),
            this.application.getPackageName(), 128).metaData.get("Cogo-" + key.name);
        if (value != null) {
          boolean changed = false;
          switch (key.type) {
            case STRING:
              changed = registry.putStringWithPriority(key.name, value, 8);
              break;
            case INTEGER:
              changed = registry.putIntWithPriority(key.name,
                  Integer.parseInt(value), 8);
              break;
            case LONG:
              changed = registry.putLongWithPriority(key.name,
                  Long.parseLong(value), 8);
              break;
            case BOOLEAN:
              changed = registry.putBooleanWithPriority(key.name,
                  Boolean.parseBoolean(value), 8);
              break;
            case FLOAT:
              changed = registry.putFloatWithPriority(key.name,
                  Float.parseFloat(value), 8);
              break;
            case OBJECT:
              changed = registry.putObjectWithPriority(key.name,
                  Json.parse(value), 8);
              break;
          }
          if (changed) {
            this.logger
                .info(this, "updated registry from PKG configuration for key: " + key.name);
          }
        }
      } catch (NumberFormatException e) {
        this.logger
            .error(this, "unable to parse package value for key: \"Cogo-" + key.name + "\"", e);
      } catch (PackageManager.NameNotFoundException e2) {
      }
    }
  }

  /**
   * The asset is named after SessionUtils.getDeviceKey(). When it is missing, the IOException is
   * swallowed and this source adds nothing.
   */
  private void loadPropertiesFileConfiguration(Registry registry) {
    this.logger.info(this,
        "loading configuration from properties file: " + SessionUtils.getDeviceKey() + ".properties");
    try (InputStream stream =
        this.application.getAssets().open(SessionUtils.getDeviceKey() + ".properties")) {
      ConfigLoader loader = new ConfigLoader(registry);
      loader.loadProperties(stream);
    } catch (IOException e) {
    }
  }

  /**
   * Replays every stored preference at startup with the same routing as onSharedPreferenceChanged,
   * but without onKeyChanged, so loading never forces a reregistration.
   */
  private void loadUserPreferencesConfiguration() {
    this.logger
        .info(this, "loading configuration from user shared preferences: Acorn");
    for (String key : this.preferences.getAll().keySet()) {
      SettingsKeys.KeyDescriptor data = SettingsKeys.find(key);
      if (data != null) {
        applyUserValue(data, this.preferences);
      } else {
        int keyType = this.registry.getType(key);
        if (keyType != 0) {
          applyUserRegistryValue(key, keyType, this.preferences);
        }
      }
    }
  }

  /**
   * Bundle getters return the default when the key holds another type, so a mistyped MM entry
   * lands as "", 0 or false at priority 128.
   */
  private void applyMmValue(SettingsKeys.KeyDescriptor data, Bundle bundle) {
    boolean changed = false;
    switch (data.type) {
      case STRING:
        changed = this.registry
            .putStringWithPriority(data.name, bundle.getString(data.name, ""), 128);
        break;
      case INTEGER:
        changed = this.registry
            .putIntWithPriority(data.name, bundle.getInt(data.name, 0), 128);
        break;
      case LONG:
        changed = this.registry
            .putLongWithPriority(data.name, bundle.getLong(data.name, 0), 128);
        break;
      case BOOLEAN:
        changed = this.registry
            .putBooleanWithPriority(data.name, bundle.getBoolean(data.name, false),
                128);
        break;
      case FLOAT:
        changed = this.registry
            .putFloatWithPriority(data.name, bundle.getFloat(data.name, 0), 128);
        break;
      case OBJECT:
        changed = this.registry
            .putObjectWithPriority(data.name, Json.parse(bundle
                .getString(data.name, new Json.JsonObject().build().toString())), 128);
        break;
    }
    if (changed) {
      this.logger.info(this, "updated registry from MM configuration for key: " + data.name);
      this.registry.persist(data.name);
    }
  }

  private boolean applyUserValue(SettingsKeys.KeyDescriptor data, SharedPreferences prefs) {
    boolean changed = false;
    switch (data.type) {
      case STRING:
        changed = this.registry
            .putStringWithPriority(data.name, prefs.getString(data.name, ""), 2);
        break;
      case INTEGER:
        changed = this.registry.putIntWithPriority(data.name, prefs.getInt(data.name, 0), 2);
        break;
      case LONG:
        changed = this.registry
            .putLongWithPriority(data.name, prefs.getLong(data.name, 0), 2);
        break;
      case BOOLEAN:
        changed = this.registry
            .putBooleanWithPriority(data.name, prefs.getBoolean(data.name, false), 2);
        break;
      case FLOAT:
        changed = this.registry
            .putFloatWithPriority(data.name, prefs.getFloat(data.name, 0), 2);
        break;
      case OBJECT:
        changed = this.registry
            .putObjectWithPriority(data.name, Json.parse(prefs
                .getString(data.name, new Json.JsonObject().build().toString())), 2);
        break;
    }
    if (changed) {
      this.logger
          .info(this, "updated registry from USER configuration for config key: " + data.name);
      this.registry.persist(data.name);
    }
    return changed;
  }

  /**
   * Type codes follow the switch: 1 boolean, 2 int, 3 long, 4 float, 5 string, 6 JSON object. Any
   * other code changes nothing.
   */
  private boolean applyUserRegistryValue(String key, int type, SharedPreferences prefs) {
    // Only entries whose key_source marker is 2 are read back; a missing marker counts as 1 and is
    // skipped. writeUserPreference stores value.getScope() in that marker.
    int sourceKey = prefs.getInt(key + "_source", 1);
    boolean changed = false;
    if (sourceKey == 2) {
      switch (type) {
        case 1:
          changed = this.registry.putBooleanWithPriority(key, prefs.getBoolean(key, false), 2);
          break;
        case 2:
          changed = this.registry.putIntWithPriority(key, prefs.getInt(key, 0), 2);
          break;
        case 3:
          changed = this.registry.putLongWithPriority(key, prefs.getLong(key, 0), 2);
          break;
        case 4:
          changed = this.registry.putFloatWithPriority(key, prefs.getFloat(key, 0), 2);
          break;
        case 5:
          changed = this.registry.putStringWithPriority(key, prefs.getString(key, ""), 2);
          break;
        case 6:
          changed = this.registry.putObjectWithPriority(key, Json.parse(prefs
              .getString(key, new Json.JsonObject().build().toString())), 2);
          break;
      }
      if (changed) {
        this.logger.info(this, "updated registry from USER configuration for registry key: " + key);
        this.registry.persist(key);
      }
    }
    return changed;
  }

  private void onKeyChanged(String key) {
    // 65535 means no match. Each hash case checks equals again, since different strings can share
    // a hash.
    char c = 65535;
    switch (key.hashCode()) {
      // "code" and "token" match too, but no case below acts on 0 or 3.
      case 3059181:
        if (key.equals("code")) {
          c = 0;
          break;
        }
        break;
      case 96619420:
        if (key.equals("email")) {
          c = 1;
          break;
        }
        break;
      case 110244636:
        if (key.equals("telno")) {
          c = 2;
          break;
        }
        break;
      case 110541305:
        if (key.equals("token")) {
          c = 3;
          break;
        }
        break;
      case -265713450:
        if (key.equals("username")) {
          c = 4;
          break;
        }
        break;
    }
    // Only identity keys force a reregistration, at most once per second
    switch (c) {
      case 1:
      case 2:
      case 4:
        // With lastReregisterTime 5000, a change at 5800 is dropped and one at 6001 reregisters.
        // Dropped changes are not retried later.
        if (this.lastReregisterTime + 1000 < Clock.getMonotonicTime()) {
          this.lastReregisterTime = Clock.getMonotonicTime();
          this.logger.info(this, "forcing reregistration with new configuration");
          new OptInNotifier().notifyOptIn(false);
          return;
        }
        return;
      default:
        return;
    }
  }

  /**
   * Only stages edits in the given editor; the caller applies them only when true is returned.
   */
  private boolean writeUserPreference(String key, ConfigValue value, boolean sourceChangeOnly, SharedPreferences.Editor prefs) {
    boolean changed = false;
    // A key starting lowercase must be a settings key, and one starting uppercase must be a
    // registry key, otherwise it is dropped. Keys starting with any other character pass this
    // check.
    if ((Character.isLowerCase(key.charAt(0))
        && SettingsKeys.typeOf(key) == SettingsKeys.ValueType.NONE) ||
        (Character.isUpperCase(key.charAt(0))
            && this.registry.getType(key) == 0)) {
      return false;
    }
    this.logger.info(this,
        "updating user shared preferences from registry for " + key);
    String sourceKey = key + "_source";
    boolean exists = this.preferences.contains(key);
    // For an existing key only the source marker is rewritten. A key not yet stored is written in
    // full even when sourceChangeOnly is set.
    if (exists && sourceChangeOnly) {
      prefs.putInt(sourceKey, value.getScope());
      changed = true;
    } else {
      // Each type writes the value and its source marker together, and only when the key is new or
      // the stored value differs, so equal values cause no broadcast.
      switch (value.getType()) {
        case 1:
          if (!exists || this.preferences.getBoolean(key, false) != value.getBoolValue()) {
            prefs.putBoolean(key, value.getBoolValue());
            prefs.putInt(sourceKey, value.getScope());
            changed = true;
          }
          break;
        case 2:
          if (!exists || this.preferences.getInt(key, 0) != value.getIntValue()) {
            prefs.putInt(key, value.getIntValue());
            prefs.putInt(sourceKey, value.getScope());
            changed = true;
          }
          break;
        case 3:
          if (!exists || this.preferences.getLong(key, 0L) != value.getLongValue()) {
            prefs.putLong(key, value.getLongValue());
            prefs.putInt(sourceKey, value.getScope());
            changed = true;
          }
          break;
        case 4:
          if (!exists || this.preferences.getFloat(key, 0.0f) != value.getFloatValue()) {
            prefs.putFloat(key, value.getFloatValue());
            prefs.putInt(sourceKey, value.getScope());
            changed = true;
          }
          break;
        case 5:
          if (!exists || !this.preferences.getString(key, "").equals(value.getStringValue())) {
            prefs.putString(key, value.getStringValue());
            prefs.putInt(sourceKey, value.getScope());
            changed = true;
          }
          break;
        // A null parse result counts as different, so the value is rewritten.
        case 6:
          JsonConvertible pref = Json
              .parse(this.preferences.getString(key, "{}"));
          if (!exists || pref == null || !pref.equals(value.getObjectValue())) {
            try {
              prefs.putString(key, value.getObjectValue().toJson().toString());
            } catch (JsonException e) {
              this.logger.info(this,
                  "updating user shared preferences from registry for key: " + key);
              // If serialising fails, a new JsonObject's string is stored instead, still with the
              // new source marker.
              prefs.putString(key, new Json.JsonObject().build().toString());
            }
            prefs.putInt(sourceKey, value.getScope());
            changed = true;
          }
          break;
      }
    }
    if (changed) {
      this.logger.info(this, "updated shared user preferences from registry for key: " + key +
          " from source: " + value.getScopeName());
      Intent intent = new Intent("com.cogosense.registry.userdefaultchanged");
      intent.putExtra("com.cogosense.registry.userdefaultchanged.nameKey", key);
      intent.putExtra("com.cogosense.registry.userdefaultchanged.sourceKey", value.getScope());
      intent.putExtra("com.cogosense.registry.userdefaultchanged.sourceChangeOnlyKey", sourceChangeOnly);
      LocalBroadcastManager
          .getInstance(this.application).sendBroadcast(intent);
    }
    return changed;
  }

  /**
   * Mirrors registry changes into the preferences. Removals are not mirrored: onValueRemoved
   * leaves stored preferences as they are.
   */
  class RegistryChangeListener implements SyncListener {
    RegistryChangeListener() {
    }

    @Override
    public void onValueUpdated(String key, ConfigValue value, boolean sourceChangeOnly) {
      SharedPreferences.Editor prefs = RegistryConfigLoader.this.preferences
          .edit();
      // apply() writes asynchronously and notifies preference listeners, including this loader's
      // onSharedPreferenceChanged.
      if (RegistryConfigLoader.this.writeUserPreference(key, value, sourceChangeOnly, prefs)) {
        prefs.apply();
        RegistryConfigLoader.this.onKeyChanged(key);
      }
    }

    @Override
    public void onValueChanged(String key, ConfigValue value) {
      onValueUpdated(key, value, false);
    }

    @Override
    public void onValueRemoved(String key) {
    }
  }
}
