/*
 * Carries the name of one resource directory that a delete request targets.
 */
package app.theme;

import app.task.Message2;

public class ResourceDeleteMessage extends Message2 {
  String name;

  public ResourceDeleteMessage(String name) {
    this.name = name;
  }

  String getName() {
    return name;
  }
}
