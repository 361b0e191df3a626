package acorn.core;

import java.util.HashMap;

public abstract class SettingsKeys {

  /** Defined types for simple typed values in settings. */
  public enum ValueType {
    /**
     * Each constant carries a fixed integer code, 0 to 6 in declaration order.
     */
    NONE(0),
    BOOLEAN(1),
    INTEGER(2),
    LONG(3),
    FLOAT(4),
    STRING(5),
    OBJECT(6);

    @SuppressWarnings("unused")
    ValueType(int t) {
      type = t;
    }

    private final int type;
  }

  /** descriptor for an individual key */
  public static class KeyDescriptor {
    /** The name of the key */
    public String name;
    /** key type */
    public ValueType type; // the type of the value

    /** Constructor. */
    KeyDescriptor(String k, ValueType t) {
      name = k;
      type = t;
    }
  }

  /**
   * Names must be unique. The static block indexes them by name, so a later duplicate replaces an
   * earlier one in byName while both stay in this array.
   */
  private static final KeyDescriptor[] descriptors = {
      //
      // Account keys:
      //
      new KeyDescriptor("token", ValueType.STRING),
      new KeyDescriptor("code", ValueType.STRING),
      new KeyDescriptor("aatenant", ValueType.STRING),
      new KeyDescriptor("email", ValueType.STRING),
      new KeyDescriptor("username", ValueType.STRING),
      new KeyDescriptor("telno", ValueType.STRING),
      new KeyDescriptor("deviceid", ValueType.STRING),
      new KeyDescriptor("accountid", ValueType.STRING),
      //
      // Some keys specified explicitly
      //
      new KeyDescriptor("uniqueDeviceid", ValueType.STRING),

      new KeyDescriptor("bigaccount", ValueType.STRING),

      // Internal keys
      new KeyDescriptor("bulk", ValueType.BOOLEAN),
  };

  private static final HashMap<String, KeyDescriptor> byName;

  /**
   * Lookup a key by name, return a KeyDescriptor
   *
   * @param keyname - name of key
   * @return the descriptor, null if the key does not exist.
   */
  public static KeyDescriptor find(String keyname) {
    return byName.get(keyname);
  }

  /** Returns all key descriptors. */
  public static KeyDescriptor[] getDescriptors() {
    // Callers get the backing array itself, not a copy.
    return descriptors;
  }

  /**
   * Return the type of a named key
   *
   * @param keyname - name of key
   * @return the type, NONE if the key does not exist
   */
  public static ValueType typeOf(String keyname) {
    ValueType t = ValueType.NONE;
    // An unknown name yields NONE rather than a null descriptor.
    if (byName.containsKey(keyname)) {
      KeyDescriptor d = byName.get(keyname);
      t = d.type;
    }
    return t;
  }

  static {
    // Runs after descriptors is assigned because it comes later in the source. Moving it above the
    // array would make it iterate null.
    byName = new HashMap<>();
    for (KeyDescriptor descriptor : descriptors) {
      byName.put(descriptor.name, descriptor);
    }
  }
}
