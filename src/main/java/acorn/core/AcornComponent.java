/*
 * Holds one lazily created component with suffix "acorn", which getInstance returns typed as its
 * base class.
 */
package acorn.core;

public class AcornComponent extends ComponentName2 {

  public static final ComponentName2 getInstance() {
    if (instance == null) {
      instance = new AcornComponent();
    }
    return instance;
  }

  private AcornComponent() {
    super("acorn");
  }

  private static AcornComponent instance = null;
}
