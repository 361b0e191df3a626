package acorn.core;

/** Preference key access. */
public interface Settings2 {

  /**
   * Does the preferences have the given key?
   *
   * @param key the name of the key being checked
   * @return true if the key was found, false otherwise.
   */
  boolean hasKey(String key);

  /**
   * Get the type of a value stored at the given key.
   *
   * @param key the name of the key whose type is needed
   * @return the integer code of the type of this key
   */
  int getKeyType(String key);

  /** Wipe out the system preferences. */
  void clearAll();
}
