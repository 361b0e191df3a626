/*
 * Passes a text constraint to the client's query to get a new cursor and hands that cursor back to
 * the client for display. Android's Filter calls performFiltering on a worker thread and
 * publishResults on the UI thread.
 */
package cursor;

import android.database.Cursor;
import android.widget.Filter;

class CursorFilter extends Filter {

    interface CursorFilterClient {
        CharSequence convertToString(Cursor cursor);
        Cursor runQuery(CharSequence constraint);
        Cursor getCursor();
        void changeCursor(Cursor cursor);
    }

    CursorFilterClient adapter;

    CursorFilter(CursorFilterClient adapter) {
        this.adapter = adapter;
    }

    @Override
    public CharSequence convertResultToString(Object data) {
        return adapter.convertToString((Cursor)data);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        Cursor c = adapter.runQuery(constraint);
        FilterResults results = new FilterResults();
        if (c != null) {
            results.count = c.getCount();
            results.values = c;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = adapter.getCursor();
        // Skips a null result and a cursor the client already holds, so a query that returns null
        // leaves the current cursor in place.
        if (results.values != null && results.values != oldCursor) {
            adapter.changeCursor((Cursor) results.values);
        }
    }
}
