/*
 * Holds one typed configuration value: a type code with a payload, a scope code and a flag. Type
 * codes are 0 for empty, 1 boolean, 2 int, 3 long, 4 float, 5 string and 6 JSON-convertible
 * object. Scope codes are single bits from 1 to 256. toString writes the tagged form "[" + type
 * letter + scope letter + "]" + payload, and parse reads it back through parseType and parseScope.
 * For example, an int 42 with scope 2 prints as [IU]42, and parsing that gives int 42 with scope 2
 * and the flag set. equals compares type and payload only.
 */
package app.registry;

import app.defect.AppLogger;
import app.defect.Subsystem;
import json.JsonException;
import json.JsonObject;

/**
 * This class represents the contents of a Registry key's value but includes more specifics than
 * just the value.
 */
public class ConfigValue {
    /**
     * A shared type-0 value; every type-0 value is equal to it.
     */
    public static final ConfigValue EMPTY = new ConfigValue();

    /**
     * Only the single-bit codes and -1 have names. Combinations such as 3, and any other code,
     * give UNKNOWN.
     */
    public static String scopeName(int scope) {
        switch (scope) {
            case 1:
                return "LOCAL";
            case 2:
                return "USER";
            case 4:
                return "SERVER";
            case 8:
                return "PKG";
            case 16:
                return "FILE";
            case 32:
                return "PROVISIONING";
            case 64:
                return "URL";
            case 128:
                return "MM";
            case 256:
                return "HARDWARE";
            case -1:
                return "ALLSOURCES";
        }
        return "UNKNOWN";
    }

    /**
     * Reads the scope letter at index 2 of the tagged form, for example 'K' in [SK]abc, which
     * gives 8. Short strings, 'L' and unknown letters all give 1, and the brackets are not
     * checked.
     */
    public static int parseScope(String rep) {
        if (rep.length() < 4) {
            return 1;
        }
        switch (rep.charAt(2)) {
            case 'F':
                return 16;
            case 'H':
                return 256;
            case 'K':
                return 8;
            case 'M':
                return 128;
            case 'P':
                return 32;
            case 'R':
                return 64;
            case 'S':
                return 4;
            case 'U':
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Returns null for strings shorter than four characters, for an unknown type letter and for
     * any parse failure. Every value it returns has the flag set, and its scope has gone through
     * setScope.
     */
    public static ConfigValue parse(String rep) {
        if (rep.length() < 4) {
            return null;
        }
        try {
            ConfigValue newCfg;
            int type = parseType(rep);
            int scope = parseScope(rep);
            switch (type) {
                case 1:
                    // True only when the payload starts with 't', so [BL]true is true and
                    // [BL]false is false. [BL] alone has no character at index 4, so it throws and
                    // gives null.
                    newCfg = new ConfigValue(rep.charAt(4) == 't');
                    break;
                case 2:
                    return new ConfigValue(Integer.parseInt(rep.substring(4))).setScope(scope).setFlag(true);
                case 3:
                    return new ConfigValue(Long.parseLong(rep.substring(4))).setScope(scope).setFlag(true);
                case 4:
                    return new ConfigValue(Float.parseFloat(rep.substring(4))).setScope(scope).setFlag(true);
                case 5:
                    return new ConfigValue(rep.substring(4)).setScope(scope).setFlag(true);
                case 6:
                    return new ConfigValue(Json.parse(rep.substring(4))).setScope(scope).setFlag(true);
                default:
                    return null;
            }
            return newCfg.setScope(scope).setFlag(true);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads the type letter at index 1 of the tagged form; unknown letters and short strings give
     * 0, which parse turns into null.
     */
    public static int parseType(String rep) {
        if (rep.length() < 4) {
            return 0;
        }
        switch (rep.charAt(1)) {
            case 'B':
                return 1;
            case 'I':
                return 2;
            case 'L':
                return 3;
            case 'F':
                return 4;
            case 'S':
                return 5;
            case 'O':
                return 6;
            default:
                return 0;
        }
    }

    /**
     * Rewrites the scope letter of a bracketed name such as [IL]bar, keeping its type letter and
     * the rest of the name. Returns null when name has no bracket at index 0 and index 2.
     */
    public static String buildKey(String value, String name) {
        if (name.charAt(0) == '[' && name.charAt(2) == ']') {
            char ch1 = name.charAt(1);
            // The listed names, and any name starting with a lowercase letter, get 'L', which
            // parseScope reads as 1. Every other name gets 'S', which parseScope reads as 4. So
            // buildKey("Foo", "[IL]bar") gives [IS]bar and buildKey("appVersion", "[SK]x") gives
            // [SL]x.
            char ch2 = !(value.equals("REGVERSION") || value.equals("transportSeqNum") || value.equals("bigAccountId") || value.equals("provisionedState") || value.equals("userAlertOn") || value.equals("userAlertVol") || value.equals("userVibrateOn") || value.equals("unexpectedRestart") || value.equals("platSpecPushTok") || value.equals("appVersion") || value.equals("RAS") || value.equals("UAS") || value.equals("UAP") || value.equals("emergencyCallTime") || value.equals("obdId") || value.equals("qualityLevel") || Character.isLowerCase(value.charAt(0))) ? 'S' : 'L';
            // This name overrides the choice above with 'P', which parseScope reads as 32.
            if (value.equals("TSIPAA")) {
                ch2 = 'P';
            }
            return "[" + ch1 + ch2 + ']' + name.substring(3);
        }
        return null;
    }

    /**
     * Only the payload field that matches type is meaningful; the others keep their defaults.
     */
    private int type = 0;
    private String stringValue;
    private int intValue;
    private long longValue;
    private float floatValue;
    private boolean boolValue;
    private boolean flag = false;
    private JsonConvertible objectValue;
    private int scope = 1;

    /**
     * The single-argument constructors use scope 1. The two-argument constructors store the scope
     * as given, without the clamping that setScope does.
     */
    public ConfigValue(String value) {
        this(value, 1);
    }

    public ConfigValue(int value) {
        this(value, 1);
    }

    public ConfigValue(long value) {
        this(value, 1);
    }

    public ConfigValue(float value) {
        this(value, 1);
    }

    public ConfigValue(boolean value) {
        this(value, 1);
    }

    public ConfigValue(JsonConvertible value) {
        this(value, 1);
    }

    public ConfigValue(String value, int scope) {
        this.type = 5;
        this.stringValue = value;
        this.scope = scope;
    }

    public ConfigValue(int value, int scope) {
        this.type = 2;
        this.intValue = value;
        this.scope = scope;
    }

    public ConfigValue(long value, int scope) {
        this.type = 3;
        this.longValue = value;
        this.scope = scope;
    }

    public ConfigValue(float value, int scope) {
        this.type = 4;
        this.floatValue = value;
        this.scope = scope;
    }

    public ConfigValue(boolean value, int scope) {
        this.type = 1;
        this.boolValue = value;
        this.scope = scope;
    }

    public ConfigValue(JsonConvertible value, int scope) {
        this.type = 6;
        // A null object is replaced by an empty Json.JsonObject, so type-6 values always hold an
        // object.
        this.objectValue = value == null ? new Json.JsonObject() : value;
        this.scope = scope;
    }

    public ConfigValue() {
        this.type = 0;
    }

    /**
     * A scope of -1 keeps the source's scope. The object payload is the same reference as in the
     * source, so both values share it.
     */
    public ConfigValue(ConfigValue value, int scope) {
        this.type = value.type;
        this.scope = scope == -1 ? value.scope : scope;
        this.flag = value.flag;
        this.stringValue = value.stringValue;
        this.intValue = value.intValue;
        this.longValue = value.longValue;
        this.floatValue = value.floatValue;
        this.boolValue = value.boolValue;
        this.objectValue = value.objectValue;
    }

    public boolean getBoolValue() {
        return this.boolValue;
    }

    public float getFloatValue() {
        return this.floatValue;
    }

    public int getIntValue() {
        return this.intValue;
    }

    public boolean getFlag() {
        return this.flag;
    }

    public long getLongValue() {
        return this.longValue;
    }

    /**
     * Values are equal when their type and payload match; scope and flag are ignored.
     */
    public boolean equals(Object value) {
        if (value instanceof ConfigValue) {
            ConfigValue value2 = (ConfigValue) value;
            if (this == value2) {
                return true;
            }
            if (this.type == value2.type) {
                switch (this.type) {
                    case 1: {
                        return this.boolValue == value2.boolValue;
                    }
                    // All empty values are equal to each other.
                    case 0: {
                        return true;
                    }
                    case 2: {
                        return this.intValue == value2.intValue;
                    }
                    case 3: {
                        return this.longValue == value2.longValue;
                    }
                    // Uses ==, so NaN is never equal to itself, and 0.0 equals -0.0.
                    case 4: {
                        return this.floatValue == value2.floatValue;
                    }
                    case 5: {
                        return this.stringValue.equals(value2.stringValue);
                    }
                    // Objects are compared through their JSON form. A serialization failure is
                    // logged and falls through to false.
                    case 6: {
                        try {
                            if (this.objectValue.toJson().equals(value2.objectValue.toJson())) {
                                return true;
                            }
                        }
                        catch (JsonException ex) {
                            AppLogger.error(Subsystem.REGISTRY, ConfigValue.class, "unable to serialize object to json for purposes of equality:" + this.objectValue.getClass().getName(), ex);
                        }
                    }
                }
            }
        }
        return false;
    }

    public JsonConvertible getObjectValue() {
        return this.objectValue;
    }

    /**
     * Returns this so calls can be chained, as in parse.
     */
    public ConfigValue setFlag(boolean value) {
        this.flag = value;
        return this;
    }

    /**
     * Keeps 1 and the single-bit codes 2 to 256. Anything else, including -1, becomes 1.
     */
    ConfigValue setScope(int scope) {
        switch (scope) {
            case 2:
            case 4:
            case 8:
            case 16:
            case 32:
            case 64:
            case 128:
            case 256: {
                break;
            }
            case 1: {
                break;
            }
            default: {
                scope = 1;
            }
        }
        this.scope = scope;
        return this;
    }

    public int getScope() {
        return this.scope;
    }

    public String getScopeName() {
        return scopeName(this.scope);
    }

    public String getStringValue() {
        return this.stringValue;
    }

    public int getType() {
        return this.type;
    }

    /**
     * Payload only, without the tag. Type 0 gives the word empty.
     */
    public String valueAsString() {
        switch (this.type) {
            case 1: {
                return this.boolValue ? "true" : "false";
            }
            case 2: {
                return Integer.toString(this.intValue);
            }
            case 3: {
                return Long.toString(this.longValue);
            }
            case 4: {
                return Float.toString(this.floatValue);
            }
            case 5: {
                return this.stringValue;
            }
            case 6: {
                try {
                    JsonObject objCopy = this.objectValue.toJson();
                    // The JSON gets an extra classz entry naming the object's class.
                    objCopy.put("classz", this.objectValue.getClass().getName());
                    return objCopy.toString();
                }
                catch (JsonException ex) {
                    AppLogger.error(Subsystem.REGISTRY, ConfigValue.class, "unable to serialize object to json:" + this.objectValue.getClass().getName(), ex);
                    // On failure, the JSON of an empty object is returned.
                    return new Json.JsonObject().toJson().toString();
                }
            }
        }
        return "empty";
    }

    /**
     * Writes the tagged form that parse reads, using the same scope letters as parseScope.
     */
    public String toString() {
        char scopeCode;
        switch (this.scope) {
            case 1: {
                scopeCode = 'L';
                break;
            }
            case 2: {
                scopeCode = 'U';
                break;
            }
            case 4: {
                scopeCode = 'S';
                break;
            }
            case 8: {
                scopeCode = 'K';
                break;
            }
            case 16: {
                scopeCode = 'F';
                break;
            }
            case 32: {
                scopeCode = 'P';
                break;
            }
            case 64: {
                scopeCode = 'R';
                break;
            }
            case 128: {
                scopeCode = 'M';
                break;
            }
            case 256: {
                scopeCode = 'H';
                break;
            }
            // Unknown scopes are written as 'L', which parses back as 1.
            default: {
                scopeCode = 'L';
            }
        }
        switch (this.type) {
            case 1: {
                return "[B" + scopeCode + "]" + (this.boolValue ? "true" : "false");
            }
            case 2: {
                return "[I" + scopeCode + "]" + Integer.toString(this.intValue);
            }
            case 3: {
                return "[L" + scopeCode + "]" + Long.toString(this.longValue);
            }
            case 4: {
                return "[F" + scopeCode + "]" + Float.toString(this.floatValue);
            }
            case 5: {
                return "[S" + scopeCode + "]" + this.stringValue;
            }
            case 6: {
                try {
                    return "[O" + scopeCode + "]" + ((this.objectValue != null ? this.objectValue.toJson() : new Json.JsonObject().toJson()).toString());
                }
                catch (JsonException ex) {
                    AppLogger.error(Subsystem.REGISTRY, ConfigValue.class, "unable to serialize object to json:" + this.objectValue.getClass().getName(), ex);
                    // The N type letter is unknown to parseType, so parse returns null for this
                    // form.
                    return "[N" + scopeCode + "]";
                }
            }
        }
        // Empty values also print as N, so [NL] parses back to null rather than to an empty value.
        return "[N" + scopeCode + "]";
    }
}
