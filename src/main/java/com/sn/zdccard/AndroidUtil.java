/*
 * Converts view sizes for the screen's density.
 */
package com.sn.zdccard;

import android.content.Context;

public class AndroidUtil {

    /**
     * Density-independent pixels to pixels, rounded.
     */
    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the cast rounds positive sizes: 3 dp at density 1.5 gives 4.5, which
        // becomes 5.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
