/*
 * Converts dp to pixels by delegating to stats.Utils.dpToPx.
 */
package com.zalrerex.utils;

import android.content.Context;

import com.zalrerex.media.player.stats.Utils;

public class DensityUtil {
    public static int dpToPx(Context context, float dp) {
        return Utils.dpToPx(context, dp);
    }
}
