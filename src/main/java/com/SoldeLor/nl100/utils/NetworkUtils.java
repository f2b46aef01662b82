package com.SoldeLor.nl100.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.SoldeLor.nl100.config.RunEnvironmentSetting;

/**
 * Network state.
 */
public class NetworkUtils {

    public static boolean isNetWorkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Opens the system's network settings. */
    public static void GoSetting(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    /** True while the phone is on the VCI's Wi-Fi (which gives no internet). */
    public static boolean isOnVciWifi() {
        return RunEnvironmentSetting.ContectedType == 1;
    }
}
