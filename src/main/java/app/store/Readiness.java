/*
 * Declares checks for enabled, available and closed states, plus reset.
 */
package app.store;

public interface Readiness 
{
	boolean isEnabled();
	boolean isAvailable();
	void reset();
	boolean isClosed();
}
