/*
 * Converts dp to whole pixels, rounded: 3 dp at density 1.5 gives 5.
 */
package com.teldelin.tagusers;

import android.content.Context;

public class Utils {

    public static int dp2px(Context ctx, int dp) {
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }
}
