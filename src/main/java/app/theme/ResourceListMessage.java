/*
 * Wraps a JSON array of resource entries and reads each entry's name, url and md5 by index. Any
 * JsonException while reading a field is turned into null, so callers must expect null for any
 * field.
 */
package app.theme;

import app.task.Message2;

import json.JsonArray;
import json.JsonException;

public class ResourceListMessage extends Message2 {
  private JsonArray source;

  public ResourceListMessage(JsonArray source) {
    this.source = source;
  }

  int size() {
    return source.length();
  }

  String getName(int index) {
    try {
      return source.getObject(index).getString("name");
    } catch (JsonException e) {
      return null;
    }
  }

  String getUrl(int index) {
    try {
      return source.getObject(index).getString("url");
    } catch (JsonException e) {
      return null;
    }
  }

  String getMd5(int index) {
    try {
      return source.getObject(index).getString("md5");
    } catch (JsonException e) {
      return null;
    }
  }
}
