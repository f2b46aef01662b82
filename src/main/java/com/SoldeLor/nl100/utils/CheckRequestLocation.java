package com.SoldeLor.nl100.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Bluetooth and Wi-Fi scans need the location permission and, on the phone, location switched
 * on. Asks for whichever is missing.
 */
public class CheckRequestLocation {
    public static final int REQUEST_LOCATION = 1005;

    /** True when the permission is granted and location is on. */
    public static boolean checkRequestLocation(Activity activity) {
        if (!ApplyPermissionsUtil.checkHavePermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ApplyPermissionsUtil.checkRequestPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_LOCATION);
            return false;
        }
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            return false;
        }
        return true;
    }
}
