/*
 * Wraps the AndroidX compat calls for one permission at a time: the check compares against
 * PERMISSION_GRANTED, and the request's result comes back to the activity under requestCode.
 */
package com.SoldeLor.nl100.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Single-permission check and request.
 */
public class ApplyPermissionsUtil {

    public static boolean checkHavePermissions(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void checkRequestPermissions(Activity activity, String permission, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }
}
