/*
 * Gives the app's activities a shared title bar and handles the VCI link around it. Subclasses
 * call setContentView with their own layout, which is placed inside common_main below the title
 * bar, whose buttons are then wired. Config.LINK_TYPE picks the broadcast receivers registered in
 * onCreate (4: one receiver; 1: two receivers plus a network callback), and onDestroy unregisters
 * the set picked by the same value. Receivers and worker threads post message codes to the
 * handler, which switches the link icon, drives the ECU reset progress dialog and calls the
 * onConnected and onDisconnect hooks. Link state is shared across activities through
 * RunEnvironmentSetting flags, ConnectServer.VCINAME and the static networkCallback.
 */
package com.SoldeLor.nl100.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.NetworkSpecifier;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.SoldeLor.nl100.DiagnoseInter;
import com.SoldeLor.nl100.FlApplication;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.bluetooth.ConnectServer;
import com.SoldeLor.nl100.config.Config;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.controller.ResetEcu;
import com.SoldeLor.nl100.dialog.CircleProgressDialog;
import com.SoldeLor.nl100.dialog.CustomDialog;
import com.SoldeLor.nl100.dialog.FeedbackDialog;
import com.SoldeLor.nl100.dialog.LoadingDialog;
import com.SoldeLor.nl100.utils.AppLanguageUtils;
import com.SoldeLor.nl100.utils.ApplyPermissionsUtil;
import com.SoldeLor.nl100.utils.CheckRequestLocation;
import com.SoldeLor.nl100.utils.FileUtils;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.NetworkUtils;
import com.SoldeLor.nl100.utils.PreferencesUtil;
import com.SoldeLor.nl100.utils.ResUtil;
import com.SoldeLor.nl100.utils.StateBarTranslucentUtils;
import com.SoldeLor.nl100.utils.StringUtils;
import com.SoldeLor.nl100.utils.ToastUtil;
import com.SoldeLor.nl100.view.TitleBar;
import com.SoldeLor.nl100.wifi.ConnectWifi;
import com.SoldeLor.nl100.wifi.WifiController;
import com.SoldeLor.nl100.wifi.WifiSendReceive;

import java.util.List;

/**
 * Base activity with the shared title bar and VCI connection handling.
 */
public class BaseActivity extends FragmentActivity {
    /**
     * Container from common_main that receives the subclass layout; set by initCommonView, so it
     * is null until setContentView has run.
     */
    protected LinearLayout mLlContent;

    /**
     * Message codes for handler. Every code here and the private ones below (1 to 5, 7 to 9, 105
     * to 110) must stay distinct, because handleMessage dispatches on msg.what alone.
     * CloseProgress is 0x69, which is 105.
     */
    public static final int ble_Connect = 1;
    public static final int ble_discon = 2;
    public static final int interrupt = 3;
    public static final int index_voltage = 4;
    public static final int CloseProgress = 0x69;
    public static final int showProgress = 106;
    public static final int downloading = 107;
    public static final int download_success = 108;
    public static final int download_failed = 109;
    public static final int reset_failed = 110;
    private String TAG = "BaseActivity.java";
    /**
     * Static, so each instance's onResume and location refresh overwrite the value the others read
     * in locationCheck.
     */
    private static LocationManager lm;
    private static boolean gpsEnabled = false;
    public static ConnectServer.STATUS mStatus;
    /**
     * Only the instance with this flag set starts the socket after the VCI Wi-Fi connects, and
     * only it may start a Wi-Fi connect from the link icon.
     */
    protected boolean isMainActivity;

    /**
     * Built without an explicit Looper, so it uses the looper of the thread that constructs the
     * activity; background threads (the reset thread) and receivers post here so that views are
     * only touched on that thread.
     */
    public Handler handler = new Handler(new Handler.Callback() {

        // Returns false for every case but the Wi-Fi wait, which lets Handler.handleMessage run as
        // well; for a plain Handler that method does nothing.
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Also reached on each onResume through initBlueToothStatus when the link flag is
                // set, so overrides of onConnected run again on every resume while connected.
                case ble_Connect:
                    // 连接成功
                    mTitle.ivBluetooth.setImageResource(R.drawable.nav_ico_blu_nor);
                    onConnected();
                    break;
                case ble_discon:
                    // 断开连接
                    onDisconnect();
                    break;
                case interrupt:
                    LogUtil.d("onononononoLeProxy", " hex:send ");
                    break;
                // Creates and shows the progress dialog on first use, then resets it to zero, so a
                // reset run always starts at 0 even if a dialog was left from before.
                case showProgress:
                    if (null == mProgressDialog) {
                        mProgressDialog = new CircleProgressDialog(BaseActivity.this);
                        mProgressDialog.show();
                    }
                    mProgressDialog.setProgress(0);
                    break;
                case download_success:
                    ToastUtil.showToast(BaseActivity.this, getResources().getString(R.string.reset_succeeded));
                    break;
                case download_failed:
                    ToastUtil.showToast(BaseActivity.this, getResources().getString(R.string.download_ecu_failed));
                    break;
                // Progress updates may arrive before showProgress, so the dialog is created here
                // as well if it is missing.
                case downloading:
                    if (null == mProgressDialog) {
                        mProgressDialog = new CircleProgressDialog(BaseActivity.this);
                        mProgressDialog.show();
                    }
                    int progress = msg.arg1;
                    // Values above 100 are capped, for example arg1 = 130 shows 100; other values
                    // pass through unchanged.
                    if (progress > 100)
                        progress = 100;
                    mProgressDialog.setProgress(progress);
                    break;
                // Nulls the field after hiding it, so the next showProgress or downloading message
                // builds a fresh dialog.
                case CloseProgress:
                    if (mProgressDialog != null) {
                        mProgressDialog.hide();
                        mProgressDialog = null;
                    }
                    break;
                case reset_failed:
                    ToastUtil.showToast(BaseActivity.this, getResources().getString(R.string.reset_prompt) + "(GPIO)");
                    break;
                // Posted 200 ms after the VCI Wi-Fi network is reported connected. Any existing
                // WifiSendReceive link is closed and, after a 200 ms pause on this thread, a new
                // ConnectWifi thread is started for ConnectServer.VCINAME.
                case MSG_CREATE_SOCKET:
                    WifiSendReceive wifiSendReceive = WifiSendReceive.getInstance();

                    showDialog();
                    if (wifiSendReceive != null) {
                        wifiSendReceive.closeWifi();
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    new ConnectWifi(FlApplication.sInstance,
                            ConnectServer.VCINAME).start();
                    break;
                // Polling loop started by the reset button: every 500 ms it checks for a Wi-Fi
                // link that is up, and once it is, it hides the loading dialog and opens the reset
                // flow. onPause and onUnavailable remove pending copies, which ends the loop.
                case MSG_WAIT_WIFI_CONNECT:
                    if (Config.LINK_TYPE == 1 && RunEnvironmentSetting.bluetoothConnection) {
                        dismissDialog();
                        // Removes any further queued copy so goResetECU runs only once per
                        // successful wait.
                        handler.removeMessages(MSG_WAIT_WIFI_CONNECT);
                        goResetECU();
                        return true;
                    }

                    handler.sendEmptyMessageDelayed(MSG_WAIT_WIFI_CONNECT, 500);
                    break;
                // Tears down the VCI Wi-Fi, clears the shared link flag and refreshes the link
                // icon, in that order.
                case MSG_DIS_CONNECT_WIFI:
                    disConnectWifi();
                    RunEnvironmentSetting.bluetoothConnection = false;
                    onDisconnect();
                    break;
                // Posted by mGpsMonitor when the location setting changes; the value is re-read
                // here so the icon update runs on the handler's thread.
                case 5:
                    lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    locationCheck();
                    break;
            }
            return false;
        }
    });

    private CircleProgressDialog mProgressDialog = null;
    private CustomDialog msgbox = null;

    private final int MSG_WAIT_WIFI_CONNECT = 7;
    private final int MSG_CREATE_SOCKET = 8;
    private final int MSG_DIS_CONNECT_WIFI = 9;
    private static String firt = "";

    /**
     * Keeps the screen on while any of these activities is shown and registers this instance with
     * the application before any link handling. Only link types 4 and 1 register receivers; for
     * any other value nothing is registered here and nothing is unregistered in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ResUtil.init(this);
        FlApplication.sInstance.addActivity(this);
        FlApplication.sInstance.setLanguage();

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        connectivityManager = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The chosen receiver set must match the one onDestroy unregisters, which is picked by
        // reading Config.LINK_TYPE again at that time.
        if (Config.LINK_TYPE == 4) {
            registerConnectedBroadcastReceiverBase();
        } else if (Config.LINK_TYPE == 1) {
            registerWifiConnectedBroadcastReceiverBase();
            registerConnectedBroadcastReceiverBase2();

            // Each activity builds its own callback, so the one that asks for the VCI network
            // (connectwifiten) is the one its results reach.
            if (wifiCallback == null) {
                // Installed into networkCallback by connectwifiten only while no request is
                // outstanding, so its events belong to this activity's request.
                wifiCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(@NonNull Network network) {
                        // On Q and later the whole process is bound to the granted network, so
                        // sockets opened afterwards go through the VCI Wi-Fi; disConnectWifi
                        // undoes this by binding to null.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            boolean isSuccess = connectivityManager.bindProcessToNetwork(network);
                            LogUtil.dt(TAG, "\u7ed1\u5b9a" + String.valueOf(isSuccess));
                        }
                    }

                    @Override
                    public void onUnavailable() {
                        LogUtil.dt(TAG, "networkCallback : onUnavailable");
                        // The platform has already released the request.
                        networkCallback = null;
                        // Ends a pending reset wait: the loading dialog goes away, the 500 ms poll
                        // stops and a broadcast tells other components the Wi-Fi connect was
                        // cancelled.
                        dismissDialog();
                        handler.removeMessages(MSG_WAIT_WIFI_CONNECT);
                        sendBroadcast(new Intent("com.SoldeLor.nl100.action.wifiConnectCancel"));
                    }
                };
            }
        }
    }

    /**
     * On the Wi-Fi link the icon shows Wi-Fi only while NetworkUtils.isNetWorkAvailable reports a network;
     * otherwise it shows the same icon as the Bluetooth link.
     */
    protected void onDisconnect() {
        // For every link type other than Wi-Fi the plain disconnected icon is shown without
        // further checks.
        if (Config.LINK_TYPE != 1)
            mTitle.ivBluetooth.setImageResource(R.drawable.nav_ico_rec_sel);
        else {
            if (NetworkUtils.isNetWorkAvailable(this)) {
                mTitle.ivBluetooth.setImageResource(R.drawable.nav_ico_wifi_nor);
            } else {
                mTitle.ivBluetooth.setImageResource(R.drawable.nav_ico_rec_sel);
            }
        }
    }

    /**
     * Hook for subclasses, called from the handler's ble_Connect case and from
     * connectedReceiverBase; does nothing here.
     */
    protected void onConnected() {
    }

    /**
     * Hook for subclasses fed by the data_available broadcast on the Bluetooth link; data is the
     * byte array taken from the broadcast's bundle and may be null if that key is absent.
     */
    protected void onDataAvailable(byte[] data) {
    }


    /**
     * Taken from the Application context in onCreate and used for the Q+ network request, its
     * release and process binding.
     */
    private ConnectivityManager connectivityManager;
    /** The callback of the request now made (static: any activity may release it), else null. */
    private static ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Per instance and only built on the Wi-Fi link; null on other links, which makes
     * connectwifiten a no-op on Q and later.
     */
    private ConnectivityManager.NetworkCallback wifiCallback;
    /**
     * Built once per instance from ConnectServer.VCINAME at the first request, so a later change
     * of that name is not picked up by this instance.
     */
    private NetworkSpecifier specifier;
    /**
     * Cached like specifier and reused for each later request from this instance.
     */
    private NetworkRequest request;
    private WifiManager wifiManager;
    /**
     * Stops a second teardown from starting while a background teardown is running; it is set
     * inside the worker thread and cleared when it finishes.
     */
    private boolean inDisConnectting;
    /**
     * Sends the bundle to the diagnose service, tagged with where it came from.
     */
    public void sendDataToDiagnose(int where, Bundle bundle) {
        // The caller's bundle is modified, gaining the where_are_you_from key, before being sent
        // as an ordinary app broadcast.
        Intent intent = new Intent("com.SoldeLor.nl100.DiagnoseService.RECEIVER");
        bundle.putInt("where_are_you_from", where);
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    public void interrupt(Context context, String frame) {
        // Only this exact frame string opens the dialog; any other text is ignored. A null frame
        // throws.
        if (frame.contentEquals("AA 55 00 03 FF FC 01 01 E1 F1 D1")) {
            final CustomDialog dialog = new CustomDialog(context);
            dialog.show();
            dialog.setHintText(getString(R.string.vci_disconnected));
            // Confirming ends this process at once through killProcess on its own pid.
            dialog.setLeftButton(R.string.dialog_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // disconnected VCI
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);

                    Intent intent = new Intent();
                    intent.setClass(context, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Puts the title bar in normal mode and, when isShow is true, adds a search icon. type is
     * carried on every local broadcast sent from here, so the receiver can tell which screen the
     * exit or query came from. The upgrade icon is hidden in both modes.
     */
    protected void discover_main(boolean isShow, final int type) {
        mTitle.llTileBar.setVisibility(View.VISIBLE);
        mTitle.search_layout.setVisibility(View.GONE);
        // Back from the search bar restores the title bar, hides the keyboard and sends the exit
        // action with empty content.
        mTitle.action_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTitle.search_layout.setVisibility(View.GONE);
                mTitle.llTileBar.setVisibility(View.VISIBLE);
                hideKeyboard(mTitle.et_Search);
                broadcastUpdate("com.SoldeLor.nl100.activit.MainActivity.ACTION_EXIT", "", type);
            }
        });
        if (isShow) {
            mTitle.ivUpgrade.setVisibility(View.GONE);
            mTitle.ivSearch.setVisibility(View.VISIBLE);
            mTitle.ivSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTitle.llTileBar.setVisibility(View.GONE);
                    mTitle.action_clear.setVisibility(View.GONE);
                    mTitle.search_layout.setVisibility(View.VISIBLE);
                    showKeyboard(mTitle.et_Search);
                    // The editor listener is set again on each tap of the search icon, replacing
                    // the previous one, so only one listener is active.
                    mTitle.et_Search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                String content = mTitle.et_Search.getText().toString().trim();
                                // Only a non-empty trimmed query is sent: "  abc " goes out as
                                // "abc", while a query of spaces sends nothing and keeps the
                                // keyboard open.
                                if (!content.contentEquals("") && !TextUtils.isEmpty(content)) {
                                    hideKeyboard(mTitle.et_Search);
                                    broadcastUpdate("com.SoldeLor.nl100.activit.MainActivity.ACTION_DATA_AVAILABLE", content, type);
                                }
                            }
                            return false;
                        }
                    });
                }
            });
        } else {
            mTitle.ivUpgrade.setVisibility(View.GONE);
            mTitle.ivSearch.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for confirmation, then runs the ECU reset and download on a new thread that reports
     * only through handler messages. In demo mode or without a VCI link it stops with a toast
     * instead.
     */
    private void showResetDlg() {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.show();
        dialog.setHintText(getString(R.string.reset_connection_vci));
        dialog.setLeftButton(R.string.dialog_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Case order: no link in mode 0 gives the no-VCI toast; mode 1 gives the demo
                // toast whether or not linked; a link in mode 0, or any other mode value, goes on
                // to the reset.
                if (!RunEnvironmentSetting.bluetoothConnection
                        && SettingActivity.TYPE_RUN_MODE == 0) {
                    dialog.dismiss();
                    ToastUtil.showToast(BaseActivity.this,
                            R.string.toast_no_conn_vci);
                    return;
                } else if (SettingActivity.TYPE_RUN_MODE == 1) {
                    dialog.dismiss();
                    ToastUtil.showToast(BaseActivity.this,
                            R.string.not_supported_in_demo);
                    return;
                }
                final ResetEcu reset = new ResetEcu(BaseActivity.this);
                new Thread() {
                    @Override
                    public void run() {
                        // Diagnosis may have started between opening the dialog and confirming, so
                        // the flag is checked again on the worker thread.
                        if (RunEnvironmentSetting.isStartDiagnose) {
                            LogUtil.it(TAG, "isStartDiagnose is true, back right now");
                            return;
                        }
                        reset.HardReset();
                        dialog.dismiss();
                        // Messages are queued in send order on the handler, so the progress dialog
                        // appears before any progress that ResetEcu posts after SetHandler, and
                        // the result toast comes before CloseProgress.
                        handler.sendEmptyMessage(showProgress);
                        reset.SetHandler(handler);
                        // Download blocks this worker thread; its boolean result alone picks the
                        // success or failure toast.
                        if (reset.Download()) {
                            handler.sendEmptyMessage(download_success);
                        } else {
                            handler.sendEmptyMessage(download_failed);
                        }
                        handler.sendEmptyMessage(CloseProgress);
                    }
                }.start();
            }
        });

        dialog.setRightButton(R.string.cancel,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * The layout id is not used as the content view itself: common_main is set first, its views
     * are looked up, the listeners that use mTitle are wired, and only then is the subclass layout
     * inflated into mLlContent. initCommonView must run before initListener because the listeners
     * read mTitle.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.common_main);
        initCommonView();
        initListener();
        setContentLayout(layoutResID);

        // Reset is refused during diagnosis. Without a link in mode 0 on the Wi-Fi link with a
        // known VCI name, a Wi-Fi request is made and the handler polls for the link from 2 s on,
        // opening the reset only once the link is up; with a link, or in another mode, the reset
        // flow opens directly.
        mTitle.img_reset_dgnois.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RunEnvironmentSetting.isStartDiagnose) {
                    ToastUtil.showToast(BaseActivity.this,
                            getResources().getString(R.string.Please_exit_diagnosis_before_reset));
                    return;
                }

                if (!RunEnvironmentSetting.bluetoothConnection && SettingActivity.TYPE_RUN_MODE == 0) {
                    if (Config.LINK_TYPE == 1) {
                        if (!StringUtils.isEmpty(ConnectServer.VCINAME)) {
                            connectwifiten(ConnectServer.VCINAME, "VCI_WIFI_PASSPHRASE",
                                    WifiController.WifiCipherType.WIFICIPHER_WPA);
                            handler.removeMessages(MSG_WAIT_WIFI_CONNECT);
                            // Earlier pending polls are removed first so repeated taps keep a
                            // single polling chain, whose first check runs after 2000 ms.
                            handler.sendEmptyMessageDelayed(MSG_WAIT_WIFI_CONNECT, 1000 * 2);
                        } else
                            ToastUtil.showToast(BaseActivity.this, R.string.toast_no_conn_vci);
                    } else
                        ToastUtil.showToast(BaseActivity.this, R.string.toast_no_conn_vci);
                } else
                    goResetECU();
            }
        });
    }

    /**
     * With HardwareVersion 0 the user is first asked to replug the VCI, and confirming that prompt
     * opens the reset dialog; any other hardware version goes straight to the reset dialog. msgbox
     * is reused across calls and dismissed before being shown again.
     */
    private void goResetECU() {
        if (RunEnvironmentSetting.HardwareVersion == 0)
        {
            if (msgbox == null)
                msgbox = new CustomDialog(this);
            if (msgbox.isShowing()) msgbox.dismiss();
            msgbox.show();
            msgbox.setHintText(getString(R.string.replug_VCI));
            msgbox.setLeftButton(R.string.dialog_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    msgbox.dismiss();
                    showResetDlg();
                }
            });
            msgbox.setRightButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    msgbox.dismiss();
                }
            });
        } else
        {
            showResetDlg();
        }
    }

    /**
     * Returns at once unless the link is Wi-Fi, a VCI name is known and no teardown is running;
     * the teardown itself runs on a new thread so callers do not wait for it.
     */
    public void disConnectWifi() {


        if (Config.LINK_TYPE != 1) {
            return;
        }

        if (TextUtils.isEmpty(ConnectServer.VCINAME)) {
            return;
        }

        if (inDisConnectting) {
            return;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The shared link flag is cleared before any network call, so code reading it sees
                // the link as down during the teardown.
                inDisConnectting = true;
                RunEnvironmentSetting.bluetoothConnection = false;

                // On Q and later the request made by connectwifiten is released and the process
                // unbound; before Q the saved configuration for the VCI name is deleted and Wi-Fi
                // disconnected.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (networkCallback != null) {
                        try {
                            LogUtil.dt("dong", "###disConnectWifi  1 ###");
                            connectivityManager.unregisterNetworkCallback(networkCallback);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Shared by all instances: the next connectwifiten makes a new request.
                        networkCallback = null;
                    }
                    // Binding to null returns the process to the default network, undoing the bind
                    // made in onAvailable.
                    connectivityManager.bindProcessToNetwork(null);
                } else {
                    WifiConfiguration wifiCon = findConfiguredNetwork(ConnectServer.VCINAME);
                    if (wifiCon != null) {
                        wifiManager.removeNetwork(wifiCon.networkId);
                    }
                    wifiManager.disconnect();
                }
                inDisConnectting = false;
            }
        }).start();
    }

    /**
     * Wires the title bar buttons; must run after initCommonView has set mTitle.
     */
    private void initListener() {
        mTitle.ivRecord.setVisibility(View.GONE);
        mTitle.ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.this.finish();
            }
        });

        mTitle.action_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTitle.et_Search.setText("");
            }
        });


        // The link icon only acts once the location check passes. The stored serial picks the
        // required link: a second character of W or w means Wi-Fi, anything else the Bluetooth
        // link, and a mismatch with Config.LINK_TYPE stores the new type and restarts the app.
        mTitle.ivBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CheckRequestLocation.checkRequestLocation(BaseActivity.this)) {
                    final String serial_str = PreferencesUtil
                            .getSerPreferences(RunEnvironmentSetting.mContext);
                    // Without a stored serial the user is sent to select one and this activity
                    // closes.
                    if (StringUtils.isEmpty(serial_str)) {
                        ToastUtil.showToast(
                                FlApplication.sInstance,
                                R.string.need_relogin);
                        Intent intent = new Intent(BaseActivity.this,
                                SelectSerialActivity.class);
                        startActivity(intent);
                        BaseActivity.this.finish();
                        return;
                    }
                    // A serial such as "AW123" has 'W' at index 1, so with LINK_TYPE 4 the app
                    // switches to type 1; a serial shorter than two characters makes substring
                    // throw.
                    if (serial_str.substring(1, 2).equalsIgnoreCase("W")
                            && Config.LINK_TYPE != 1) {
                        final CustomDialog dialog = new CustomDialog(
                                BaseActivity.this);
                        dialog.show();
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setHintText(getString(R.string.need_restart_app));
                        dialog.setCenterButton(R.string.dialog_ok,
                                new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // The new link type is saved to preferences and set in
                                        // Config before the restart, so the restarted process
                                        // reads it.
                                        PreferencesUtil.setVCILinkType(
                                                BaseActivity.this, 1);
                                        Config.LINK_TYPE = 1;
                                        Intent intent = new Intent(
                                                BaseActivity.this,
                                                SplashActivity.class).setFlags
                                                (Intent
                                                .FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        android.os.Process
                                                .killProcess(android.os.Process.myPid());
                                    }
                                });
                        return;
                    } else if (!serial_str.substring(1, 2).equalsIgnoreCase("W")
                            && Config.LINK_TYPE == 1) {
                        // The reverse switch: a serial without W at index 1 while on the Wi-Fi
                        // link moves the app to link type 4 and restarts it.
                        final CustomDialog dialog = new CustomDialog(
                                BaseActivity.this);
                        dialog.show();
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setHintText(getString(R.string.need_restart_app));
                        dialog.setCenterButton(R.string.dialog_ok,
                                new View.OnClickListener() {
                                    public void onClick(View v) {
                                        PreferencesUtil.setVCILinkType(
                                                BaseActivity.this,
                                                4);
                                        Config.LINK_TYPE = 4;
                                        Intent intent = new Intent(
                                                BaseActivity.this,
                                                SplashActivity.class).setFlags
                                                (Intent
                                                .FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        android.os.Process
                                                .killProcess(android.os.Process.myPid());
                                    }
                                });
                        return;
                    }
                    // On the Wi-Fi link only the main activity connects and nothing happens if the
                    // link is already up; on Q and later connectwifiten uses the serial only to
                    // check it is not empty, while the network is chosen by ConnectServer.VCINAME.
                    if (Config.LINK_TYPE == 1) {
                        // wifi
                        if (!isMainActivity) {
                            ToastUtil.showToast(BaseActivity.this, R.string.not_support_connect_vci);
                            return;
                        }
                        if (RunEnvironmentSetting.bluetoothConnection) {
                            return;
                        }
                        connectwifiten(serial_str,
                                "VCI_WIFI_PASSPHRASE",
                                WifiController.WifiCipherType.WIFICIPHER_WPA);
                    } else if (Config.LINK_TYPE == 4) {
                        // bluetooth
                        if (RunEnvironmentSetting.bluetoothConnection) {
                            return;
                        }
                        // A device without a Bluetooth adapter skips the enable step and goes on
                        // to the connect dialog.
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (bluetoothAdapter != null) {
                            if (!bluetoothAdapter.isEnabled()) {
                                // On S and later the connect permission is checked first; without
                                // it the user gets a toast and the system enable request, and the
                                // flow stops here.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    if (ActivityCompat.checkSelfPermission(RunEnvironmentSetting.mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                        ToastUtil.showToast(RunEnvironmentSetting.mContext, R.string.no_ble_permissions);
                                        startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                                        return;
                                    }
                                    // After enable is called the app asks for a restart;
                                    // confirming relaunches the package's launch activity with
                                    // CLEAR_TOP and ends this process.
                                    bluetoothAdapter.enable();
                                    final CustomDialog reboot_app_dialog = new CustomDialog(RunEnvironmentSetting.mContext);
                                    reboot_app_dialog.show();
                                    reboot_app_dialog.setHintText(R.string.need_restart_app);
                                    reboot_app_dialog.setLeftButton(R.string.okay, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            reboot_app_dialog.cancel();
                                            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                                            if (launchIntent != null) {
                                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            }
                                            startActivity(launchIntent);
                                            android.os.Process
                                                    .killProcess(android.os.Process.myPid());
                                        }
                                    });
                                    return;
                                } else {
                                    bluetoothAdapter.enable();
                                    final CustomDialog reboot_app_dialog = new CustomDialog(RunEnvironmentSetting.mContext);
                                    reboot_app_dialog.show();
                                    reboot_app_dialog.setHintText(R.string.need_restart_app);
                                    reboot_app_dialog.setLeftButton(R.string.okay, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            reboot_app_dialog.cancel();
                                            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                                            if (launchIntent != null) {
                                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            }
                                            startActivity(launchIntent);
                                            android.os.Process
                                                    .killProcess(android.os.Process.myPid());
                                        }
                                    });
                                    return;
                                }
                            }
                        }

                        // The MAC shown is the serial preference read again, here with this
                        // activity as the context.
                        final String mac = PreferencesUtil.getSerPreferences(BaseActivity.this);

                        final CustomDialog dialog = new CustomDialog(BaseActivity.this);
                        dialog.show();
                        dialog.setHintText(getString(R.string.connecting) + " " + mac);
                        // Confirming only broadcasts the register action and closes the dialog;
                        // the connection itself is made by whichever component receives that
                        // broadcast.
                        dialog.setLeftButton(R.string.dialog_ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendBroadcast(new Intent(
                                        "com.SoldeLor.nl100.action.bluetoothRegister"));
                                dialog.dismiss();
                            }
                        });

                    } else {
                        // Classic Bluetooth and the GATT link pick their device in the list.
                        ConnectActivity.actStart(BaseActivity.this, 0);
                    }
                }
            }
        });

        mTitle.ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without read storage permission the request is made with code 110 and the tap
                // does nothing else; the user has to tap again after granting.
                if (!ApplyPermissionsUtil.checkHavePermissions(BaseActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ApplyPermissionsUtil.checkRequestPermissions(BaseActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, 110);
                    return;
                }
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // With repeat -1 the pattern plays once: 400 ms pause, then 100 ms of vibration.
                long[] pattern = {400, 100};
                vibrator.vibrate(pattern, -1);
                if (FileUtils.saveImage(v, BaseActivity.this))
                    ToastUtil.showToast(BaseActivity.this, R.string.save_image_suc);
                else
                    ToastUtil.showToast(BaseActivity.this, R.string.save_image_fail);
            }
        });

        mTitle.ivFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ApplyPermissionsUtil.checkHavePermissions(BaseActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ApplyPermissionsUtil.checkRequestPermissions(BaseActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, 110);
                    return;
                }
                // On the Wi-Fi link the VCI Wi-Fi is dropped before feedback opens, and the shared
                // link flag is cleared here as well as in the teardown thread.
                if (Config.LINK_TYPE == 1)
                    try {
                        disConnectWifi();
                        RunEnvironmentSetting.bluetoothConnection = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                // Activities that implement DiagnoseInter get an in-place feedback dialog built
                // with an image from the clicked view; all others open FeedbackActivity.
                if (BaseActivity.this instanceof DiagnoseInter) {
                    new FeedbackDialog(BaseActivity.this, FileUtils.getImage(v)).show();
                } else
                    gotoActivity(FeedbackActivity.class);

            }
        });

        mTitle.ivLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckRequestLocation.checkRequestLocation(BaseActivity.this);
            }
        });
    }

    /**
     * Pre-Q connect run on a worker thread: it reuses a saved configuration for the SSID if one
     * exists, otherwise adds the one built by createWifiInfo, and in both cases enables it,
     * dropping other networks, then reconnects. Any exception is only printed.
     */
    class ConnectRunnable implements Runnable {

        private String ssid;
        private String password;
        private WifiController.WifiCipherType type;

        public ConnectRunnable(String ssid, String password, WifiController.WifiCipherType type) {
            this.ssid = ssid;
            this.password = password;
            this.type = type;
        }

        @Override
        public void run() {
            try {
                // wifiConfig is cached on the activity, so the SSID, password and cipher of the
                // first run are used for every later add from this instance.
                if (wifiConfig == null)
                    wifiConfig = createWifiInfo(ssid, password, type);

                WifiConfiguration tempConfig = findConfiguredNetwork(ssid);

                // A saved entry takes priority over the cached config, so a network the system
                // already knows is not added twice.
                if (tempConfig != null) {
                    wifiManager.enableNetwork(tempConfig.networkId, true);
                    wifiManager.reconnect();
                    LogUtil.i("BaseActivity   已有网络配置");
                } else {
                    int netID = wifiManager.addNetwork(wifiConfig);
                    wifiManager.enableNetwork(netID, true);
                    wifiManager.reconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Built once by the first ConnectRunnable run and kept for this activity's lifetime.
     */
    private WifiConfiguration wifiConfig;

    /**
     * Starts joining the VCI Wi-Fi and returns without waiting; the result arrives later through
     * wifiCallback (Q and later) or the Wi-Fi state broadcast. An empty ssid, or a link that is
     * already up over the VCI Wi-Fi (ContectedType 1), makes it return at once.
     */
    public void connectwifiten(String ssid, String password,
                               WifiController.WifiCipherType type) {
        if (StringUtils.isEmpty(ssid))
            return;

        if (RunEnvironmentSetting.bluetoothConnection && RunEnvironmentSetting.ContectedType == 1)
            return;

        // Pauses the calling thread for 100 ms before any request is made; callers include click
        // handlers on the UI thread.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        LogUtil.it(TAG, " VCINAME  " + ConnectServer.VCINAME);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A request already made stays (the platform refuses a callback registered twice).
            // Without a callback of its own (not the Wi-Fi link) the activity asks nothing.
            if (null != networkCallback || null == wifiCallback) return;
            // networkCallback is set before requestNetwork, marking the request as outstanding so
            // a second call from any instance returns early until onUnavailable or disConnectWifi
            // clears it.
            networkCallback = wifiCallback;
            // The specifier names ConnectServer.VCINAME, not the ssid argument, with password as
            // the WPA2 passphrase; type is not used on this path.
            if (specifier == null) {
                specifier = new WifiNetworkSpecifier.Builder()
                        .setSsid(ConnectServer.VCINAME)
                        .setWpa2Passphrase(password)
                        .build();
            }

            if (request == null) {
                // Removing NOT_METERED lets a metered network still satisfy the request, since a
                // plain NetworkRequest.Builder includes that capability by default.
                request = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                        .setNetworkSpecifier(specifier)
                        .build();
            }
            connectivityManager.requestNetwork(request, networkCallback);
        } else {
            // Before Q the loading dialog is shown here, and dismissed later by the connected
            // broadcast or a socket error.
            showDialog();
            connect(ssid, password, type);
        }
    }


    /**
     * Runs ConnectRunnable on a new thread so the WifiManager calls stay off the caller's thread.
     */
    public void connect(String ssid, String password,
                        WifiController.WifiCipherType type) {
        new Thread(new ConnectRunnable(ssid, password, type)).start();
    }

    /**
     * Returns the first saved configuration whose SSID matches, or null if none matches.
     */
    private WifiConfiguration findConfiguredNetwork(String SSID) {
        List<WifiConfiguration> existingConfigs = wifiManager
                .getConfiguredNetworks();
        // Null while Wi-Fi is off or the list is unavailable.
        if (existingConfigs == null) return null;
        for (WifiConfiguration existingConfig : existingConfigs) {
            // Saved SSIDs carry surrounding double quotes, so the name is quoted before an exact,
            // case-sensitive compare: VCINAME ABC matches the stored value "ABC" with quotes.
            if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
                return existingConfig;
            }
        }
        return null;
    }

    private boolean isHexWepKey(String wepKey) {
        final int len = wepKey.length();

        // WEP-40, WEP-104, and some vendors using 256-bit WEP (WEP-232?)
        if (len != 10 && len != 26 && len != 58) {
            return false;
        }

        // The length passes first, then every character must be a hex digit: "0123456789" is
        // accepted, while "hello12345" has the right length but fails at 'o'.
        return isHex(wepKey);
    }

    /**
     * Scans from the last character down and stops at the first character outside 0-9, A-F and
     * a-f.
     */
    private boolean isHex(String key) {
        for (int i = key.length() - 1; i >= 0; i--) {
            final char c = key.charAt(i);
            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'F' || c >= 'a'
                    && c <= 'f')) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds a configuration for pre-Q joins. All bit sets are cleared first, so only the settings
     * chosen for the cipher type below are present; a type other than the three handled gets a
     * config with only its SSID set.
     */
    private WifiConfiguration createWifiInfo(String ssid, String password,
                                             WifiController.WifiCipherType type) {
        WifiConfiguration config = new WifiConfiguration();
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        // Quoted because WifiConfiguration expects a quoted SSID for a plain-text network name.
        config.SSID = "\"" + ssid + "\"";

        if (type == WifiController.WifiCipherType.WIFICIPHER_NOPASS) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        if (type == WifiController.WifiCipherType.WIFICIPHER_WEP) {
            if (!TextUtils.isEmpty(password)) {
                // A hex WEP key is stored as-is, while any other key is quoted so it is read as
                // ASCII text.
                if (isHexWepKey(password)) {
                    config.wepKeys[0] = password;
                } else {
                    config.wepKeys[0] = "\"" + password + "\"";
                }
            }
            // Both open and shared-key authentication are allowed, with key index 0 used for
            // sending.
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms
                    .set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;
        }
        if (type == WifiController.WifiCipherType.WIFICIPHER_WPA) {
            // The passphrase is quoted so it is read as ASCII text rather than a raw hex key.
            config.preSharedKey = "\"" + password + "\"";
            // Marks the SSID as hidden so the device probes for it by name even when the network
            // is not broadcasting it.
            config.hiddenSSID = true;
            config.allowedAuthAlgorithms
                    .set(WifiConfiguration.AuthAlgorithm.OPEN);
            // TKIP and CCMP are both allowed for group and pairwise ciphers, so either cipher on
            // the access point is accepted.
            config.allowedGroupCiphers
                    .set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedKeyManagement
                    .set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedPairwiseCiphers
                    .set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedGroupCiphers
                    .set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedPairwiseCiphers
                    .set(WifiConfiguration.PairwiseCipher.CCMP);
            config.status = WifiConfiguration.Status.ENABLED;
        }
        return config;
    }

    /**
     * Used by mGpsMonitor; set in onCreate, before the observer is registered in onStart.
     */
    private LocationManager mLocationManager;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registration in onStart pairs with unregistration in onStop, so location changes are only
     * watched while the activity is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        getContentResolver().
                registerContentObserver(
                        android.provider.Settings.Secure.getUriFor
                                (Settings.Secure.LOCATION_PROVIDERS_ALLOWED), false, mGpsMonitor);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getContentResolver().unregisterContentObserver(mGpsMonitor);
    }

    /**
     * Created with a null Handler, so onChange is delivered off the UI thread; it only posts
     * message 5, and the location state is read again and the icon updated on the handler's
     * thread. Both branches post the same message.
     */
    private final ContentObserver mGpsMonitor = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                handler.sendEmptyMessage(5);
            else
                handler.sendEmptyMessage(5);
        }
    };

    /**
     * Receiver for link type 4. Connect and disconnect posts first remove any pending copy, so a
     * burst of broadcasts collapses into one queued message.
     */
    private BroadcastReceiver connectedReceiverBase = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SoldeLor.nl100.action.bluetoothConnected".equals(action)) {
                handler.removeMessages(ble_Connect);
                handler.sendEmptyMessage(ble_Connect);
                // onConnected runs here and again when ble_Connect is handled, so overrides see it
                // twice per broadcast.
                onConnected();
                LogUtil.dt("8081", "Bconnected");
            } else if ("com.SoldeLor.nl100.action.bluetoothDisconnect".equals(action)) {
                handler.removeMessages(ble_discon);
                handler.sendEmptyMessage(ble_discon);
                // The protocol check flag is cleared on disconnect only when the link type is 4.
                if (Config.LINK_TYPE == 4)
                    FlApplication.isProtocolChecked = false;

                onDisconnect();
            } else if ("com.SoldeLor.nl100.action.exitDiagnose".equals(action)) {
                // Entering diagnosis hides the reset button, and on the Wi-Fi link the feedback
                // button too; leaving diagnosis shows them again.
                if (Config.LINK_TYPE == 1) {
                    mTitle.ivFeedback.setVisibility(View.VISIBLE);
                }
                mTitle.img_reset_dgnois.setVisibility(View.VISIBLE);

            } else if ("com.SoldeLor.nl100.action.enterDiagnose".equals(action)) {
                if (Config.LINK_TYPE == 1) {
                    mTitle.ivFeedback.setVisibility(View.GONE);
                }
                mTitle.img_reset_dgnois.setVisibility(View.GONE);
            } else if ("com.SoldeLor.nl100.action.setVoltage".equals(action)) {
                if (Config.LINK_TYPE == 4) {
                    // The value is kept in mBatteryVoltage so onResume can restore it: 12.6 is
                    // shown as "12.6V", and a missing extra gives 0, which onResume shows as a
                    // dash.
                    double voltage = intent.getDoubleExtra("voltage", 0);
                    mBatteryVoltage = voltage;
                    mTitle.tvBattery.setText(voltage + "V");
                }
            } else if ("com.SoldeLor.nl100.action.data_available".equals(action)) {
                // A broadcast without the bundle extra makes getBundleExtra return null and the
                // next line throw.
                Bundle bundle = intent.getBundleExtra("bundle");
                byte[] txValue = bundle.getByteArray(".LeProxy.EXTRA_DATA");
                String uuidStr = bundle.getString(".LeProxy.EXTRA_UUID");
                String address = bundle.getString(".LeProxy.EXTRA_ADDRESS");
                onDataAvailable(txValue);
            }
        }
    };

    /**
     * Receiver for the Wi-Fi link; connect and disconnect are posted to the handler 200 ms later,
     * and any pending copy is removed first.
     */
    private BroadcastReceiver connectedReceiverBase2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SoldeLor.nl100.action.bluetoothConnected".equals(action)) {
                // On the Wi-Fi link the loading dialog shown while joining the VCI network is
                // closed once the connected broadcast arrives.
                if (Config.LINK_TYPE == 1) {
                    dismissDialog();
                }
                handler.removeMessages(ble_Connect);
                handler.sendEmptyMessageDelayed(ble_Connect, 200);
                LogUtil.dt("8081", "connectedReceiverBase2 connected");
            } else if ("com.SoldeLor.nl100.action.bluetoothDisconnect".equals(action)) {
                handler.removeMessages(ble_discon);
                handler.sendEmptyMessageDelayed(ble_discon, 200);
            } else if ("com.SoldeLor.nl100.action.exitDiagnose".equals(action)) {
                LogUtil.dt("dong", "#####退出诊断######");
                if (Config.LINK_TYPE == 1) {
                    mTitle.ivFeedback.setVisibility(View.VISIBLE);
                }
                mTitle.img_reset_dgnois.setVisibility(View.VISIBLE);
            } else if ("com.SoldeLor.nl100.action.enterDiagnose".equals(action)) {
                LogUtil.dt("dong", "#####进入诊断######");
                if (Config.LINK_TYPE == 1) {
                    mTitle.ivFeedback.setVisibility(View.GONE);
                }
                mTitle.img_reset_dgnois.setVisibility(View.GONE);

            } else if ("com.SoldeLor.nl100.action.socketIOException".equals(action)) {
                // A socket error closes the loading dialog, starts the Wi-Fi teardown and shows
                // the link as down.
                dismissDialog();
                disConnectWifi();
                onDisconnect();
            }
        }

    };

    /**
     * Override point for the status bar colour that onPostCreate applies.
     */
    protected int getBarColor() {
        return R.color.dy_white;
    }

    /**
     * Last voltage from the setVoltage broadcast; 0 means none received yet.
     */
    private double mBatteryVoltage;

    /**
     * Replays the shared link flag into the handler so the link icon and the onConnected or
     * onDisconnect hook match the current state on each resume.
     */
    private void initBlueToothStatus() {
        if (RunEnvironmentSetting.bluetoothConnection) {
            handler.sendEmptyMessage(ble_Connect);
        } else {
            handler.sendEmptyMessage(ble_discon);
        }
    }

    private void registerConnectedBroadcastReceiverBase() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.SoldeLor.nl100.action.bluetoothConnected");
        filter.addAction("com.SoldeLor.nl100.action.bluetoothDisconnect");
        filter.addAction("com.SoldeLor.nl100.action.setVoltage");
        filter.addAction("com.SoldeLor.nl100.action.data_available");
        filter.addAction("com.SoldeLor.nl100.action.exitDiagnose");
        filter.addAction("com.SoldeLor.nl100.action.enterDiagnose");
        // Not exported, so only broadcasts from within this app are delivered.
        ReceiverCompat.registerReceiver(this, connectedReceiverBase, filter,
                Context.RECEIVER_NOT_EXPORTED);
    }

    private void setContentLayout(int layoutId) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the view has no layout params until it is added.
        View view = inflater.inflate(layoutId, null);
        setContentLayout(view);
    }

    private void setContentLayout(View view) {
        // addView must come first: it gives the view default params from the container, which are
        // then replaced by MATCH_PARENT; reading them before adding would return null.
        mLlContent.addView(view);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        view.setLayoutParams(params);
    }

    protected TitleBar mTitle;

    /**
     * Looks up views in common_main, so it must run after that layout is set; mTitle and
     * mLlContent stay null otherwise.
     */
    public void initCommonView() {
        mTitle = findViewById(R.id.title);
        mLlContent = findViewById(R.id.ll_content);
    }

    /**
     * The status bar is styled in onPostCreate, after onCreate and setContentView have run.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setStatusBar(getBarColor());
        StateBarTranslucentUtils.setStatusBarLightMode(this.getWindow());
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onResume() {
        super.onResume();

        initBlueToothStatus();
        //电池初始化
        if (mBatteryVoltage != 0) {
            // Shows the last stored voltage; a value of 0 is shown as a dash.
            mTitle.tvBattery.setText(mBatteryVoltage + "V");
        } else {
            mTitle.tvBattery.setText("―");
        }


        // lm and gpsEnabled are static and shared by all instances; the last check wins.
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Runs after gpsEnabled is refreshed so the icon reflects the current GPS state.
        locationCheck();
    }

    /**
     * Three states: without fine location permission the icon shows the permission image; with
     * permission and GPS on the icon is hidden; with permission and GPS off the icon shows the
     * location image.
     */
    private void locationCheck() {
        if (ContextCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mTitle.ivLocation.setVisibility(View.VISIBLE);
            mTitle.ivLocation.setImageDrawable(getResources().getDrawable(R.mipmap.location_authority_img));
        } else if (gpsEnabled) {
            mTitle.ivLocation.setVisibility(View.GONE);
        } else {
            mTitle.ivLocation.setVisibility(View.VISIBLE);
            mTitle.ivLocation.setImageDrawable(getResources().getDrawable(R.mipmap.location_img));
        }
    }

    /**
     * NETWORK_STATE_CHANGED_ACTION is the "android.net.wifi.STATE_CHANGE" action checked in the
     * receiver. The two link broadcasts are also in the filter, but this receiver does not act on
     * them.
     */
    private void registerWifiConnectedBroadcastReceiverBase() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.SoldeLor.nl100.action.bluetoothConnected");
        filter.addAction("com.SoldeLor.nl100.action.bluetoothDisconnect");
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        ReceiverCompat.registerReceiver(this, wificonnectedReceiverBase, filter,
                Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Tracks the system Wi-Fi: turning Wi-Fi off drops the VCI link, and a connection sets
     * ContectedType to 1 when the network's name matches the VCI name, or to 2 for any other
     * network.
     */
    private BroadcastReceiver wificonnectedReceiverBase = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.net.wifi.WIFI_STATE_CHANGED".equals(intent.getAction())) {
                // Missing extra reads as 0, which is WIFI_STATE_DISABLING, so it does not take the
                // disabled branch.
                int wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                WifiManager wm = (WifiManager) (context.getSystemService(Context.WIFI_SERVICE));

                // Marks the link down and broadcasts the disconnect action, so the other receivers
                // of this app update their own state.
                if (wifistate == WifiManager.WIFI_STATE_DISABLED)   // close wifi
                {
                    LogUtil.dt(TAG, "#######WIFI 已关闭");
                    ConnectServer.DoConnectSuccess = false;
                    RunEnvironmentSetting.bluetoothConnection = false;
                    Intent disconnectIntent = new Intent();
                    disconnectIntent.setAction("com.SoldeLor.nl100.action.bluetoothDisconnect");
                    context.sendBroadcast(disconnectIntent);
                    // On Q and later the Wi-Fi settings panel is opened for the user; earlier
                    // versions switch Wi-Fi back on directly. A request code of -1 means no result
                    // is returned.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // reopen
                        LogUtil.dt(TAG, "#######WIFI 重启");
                        Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
                        startActivityForResult(panelIntent, -1);
                    } else
                        wm.setWifiEnabled(true);
                }
            }

            if ("android.net.wifi.STATE_CHANGE".equals(intent.getAction())) {
                Parcelable parcelableExtra = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (parcelableExtra != null) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();

                    LogUtil.dt(TAG, "NetworkInfo State: " + state.name());

                    if (state == NetworkInfo.State.DISCONNECTED) {
                        // A disconnect only drops the link when the VCI Wi-Fi was the current
                        // connection (ContectedType 1) on the Wi-Fi link.
                        if ((Config.LINK_TYPE == 1) && RunEnvironmentSetting.ContectedType == 1) {
                            RunEnvironmentSetting.bluetoothConnection = false;
                            onDisconnect();
                        }
                    }

                    else if (state == NetworkInfo.State.CONNECTED) {
                        // The SSID from the connection info is replaced by the saved
                        // configuration's SSID for the same network id if one exists; when the
                        // list of saved networks is null the broadcast is ignored.
                        String connectedWifi = wifiManager.getConnectionInfo().getSSID();
                        int connectedWifiId = wifiManager.getConnectionInfo().getNetworkId();
                        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                        if (configuredNetworks != null) {
                            for (WifiConfiguration wifiConfig : configuredNetworks) {
                                if (wifiConfig.networkId == connectedWifiId) {
                                    connectedWifi = wifiConfig.SSID;
                                    break;
                                }
                            }
                        } else return;

                        // Matches the VCI name quoted or bare, ignoring case: with VCINAME VCI01,
                        // both "vci01" in quotes and VCI01 without quotes count as the VCI
                        // network.
                        if (("\"" + ConnectServer.VCINAME + "\"").equalsIgnoreCase(connectedWifi) || ConnectServer.VCINAME.equalsIgnoreCase(connectedWifi)) {
                            LogUtil.dt(TAG, connectedWifi + " 连接成功" + ConnectServer.VCINAME);

                            RunEnvironmentSetting.ContectedType = 1;
                            if ((Config.LINK_TYPE == 1)) {
                                LogUtil.dt(TAG, "####开始连接SOCKET####" + isMainActivity);
                                // Only the main activity creates the socket; the 200 ms delayed
                                // post replaces any pending one, so repeated broadcasts start a
                                // single socket.
                                if (isMainActivity) {
                                    handler.removeMessages(MSG_CREATE_SOCKET);
                                    handler.sendEmptyMessageDelayed(MSG_CREATE_SOCKET, 200);
                                }

                                // Before Q the configuration used is saved.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                                    wifiManager.saveConfiguration();
                            }
                        } else {
                            LogUtil.dt(TAG, " 连接到其它wifi: " + connectedWifi);

                            // Joining any other network marks the connection as foreign, and on
                            // the Wi-Fi link the VCI link is shown as down.
                            RunEnvironmentSetting.ContectedType = 2;
                            if (Config.LINK_TYPE == 1) {
                                RunEnvironmentSetting.bluetoothConnection = false;
                                onDisconnect();
                            }
                        }

                    }
                }
            }
        }
    };

    /**
     * Pending Wi-Fi polls and socket creation are cancelled, so neither runs for an activity that
     * is no longer in front.
     */
    @Override
    protected void onPause() {
        handler.removeMessages(MSG_WAIT_WIFI_CONNECT);
        handler.removeMessages(MSG_CREATE_SOCKET);
        super.onPause();
    }

    /**
     * Makes the status bar translucent, then applies the colour resource given.
     */
    protected void setStatusBar(int color) {
        StateBarTranslucentUtils.setStateBarTranslucent(this);
        StateBarTranslucentUtils.setStateBarColor(this, color);
    }

    protected void gotoActivity(Class<?> c) {
        Intent intent = new Intent(this, c);
        startActivity(intent);
    }

    /**
     * Every finish plays the left-in, right-out transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }

    /**
     * Shared loading dialog for this activity, created lazily by showDialog and reused afterwards.
     */
    protected LoadingDialog mLoadingDialog;

    /**
     * False when the dialog was never created or is hidden.
     */
    public boolean dialogShowing() {
        return mLoadingDialog != null
                && mLoadingDialog.isShowing();
    }

    /**
     * Exceptions from showing, for example while the activity's window is gone, are printed and
     * not rethrown.
     */
    public void showDialog() {
        try {
            if (mLoadingDialog == null) {
                mLoadingDialog = new LoadingDialog(this);
            }
            mLoadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * notCancelable true makes the dialog non-cancelable. The flag applies only when the dialog is
     * first created; later calls keep the first setting.
     */
    public void showDialog(boolean notCancelable) {
        // The cancelable setting is applied only at creation, matching the method comment above.
        try {
            if (mLoadingDialog == null) {
                mLoadingDialog = new LoadingDialog(this);
                mLoadingDialog.setCancelable(!notCancelable);
            }
            mLoadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the base context with the saved language before the activity is created, so resources
     * resolve in that language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(AppLanguageUtils.attachBaseContext(newBase, PreferencesUtil.getLanguagePreferences(newBase)));
    }

    /**
     * Does nothing when the dialog was never created or is already hidden.
     */
    public void dismissDialog() {
        if (mLoadingDialog != null) {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        }
    }

    /**
     * Receivers are unregistered according to the link type read now; if Config.LINK_TYPE changed
     * since onCreate, a different set is chosen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissDialog();
        if (Config.LINK_TYPE == 4) {
            if (connectedReceiverBase != null)
                unregisterReceiver(connectedReceiverBase);
        } else if (Config.LINK_TYPE == 1) {
            if (wificonnectedReceiverBase != null)
                unregisterReceiver(wificonnectedReceiverBase);
            if (connectedReceiverBase2 != null)
                unregisterReceiver(connectedReceiverBase2);
        }
        // Removes this instance from the application's list, matching addActivity in onCreate.
        FlApplication.sInstance.removeActivity(this);
    }

    /**
     * Focus is requested before showing the soft keyboard, which is shown only when no hardware
     * keyboard is present.
     */
    private void showKeyboard(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        if (!isHardKeyboardAvailable()) {
            //Show the soft keyboard
            InputMethodManager mgr = (InputMethodManager)
                    editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        }

    }

    /**
     * Uses the view's window token, so the view must be attached for the keyboard to close.
     */
    private void hideKeyboard(View view) {
        InputMethodManager mgr = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Any keyboard type other than KEYBOARD_NOKEYS, such as QWERTY or 12KEY, counts as hardware.
     */
    private boolean isHardKeyboardAvailable() {
        return this.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
    }

    /**
     * Local broadcasts stay inside this process and reach only receivers registered with
     * LocalBroadcastManager.
     */
    private void broadcastUpdate(final String action, String command) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.SoldeLor.nl100.activit.MainActivity.EXTRA_DATA", command);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static int RECORD_REQUEST_CODE = 5;

    /**
     * Same as the two-argument form plus the type extra, which discover_main fills with its
     * caller's type.
     */
    private void broadcastUpdate(final String action, String command, int type) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.SoldeLor.nl100.activit.MainActivity.EXTRA_DATA", command);
        intent.putExtra("com.SoldeLor.nl100.activit.MainActivity.TYPE_DATA", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Filter for connectedReceiverBase2; it differs from the Bluetooth link's filter by having no
     * voltage or data actions and adding the socket error action.
     */
    private void registerConnectedBroadcastReceiverBase2() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.SoldeLor.nl100.action.bluetoothConnected");
        filter.addAction("com.SoldeLor.nl100.action.bluetoothDisconnect");
        filter.addAction("com.SoldeLor.nl100.action.exitDiagnose");
        filter.addAction("com.SoldeLor.nl100.action.enterDiagnose");

        filter.addAction("com.SoldeLor.nl100.action.socketIOException");
        ReceiverCompat.registerReceiver(this, connectedReceiverBase2, filter,
                Context.RECEIVER_NOT_EXPORTED);

    }
}
