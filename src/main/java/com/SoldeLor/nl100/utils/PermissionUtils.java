package com.SoldeLor.nl100.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Permission groups of the app and their checks. Storage is asked with code 1000, the BLE scan
 * and connect permissions with code 1006 (MainActivity.onRequestPermissionsResult).
 */
public class PermissionUtils {
    public static final String[] BLUETOOTH = {Manifest.permission.BLUETOOTH};
    public static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] BLE = {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};

    public static boolean hasPermission(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** True when storage is granted; otherwise asks for it (code 1000). */
    public static boolean checkStoragePermission(Activity activity) {
        if (hasPermission(activity, STORAGE)) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, STORAGE, 1000);
        return false;
    }

    /** Asks for the BLE scan/connect permissions (code 1006) where the platform has them. */
    public static void CheckBlePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasPermission(activity, BLE)) {
            ActivityCompat.requestPermissions(activity, BLE, 1006);
        }
    }
}
