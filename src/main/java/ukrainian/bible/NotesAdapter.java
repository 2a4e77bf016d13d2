/*
 * Passes flags 0 to SimpleCursorAdapter, so no content observer is registered and the list changes
 * only when a new cursor is handed in.
 */
package ukrainian.bible;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

/**
 * Binds cursor columns to the views of a row layout, by index: from[i] fills to[i]. The cursor
 * comes from a loader (swapCursor), so the adapter does not requery it.
 */
public class NotesAdapter extends SimpleCursorAdapter {

    public NotesAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to, 0);
    }
}
