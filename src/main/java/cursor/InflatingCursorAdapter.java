/*
 * CursorAdapter base that creates row views by inflating one layout resource and leaves bindView
 * to subclasses. The drop-down layout is set to the same resource.
 */
package cursor;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;

public abstract class InflatingCursorAdapter extends CursorAdapter {
    private int viewLayout;
    private int dropDownLayout;
    private LayoutInflater inflater;

    public InflatingCursorAdapter(Context context, int viewLayout, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
        this.viewLayout = viewLayout;
        this.dropDownLayout = viewLayout;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing false for attachToRoot lets the parent supply layout params while the adapter
        // view adds the row itself.
        return inflater.inflate(viewLayout, parent, false);
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(dropDownLayout, parent, false);
    }
}
