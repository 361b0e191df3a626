/*
 * Binds positional statement parameters by type, and is closed when done.
 */
package database;

import java.io.Closeable;

public interface SqlBindings
	extends Closeable
{
	void bindNull(int index);
	void bindLong(int index, long value);
	void bindDouble(int index, double value);
	void bindString(int index, String value);
	void bindBlob(int index, byte[] value);
}
