package com.melvelia.splash;

import android.content.Context;
import android.util.TypedValue;

/**
 * Unit conversions for sizes set from code.
 */
public class LayoutUtils {

    /**
     * Converts density-independent pixels to whole screen pixels for this context's display, e.g.
     * 150 dp at density 2.0 gives 300 px.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
