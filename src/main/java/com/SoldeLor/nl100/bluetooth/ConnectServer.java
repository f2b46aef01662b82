/*
 * Keeps a link to the device whose name is stored in preferences (VCINAME), and picks the
 * transport by Config.LINK_TYPE. Type 1 starts a ConnectWifi thread. Type 4 searches by BLE scan
 * and classic discovery and connects through LeProxy. Any other value pairs and connects through
 * NBlueToothManager. onCreate reads the name and, for type 4, starts the discovery loop; onBind
 * registers that type's receivers and starts the first scan or connect; onDestroy unregisters
 * them. Results arrive as broadcasts or MyHandler messages, which update static flags read
 * elsewhere and announce connect or disconnect through app-wide broadcasts.
 */
package com.SoldeLor.nl100.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.SoldeLor.nl100.FlApplication;
import com.SoldeLor.nl100.bluetooth.BLe42.LeProxy;
import com.SoldeLor.nl100.config.Config;
import com.SoldeLor.nl100.config.NBlueToothManager;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.PreferencesUtil;
import com.SoldeLor.nl100.wifi.ConnectWifi;
import com.SoldeLor.nl100.wifi.WifiSendReceive;

import java.lang.ref.WeakReference;

/**
 * Permission lint is silenced for the whole class; on API 31 and later each BLE-side receiver,
 * callback and scanLeDevice instead checks BLUETOOTH_CONNECT at runtime and returns early without
 * it.
 */
@SuppressLint("MissingPermission")
public class ConnectServer extends Service {
    /**
     * Created only in onBind's classic branch (LINK_TYPE neither 1 nor 4); isPaired falls back to
     * a temporary manager while this is still null.
     */
    protected NBlueToothManager blueToothManager;
    /**
     * MyHandler's switch acts only on BTCONNECTED, PAIRSUCCEED and BTREDISCOVER; any other code
     * does nothing there. connectToDev posts PAIRSUCCEED itself, and the same handler is given to
     * NBlueToothManager through setHandler.
     */
    public static final int BTCONNECTED = 1101;
    public static final int BTDISCONNECT = 1102;
    public static final int BTFOUND = 1103;
    public static final int BTDISCOVERFINISH = 1104;
    //搜索
    public static final int BTREDISCOVER = 1105;
    public static final int PAIRSUCCEED = 1106;
    public static final int WIFICONNECTED = 1107;
    /**
     * Milliseconds connectToDev waits before trying again when no paired device matches VCINAME.
     */
    private int retryDelay = 1000;
    private String TAG = "ConnectServer";
    /**
     * Stops a second LE scan from starting with the same callback; set by scanLeDevice(true) only
     * after the adapter check passes, cleared by scanLeDevice(false).
     */
    private boolean mScanning;
    /** Set once onBind has registered its receivers, which onDestroy then unregisters. */
    private boolean mBound;
    private BroadcastReceiver wifiReceiver;
    /**
     * Paired device that connectToDev last found for VCINAME, or null when none matched.
     */
    private BluetoothDevice bluetoothdev;
    /**
     * Classic-path state: NORMAL after onBind, CONNECTED on BTCONNECTED, UNCONNECTED on ACL
     * disconnect or adapter turning off. connectToDev does nothing while it is CONNECTED, so each
     * disconnect path must change it before asking for a reconnect.
     */
    public static STATUS mStatus;

    /**
     * Built in onBind's classic branch; carries the delayed PAIRSUCCEED retries and the resetRun
     * post, and onDestroy clears its queue.
     */
    private Handler mmHandler;
    /**
     * Trimmed from preferences in onCreate and reloaded by the START and bluetoothRegister
     * broadcasts; for LINK_TYPE 1 connectToDev passes it to ConnectWifi instead.
     */
    public static String VCINAME = "";
    /**
     * The one binder every onBind returns; clients call getService() on it to reach this instance.
     */
    private LocalBinder mLocalBinder = new LocalBinder();
    /**
     * Read in this class only by mmReceiver, where an ACL connect while it is 1 schedules
     * resetRun.
     */
    public static int IsDiagnoseEvent = 0;// 1 正在诊断 0 未在诊断

    @Override
    public void onCreate() {

        super.onCreate();
        LogUtil.it(TAG, "onCreate ");
        // Without BLUETOOTH_CONNECT on API 31+ the method stops here: VCINAME stays empty, so
        // onBind's classic branch skips connectToDev.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                LogUtil.it(TAG, "没有 BLUETOOTH_CONNECT 权限 ");
                return;
            }
        }

        VCINAME = PreferencesUtil.getSerPreferences(this).trim();

        // Runs for every link type: clears the connect gate and drops any previous device session,
        // so a new instance starts disconnected.
        DoConnectSuccess = false;

        DeviceControlManager.instance().disconnectDevice();

        LogUtil.i(TAG, "BlueToothName : " + VCINAME);
        if (Config.LINK_TYPE == 4) {
            mLeProxy = LeProxy.getInstance();

            // enable() is only requested; while the adapter is still off, startDiscovery below
            // returns false, and the restart at STATE_ON comes from
            // mReceiver__BLE4_2_state_changed once onBind has registered it.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }
            // A found device whose name equals the stored preference name, ignoring case, is
            // handed to LeProxy.connect. Example: stored name "abc" matches a device named "ABC".
            mDiscoveryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ActivityCompat.checkSelfPermission(FlApplication.sInstance, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }
                    // 广播接收器接收搜索到的设备
                    String action = intent.getAction();
                    // 开始查找设备
                    if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                        LogUtil.it(TAG, "开始扫描...");
                    }
                    // 查找设备
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        // 获取蓝牙设备
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) {
                            // Read from preferences on each event rather than from VCINAME; an
                            // empty stored name matches no device.
                            String bluetoothname = PreferencesUtil.getSerPreferences(ConnectServer.this);
                            //搜索到正在使用的蓝牙名称
                            if (device.getName() != null && !TextUtils.isEmpty(bluetoothname) && device.getName().equalsIgnoreCase(bluetoothname)) {
                                //只有断开连接和未连接的时候才行
                                if (!DoConnectSuccess) {
                                    //开始连接
                                    if (mLeProxy.connect(device.getAddress(), false)) {
                                        // The gate closes only when connect accepted the request,
                                        // and later matches from either scan are ignored until
                                        // timeout, error or GATT disconnect in mmReceiver_BLE4_2
                                        // reopens it.
                                        DoConnectSuccess = true;
                                        VCIMACADDR = device.getAddress();
                                    }
                                }
                            }
                        }
                    }
                    // 查找设备完成
                    if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        LogUtil.it(TAG, "扫描结束.");
                        // Restarting on each finish keeps discovery in a loop until
                        // bluetoothConnection turns true, which the GATT-connected branch sets.
                        if (!RunEnvironmentSetting.bluetoothConnection) {
                            mScanning2 = mBluetoothAdapter.startDiscovery();
                    }
                    }
                }
            };
                // 查找设备的过滤器
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

            //注册广播接收器，接收并处理搜索结果
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 and later require an export flag when registering; earlier versions take
                // none.
                registerReceiver(mDiscoveryReceiver, filter, RECEIVER_EXPORTED);
            } else {
                registerReceiver(mDiscoveryReceiver, filter);
               }

            // Starts the first discovery pass unless a link is already up; the null check covers a
            // phone with no Bluetooth adapter.
            if (!RunEnvironmentSetting.bluetoothConnection) {
                //搜索配对设备
                if (mBluetoothAdapter != null) {
                    mScanning2 = mBluetoothAdapter.startDiscovery();
                }
                }
            }

        }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LogUtil.i(TAG, "onStartCommand ");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Type 1 registers nothing and starts no connection on bind.
        if (Config.LINK_TYPE == 1) {

        } else if (Config.LINK_TYPE == 4) {

        // The LE scan runs alongside the classic discovery from onCreate; both feed the same name
        // match and DoConnectSuccess gate.
        if (!RunEnvironmentSetting.bluetoothConnection) {
            scanLeDevice(true);
        }

            registerBroadcastReceiver_BLE4_2();
        } else {
            mStatus = STATUS.NORMAL;
            registerBroadcastReceiver();
            // The handler gets this manager and is then given back to it, so reSet calls in
            // MyHandler act on the same manager connectToDev uses.
            blueToothManager = new NBlueToothManager(ConnectServer.this);
            mmHandler = new MyHandler(ConnectServer.this, blueToothManager);
            blueToothManager.setHandler(mmHandler);
            // An empty name, for example after onCreate returned early, skips the first attempt; a
            // later START broadcast can begin it.
            if (VCINAME.length() > 0) {
                connectToDev();
            }

        }
        mBound = true;
        return mLocalBinder;
    }

    /**
     * Same name match and gate as the discovery receiver, applied to LE scan results; rssi and
     * scanRecord are not used.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(FlApplication.sInstance, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            String bluetoothname = PreferencesUtil.getSerPreferences(ConnectServer.this);

            if (device.getName() != null && !TextUtils.isEmpty(bluetoothname) && device.getName().equalsIgnoreCase(bluetoothname)) {

                if (!DoConnectSuccess) {

                    if (mLeProxy.connect(device.getAddress(), false)) {
                        DoConnectSuccess = true;
                        VCIMACADDR = device.getAddress();
                    }
                }
            }

        }
    };

    /**
     * enable starts a scan only when the adapter is on and none is running; disable stops it and
     * clears mScanning so a later enable works. Example: two enable calls in a row start one scan,
     * and the second returns at the mScanning check.
     */
    private void scanLeDevice(final boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(FlApplication.sInstance, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (enable) {

            if (!(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())) {
                return;
            }

            if (mScanning) {
                return;
            } else {
                mScanning = true;
            }
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {

            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mScanning = false;

        }
    }


    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.i(TAG, "ConnectServer onUnbind!");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG, "ConnectServer onDestroy!");
        // Unregisters the same receivers that onBind or onCreate registered for this link type:
        // onCreate's only when it got past the permission check, onBind's only once bound.
        if (Config.LINK_TYPE == 1) {
            if (wifiReceiver != null) {
                unregisterReceiver(wifiReceiver);
            }
        } else if (Config.LINK_TYPE == 4) {
            if (mBound) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mmReceiver_BLE4_2);
                unregisterReceiver(startConnectBt);
                unregisterReceiver(mReceiver__BLE4_2_state_changed);
            }
            if (mDiscoveryReceiver != null) {
                unregisterReceiver(mDiscoveryReceiver);
            }
            // Nothing stops the LE scan and the discovery loop once the service is gone.
            if (mBluetoothAdapter != null) {
                scanLeDevice(false);
                mBluetoothAdapter.cancelDiscovery();
            }
        } else if (mBound) {
            unregisterReceiver(mmReceiver);
            // Queued retries would reconnect for a destroyed service.
            mmHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Returns the same service as LocalBinder; onBind hands out only LocalBinder.
     */
    public class mBinder extends Binder {
        public ConnectServer getServer() {
            return ConnectServer.this;
        }
    }

    public class LocalBinder extends Binder {

        public ConnectServer getService() {
            return ConnectServer.this;
        }
    }

    public enum STATUS {
        NORMAL,  // 正常状态
        UNCONNECTED, // 断开连接状态
        CONNECTED; // 已经连接状态
    }

    /**
     * The early return while CONNECTED keeps repeated START, adapter-on or retry events from
     * opening a second link.
     */
    public void connectToDev() {
        if (mStatus == STATUS.CONNECTED) {
            LogUtil.dt(TAG, "mStatus == STATUS.CONNECTED");
            return;
        }
        if (Config.LINK_TYPE == 1) {
            // Starts a ConnectWifi thread only if there is a name and no WifiSendReceive instance
            // exists yet, so an existing Wi-Fi session is left alone.
            if (!TextUtils.isEmpty(VCINAME) && WifiSendReceive.getInstance() == null) {
                new ConnectWifi(this, VCINAME).start();
            }
        } else {
            bluetoothdev = blueToothManager.getPairedDev(VCINAME);
            if (bluetoothdev != null) {
                // Drops any pending retry first, so a queued PAIRSUCCEED cannot reset the manager
                // during this attempt.
                mmHandler.removeMessages(PAIRSUCCEED);
                blueToothManager.Connect(bluetoothdev);
        }else{
                // No paired device with that name yet: retry after retryDelay ms. PAIRSUCCEED resets
                // the manager and calls connectToDev() again, so this repeats every second until
                // the device is paired or mStatus becomes CONNECTED.
                mmHandler.sendEmptyMessageDelayed(PAIRSUCCEED,retryDelay);
            }
        }
    }

    @Override
    public boolean stopService(Intent name) {
        // Stops the manager's connection before passing the stop request to the platform.
        blueToothManager.stopConnect();
        return super.stopService(name);
    }


    /**
     * Classic-path listener registered by onBind; turns ACL and adapter events into state changes
     * and reconnect attempts.
     */
    private final BroadcastReceiver mmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // Publishes the loss, resets the manager and sets UNCONNECTED before calling
                // connectToDev, so its CONNECTED check does not skip the reconnect.
                RunEnvironmentSetting.bluetoothConnection = false;
                Intent intent1=new Intent();
                intent1.setAction("com.SoldeLor.nl100.action.bluetoothDisconnect");
                sendBroadcast(intent1);

                LogUtil.i(TAG, "bluetooth is disconnection!");
                blueToothManager.reSet(); // 蓝牙断开就重置socket情况
                mStatus = STATUS.UNCONNECTED;
                connectToDev();
            } else if (action.equals("com.TD.gn.bluetooth.START")) {
                VCINAME = PreferencesUtil.getSerPreferences(context).trim();
                if (VCINAME != null) {
                    VCINAME = VCINAME.trim();
                }
                LogUtil.i("BlueBird", "start connect to bluetooth." + "VCINAME: " + VCINAME);
                connectToDev();
            } else if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                LogUtil.i(TAG, "BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED");
            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                LogUtil.it(TAG, "BluetoothDevice.ACTION_ACL_CONNECTED");
                if (IsDiagnoseEvent == 1) {
                    //正在诊断系统时，才能有效
                    LogUtil.it(TAG, "Reset bluetooth!");
                    // Removing first means several ACL connects within 2 seconds run resetRun
                    // once, 2 seconds after the last.
                    mmHandler.removeCallbacks(resetRun);
                    mmHandler.postDelayed(resetRun, 2000);
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    LogUtil.it(TAG, "BluetoothAdapter state turning off");
                    // The link is stopped and marked UNCONNECTED, but no reconnect starts until
                    // STATE_TURNING_ON.
                    blueToothManager.stopConnect();

                    RunEnvironmentSetting.bluetoothConnection = false;
                    Intent intent1=new Intent();
                    intent1.setAction("com.SoldeLor.nl100.action.bluetoothDisconnect");
                    sendBroadcast(intent1);

                    blueToothManager.reSet(); // 蓝牙断开就重置socket情况
                    mStatus = STATUS.UNCONNECTED;
                } else if (state == BluetoothAdapter.STATE_TURNING_ON) {
                    LogUtil.it(TAG, "BluetoothAdapter state turning on");

                    // If getPairedDev returns null at this point, connectToDev falls into its
                    // one-second retry loop.
                    connectToDev();
                }
            }
        }
    };

    /**
     * Static with a weak reference so queued messages do not keep the service alive; holds the
     * same manager onBind passed to setHandler.
     */
    static class MyHandler extends Handler {
        private WeakReference<ConnectServer> context;
        private NBlueToothManager blueToothManager;

        MyHandler(ConnectServer context, NBlueToothManager blueToothManager) {

            this.context = new WeakReference<>(context);
            this.blueToothManager = blueToothManager;
        }

        @SuppressLint("MissingPermission")
        @Override
        public void handleMessage(Message msg) {
            // Wi-Fi mode ignores every message.
            if (Config.LINK_TYPE == 1) {
                return;
            }
                switch (msg.what) {

                    // The only place mStatus becomes CONNECTED, which stops further connectToDev
                    // attempts.
                    case BTCONNECTED:
                        ConnectServer.mStatus = STATUS.CONNECTED;
                        RunEnvironmentSetting.bluetoothConnection = true;

                        Intent intent1=new Intent();
                        intent1.setAction("com.SoldeLor.nl100.action.bluetoothConnected");
                        context.get().sendBroadcast(intent1);
                        break;
                    case PAIRSUCCEED:
                        blueToothManager.reSet();
                        context.get().connectToDev(); //重新搜索
                        break;
                    // Resets, announces a disconnect and calls connectToDev but leaves mStatus as
                    // it was, so the reconnect runs only if mStatus is not CONNECTED.
                    case BTREDISCOVER:
                        blueToothManager.reSet();
                        RunEnvironmentSetting.bluetoothConnection = false;
                        Intent intent2=new Intent();
                        intent2.setAction("com.SoldeLor.nl100.action.bluetoothDisconnect");
                        context.get().sendBroadcast(intent2);

                        context.get().connectToDev();
                        break;
                }
        }
    }

    /**
     * True when a paired device named VCINAME exists; without a manager (BLE or Wi-Fi mode, or
     * before onBind) a temporary NBlueToothManager does the lookup.
     */
    public boolean isPaired() {
        if (blueToothManager != null) {
            if (blueToothManager.getPairedDev(VCINAME) == null) {
                return false;
            } else {
                return true;
            }
        } else {
            return new NBlueToothManager(this).getPairedDev(VCINAME) == null ? false : true;
        }
    }


    public static void resetBTWifi() {
    }

    /**
     * Writes a three-byte command through CommData and reads into a 10-byte buffer; the read
     * result is not used.
     */
    Runnable resetRun = new Runnable() {
        @Override
        public void run() {
            CommData.getInstance().Write(new byte[]{0, (byte) 0xFE, 8}, 3);
            CommData.getInstance().Read(new byte[10], null);
        }
    };

    /**
     * Static gate shared by the discovery receiver and LE callback: true from an accepted connect
     * request until onCreate, a timeout, an error or a GATT disconnect clears it.
     */
    public static boolean DoConnectSuccess;
    /**
     * Address last handed to LeProxy.connect; copied to RunEnvironmentSetting.BLE4_2_ADDR when
     * GATT connects.
     */
    public static String VCIMACADDR = "";

    private BluetoothAdapter mBluetoothAdapter;//本地蓝牙适配器
    private LeProxy mLeProxy;
    private BroadcastReceiver mDiscoveryReceiver;
    /**
     * Last boolean returned by startDiscovery or cancelDiscovery; startConnectBt skips
     * startDiscovery while it is true.
     */
    private boolean mScanning2;

    /**
     * BLE-path adapter listener: stops both searches at STATE_OFF and restarts both at STATE_ON,
     * when scanLeDevice's adapter-enabled check can pass.
     */
    private final BroadcastReceiver mReceiver__BLE4_2_state_changed = new BroadcastReceiver() {
        @SuppressLint("WrongConstant")
        @Override
        //onReceive方法，在广播接收者收到广播时被调用。
        public void onReceive(Context context, Intent intent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(FlApplication.sInstance, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            final String action = intent.getAction();
            //蓝牙状态改变的时候
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                //取出蓝牙的状态
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    //蓝牙已经关闭
                    case BluetoothAdapter.STATE_OFF: {
                        LogUtil.d(TAG, "STATE_OFF 手机蓝牙关闭");
                        RunEnvironmentSetting.bluetoothConnection = false;
                        scanLeDevice(false);

                        mScanning2 = mBluetoothAdapter.cancelDiscovery();
                        break;
                    }
                    //蓝牙正在关闭的时候
                    case BluetoothAdapter.STATE_TURNING_OFF: {
                        LogUtil.d(TAG, "STATE_TURNING_OFF 手机蓝牙正在关闭");
                        RunEnvironmentSetting.bluetoothConnection = false;
                        break;
                    }
                    //蓝牙已经打开的时候
                    case BluetoothAdapter.STATE_ON: {
                        LogUtil.d(TAG, "STATE_ON 手机蓝牙开启");


                        // After a STATE_OFF has run scanLeDevice(false), mScanning is clear, so
                        // this call can start a new scan.
                        scanLeDevice(true);
                        //搜索配对设备
                        mScanning2 = mBluetoothAdapter.startDiscovery();
                        break;
                    }
                    case BluetoothAdapter.STATE_TURNING_ON: {
                        LogUtil.d(TAG, "STATE_TURNING_ON 手机蓝牙正在开启");
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Receives LeProxy's local broadcasts and converts them into the app-wide connect, disconnect
     * and data broadcasts; its action strings must match the filter in
     * registerBroadcastReceiver_BLE4_2.
     */
    private final BroadcastReceiver mmReceiver_BLE4_2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(FlApplication.sInstance, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            if (Config.LINK_TYPE != 4)
                return;
            String action = intent.getAction();
            if (".LeProxy.ACTION_GATT_CONNECTED".equals(action)) {
                // Only the LE scan stops; classic discovery ends at its next finish, since the
                // finished handler restarts it only while bluetoothConnection is false, set true
                // below.
                scanLeDevice(false);

                LogUtil.dt(TAG, "BLE 4.2 connect success");
                RunEnvironmentSetting.BLE4_2_ADDR = VCIMACADDR;
                RunEnvironmentSetting.bluetoothConnection = true;
                Intent intent1 = new Intent();
                intent1.setAction("com.SoldeLor.nl100.action.bluetoothConnected");
                sendBroadcast(intent1);

            } else if (".LeProxy.ACTION_CONNECT_TIMEOUT".equals(action) || ".LeProxy.ACTION_CONNECT_ERROR".equals(action)) {

                // Timeout or error restarts the LE scan and reopens the DoConnectSuccess gate, so
                // the next name match can try again; classic discovery is not restarted here.
                scanLeDevice(true);

                DeviceControlManager.instance().disconnectDevice();
                DoConnectSuccess = false;

                LogUtil.dt(TAG, "BLE 4.2 connect error");
                RunEnvironmentSetting.bluetoothConnection = false;

                Intent intent1 = new Intent();
                intent1.setAction("com.SoldeLor.nl100.action.bluetoothDisconnect");
                sendBroadcast(intent1);
                if (FlApplication.isProtocolChecked) {
                    FlApplication.isProtocolChecked = false;
                }
            } else if (".LeProxy.ACTION_GATT_DISCONNECTED".equals(action)) {
                LogUtil.dt(TAG, "BLE 4.2 Disconnected");
                scanLeDevice(true);
                DeviceControlManager.instance().disconnectDevice();
                DoConnectSuccess = false;

                RunEnvironmentSetting.bluetoothConnection = false;


                Intent intent1 = new Intent();
                intent1.setAction("com.SoldeLor.nl100.action.bluetoothDisconnect");
                sendBroadcast(intent1);
                if (FlApplication.isProtocolChecked) {
                    FlApplication.isProtocolChecked = false;
                }
                // bluetoothConnection was cleared a few lines up, so this check passes each time
                // and discovery always restarts after a GATT disconnect.
                if (!RunEnvironmentSetting.bluetoothConnection) {
                    mScanning2 = mBluetoothAdapter.startDiscovery();
                }
            }else if(".LeProxy.ACTION_DATA_AVAILABLE2".equals(action)) {
                LogUtil.dt(TAG, "BLE 4.2 ACTION_DATA_AVAILABLE ACTION_DATA_AVAILABLE");

            // Repackaged into a bundle under the same keys and sent with setPackage, so only this
            // app's package receives the data.
            final byte data[] = intent.getByteArrayExtra(".LeProxy.EXTRA_DATA");
            final String uuid = intent.getStringExtra(".LeProxy.EXTRA_UUID");
                final String addresscmd = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
                Intent intent1 = new Intent();
                intent1.setAction("com.SoldeLor.nl100.action.data_available");
                intent1.setPackage(getPackageName());
                Bundle bundle = new Bundle();
                bundle.putString(".LeProxy.EXTRA_ADDRESS", addresscmd);
                bundle.putString(".LeProxy.EXTRA_UUID", uuid);
                bundle.putByteArray(".LeProxy.EXTRA_DATA", data);
                intent1.putExtra("bundle", bundle);
                sendBroadcast(intent1);

            }
        }
    };

    /**
     * Called from onBind for type 4; the three receivers it registers are the ones onDestroy
     * unregisters when mBound is set.
     */
    private void registerBroadcastReceiver_BLE4_2() {

        final IntentFilter filter = new IntentFilter();
        filter.addAction(".LeProxy.ACTION_GATT_CONNECTED");
        filter.addAction(".LeProxy.ACTION_CONNECT_TIMEOUT");
        filter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        filter.addAction(".LeProxy.ACTION_CONNECT_ERROR");
        filter.addAction(".LeProxy.ACTION_DATA_AVAILABLE2");

        LocalBroadcastManager.getInstance(this).registerReceiver(mmReceiver_BLE4_2, filter);
        registerBroadcastReceiverStartConnectBt();
        registerBroadcastReceiver_BLE4_2_state_changed();
    }

    private void registerBroadcastReceiver_BLE4_2_state_changed() {

        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver__BLE4_2_state_changed, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(mReceiver__BLE4_2_state_changed, filter);
    }
    }

    /**
     * Handles bluetoothRegister: reloads the name and, while not connected, starts the LE scan
     * and, unless mScanning2 is true, classic discovery.
     */
    private final BroadcastReceiver startConnectBt = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(FlApplication.sInstance, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            if (intent.getAction().equals("com.SoldeLor.nl100.action.bluetoothRegister")) {

                VCINAME = PreferencesUtil.getSerPreferences(context).trim();
                if (VCINAME != null) {
                    VCINAME = VCINAME.trim();
                }

                if (!RunEnvironmentSetting.bluetoothConnection) {
                    scanLeDevice(true);
                    if(!mScanning2){
                        mScanning2 = mBluetoothAdapter.startDiscovery();
                    }
                }
                LogUtil.dt(TAG, "start connect to bluetooth." + "VCINAME: " + VCINAME);
            }
        }
    };

    /**
     * Classic-path filter for ACL events, adapter state and the START action; onDestroy
     * unregisters mmReceiver only when mBound is set.
     */
    private void registerBroadcastReceiver() {

        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("com.TD.gn.bluetooth.START");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Exported on API 33+, so the START action is accepted from other apps as well.
            registerReceiver(mmReceiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(mmReceiver, filter);
    }
    }

    private void registerBroadcastReceiverStartConnectBt() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.SoldeLor.nl100.action.bluetoothRegister");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Not exported on API 33+, so only broadcasts from this app reach it.
            registerReceiver(startConnectBt, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(startConnectBt, filter);
    }
    }

}
