package com.SoldeLor.nl100.utils;

import android.content.Context;

/**
 * Input and state checks.
 */
public class ValidateUtil {

    /** True for a decimal number such as "12", "-3.5" or ".5". */
    public static boolean isNumber(String text) {
        return text != null && text.trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)");
    }

    public static boolean isNetworkConnected(Context context) {
        return NetworkUtils.isNetWorkAvailable(context);
    }
}
