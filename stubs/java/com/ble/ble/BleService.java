/*
 * Stand-in for the vendor BLE SDK's BleService (the SDK is not served by any registry).
 * A bound service over the platform's BluetoothGatt: connect, disconnect, write and read a
 * characteristic, with notifications switched on for every characteristic that offers them.
 * Only the members that the app's LeProxy calls.
 */
package com.ble.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@SuppressLint("MissingPermission")
public class BleService extends Service {

    /** Events of the links, for the one listener that setBleCallBack sets. */
    public interface BleCallBack {
        void onConnected(String address);

        void onDisconnected(String address);

        void onConnectError(String address, int status);

        void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic);
    }

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int WAIT_MS = 2000;

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final Map<String, BluetoothGatt> mGatts = new HashMap<>();
    private final LinkedBlockingQueue<byte[]> mReadResult = new LinkedBlockingQueue<>();
    private final Object mWriteLock = new Object();
    private boolean mWriteDone;
    private BleCallBack mCallBack;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setBleCallBack(BleCallBack callBack) {
        mCallBack = callBack;
    }

    public boolean connect(String address, boolean autoConnect) {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        disconnect(address);
        BluetoothGatt gatt = adapter.getRemoteDevice(address).connectGatt(this, autoConnect, mGattCallback);
        if (gatt == null) {
            return false;
        }
        synchronized (mGatts) {
            mGatts.put(address, gatt);
        }
        return true;
    }

    public void disconnect(String address) {
        BluetoothGatt gatt;
        synchronized (mGatts) {
            gatt = mGatts.remove(address);
        }
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    private BluetoothGattCharacteristic find(String address, UUID service, UUID characteristic) {
        BluetoothGatt gatt;
        synchronized (mGatts) {
            gatt = mGatts.get(address);
        }
        if (gatt == null) {
            return null;
        }
        BluetoothGattService s = gatt.getService(service);
        return s == null ? null : s.getCharacteristic(characteristic);
    }

    /** Writes data and waits for the write to be acknowledged (one GATT operation at a time). */
    public boolean send(String address, UUID service, UUID characteristic, byte[] data) {
        BluetoothGattCharacteristic c = find(address, service, characteristic);
        if (c == null) {
            return false;
        }
        BluetoothGatt gatt;
        synchronized (mGatts) {
            gatt = mGatts.get(address);
        }
        synchronized (mWriteLock) {
            mWriteDone = false;
            c.setValue(data);
            if (!gatt.writeCharacteristic(c)) {
                return false;
            }
            long end = System.currentTimeMillis() + WAIT_MS;
            while (!mWriteDone && System.currentTimeMillis() < end) {
                try {
                    mWriteLock.wait(50);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return mWriteDone;
        }
    }

    /** Reads the characteristic; null when it is missing or no answer comes in time. */
    public byte[] read(String address, UUID service, UUID characteristic) {
        BluetoothGattCharacteristic c = find(address, service, characteristic);
        if (c == null) {
            return null;
        }
        BluetoothGatt gatt;
        synchronized (mGatts) {
            gatt = mGatts.get(address);
        }
        mReadResult.clear();
        if (!gatt.readCharacteristic(c)) {
            return null;
        }
        try {
            return mReadResult.poll(WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (mCallBack != null) mCallBack.onConnectError(address, status);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (mCallBack != null) mCallBack.onDisconnected(address);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            for (BluetoothGattService s : gatt.getServices()) {
                for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                    if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        gatt.setCharacteristicNotification(c, true);
                        BluetoothGattDescriptor d = c.getDescriptor(CCCD);
                        if (d != null) {
                            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(d);
                        }
                    }
                }
            }
            if (mCallBack != null) mCallBack.onConnected(gatt.getDevice().getAddress());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (mWriteLock) {
                mWriteDone = status == BluetoothGatt.GATT_SUCCESS;
                mWriteLock.notifyAll();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mReadResult.offer(status == BluetoothGatt.GATT_SUCCESS ? characteristic.getValue() : new byte[0]);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (mCallBack != null) mCallBack.onCharacteristicChanged(gatt.getDevice().getAddress(), characteristic);
        }
    };
}
