/*
 * Declares a provider whose open method returns an InputStream.
 */
package app.store;

import java.io.InputStream;

public interface StreamSource 
{
	public abstract InputStream open();
}
