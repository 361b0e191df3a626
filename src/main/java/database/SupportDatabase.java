/*
 * Database handle covering statement compilation, transaction control, lock and attachment
 * queries, cursor reads from raw SQL or query objects (optionally cancellable through a
 * CancellationSignal), plain and argument-bound SQL execution, and row updates with a conflict
 * algorithm, closed through Closeable.
 */
package database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.CancellationSignal;

import java.io.Closeable;
import java.util.List;

import androidx.sqlite.db.SupportSQLiteQuery;

public interface SupportDatabase
	extends Closeable
{
	SqlStatement compileStatement(String sql);
	void beginTransaction();
	void endTransaction();
	void setTransactionSuccessful();
	boolean inTransaction();
	boolean isDbLockedByCurrentThread();
	List getAttachedDbs();
	boolean isOpen();
	String getPath();
	void yieldIfContended();

	Cursor query(String sql);
	Cursor query(SupportSQLiteQuery query);
	Cursor queryWithSignal(SupportSQLiteQuery query, CancellationSignal signal);

	void execSql(String sql);
	void execWithArgs(String sql, Object[] bindArgs);

	int update(String table, int conflictAlgorithm, ContentValues values, String whereClause, Object[] whereArgs);
}
