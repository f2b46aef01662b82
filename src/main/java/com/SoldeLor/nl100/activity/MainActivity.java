/*
 * Builds the app's main screen: a row of menu tabs generated from a cached JSON config, with one
 * fragment per tab, and a title bar whose icon follows the link to the diagnostic interface (VCI).
 * onCreate runs in a fixed order: check permissions, load the menu config, inflate the tabs,
 * create the fragments, then start the link chosen by Config.LINK_TYPE. The tab views, the menu
 * list and the fragment list are filled in the same order, so one index picks the same entry in
 * each, and mCurrentPage holds the visible index. A broadcast receiver, EventBus and background
 * threads feed link state, unit settings, server lists and VCI serial and firmware data back into
 * the screen and the preferences.
 */
package com.SoldeLor.nl100.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.SoldeLor.nl100.FlApplication;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.bean.ConfigBean;
import com.SoldeLor.nl100.bean.MenuBean;
import com.SoldeLor.nl100.bean.UnitType;
import com.SoldeLor.nl100.bluetooth.BLe42.LeProxy;
import com.SoldeLor.nl100.bluetooth.CommData;
import com.SoldeLor.nl100.bluetooth.ConnectServer;
import com.SoldeLor.nl100.bluetooth.DeviceControlManager;
import com.SoldeLor.nl100.bluetooth.DeviceScanManager;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.config.CommCache;
import com.SoldeLor.nl100.config.Config;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.controller.ResetEcu;
import com.SoldeLor.nl100.db.bean.Vehicle;
import com.SoldeLor.nl100.db.service.VehicleService;
import com.SoldeLor.nl100.dialog.CustomDialog;
import com.SoldeLor.nl100.fragment.BrandFragment;
import com.SoldeLor.nl100.fragment.MeFragment;
import com.SoldeLor.nl100.fragment.OBDFragment;
import com.SoldeLor.nl100.fragment.OtherFragment;
import com.SoldeLor.nl100.net.HttpCallBack;
import com.SoldeLor.nl100.net.HttpClient;
import com.SoldeLor.nl100.net.HttpService;
import com.SoldeLor.nl100.net.SdkConstants;
import com.SoldeLor.nl100.net.response.SoftResponse;
import com.SoldeLor.nl100.net.response.UserInfoResponse;
import com.SoldeLor.nl100.utils.CmdDataUtil;
import com.SoldeLor.nl100.utils.DensityUtil;
import com.SoldeLor.nl100.utils.FileUtils;
import com.SoldeLor.nl100.utils.GlobalMonitor;
import com.SoldeLor.nl100.utils.LogUploadUtil;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.NetworkUtils;
import com.SoldeLor.nl100.utils.PermissionUtils;
import com.SoldeLor.nl100.utils.PreferencesUtil;
import com.SoldeLor.nl100.utils.ToastUtil;
import com.SoldeLor.nl100.utils.UpdateHelper;
import com.alibaba.fastjson.JSON;
import com.ble.ble.BleService;
import com.google.gson.Gson;
import com.liulishuo.filedownloader.FileDownloadMonitor;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Each inflated menu tab uses the activity itself as its click listener, so onClick matches the
 * clicked view against mViews to find the tab index.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "MainActivity";
    public static final String TYPE_DATA = "com.SoldeLor.nl100.activit.MainActivity.TYPE_DATA";
    public static final String EXTRA_DATA = "com.SoldeLor.nl100.activit.MainActivity.EXTRA_DATA";
    public static final String ACTION_DATA_AVAILABLE = "com.SoldeLor.nl100.activit.MainActivity.ACTION_DATA_AVAILABLE";
    public static final String ACTION_EXIT = "com.SoldeLor.nl100.activit.MainActivity.ACTION_EXIT";

    /**
     * What code for the self-repeating handler message that updates the menu scroll arrows.
     */
    private static final int MSG_HSV_PROGRESS = 17;


    /**
     * fragment类型
     */
    public static final int TYPE_OILRESET = 1;        //Fragment为机油归零
    public static final int TYPE_RESETTING_1 = 2;    //Fragment为重置界面
    public static final int TYPE_RESETTING_2 = 13;    //Fragment为重置
    public static final int TYPE_IMMOKEYS = 4;    //Fragment为匹钥匙
    public static final int TYPE_DAS = 5;    //Fragment为诊断
    public static final int TYPE_ME_1 = 6;        //Fragment为我的
    public static final int TYPE_ME_2 = 7;        //Fragment为我的
    public static final int TYPE_TOOLKIT = 8;        //Fragment为实用工具
    public static final int TYPE_HDOBD = 9;        //Fragment为HD OBD
    public static final int TYPE_ECU = 10;        //Fragment为ECU编程
    public static final int TYPE_HDDAS = 11;        //Fragment为HD诊断
    public static final int TYPE_ALLSPEC = 12;        //Fragment为重置界面
    public static final int TYPE_BATTERY_PACK = 18;        //Fragment为蓄电池测试
    public static final int TYPE_YASUOJI = 17;        //Fragment为压缩机测试
    public static final int TYPE_OBD = 14;        //Fragment为标准OBD
    public static final int TYPE_EV = 15;        //Fragment为新能源

    private HttpService mService;
    private ResetEcu resetEcu;
    /**
     * Runs parallel to mMenuData and mViews, so the fragment at index i belongs to tab i. It stays
     * null when onCreate returns early at the permission check.
     */
    private List<Fragment> mFragments = null;
    private FragmentManager fragmentManager;

    //菜单
    private List<MenuBean> mMenuData;
    private HorizontalScrollView hsv_menu;

    private CmdDataUtil mUtil;
    /**
     * mViews holds the tab views in menu order. mCurrentPage is the index of the selected tab and
     * of the shown fragment, and setIndicator keeps the two in step.
     */
    private List<View> mViews;
    private int mCurrentPage;

    /**
     * True between onResume and onPause. Voltage reads started by broadcasts are allowed only
     * while this is true.
     */
    private boolean isFront;
    /**
     * Allows a single repeated storage permission request after the first denial.
     */
    private boolean storageAskedAgain;
    private boolean ok;
    private LocationManager lm;

    public static SoundPool mSoundPool;

    private ImageView iv_right_arrow;//箭头
    private ImageView iv_left_arrow;//箭头

    /**
     * Set while a voltage read is scheduled, so repeated getVoltage calls do not post more than
     * one message.
     */
    private boolean mReadingVoltage;

    /**
     * 处理蓝牙扫描及菜单栏左右箭头显示
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Bluetooth switched on restarts the BLE scan.
                case DeviceScanManager.MSG_BLUETOOTH_ON:
                    DeviceScanManager.instance().scanLeDevice(true);
                    break;
                // Checks once a second whether the menu row can scroll further either way. For
                // example, with a content width of 1000, a view width of 600 and scrollX of 400,
                // 600 + 400 >= 1000, so the right arrow hides. Because 400 > 50, the left arrow
                // shows.
                case MSG_HSV_PROGRESS:
                    //ll 线性布局的宽度
                    int ll = hsv_menu.getChildAt(0).getMeasuredWidth();
                    //hsv 滚动视图的宽度
                    int hsv = hsv_menu.getWidth();
                    //scrollX 已滚动距离
                    int scrollX = hsv_menu.getScrollX();
                    boolean scrollToEnd;
                    //判断右侧是否需要提示
                    scrollToEnd = (hsv + scrollX >= ll);//判断是否滚动到底
                    if (scrollToEnd) {
                        iv_right_arrow.setVisibility(View.GONE);
                    } else {
                        iv_right_arrow.setVisibility(View.VISIBLE);
                    }

                    if (scrollX > 50) {
                        iv_left_arrow.setVisibility(View.VISIBLE);
                    } else {
                        iv_left_arrow.setVisibility(View.GONE);
                    }
                    // Posting this message again is what keeps the check running. onDestroy
                    // removes the pending message to end the loop.
                    handler.sendEmptyMessageDelayed(MSG_HSV_PROGRESS, 1000);//每隔1s检测一次菜单栏
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // here.
            return false;
        }
    });


    // Code to manage Service lifecycle.
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            // Passes the BLE service binder to the LeProxy singleton. This connection is bound
            // only when LINK_TYPE is 4.
            LeProxy.getInstance().setBleService(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.w(TAG, "onServiceDisconnected()");
        }
    };

    /**
     * Has empty callbacks. Binding with BIND_AUTO_CREATE still creates ConnectServer and keeps it
     * running while the activity stays bound.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Time of the last back press that only showed the exit hint. It starts at 0, so the first
     * press always shows the hint.
     */
    long mTime;

    /**
     * The default implementation is not called, so the framework does not write the view and
     * fragment state it would normally save. After a recreation, onCreate builds a fresh set of
     * fragments.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Sets up the whole screen. Statements after the menu config load depend on their order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        // The receiver is registered before the permission check can return early. onDestroy
        // unregisters it unconditionally, so a registration exists on every path.
        registerConnectedBroadcastReceiver();

        DeviceControlManager.instance();
        FileDownloadMonitor.setGlobalMonitor(GlobalMonitor.getImpl());

        if (TextUtils.isEmpty(AppFilePath.rootPath)) {
            AppFilePath.rootPath = PreferencesUtil.getExternalStoragePathPreferences(this);
        }
        // Only triggers the storage permission check here. Its outcome arrives in
        // onRequestPermissionsResult under code 1000.
        PermissionUtils.checkStoragePermission(this);

        //检测权限
        if (!PermissionUtils.hasPermission(this, PermissionUtils.BLUETOOTH)) {
            // The dialog cannot be dismissed by touch or back. Its only button closes the
            // activity.
            CustomDialog customDialog = new CustomDialog(this);
            customDialog.show();
            customDialog.setCancelable(false);
            customDialog.setHintText(getString(R.string.blue_scan_toast));
            customDialog.setLeftButton(R.string.str_button_abort, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.cancel();
                    finish();
                }
            });
            // Returning here leaves mUtil, mMenuData and mFragments unset. onDestroy relies on
            // mUtil being null in this case to skip the link teardown.
            return;
        }
        // The automatic update check runs at most once a day.
        if (System.currentTimeMillis() / 1000 - PreferencesUtil.getAppUpdateChek(this) > 24 * 3600) {
            // The comparison works in seconds. For example, a stored value of 1000 and a current
            // time of 90000 differ by 89000, which is above 86400, so a silent check runs.
            UpdateHelper.checkUpdate(this, false);
        }
        getBaseData();
        getUserInfo();

        //后台上传日志
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The upload runs on a plain thread with the application context, so it does not
                // block onCreate or depend on this activity.
                LogUploadUtil.upload(FlApplication.sInstance);
            }
        }.start();

        mTitle.showLogo(true);

        /*get auto menu json*/
        String config = CommCache.getConfig(this);
        LogUtil.dt("dong", "getConfig: " + config);
        mUtil = new CmdDataUtil(this);
        ConfigBean configBean = null;
        // A config that Gson cannot parse only shows a toast with the raw text and error, leaving
        // configBean null. Gson also returns null for a null or empty string, so either case gives
        // an empty menu with startIndex 0.
        try {
            configBean = new Gson().fromJson(config, ConfigBean.class);
        } catch (Exception e) {
            ToastUtil.showToast(this, "ConfigJson:" + config + "\n" + e.getMessage());
        }

        mMenuData = new ArrayList<>();
        int startIndex = 0;
        if (configBean != null) {
            // mMenuData must be filled here before initView inflates one view per entry.
            // initFragments then selects mViews.get(startIndex), so this order is required.
            startIndex = menuConfig(configBean);
        }
        initView();

        initFragments(startIndex);

        // Applied again in onResume, so a unit change made on another screen takes effect on
        // return.
        initSettingUnit();

        setBlueTooth();

        // The server list is fetched only when a device serial has already been saved.
        String serial = PreferencesUtil.getSerPreferences(this);
        if (!TextUtils.isEmpty(serial)) {
            getBaseAppList(serial);
        }

        // Registration comes last, so unitType events are received only after the menu and
        // fragments exist.
        EventBus.getDefault().register(this);//注册订阅者
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // A denied storage request is asked again only once, guarded by storageAskedAgain. A denied
            // BLE request (1006) is asked again on every denial.
            case 1000:
                // A granted result needs no action, so only the denied branch does anything.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    if (!storageAskedAgain) {
                        storageAskedAgain = true;
                        PermissionUtils.checkStoragePermission(this);
                    }
                }
                break;
            case 1006:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    PermissionUtils.CheckBlePermission(this);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every fragment receives the result, hidden ones included, because the activity does not
        // track which one started the request.
        for (int i = 0; i < mFragments.size(); i++) {
            mFragments.get(i).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fills mMenuData from the config list in config order and returns the tab index to open
     * first. It must run before initView, which creates one view per entry.
     */
    private int menuConfig(ConfigBean configBean) {
        int startType = 0;
        List<Integer> config = configBean.getConfig();

        // The first type present in this priority chain becomes startType, whatever its position
        // in the config. For example, config [14, 8, 5, 6] gives startType 5. Types 1, 9, 14, 17
        // and 18 are not in the chain, so they can never be the start type.
        if (config.contains(MainActivity.TYPE_DAS)) {
            startType = TYPE_DAS;
        } else if (config.contains(TYPE_HDDAS)) {
            startType = TYPE_HDDAS;
        } else if (config.contains(TYPE_RESETTING_2)) {
            startType = TYPE_RESETTING_2;
        } else if (config.contains(TYPE_ALLSPEC)) {
            startType = TYPE_ALLSPEC;
        } else if (config.contains(MainActivity.TYPE_IMMOKEYS)) {
            startType = TYPE_IMMOKEYS;
        } else if (config.contains(TYPE_RESETTING_1)) {
            startType = TYPE_RESETTING_1;
        } else if (config.contains(3)) {
            startType = 3;
        } else if (config.contains(MainActivity.TYPE_ECU)) {
            startType = TYPE_ECU;
        } else if (config.contains(TYPE_EV)) {
            startType = TYPE_EV;
        } else if (config.contains(0)) {
            startType = 0;
        } else if (config.contains(TYPE_TOOLKIT)) {
            startType = TYPE_TOOLKIT;
        } else if (config.contains(TYPE_ME_1)) {
            startType = TYPE_ME_1;
        } else if (config.contains(TYPE_ME_2)) {
            startType = TYPE_ME_2;
        }

        // startIndex is the menu index of startType, which initFragments uses. Config entries without a
        // MenuBean take no place in the menu. If startType occurs twice, the last one wins. If nothing
        // matches, startIndex stays 0.
        int startIndex = 0;
        for (int i = 0; i < configBean.getConfig().size(); i++) {
            int item = 0;
            try {
                // A null element fails on unboxing and is caught, leaving item at 0. That adds no
                // tab. For config [14, 8, 5, 6], the tabs are 14, 8, 5, 6, and startIndex becomes
                // 2 because two tabs were added before 5.
                item = configBean.getConfig().get(i);
                if (item == startType && getMenu(item) != null) {
                    startIndex = mMenuData.size();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            MenuBean menuBean = getMenu(item);

            if (menuBean != null) {
                mMenuData.add(menuBean);
            }
        }
        return startIndex;
    }

    /**
     * Deletes one vehicle's downloaded data off the main thread while a progress dialog is shown.
     * Each instance can execute only once.
     */
    class DeleteTask extends AsyncTask<Void, Void, Void> {
        String app;
        VehicleService dao;

        DeleteTask(String app) {
            this.app = app;
            dao = VehicleService.instance();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog();//显示“正在删除…”
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // This removes the vehicle's folder under PATH_HUMZOR_SCAN, then its database rows that match
            // the current serial, the vehicle name and ROOT_LANGUAGE.
            File file = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN) + File.separator + app);
            FileUtils.DeleteFile(file);
            delDbData(app);
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dismissDialog();//关闭“正在删除…”
        }

        /**
         * Only rows that match the saved device serial, this name and the current language path
         * are deleted. Rows for other serials or languages stay.
         */
        private void delDbData(String appName) {
            String serialNumber = PreferencesUtil.getSerPreferences(MainActivity.this);
            List<Vehicle> vehicles = dao.queryVehicleToFileNameAndLanguage(serialNumber, appName, AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE));
            for (Vehicle vehicle : vehicles) {
                LogUtil.i("删除的车辆：" + vehicle.toString());
                dao.deleteVehicle(vehicle);
            }
        }
    }

    /**
     * Sends an empty POST for the customer's details. The data is stored on the application object
     * only when the response code is 200. Failures are ignored.
     */
    private void getUserInfo() {
        HashMap<String, String> params = new HashMap<>();
        HttpClient client = new HttpClient.Builder().setUrl(SdkConstants.URL_CUSTOMER_INFORMATION).create();
        client.requestPost(params);
        client.setHttpListener(new HttpCallBack() {
            @Override
            public void onSuccess(String json) {
                UserInfoResponse userInfo = new Gson().fromJson(json, UserInfoResponse.class);
                if (userInfo.getCode() == 200) {
                    FlApplication.sInstance.setUserInfo(userInfo.getData());
                }
            }

            @Override
            public void onFailure(String error) {

            }
        });
    }

    /**
     * Reads the locally installed vehicle packages for the saved serial.
     */
    private void getBaseData() {

        String serialNumber = PreferencesUtil.getSerPreferences(this);
        List<Vehicle> installed = VehicleService.instance().queryVehicleToFileName(serialNumber);
        if (installed.size() > 0) {
            // Uses the version of the first row returned as the base library version string.
            // Nothing is set when the serial has no rows.
            RunEnvironmentSetting.baseSOLibVer = installed.get(0).getVersion() + "";
        }
        List<Vehicle> all = VehicleService.instance().queryAllVehicle();
        for (Vehicle vehicle : all) {
            LogUtil.dt("dong", "查询到数据库所有车型：" + new Gson().toJson(vehicle));
        }
    }

    /**
     * Maps a menu type to its label, icon and type. Any type without a case, such as 0 or 3,
     * returns null and gets no tab. Types 2 and 12, 6 and 7, and 9 and 14 share the same label.
     */
    private MenuBean getMenu(int item) {
        MenuBean menuBean = null;
        switch (item) {
            case MainActivity.TYPE_OILRESET:
                menuBean = new MenuBean(R.string.oil_reset, R.drawable.selector_oil, item);
                break;

            case MainActivity.TYPE_RESETTING_1:
                menuBean = new MenuBean(R.string.special, R.drawable.selector_reset, item);
                break;

            case MainActivity.TYPE_ALLSPEC:
                menuBean = new MenuBean(R.string.special, R.drawable.selector_reset, item);
                break;

            case MainActivity.TYPE_RESETTING_2:
                menuBean = new MenuBean(R.string.home_item_diagnosis, R.drawable.selector_reset_das, item);
                break;

            case MainActivity.TYPE_IMMOKEYS:
                menuBean = new MenuBean(R.string.immo, R.drawable.selector_immokeys, item);
                break;

            case MainActivity.TYPE_DAS:
                menuBean = new MenuBean(R.string.das, R.drawable.selector_das, item);
                break;

            case MainActivity.TYPE_ME_1:
                menuBean = new MenuBean(R.string.me, R.drawable.selector_me, item);
                break;

            case MainActivity.TYPE_ME_2:
                menuBean = new MenuBean(R.string.me, R.drawable.selector_me, item);
                break;

            case MainActivity.TYPE_TOOLKIT:
                menuBean = new MenuBean(R.string.discover, R.drawable.selector_other, item);
                break;

            case MainActivity.TYPE_HDOBD:
                menuBean = new MenuBean(R.string.obd, R.drawable.selector_obd, item);
                break;

            case MainActivity.TYPE_HDDAS:
                menuBean = new MenuBean(R.string.hddas, R.drawable.selector_hddas, item);
                break;

            case MainActivity.TYPE_ECU:
                menuBean = new MenuBean(R.string.ecu_programme, R.drawable.selector_ecu, item);
                break;
            case MainActivity.TYPE_EV:
                menuBean = new MenuBean(R.string.ne, R.drawable.selector_ev, item);
                break;
            case MainActivity.TYPE_YASUOJI:
                menuBean = new MenuBean(R.string.air_condition_compressor, R.drawable.selector_yasuoji, item);
                break;
            case MainActivity.TYPE_BATTERY_PACK:
                menuBean = new MenuBean(R.string.battery_package_test, R.drawable.selector_battery_pack, item);
                break;

            case TYPE_OBD:
                menuBean = new MenuBean(R.string.obd, R.drawable.selector_obd, item);
                break;

        }
        return menuBean;
    }

    private void setBlueTooth() {
        // Starts the link chosen by Config.LINK_TYPE. Type 3 scans for BLE devices itself and
        // connects through DeviceControlManager. Types 0 and 1 only bind ConnectServer. Type 4
        // combines DeviceControlManager, ConnectServer and BleService. Any other value starts
        // nothing. onDestroy undoes these bindings using the same type checks.
        if (Config.LINK_TYPE == 3) {
            /*设置BLE蓝牙监听回调函数*/
            DeviceScanManager.instance()
                    .initBletooth(this, handler, callback)
                    .registerReceiver(this)
                    .checkBluetoothEnable(this)
                    .scanLeDevice(true);
            DeviceControlManager.instance()
                    .registerReceiver(this)
                    .bindBleService(this)
                    .setBleStateListener(new DeviceControlManager.BletoothStateListener() {
                        @Override
                        public void connected() {
                            initBlueToothStatus();
                            // This link sends no bluetoothConnected broadcast.
                            new VCIInfoGasolineThread().start();
                        }

                        @Override
                        public void disconnect() {
                            initBlueToothStatus();
                        }
                    });
        } else if (Config.LINK_TYPE == 0) {
            // Types 0 and 1 produce the same binding here. They differ only in the disconnected
            // icon shown by initBlueToothStatus and the receiver.
            bindService(new Intent(this, ConnectServer.class), serviceConnection, BIND_AUTO_CREATE);
        } else if (Config.LINK_TYPE == 4) {
            // Unlike type 3, this path starts no scan and does not read VCI info when connected.
            // It only refreshes the title icon.
            DeviceControlManager.instance()
                    .registerReceiver(this)
                    .bindBleService(this)
                    .setBleStateListener(new DeviceControlManager.BletoothStateListener() {
                        @Override
                        public void connected() {
                            initBlueToothStatus();
                        }

                        @Override
                        public void disconnect() {
                            initBlueToothStatus();
                        }
                    });
            bindService(new Intent(this, ConnectServer.class), serviceConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, BleService.class), mConnection, Context.BIND_AUTO_CREATE);
        } else if (Config.LINK_TYPE == 1) {
            bindService(new Intent(this, ConnectServer.class), serviceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * 3秒内再次按返回键才退出
     */
    @Override
    public void onBackPressed() {
        // For example, a press at 10000 ms sets mTime. A second press at 12000 ms is 2000 ms later
        // and exits. A press at 14000 ms would be 4000 ms later, so it shows the hint again and
        // restarts the window.
        long now = System.currentTimeMillis();
        if (now - mTime < 3000) {
            super.onBackPressed();
        } else {
            mTime = now;
            ToastUtil.showToast(this, getString(R.string.click_again_to_exit));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This call is made even when onCreate returned early, which is safe because the receiver
        // is registered before that return.
        unregisterReceiver(connectedReceiver);
        handler.removeMessages(MSG_HSV_PROGRESS);
        isMainActivity = false;
        disConnectWifi();
        FileDownloader.getImpl().unBindServiceIfIdle();
        FileDownloadMonitor.releaseGlobalMonitor();
        // The teardown mirrors the bindings made in setBlueTooth. It runs only when onCreate got
        // past the permission check, where mUtil is set on the way to setBlueTooth.
        if (mUtil != null) {
            if (Config.LINK_TYPE == 3) {
                DeviceScanManager.instance().unregisterReceiver(this);
                DeviceControlManager.instance().unregisterReceiver(this).disconnectDevice().unbindBleService(this);
            } else if (Config.LINK_TYPE == 4) {
                DeviceControlManager.instance().unregisterReceiver(this).disconnectDevice().unbindBleService(this);
                unbindService(serviceConnection);
                unbindService(mConnection);
            } else {
                unbindService(serviceConnection);
            }
        }
    }

    /**
     * Connects automatically to the first scanned device whose advertised name equals the saved
     * device serial. Without a saved serial, scan results are ignored.
     */
    private BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            String ser = PreferencesUtil.getSerPreferences(MainActivity.this);
            if (TextUtils.isEmpty(ser)) {
                return;
            }

            // From API 31, BluetoothDevice.getName needs BLUETOOTH_CONNECT, so the check must come
            // before the name is read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            if (ser.equals(device.getName())) {
                DeviceControlManager.instance().connectDevice(device.getAddress());
            }
        }
    };

    /**
     * This is registered in onCreate and unregistered in onDestroy, so these actions are handled
     * while another screen covers this one too: a VCI picked in ConnectActivity (bluetoothRegister)
     * is scanned for and connected.
     */
    private BroadcastReceiver connectedReceiver = new BroadcastReceiver() {

        // All the actions handled here come from the filter built in
        // registerConnectedBroadcastReceiver. Any other action falls through unhandled.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SoldeLor.nl100.action.bluetoothConnected".equals(action)) {
                //蓝牙连接状态
                mTitle.ivBluetooth.setImageResource(R.drawable.nav_ico_blu_nor);
                // The VCI serial and firmware are read on a new thread each time a connection is
                // reported.
                new VCIInfoGasolineThread().start();
            } else if ("com.SoldeLor.nl100.action.bluetoothDisconnect".equals(action)) {
                //蓝牙连接状态
                if (Config.LINK_TYPE == 1) {
                    // For link type 1 without a link, the icon shows Wi-Fi when a network is
                    // available and the disconnected icon otherwise. All other types always show
                    // the disconnected icon.
                    if (NetworkUtils.isNetWorkAvailable(MainActivity.this)) {
                        mTitle.ivBluetooth.setImageResource(R.drawable.nav_ico_wifi_nor);
                    } else {
                        mTitle.ivBluetooth.setImageResource(R.drawable.nav_ico_rec_sel);
                    }
                } else {
                    mTitle.ivBluetooth.setImageResource(R.drawable.nav_ico_rec_sel);
                }
            } else if ("com.SoldeLor.nl100.action.bluetoothRegister".equals(action)) {
                /*注册蓝牙BLE服务*/
                setBlueTooth();

            } else if ("com.SoldeLor.nl100.action.getVoltage".equals(action)) {
                // stopVoltage runs even in the background, but getVoltage runs only while this
                // screen is in front.
                if (isFront) {
                    getVoltage();
                }
            } else if ("com.SoldeLor.nl100.action.stopVoltage".equals(action)) {
                stopVoltage();
            } else if ("com.SoldeLor.nl100.action.appError".equals(action)) {
                showErrorDialog();
            }
        }
    };

    /**
     * Its callback consumes nothing and returns false, so the message 0 posted by getVoltage and
     * removed by stopVoltage triggers no work in this class.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });


    /**
     * Inflates one tab per mMenuData entry into ll_menu, stores it in mViews, then starts the
     * scroll-arrow loop.
     */
    private void initView() {
        LinearLayout llMenu = findViewById(R.id.ll_menu);
        mViews = new ArrayList<>();
        int size = mMenuData.size();

        int screenWidth = DensityUtil.getScreenWidth(this);
        int itemWidth;
        // Math.max prevents division by zero when the menu is empty. For example, a 1080 px screen
        // with 3 tabs gives 360 px each. With 8 tabs the width is capped at 1080 / 5 = 216 px, the
        // row becomes 1728 px wide and scrolls.
        itemWidth = screenWidth / Math.max(size, 1);
        if (size > 5) {
            itemWidth = screenWidth / 5;
        }

        for (int i = 0; i < size; i++) {
            MenuBean menuBean = mMenuData.get(i);
            View itemView = this.getLayoutInflater().inflate(R.layout.layout_item_main, null);
            TextView tvName = itemView.findViewById(R.id.tv_item_main_activity);
            tvName.setText(menuBean.getName());
            Drawable drawable = getResources().getDrawable(menuBean.getImg());
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvName.setCompoundDrawables(null, drawable, null, null);

            itemView.setOnClickListener(this);
            llMenu.addView(itemView);
            // The item was inflated without a parent, so it gets layout params only from addView.
            // Setting the size therefore has to come after that call.
            itemView.getLayoutParams().width = itemWidth;
            itemView.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
            mViews.add(itemView);
        }
        hsv_menu = findViewById(R.id.hsv_menu);
        iv_right_arrow = findViewById(R.id.iv_right_arrow);
        iv_left_arrow = findViewById(R.id.iv_left_arrow);
        handler.sendEmptyMessageDelayed(MSG_HSV_PROGRESS, 1000);
    }


    /**
     * Creates every fragment up front and adds all of them to fl_main_activity, hiding all but
     * startIndex. Later tab switches only show and hide them.
     */
    private void initFragments(int startIndex) {
        mCurrentPage = startIndex;
        // With an empty menu there is no tab to select. The loops below then add no fragments and
        // commit an empty transaction.
        if (!mViews.isEmpty()) {
            mViews.get(startIndex).setSelected(true);//选中菜单
        }
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        mFragments = new ArrayList<>();
        LogUtil.dt("FOOF", "mMenuData:" + new Gson().toJson(mMenuData));
        for (int i = 0; i < mMenuData.size(); i++) {
            Fragment fragment = null;
            int type = mMenuData.get(i).getType();
            LogUtil.dt("FOOF", "type=" + type);

            // Types 14 and 9 both open OBDFragment, 8 opens OtherFragment and 6 or 7 open
            // MeFragment. Every other type opens BrandFragment with that type.
            if (type == TYPE_OBD) {
                fragment = new OBDFragment();
            } else if (type == TYPE_TOOLKIT) {
                fragment = new OtherFragment();
            } else if (type == TYPE_ME_1 || type == TYPE_ME_2) {
                fragment = MeFragment.getInstance(type);
            } else if (type == TYPE_HDOBD) {
                fragment = new OBDFragment();
            } else {
                fragment = BrandFragment.getInstance(type);
            }

            mFragments.add(fragment);
            ft.add(R.id.fl_main_activity, fragment);
        }
        for (int i = 0; i < mFragments.size(); i++) {
            if (i == mCurrentPage) {
                ft.show(mFragments.get(i));
                show_discover(mCurrentPage);
            } else {
                ft.hide(mFragments.get(i));
            }
        }
        // Allowing state loss lets this first commit go through even if the activity state was
        // already saved.
        ft.commitAllowingStateLoss();
    }

    /**
     * 根据当前页面的菜单类型调用discover_main
     */
    private void show_discover(int page) {
        // Passes true to discover_main only for types 5, 4, 11 and 15, and false for every other
        // tab type.
        int type = mMenuData.get(page).getType();

        if (type == TYPE_DAS || type == TYPE_IMMOKEYS || type == TYPE_HDDAS || type == TYPE_EV) {
            discover_main(true, type);
        } else {
            discover_main(false, type);
        }
    }

    /**
     * 根据保存的设置单位初始化宏定义
     */
    private void initSettingUnit() {
        // Cached 0 sets the unit flag to true and 1 sets it to false. Any other value leaves the
        // current setting unchanged.
        int unitType = CommCache.getUnitType(this);
        switch (unitType) {
            case 0:
                RunEnvironmentSetting.bUnitModel = true;
                break;

            case 1:
                RunEnvironmentSetting.bUnitModel = false;
                break;

            default:
                break;
        }
    }

    /**
     * 初始化蓝牙的状态
     */
    private void initBlueToothStatus() {
        // Sets the title icon from the shared connection flag. The Wi-Fi icon is used only for
        // link type 1 with a network available while not connected.
        if (RunEnvironmentSetting.bluetoothConnection) {
            mTitle.ivBluetooth.setImageResource(R.drawable.nav_ico_blu_nor);
        } else {
            if (Config.LINK_TYPE != 1) {
                mTitle.ivBluetooth.setImageResource(R.drawable.nav_ico_rec_sel);
            } else {
                if (NetworkUtils.isNetWorkAvailable(MainActivity.this)) {
                    mTitle.ivBluetooth.setImageResource(R.drawable.nav_ico_wifi_nor);
                } else {
                    mTitle.ivBluetooth.setImageResource(R.drawable.nav_ico_rec_sel);
                }
            }
        }
    }

    /**
     * Applies a unit change posted on EventBus, on the main thread, with the same 0/1 mapping as
     * initSettingUnit. Other values change nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void unitType(UnitType unitType) {
        if (unitType.getUnitType() == 0) {
            RunEnvironmentSetting.bUnitModel = true;
        } else if (unitType.getUnitType() == 1) {
            RunEnvironmentSetting.bUnitModel = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isMainActivity = true;
        isFront = true;
        // Pointing the shared context at this activity on each resume keeps it current after
        // another screen has replaced it.
        RunEnvironmentSetting.mContext = this;

        initSettingUnit();
        initBlueToothStatus();

        getVoltage();
    }

    private void registerConnectedBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.SoldeLor.nl100.action.bluetoothConnected");
        intentFilter.addAction("com.SoldeLor.nl100.action.bluetoothDisconnect");
        intentFilter.addAction("com.SoldeLor.nl100.action.bluetoothRegister");
        intentFilter.addAction("com.SoldeLor.nl100.action.getVoltage");
        intentFilter.addAction("com.SoldeLor.nl100.action.stopVoltage");
        intentFilter.addAction("com.SoldeLor.nl100.action.appError");
        // RECEIVER_NOT_EXPORTED stops other apps from sending these actions. The platform overload
        // exists from API 33; older levels have no export flag.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {  // Android 13 版本
            registerReceiver(connectedReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        } else {
            registerReceiver(connectedReceiver, intentFilter);
        }
    }

    /**
     * Marks the title as connected, and starts a voltage read only when this screen is in front.
     */
    @Override
    protected void onConnected() {
        mTitle.ivBluetooth.setImageResource(R.drawable.nav_ico_blu_nor);
        if (isFront) {
            getVoltage();
        }
    }

    /**
     * Asks whether to delete the package of the vehicle stored in
     * RunEnvironmentSetting.diagnoseVehicleName. Confirming runs DeleteTask, and cancelling only
     * closes the dialog.
     */
    private void showErrorDialog() {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.show();
        dialog.setHintText(R.string.delete_error_app);
        dialog.setLeftButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setRightButton(R.string.dialog_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DeleteTask(RunEnvironmentSetting.diagnoseVehicleName).execute();
                dialog.dismiss();
            }
        });
    }

    /**
     * Switches the visible fragment to the one at position. Clicking the tab that is already
     * selected does nothing.
     */
    public void setWhichFragmentShow(int position) {
        if (position == mCurrentPage) {
            return;//当前点击的是自己，不用再切换
        }
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();//ft用于显示碎片的界面及布局信息
        // setIndicator updates mCurrentPage before the loop, and the loop works only from
        // position.
        setIndicator(position);
        /*loop mFragment*/
        for (int i = 0; i < mFragments.size(); i++) {
            if (position == i) {//是当前点击的页面
                Fragment fragment = mFragments.get(i);
                // Only a fragment that is added and currently hidden is shown. show_discover runs
                // just in that case.
                if (fragment.isAdded() && fragment.isHidden()) {
                    show_discover(i);
                    ft.show(fragment);//当前fragment已被添加并已被隐藏，则显示
                }

            } else {
                Fragment fragment = mFragments.get(i);
                if (fragment.isAdded() && !fragment.isHidden()) {
                    ft.hide(fragment);//当前fragment已被添加且未被隐藏，则隐藏
                }
            }
        }
        ft.commit();
    }

    /**
     * Starts a read only when the shared connection flag is set and no read is already pending.
     * Otherwise it clears the flag.
     */
    private void getVoltage() {
        if (mReadingVoltage) {
            return;
        }
        if (RunEnvironmentSetting.bluetoothConnection) {
            mReadingVoltage = true;

            mHandler.sendEmptyMessage(0);
        } else {
            mReadingVoltage = false;
        }

    }

    /**
     * Clears the flag and drops the pending message, so the next getVoltage can post again.
     */
    private void stopVoltage() {
        mReadingVoltage = false;

        mHandler.removeMessages(0);
    }


    @Override
    protected void onPause() {
        super.onPause();

        isFront = false;
        // Stopping here means no voltage read stays scheduled while the screen is in the
        // background.
        stopVoltage();
    }

    /**
     * 报警声音并且变红
     */

    private void setVoice(double v) {
        // Voltages above 15 or below 11.5 play an alert sound and turn the battery text red. For
        // example, 12.6 falls inside the range, so the text turns blue and no sound plays.
        if (v > 15) {
            playSound(0);
            mTitle.tvBattery.setTextColor(ContextCompat.getColor(this, R.color.dy_red));
        } else if (v < 11.5) {
            playSound(1);
            mTitle.tvBattery.setTextColor(ContextCompat.getColor(this, R.color.dy_red));
        } else {
            mTitle.tvBattery.setTextColor(ContextCompat.getColor(this, R.color.dy_blue));
        }
    }

    /**
     * Plays the sound id passed in on the shared SoundPool at full left and right volume, priority
     * 0, with no loop and at normal rate.
     */
    public static void playSound(int value) {
        mSoundPool.play(value, 1, 1, 0, 0, 1);
    }

    /**
     * 设置菜单指示
     */
    public void setIndicator(int position) {
        // The new tab is selected before the old one is cleared. If both indexes were the same,
        // the tab would end up unselected, which is why setWhichFragmentShow returns early in that
        // case.
        mViews.get(position).setSelected(true);
        mViews.get(mCurrentPage).setSelected(false);
        mCurrentPage = position;
    }

    /**
     * 点击事件，菜单及非菜单选项切换
     */
    @Override
    public void onClick(View v) {
        /*切换界面*/
        for (int i = 0; i < mViews.size(); i++) {
            // The match is by object identity, so only views stored in mViews switch fragments.
            if (mViews.get(i) == v) {//当前点击的菜单是哪个
                setWhichFragmentShow(i);
            }
        }
    }

    /**
     * Sends a GET for the members bound to a serial from a new thread. It parses the response's
     * data object and then its code field, returning early when either is empty.
     */
    private void getBindList(String ser) {

        new Thread(
                new Runnable() {

                    @Override
                    public void run() {
                        String PublicBindURL = SdkConstants.PRODUCT_GET_MEMBER;
                        Map<String, String> params = new HashMap<>();
                        params.put("serialNumber", ser);
                        HttpClient client = new HttpClient.Builder().setUrl(PublicBindURL).create();
                        client.requestGet(params);
                        client.setHttpListener(new HttpCallBack() {
                            @Override
                            public void onSuccess(String json) {
                                LogUtil.dt("dong", "get bindList json : " + json);
                                String data = JSON.parseObject(json).getString("data");
                                if (TextUtils.isEmpty(data)) {
                                    return;
                                }
                                String code = JSON.parseObject(data).getString("code");
                                if (TextUtils.isEmpty(code)) {
                                    return;
                                }

                                String product = CommCache.getProduct(FlApplication.sInstance);
                                if (product.startsWith("ND501CV")) {
                                    if (!TextUtils.isEmpty(code)) {
                                    }
                                }
                            }

                            @Override
                            public void onFailure(String error) {

                            }
                        });

                    }
                }
        ).start();
    }

    /**
     * 获取该产品公共车型列表，并保存软件编码
     */
    private void getBaseAppList(String ser) {

        // Fetches the product's public vehicle software list from a new thread and stores the
        // software codes for the serial.
        new Thread(
                new Runnable() {

                    @Override
                    public void run() {
                        AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE);
                        Map<String, String> params = new HashMap<>();
                        params.put("serialNumber", ser);
                        // softState is sent as 1 along with the serial number.
                        params.put("softState", "1");
                        HttpClient client = new HttpClient.Builder().setUrl(SdkConstants.URL_APP_LIST).create();
                        client.requestGet(params);
                        client.setHttpListener(new HttpCallBack() {
                            @Override
                            public void onSuccess(String json) {
                                if (TextUtils.isEmpty(json)) {
                                    return;
                                }
                                LogUtil.dt("dong", "获取该产品公共车型下载JSON数据： " + json);
                                SoftResponse softResponse = new Gson().fromJson(json, SoftResponse.class);
                                if (softResponse.getCode() == 200) {
                                    // Joins every software code from every data entry, each
                                    // followed by a comma. For example, codes A and B give "A,B,".
                                    StringBuilder builder = new StringBuilder();
                                    List<SoftResponse.DataBean> data = softResponse.getData();
                                    for (int i = 0; i < data.size(); i++) {
                                        SoftResponse.DataBean dataBean = data.get(i);
                                        if (dataBean.getSoftware().size() > 0) {
                                            Iterator iterator = dataBean.getSoftware().iterator();
                                            while (iterator.hasNext()) {
                                                SoftResponse.DataBean.SoftwareBean software = (SoftResponse.DataBean.SoftwareBean) iterator.next();
                                                builder.append(software.getSoftwareCode() + ",");
                                            }
                                        }
                                    }
                                    String codes = builder.toString();
                                    // The codes are saved only for products whose cached name has
                                    // this prefix and only when at least one code was found.
                                    if (CommCache.getProduct(FlApplication.sInstance).startsWith("ND501CV")
                                            && !TextUtils.isEmpty(codes)) {
                                        CommCache.savePublicBindMember(MainActivity.this, ser, codes);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(String error) {

                            }
                        });

                    }
                }
        ).start();
    }


    /**
     * Queries the VCI for its serial number and firmware version, then stores both in preferences.
     * Any exception is caught and printed, which leaves the stored values unchanged.
     */
    private class VCIInfoGasolineThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                MainActivity mainActivity = MainActivity.this;

                CommData commData = CommData.getInstance();
                byte[] cAskData = new byte[150];
                int iRecLen;
                String strSerial = "", strFirmware = "";
                {
                    // Resets ConnectServer.IsDiagnoseEvent to 0 before the exchange begins.
                    ConnectServer.IsDiagnoseEvent = 0;

                    byte[] sendBuf = {0x00, 0x01};
                    byte[] bytes = {0x00, (byte) 0xfe, 0x00};

                    // The first write is followed by a total wait of 400 ms before the request
                    // that is read back.
                    commData.Write(bytes, bytes.length);
                    LogUtil.it(TAG, "MTU == " + RunEnvironmentSetting.MTU);

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }

                    try {
                        sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // The do-while(false) runs once. It lets break skip the parsing when the reply
                    // is too short.
                    do {
                        commData.Write(sendBuf, sendBuf.length);
                        try {
                            sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Waits 100 ms after sending the request, then reads the reply into the
                        // 150-byte buffer, whose indexes up to 21 are always in range.
                        iRecLen = commData.Read(cAskData, null);

                        // A reply of 8 bytes or fewer sets both values to the no-data string, and
                        // those values are saved as well.
                        if (iRecLen <= 8) {
                            strFirmware = strSerial = getString(R.string.user_nodata_can_not_input);
                            break;
                        }

                        int i = 0;
                        String str = "";
                        int[] ibuf = new int[10];
                        // Bytes 10 and 11 form the firmware. Each adds its high nibble as a
                        // decimal number and its low nibble as a hex digit. For example, 0x1A then
                        // 0x05 gives "1a05", saved uppercased as "1A05".
                        for (i = 2; i < 4; i++) {
                            str += (cAskData[8 + i] & 0xff) >> 4;
                            str += Integer.toHexString(Math.abs(cAskData[8 + i] & 0x0f));
                        }

                        strSerial = "";
                        // Bytes 12 to 21 are turned into the 10-character serial, one char per
                        // byte.
                        for (i = 0; i < 10; i++) {
                            ibuf[i] = cAskData[12 + i];
                            strSerial += String.valueOf((char) ibuf[i]);
                        }

                        strFirmware = str;
                    }
                    while (false);

                    LogUtil.it(TAG, "strSerial == " + strSerial + " strFirmware == " + strFirmware);

                    PreferencesUtil.setVCISerialNumber(mainActivity, strSerial);
                    PreferencesUtil.setVCIFirmwareVersion(mainActivity, strFirmware.toUpperCase());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
