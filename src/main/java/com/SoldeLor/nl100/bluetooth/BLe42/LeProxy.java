/*
 * Singleton bridge to the bound BleService. setBleService must run first: it stores the service
 * and hooks mCallBack, and until then connect and send return false and read returns null.
 * Connect, disconnect and error events are sent as local broadcasts carrying only the device
 * address. Each notification is broadcast twice: locally with address, characteristic UUID and
 * bytes, and as a global broadcast limited to this package with the bytes only.
 */
package com.SoldeLor.nl100.bluetooth.BLe42;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.SoldeLor.nl100.FlApplication;
import com.SoldeLor.nl100.utils.LogUtil;
import com.ble.ble.BleService;

import java.util.UUID;

/**
 * Front of the BLE service (link type 4). Link events go out as local broadcasts, which
 * ConnectServer receives; notified data also goes out as a global broadcast for
 * DeviceControlManager. Calls made before a service is bound do nothing.
 */
public class LeProxy {
    private static final String TAG = "LeProxy";
    /**
     * Action and extra names are fixed relative strings with no package prefix, and receivers must
     * match them exactly.
     */
    public static final String ACTION_GATT_CONNECTED = ".LeProxy.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = ".LeProxy.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_CONNECT_ERROR = ".LeProxy.ACTION_CONNECT_ERROR";
    public static final String ACTION_DATA_AVAILABLE = ".LeProxy.ACTION_DATA_AVAILABLE";
    public static final String ACTION_DATA_AVAILABLE2 = ".LeProxy.ACTION_DATA_AVAILABLE2";
    public static final String EXTRA_DATA = ".LeProxy.EXTRA_DATA";
    public static final String EXTRA_UUID = ".LeProxy.EXTRA_UUID";
    public static final String EXTRA_ADDRESS = ".LeProxy.EXTRA_ADDRESS";

    private static LeProxy sInstance;
    private BleService mBleService;

    private LeProxy() {
    }

    /**
     * Lazy creation under a class-level lock gives one instance per process, even with calls from
     * several threads.
     */
    public static synchronized LeProxy getInstance() {
        if (sInstance == null) {
            sInstance = new LeProxy();
        }
        return sInstance;
    }

    public void setBleService(IBinder binder) {
        // The binder must be a BleService.LocalBinder, or this cast throws. A later call replaces
        // the service and registers the callback on the new one.
        mBleService = ((BleService.LocalBinder) binder).getService();
        mBleService.setBleCallBack(mCallBack);
    }

    public boolean connect(String address, boolean autoConnect) {
        // Returns false without trying when no service is bound; otherwise returns the service's
        // result.
        return mBleService != null && mBleService.connect(address, autoConnect);
    }

    public void disconnect(String address) {
        if (mBleService != null) {
            mBleService.disconnect(address);
        }
    }

    public boolean send(String address, UUID service, UUID characteristic, byte[] data) {
        return mBleService != null && mBleService.send(address, service, characteristic, data);
    }

    public byte[] read(String address, UUID service, UUID characteristic) {
        // Returns null both when no service is bound and when the service itself returns null, so
        // callers cannot tell the two apart.
        return mBleService == null ? null : mBleService.read(address, service, characteristic);
    }

    private Context context() {
        // Broadcasts use the service as their context when one is bound, otherwise the application
        // instance.
        return mBleService != null ? mBleService : FlApplication.sInstance;
    }

    private void sendLocal(String action, String address) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_ADDRESS, address);
        LocalBroadcastManager.getInstance(context()).sendBroadcast(intent);
    }

    private final BleService.BleCallBack mCallBack = new BleService.BleCallBack() {
        @Override
        public void onConnected(String address) {
            LogUtil.it(TAG, "connected " + address);
            sendLocal(ACTION_GATT_CONNECTED, address);
        }

        @Override
        public void onDisconnected(String address) {
            sendLocal(ACTION_GATT_DISCONNECTED, address);
        }

        @Override
        public void onConnectError(String address, int status) {
            LogUtil.it(TAG, "connect error " + status);
            sendLocal(ACTION_CONNECT_ERROR, address);
        }

        @Override
        public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
            // The bytes are read once, and the same array goes into both intents.
            byte[] data = characteristic.getValue();
            Intent local = new Intent(ACTION_DATA_AVAILABLE2);
            local.putExtra(EXTRA_ADDRESS, address);
            local.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
            local.putExtra(EXTRA_DATA, data);
            LocalBroadcastManager.getInstance(context()).sendBroadcast(local);

            Intent global = new Intent(ACTION_DATA_AVAILABLE);
            // setPackage limits delivery of this global broadcast to receivers inside this app.
            global.setPackage(context().getPackageName());
            global.putExtra(EXTRA_DATA, data);
            context().sendBroadcast(global);
        }
    };
}
