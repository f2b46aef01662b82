/*
 * Gives the app label and version name from the package manager, and the total and free space of
 * the data partition, each size turned by Formatter into readable text.
 */
package com.SoldeLor.nl100.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

/**
 * The app's name and version and the storage sizes, as text for the system page.
 */
public class AppPropertyUtil {

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name gives an empty version instead of an exception.
            return "";
        }
    }

    public static String getTotalSize(Context context) {
        // Both sizes measure the partition holding Environment.getDataDirectory.
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return Formatter.formatFileSize(context, stat.getTotalBytes());
    }

    public static String getAvailableSize(Context context) {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return Formatter.formatFileSize(context, stat.getAvailableBytes());
    }
}
