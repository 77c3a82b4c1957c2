/*
 * Cursor adapter that reads a splash id from the cursor for each target view, loads that Splash
 * and shows the learner's joined names. Column positions are resolved once from the constructor's
 * cursor and reused by every bindView. Each column name in from must therefore exist in that
 * cursor, or getColumnIndexOrThrow throws.
 */
package com.melvelia.splash;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.melvelia.splash.model.Splash;

public class SplashCursorAdapter
        extends SimpleCursorAdapter {

    protected int[] columnIndexes;
    protected int[] viewIds;
    String[] fromColumns;

    public SplashCursorAdapter (Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.viewIds = to;
        this.fromColumns = from;

        resolveColumnIndexes(c, from);
    }

    /**
     * A null cursor leaves columnIndexes null; otherwise the array is kept when its length already
     * matches the number of columns and reallocated when it does not.
     */
    private void resolveColumnIndexes(Cursor cursor, String[] from) {
        if (cursor != null) {
            int n = from.length;
            if (columnIndexes == null || columnIndexes.length != n) {
                columnIndexes = new int[n];
            }
            for (int i = 0; i < n; i++) {
                columnIndexes[i] = cursor.getColumnIndexOrThrow(from[i]);
            }
        } else {
            columnIndexes = null;
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        String text;

        this.getViewBinder();


        int count = viewIds.length;

        int[] from = columnIndexes;
        int[] to = this.viewIds;

        // The i-th target view is paired with the i-th column, whose string is parsed as an
        // Integer splash id, so a non-numeric value throws NumberFormatException.
        for (int i = 0; i < count; i++) {

            Splash splash;

            splash = new Splash(context,Integer.valueOf(cursor.getString(from[i])));

            text = splash.getLearner() != null ? splash.getLearner().joinNames() : null;

            // A target view missing from this row's layout is skipped, while any view that is
            // neither a TextView nor an ImageView makes the bind throw.
            View v = view.findViewById(to[i]);

            if (v != null) {

                if (text == null) {

                    text = "";
                }

                if (v instanceof TextView) {

                    setViewText((TextView) v, text);

                } else if (v instanceof ImageView) {

                    setViewImage((ImageView) v, text);

                } else {

                    throw new IllegalStateException(v.getClass().getName() + " is not a " +
                            " view that can be bounds by this SimpleCursorAdapter");
                }
            }
        }
    }

}
