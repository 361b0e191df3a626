package inject.scoped;

import androidx.core.util.Preconditions;

import javax.inject.Provider;

/**
 * Caches the first value the delegate returns and hands it out on every later call. Volatile
 * fields with a second check under the lock let the common path return without locking.
 */
public final class SingletonProvider implements Provider {

  /**
   * Marks the cached value as not yet computed. It also allows detecting recursive calls while the
   * delegate value is being computed.
   */
  private static final Object UNINITIALIZED_SENTINEL = new Object();

  /** The provider whose value is cached; cleared once the value has been computed. */
  private volatile Provider delegate;

  /** The cached value, or UNINITIALIZED_SENTINEL until it has been computed. */
  private volatile Object cachedValue = UNINITIALIZED_SENTINEL;

  private SingletonProvider(final Provider delegate) {
    this.delegate = delegate;
  }

  /** Returns a new scoped provider using the specified actual provider. */
  public static Provider of(final Provider provider) {
    Preconditions.checkNotNull(provider);

    // Wrapping a SingletonProvider again would only add a second lock and cache, so it is returned
    // unchanged.
    return provider instanceof SingletonProvider ? provider : new SingletonProvider(provider);
  }

  /**
   * Checks the value cached while computing against the computed value. Throws if a different
   * value was cached in the meantime (a recursive call); otherwise returns the computed value.
   */
  public static Object resolve(Object doubleCheckValue, Object computedValue) {

    // Both branches return the computed value; only a differing value from a recursive call makes
    // this throw.
    Object resolvedValue;

    if (doubleCheckValue != UNINITIALIZED_SENTINEL) {
      // A value was cached while this value was being computed: the provider was invoked
      // recursively. A non-recursive provider would return the same value, otherwise throw.
      if (doubleCheckValue != computedValue) {
        throw new IllegalStateException(
            "Scoped provider was invoked recursively returning different results: "
                + doubleCheckValue
                + " & "
                + computedValue
                + ". "
                + "This is likely due to a circular dependency.");
      }
      // use computed value which equals doubleCheckValue anyway
      resolvedValue = computedValue;
    } else {
      // use computed value
      resolvedValue = computedValue;
    }

    return resolvedValue;
  }

  @Override
  public Object get() {
    {
      // The volatile field is read once into a local, so the check and the return see the same
      // value.
      Object local = cachedValue;

      if (local != UNINITIALIZED_SENTINEL) {
        return local;
      }
    }

    // Lock and either use a value that was cached in the meantime, or delegate to the provider
    // whose value we will cache.
    synchronized (this) {
      Object local = cachedValue;
      if (local == UNINITIALIZED_SENTINEL) {
        // The delegate runs under the lock. A recursive get() on the same thread re-enters the
        // lock and may store a value first, which resolve then compares against this one.
        local = delegate.get();

        cachedValue = resolve(cachedValue, local);
        // Dropping the delegate releases it for collection. cachedValue is already set, so every
        // later call returns before reaching it.
        delegate = null;
      }

      return local;
    }
  }
}
