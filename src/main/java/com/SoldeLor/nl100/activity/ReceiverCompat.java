/*
 * Static helpers for platform APIs. Most methods are registerReceiver overloads, one per caller
 * type, and every one has the same body: a call to that object's three-argument registerReceiver
 * with the given filter and flags. The overload is chosen at compile time from the static type of
 * the first argument, so a caller such as DTCActivity binds to its own overload. The remaining
 * helpers construct WifiNetworkSpecifier.Builder and LocaleList objects, and one method does
 * nothing.
 */
package com.SoldeLor.nl100.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.LocaleList;

import androidx.fragment.app.FragmentActivity;

import com.SoldeLor.nl100.bluetooth.ConnectServer;
import com.SoldeLor.nl100.controller.Controller;

import java.util.Locale;

public final class ReceiverCompat {

    /**
     * The flags argument, such as RECEIVER_NOT_EXPORTED, is passed through unchanged. The return
     * value is the platform's result: the first matching sticky broadcast intent, or null when
     * there is none.
     */
    public static Intent registerReceiver(FragmentActivity context, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(ActiveTestActivity context, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(ActivityProgressBar context, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(ActivityWidget context, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    /**
     * The BaseActivity overload is used by callers whose static type is BaseActivity itself;
     * subclasses with their own overload bind to that one instead.
     */
    public static Intent registerReceiver(BaseActivity context, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(BatteryPackTestActivity context, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(DTCActivity context, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(DataStreamActivity context, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(DiagnosisActivity context, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(InitializationActivity context, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(MainActivity context, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(MenuActivity context, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(NewQuickScanActivity context, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(QuickScanActivity context, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(SelectSerialActivity context, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(StoreActivity context, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    /**
     * ConnectServer and Controller use the same forwarding as the activity overloads.
     */
    public static Intent registerReceiver(ConnectServer context, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(Controller context, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    /**
     * Returns a fresh builder with no network settings; WifiNetworkSpecifier is available from
     * Android 10.
     */
    public static WifiNetworkSpecifier.Builder newWifiNetworkSpecifierBuilder() {
        return new android.net.wifi.WifiNetworkSpecifier.Builder();
    }

    /**
     * The array is passed straight to the LocaleList constructor, whose order sets locale
     * priority, with the first entry preferred.
     */
    public static LocaleList createLocaleList(Locale[] locales) {
        return new android.os.LocaleList(locales);
    }

    /**
     * Has no body, so calling it has no effect.
     */
    public static void empty() {

    }
}
