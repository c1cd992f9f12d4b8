/*
 * Converts dp to pixels through stats.Utils.dpToPx, the same way DensityUtil does.
 */
package com.zalrerex.utils;

import android.content.Context;

import com.zalrerex.media.player.stats.Utils;

public class ScreenUtils {
    public static int dip2px(Context context, float dp) {
        return Utils.dpToPx(context, dp);
    }
}
