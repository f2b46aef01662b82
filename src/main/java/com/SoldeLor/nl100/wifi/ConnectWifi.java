package com.SoldeLor.nl100.wifi;

import android.content.Context;

import com.SoldeLor.nl100.utils.LogUtil;

/**
 * Opens the TCP link to the VCI once the phone has joined the VCI's Wi-Fi (ssid). The outcome is
 * broadcast by WifiSendReceive.
 */
public class ConnectWifi extends Thread {
    private final String mSsid;

    public ConnectWifi(Context context, String ssid) {
        mSsid = ssid;
    }

    @Override
    public void run() {
        LogUtil.dt("ConnectWifi", "open socket to " + mSsid);
        WifiSendReceive.createInstance();
    }
}
