/*
 * Wraps an org.json JSONArray, converting JsonObject and JsonArray values to and from their
 * org.json forms, so callers never handle the platform classes directly.
 */
package json;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A JSON array on the platform's org.json; the get methods throw JsonException for an index out of
 * range or a value of another type.
 */
public class JsonArray {
    /**
     * Package-private so JsonObject.unwrap can reach the inner array when this array is stored in
     * an object.
     */
    final JSONArray array;

    public JsonArray() {
        this.array = new JSONArray();
    }

    public JsonArray(String text) {
        try {
            this.array = new JSONArray(text);
        } catch (JSONException | NullPointerException e) {
            throw new JsonException(e);
        }
    }

    JsonArray(JSONArray array) {
        this.array = array;
    }

    public void add(Object value) {
        // A JsonObject or JsonArray value is stored as its inner org.json value, so nesting
        // serializes as plain JSON.
        this.array.put(JsonObject.unwrap(value));
    }

    public void put(Object value) {
        add(value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(int index) {
        try {
            // Nested containers come back wrapped; the cast to T is unchecked, so a wrong T fails
            // with ClassCastException where the result is used.
            return (T) JsonObject.wrap(this.array.get(index));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public long getLong(int index) {
        try {
            return this.array.getLong(index);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonObject getObject(int index) {
        try {
            return new JsonObject(this.array.getJSONObject(index));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonObject getJsonObject(int index) {
        return getObject(index);
    }

    public String getString(int index) {
        try {
            return this.array.getString(index);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public boolean isNull(int index) {
        return this.array.isNull(index);
    }

    public int length() {
        return this.array.length();
    }

    public int size() {
        return length();
    }

    @Override
    public String toString() {
        return this.array.toString();
    }
}
