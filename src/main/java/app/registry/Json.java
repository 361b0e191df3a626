package app.registry;

import json.JsonException;

/**
 * Reads and holds registry object values.
 */
public final class Json {
    private Json() {
    }

    /**
     * Gives null for text that is no JSON object.
     */
    public static JsonConvertible parse(String text) {
        try {
            return new JsonObject(new json.JsonObject(text));
        } catch (JsonException e) {
            return null;
        }
    }

    /**
     * An object value that is plain JSON.
     */
    public static class JsonObject implements JsonConvertible {
        private final json.JsonObject object;

        public JsonObject() {
            this(new json.JsonObject());
        }

        JsonObject(json.JsonObject object) {
            this.object = object;
        }

        public json.JsonObject build() {
            return this.object;
        }

        /**
         * A copy, so callers may add to it.
         */
        @Override
        public json.JsonObject toJson() {
            return new json.JsonObject(this.object.toString());
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof JsonConvertible && this.object.equals(((JsonConvertible) other).toJson());
        }

        @Override
        public int hashCode() {
            return this.object.hashCode();
        }
    }
}
