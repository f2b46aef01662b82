/*
 * A singleton that wraps the Android Bluetooth adapter for LE scanning and forwards adapter on/off
 * broadcasts to a Handler supplied by the caller. Callers first run initBletooth to set the
 * handler, the scan callback and the adapter. registerReceiver then turns ACTION_STATE_CHANGED
 * broadcasts into messages on that handler. checkBluetoothEnable asks for the adapter to be
 * switched on, or switches it on directly. scanLeDevice starts a scan that a delayed runnable
 * stops, or stops a scan at once; the receiver and scanLeDevice both rely on the handler that
 * initBletooth stores.
 */
package com.SoldeLor.nl100.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.ToastUtil;

public class DeviceScanManager {
    private static final String TAG = "DeviceScanManager";
    /**
     * These are the what codes of messages that the receiver sends to the handler passed to
     * initBletooth.
     */
    public static final int MSG_BLUETOOTH_TURNING_ON = 1;
    public static final int MSG_BLUETOOTH_ON = 2;
    public static final int MSG_BLUETOOTH_TURNING_OFF = 3;
    public static final int MSG_BLUETOOTH_OFF = 4;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * This flag is true from a scan start until the delayed stop runs or scanLeDevice(false) is
     * called.
     */
    private boolean mScanning;

    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private Handler mHandler;

    /**
     * The period is in milliseconds because it is added to SystemClock.uptimeMillis(), so a scan
     * lasts 10 seconds.
     */
    private static final long SCAN_PERIOD = 10000;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.i(TAG, "onReceive---------");
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // If the extra is missing the value is 0, which matches no case below, so the
                    // message still goes out with what equal to 0.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    // A message is sent for every state change; turning on/off leave what at 0, so
                    // handlers should act only on MSG_BLUETOOTH_ON and MSG_BLUETOOTH_OFF.
                    Message message = mHandler.obtainMessage();
                    switch (blueState) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            LogUtil.i("onReceive---------STATE_TURNING_ON");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            LogUtil.i("onReceive---------STATE_ON");
                            message.what = MSG_BLUETOOTH_ON;
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            LogUtil.i("onReceive---------STATE_TURNING_OFF");
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            LogUtil.i("onReceive---------STATE_OFF");
                            message.what = MSG_BLUETOOTH_OFF;
                            break;
                    }
                    message.sendToTarget();
                    break;
            }
        }
    };

    /**
     * Class initialization creates the single instance the first time instance() reads
     * Holder.manager.
     */
    static class Holder {
        public static final DeviceScanManager manager = new DeviceScanManager();
    }

    public static DeviceScanManager instance() {

        return Holder.manager;
    }

    private DeviceScanManager() {
    }

    public boolean isScanning() {
        return mScanning;
    }

    /**
     * RECEIVER_EXPORTED lets the system-sent state broadcast reach the receiver on Android 13 and
     * later. The method returns this so it can be chained after initBletooth.
     */
    public DeviceScanManager registerReceiver(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mReceiver, makeFilter(), Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(mReceiver, makeFilter());
        }
        return this;
    }

    /**
     * The context must be the one passed to registerReceiver; otherwise Android throws
     * IllegalArgumentException.
     */
    public void unregisterReceiver(Context context) {
        context.unregisterReceiver(mReceiver);
    }


    /**
     * A null handler is replaced by a new Handler bound to the calling thread's Looper. A null
     * callback keeps the callback stored earlier. On an early return mBluetoothAdapter is left
     * unset, so checkBluetoothEnable and scanLeDevice do nothing.
     */
    public DeviceScanManager initBletooth(Context context, Handler handler, BluetoothAdapter.LeScanCallback scanCallback) {
        if (handler == null) {
            mHandler = new Handler();
        } else {
            mHandler = handler;
        }
        if (scanCallback != null) {
            mLeScanCallback = scanCallback;
        }
        // 检查是否支持低功耗蓝牙使用
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            ToastUtil.showToast(context, R.string.ble_not_supported);
            return this;
        }
        // 初始化蓝牙适配器
        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // 对可以支持低功耗蓝牙使用的设备进行一个判断
        if (mBluetoothAdapter == null) {
            ToastUtil.showToast(context, R.string.error_bluetooth_not_supported);
            return this;
        }
        return this;
    }


    private IntentFilter makeFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    public DeviceScanManager checkBluetoothEnable(Context context) {
        //蓝牙功能的开启
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {//如果蓝牙没有被打开则去打开蓝牙
                // From Android 12 the user is asked to turn it on, which needs BLUETOOTH_CONNECT;
                // without it enable() would throw too, so only the missing permission is shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(context,
                            Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                        Intent enableBtIntent =
                                new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        context.startActivity(enableBtIntent);
                    } else {
                        ToastUtil.showToast(context, R.string.no_ble_permissions);
                    }
                    return this;
                }

                // Below Android 12 the adapter is switched on without asking the user. The result
                // arrives later through the receiver as MSG_BLUETOOTH_ON.
                mBluetoothAdapter.enable();
            }
        }
        return this;
    }

    /**
     * Passing true starts a scan that ends itself after SCAN_PERIOD, and passing false stops a
     * scan immediately. Either way the adapter uses the callback set in initBletooth.
     */
    public void scanLeDevice(final boolean enable) {

        if (mBluetoothAdapter == null) {
            return;
        }
        // An earlier start's delayed stop (posted with this manager as its token) must not cut
        // this scan short.
        mHandler.removeCallbacksAndMessages(this);
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }, this, SystemClock.uptimeMillis() + SCAN_PERIOD);

            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }
}
