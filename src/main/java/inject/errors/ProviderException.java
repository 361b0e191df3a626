/*
 * Checked exception that wraps another throwable as its cause.
 */
package inject.errors;

public final class ProviderException extends Exception {

  public ProviderException(final Throwable cause) {
    super(cause);
  }
}
