package app.registry;

import json.JsonObject;

/**
 * A registry object value (type 6), stored in its JSON form.
 */
public interface JsonConvertible {
    JsonObject toJson();
}
