/*
 * Compiled statement whose bindings are run as an update or delete, or as an insert.
 */
package database;

public interface SqlStatement
	extends SqlBindings
{
	int executeUpdateDelete();
	long executeInsert();
}
