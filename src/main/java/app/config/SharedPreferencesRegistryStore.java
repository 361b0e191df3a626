package app.config;

import app.store.KeyValueStore;

import android.content.Context;
import android.content.SharedPreferences;

import app.store.Platform;

import java.util.Map;

import app.registry.ConfigValue;

public class SharedPreferencesRegistryStore implements KeyValueStore {
  private final SharedPreferences preferences;

  /**
   * Each network name gets its own preferences file.
   */
  public SharedPreferencesRegistryStore(Platform library) {
    this.preferences =
        ((Context) library.getContext()).getSharedPreferences("com.drarotec.registry" +
            '.' + library.getNetworkInfo().getSuffix(), 0);
  }

  /**
   * Stores the value's text form. The write is asynchronous and always reports true.
   */
  @Override
  public boolean put(String key, ConfigValue value) {
    SharedPreferences.Editor edit = preferences.edit();
    edit.putString(key, value.toString());
    edit.apply();
    return true;
  }

  /**
   * Returns null rather than an empty array when nothing is stored.
   */
  @Override
  public String [] keys() {
    Map<String, ?> all = preferences.getAll();
    if (all.isEmpty()) {
      return null;
    }
    String [] keys = new String [all.size()];
    return all.keySet().toArray(keys);
  }

  @Override
  public void clear() {
    SharedPreferences.Editor edit = preferences.edit();
    edit.clear();
    edit.apply();
  }

  /**
   * A missing key reads as the "[NL]" marker. When buildKey returns a rewritten form, it replaces
   * the stored entry and is parsed instead.
   */
  @Override
  public ConfigValue get(String key) {
    String value = preferences.getString(key, "[NL]");
    String newFormat = ConfigValue.buildKey(key, value);
    if (newFormat != null) {
      SharedPreferences.Editor edit = preferences.edit();
      edit.putString(key, newFormat);
      edit.apply();
      value = newFormat;
    }
    return ConfigValue.parse(value);
  }

  @Override
  public boolean remove(String key) {
    SharedPreferences.Editor edit = preferences.edit();
    edit.remove(key);
    edit.apply();
    return true;
  }
}
