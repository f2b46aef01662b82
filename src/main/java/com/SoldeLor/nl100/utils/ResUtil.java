package com.SoldeLor.nl100.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * Access to the app's resources and files folder without a Context at hand. init runs at start
 * and in every screen (the screen's Context carries the chosen language).
 */
public class ResUtil {
    private static Context sContext;
    private static String sFilePath;

    public static void init(Context context) {
        sContext = context;
        sFilePath = context.getApplicationContext() != null
                ? context.getApplicationContext().getFilesDir().getAbsolutePath()
                : context.getFilesDir().getAbsolutePath();
    }

    public static Resources getResources() {
        return sContext.getResources();
    }

    public static String getString(int resId) {
        return sContext.getString(resId);
    }

    public static String getFilePath() {
        return sFilePath;
    }
}
