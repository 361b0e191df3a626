/*
 * Wraps an org.json JSONObject so callers work only with JsonObject and JsonArray: values going in
 * are unwrapped to their org.json forms, values coming out are wrapped again, and org.json's
 * checked JSONException becomes the unchecked JsonException. The typed put methods all lead to
 * put; getInt and getBoolean with a fallback behave like the opt methods. Equality and hashing go
 * through the serialized text.
 */
package json;

import java.util.Enumeration;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object on the platform's org.json. The get methods throw JsonException for a missing key
 * or a value of another type; the opt methods give an empty or zero value instead.
 */
public class JsonObject {
    /**
     * Package-private so JsonArray and unwrap can reach it; a JsonObject made by wrap or
     * getJsonObject holds the same nested JSONObject, so changes through it show in this object.
     */
    final JSONObject object;

    public JsonObject() {
        this.object = new JSONObject();
    }

    public JsonObject(String text) {
        try {
            this.object = new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            throw new JsonException(e);
        }
    }

    JsonObject(JSONObject object) {
        this.object = object;
    }

    /**
     * Any other value, including null, passes through unchanged; a JsonArray becomes its JSONArray
     * so org.json serializes it as a nested array.
     */
    static Object unwrap(Object value) {
        if (value instanceof JsonObject) {
            return ((JsonObject) value).object;
        }
        return value instanceof JsonArray ? ((JsonArray) value).array : value;
    }

    /**
     * The reverse of unwrap for values read back, so get returns JsonObject or JsonArray for
     * nested containers and the raw value otherwise.
     */
    static Object wrap(Object value) {
        if (value instanceof JSONObject) {
            return new JsonObject((JSONObject) value);
        }
        return value instanceof JSONArray ? new JsonArray((JSONArray) value) : value;
    }

    /**
     * Returns this so puts can be chained; in org.json a null value removes the key, and a
     * non-finite double is rejected with JSONException.
     */
    public JsonObject put(String key, Object value) {
        try {
            this.object.put(key, unwrap(value));
            return this;
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /**
     * The typed put methods box the value and drop the this that put returns.
     */
    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putLong(String key, long value) {
        put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public void putObject(String key, JsonObject value) {
        put(key, value);
    }

    public void add(String key, JsonObject value) {
        put(key, value);
    }

    /**
     * Adds the value to the array under the key, creating the array when needed.
     */
    public void append(String key, Object value) {
        try {
            // On the first call org.json stores the value itself, not a one-element array; a
            // second call turns it into an array, so appending 1 then 2 under "a" gives "a":[1,2].
            this.object.accumulate(key, unwrap(value));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        try {
            // Unchecked cast: a wrong T shows up as ClassCastException where the result is used.
            return (T) wrap(this.object.get(key));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public String getString(String key) {
        try {
            return this.object.getString(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public String optString(String key) {
        // A missing key gives an empty string rather than null.
        return this.object.optString(key);
    }

    public int getInt(String key) {
        try {
            // org.json coerces where it can, so a stored string "5" reads as 5 and a stored 5.9
            // reads as 5.
            return this.object.getInt(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public int getInt(String key, int fallback) {
        // Returns the fallback for a missing key or a value that cannot be read as a number.
        return this.object.optInt(key, fallback);
    }

    public int getInteger(String key) {
        return getInt(key);
    }

    public int readInt(String key) {
        return getInt(key);
    }

    public int optInt(String key) {
        return this.object.optInt(key);
    }

    public long getLong(String key) {
        try {
            return this.object.getLong(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public double getDouble(String key) {
        try {
            return this.object.getDouble(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public boolean getBoolean(String key) {
        try {
            return this.object.getBoolean(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public boolean getBoolean(String key, boolean fallback) {
        return this.object.optBoolean(key, fallback);
    }

    public boolean optBoolean(String key) {
        return this.object.optBoolean(key);
    }

    /**
     * Null when the key is missing or holds no object; its callers test for null.
     */
    public JsonObject getObject(String key) {
        return optObject(key);
    }

    public JsonObject getJsonObject(String key) {
        try {
            // Unlike getObject, this throws when the key is missing or holds no object.
            return new JsonObject(this.object.getJSONObject(key));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonObject optObject(String key) {
        JSONObject value = this.object.optJSONObject(key);
        return value == null ? null : new JsonObject(value);
    }

    public JsonArray getArray(String key) {
        try {
            return new JsonArray(this.object.getJSONArray(key));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonArray getJsonArray(String key) {
        return getArray(key);
    }

    public boolean has(String key) {
        return this.object.has(key);
    }

    public boolean hasKey(String key) {
        return has(key);
    }

    public boolean isNull(String key) {
        return this.object.isNull(key);
    }

    public void remove(String key) {
        this.object.remove(key);
    }

    public Enumeration<String> keys() {
        // Adapts org.json's key iterator to the Enumeration interface; keys come in whatever order
        // org.json keeps them.
        final Iterator<String> keys = this.object.keys();
        return new Enumeration<String>() {
            @Override
            public boolean hasMoreElements() {
                return keys.hasNext();
            }

            @Override
            public String nextElement() {
                return keys.next();
            }
        };
    }

    public int length() {
        return this.object.length();
    }

    public int size() {
        return length();
    }

    @Override
    public boolean equals(Object other) {
        // Compares serialized text, so objects with the same entries in a different key order can
        // compare unequal.
        return other instanceof JsonObject && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        // Derived from the same text as equals, which keeps the two consistent.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return this.object.toString();
    }
}
