package com.SoldeLor.nl100.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.nio.charset.StandardCharsets;

/**
 * Small common helpers: app version, account format checks, text to hex.
 */
public class CommUtils {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isEmail(String text) {
        return text != null && text.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    /** A phone number: digits with an optional leading +, 6 to 15 digits. */
    public static boolean isPhoneNumber(String text) {
        return text != null && text.matches("\\+?\\d{6,15}");
    }

    /** Lower-case hex of the text's bytes: "AT" gives "4154". */
    public static String toHexString(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
