/*
 * Named backend kinds; the log manager compares each backend's credentials against them to choose
 * file-trace or main-log level handling.
 */
package app.defect;

import acorn.core.NamedValue;

public class BackendType extends NamedValue {

  public static final BackendType DEFAULT = new BackendType("DEFAULT");
  public static final BackendType FILE = new BackendType("FILE");
  public static final BackendType TEST = new BackendType("TEST");
  public static final BackendType HTTP = new BackendType("HTTP");

  public BackendType(String name) {
    super(name);
  }

}
