package com.RaldaRa.FaisalAbdulKarim;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {
    /**
     * True where the display is wider than it is tall, so a grid can be wider than the width that
     * the minimum number of columns share.
     */
    public static boolean shouldAdjustColumns(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels > metrics.heightPixels;
    }

    /**
     * The width that the minimum number of columns share: the display's width in portrait, which
     * is its shorter side.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
