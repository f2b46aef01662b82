/*
 * Thin wrappers over android.util.Log at verbose, debug and info level, either under the fixed tag
 * or a given one. The dt and it names are aliases of the debug and info calls.
 */
package com.SoldeLor.nl100.utils;

import android.util.Log;

/**
 * Log helpers. The one-argument forms log under the app's tag; dt and it are the tagged debug
 * and info forms.
 */
public class LogUtil {
    private static final String TAG = "nl100";

    public static void v(String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.v(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void dt(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void dt(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void it(String tag, String... msgs) {
        // The parts are joined with no separator, so ("a", "b") logs "ab"; a null part appends
        // "null".
        StringBuilder sb = new StringBuilder();
        for (String m : msgs) {
            sb.append(m);
        }
        Log.i(tag, sb.toString());
    }
}
