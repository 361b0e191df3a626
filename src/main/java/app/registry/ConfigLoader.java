/*
 * Feeds outside configuration into a Registry: loadProperties reads a properties stream and the
 * two JSON entry points walk a JsonObject, each tagging its pairs with a fixed priority (16, 32 or
 * 4). Every pair goes through applyPair, which parses the text into the type the registry already
 * holds for the key, stores it with that priority and then marks the key persistent. Only the
 * properties path may create keys the registry does not hold yet.
 */
package app.registry;

import acorn.core.SettingsKeys;
import app.defect.AppLogger;
import app.defect.Subsystem;
import json.JsonException;
import json.JsonObject;
import app.util.PropertiesParser;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class ConfigLoader {
    private final AppLogger log = new AppLogger(Subsystem.CONFIG);
    private final Registry registry;

    public ConfigLoader(Registry registry) {
        this.registry = registry;
    }

    /**
     * Each key is uppercased before use and that uppercased form is removed from changedKeys, so
     * the caller can see which of its listed keys this object supplied. A JsonException ends the
     * walk; pairs already applied stay applied.
     */
    private void loadJson(JsonObject jo, int priority, Vector changedKeys) {
        try {
            Enumeration keys = jo.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                if (key == null) {
                    log.error(this, "unexpected null key");
                } else {
                    // Keys whose optString is empty are skipped and stay in changedKeys.
                    if (!jo.optString(key).equals("")) {
                        String value = jo.getString(key);
                        if (value == null) {
                            log.error(this, "unexpected null value for key: " + key);
                        } else {
                            String upperKey = key.toUpperCase();
                            changedKeys.remove(upperKey);
                            applyPair(upperKey, value, priority);
                        }
                    }
                }
            }
        } catch (JsonException ex) {
            log.error(this, "error loading custom properties from JSON");
        }
    }

    /**
     * getType returns 0 for a key with no entry; otherwise its stored type code (1 boolean, 2 int,
     * 3 long, 4 float, 5 string, 6 object) picks the parser, so the write matches the entry's
     * type. A put refused because the entry holds a higher priority is not checked, and persist
     * then runs on the value already there.
     */
    private void applyPair(String key, String value, int priority) {
        try {
            switch (this.registry.getType(key)) {
                case 0:
                    // For new keys SettingsKeys.typeOf picks the type; NONE returns before
                    // persist, so no entry is created. JSON pairs for new keys skip this block and
                    // end at the warning below.
                    if (priority == 16) {
                        switch (SettingsKeys.typeOf(key)) {
                            case NONE:
                                this.log.warn(this, "server sent unrecognised config file variable: " + key);
                                return;
                            case STRING:
                                this.registry.putStringWithPriority(key, value, priority);
                                break;
                            case INTEGER:
                                this.registry.putIntWithPriority(key, Integer.parseInt(value), priority);
                                break;
                            case LONG:
                                this.registry.putLongWithPriority(key, Long.parseLong(value), priority);
                                break;
                            case BOOLEAN:
                                // Any text other than "true" in some letter case, such as "yes" or
                                // "1", stores false.
                                this.registry.putBooleanWithPriority(key, value.equalsIgnoreCase("true"), priority);
                                break;
                            case FLOAT:
                                this.registry.putFloatWithPriority(key, Float.parseFloat(value), priority);
                                break;
                            case OBJECT:
                                this.registry.putObjectWithPriority(key, Json.parse(value), priority);
                                break;
                        }
                        break;
                    }
                    this.log.warn(this, "server sent unrecognised OTA config variable: " + key);
                    return;
                case 1:
                    this.registry.putBooleanWithPriority(key, value.equalsIgnoreCase("true"), priority);
                    break;
                case 2:
                    this.registry.putIntWithPriority(key, Integer.parseInt(value), priority);
                    break;
                case 3:
                    this.registry.putLongWithPriority(key, Long.parseLong(value), priority);
                    break;
                case 4:
                    this.registry.putFloatWithPriority(key, Float.parseFloat(value), priority);
                    break;
                case 5:
                    this.registry.putStringWithPriority(key, value, priority);
                    break;
                case 6:
                    this.registry.putObjectWithPriority(key, Json.parse(value), priority);
                    break;
            }
            this.registry.persist(key);
        } catch (NumberFormatException e) {
            this.log.error(this, "server sent badly formatted OTA configuration pair key: " + key + " value: " + value);
        }
    }

    /**
     * Keys go to applyPair as read, not uppercased. An IOException from load is logged and no pair
     * is applied.
     */
    public void loadProperties(InputStream in) {
        PropertiesParser properties = new PropertiesParser();
        try {
            properties.load(in);
            Enumeration keys = properties.propertyNames();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                applyPair(key, properties.getProperty(key), 16);
            }
        } catch (IOException e) {
            this.log.error(this, "error loading custom properties file");
        }
    }

    public void loadJsonConfig(JsonObject jo, Vector changedKeys) {
        loadJson(jo, 32, changedKeys);
    }

    public void loadJsonOta(JsonObject jo, Vector changedKeys) {
        loadJson(jo, 4, changedKeys);
    }
}
