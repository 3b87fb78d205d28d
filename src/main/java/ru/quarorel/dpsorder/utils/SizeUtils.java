package ru.quarorel.dpsorder.utils;

import android.content.Context;

/**
 * Unit conversions for sizes given in code.
 */
public class SizeUtils {

    private SizeUtils() {
    }

    /**
     * Density-independent pixels to whole screen pixels, rounded: 16 dp on a 2.0 density screen
     * gives 32.
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
