/*
 * Produces the Platform that callers use, through the newLibrary method.
 */
package app.store;

public interface PlatformFactory
{
	public Platform newLibrary();
}
