/*
 * Three independent window settings for the status bar: dark icons, content drawn under a
 * translucent bar, or a solid colour taken from resources.
 */
package com.SoldeLor.nl100.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

/**
 * Status bar styling.
 */
public class StateBarTranslucentUtils {

    /** Dark status-bar icons, for light bars. */
    public static void setStatusBarLightMode(Window window) {
        // The light status bar flag exists only from API 23, so older versions keep their icons.
        // OR-ing keeps the visibility flags already set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /** Content drawn under a transparent status bar. */
    public static void setStateBarTranslucent(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    public static void setStateBarColor(Activity activity, int colorRes) {
        Window window = activity.getWindow();
        // A translucent status flag overrides the bar colour, and setStatusBarColor only takes
        // effect while the window draws system bar backgrounds. That is why both flags change
        // first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, colorRes));
    }
}
