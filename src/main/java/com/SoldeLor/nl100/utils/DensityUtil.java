package com.SoldeLor.nl100.utils;

import android.content.Context;

/**
 * Screen sizes.
 */
public class DensityUtil {

    /** Screen width in px. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
