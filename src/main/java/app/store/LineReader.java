/*
 * Declares a text source that yields one line per readLine call.
 */
package app.store;

import java.io.IOException;

public interface LineReader 
{
	String readLine() throws IOException;
}
