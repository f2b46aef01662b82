/*
 * Manages one GATT client connection for the rest of the app: call initialize() once to get the
 * adapter, then connect(address), which drops any earlier connection and starts service discovery
 * once the link is up. Writes and notification switches are queued. The mQueue lock guards the
 * queue and the busy flag, which enqueue() and the write callbacks share through next(). Unbinding
 * the service tears the connection down.
 */
package com.SoldeLor.nl100.bluetooth;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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

import com.SoldeLor.nl100.utils.LogUtil;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;

/**
 * GATT link of link type 3, bound by DeviceControlManager. State and received data go out as
 * broadcasts to this app. GATT allows one operation at a time, so writes (and the notification
 * descriptor) are queued and each is issued when the one before it has completed.
 */
@SuppressLint("MissingPermission")
public class BletoothLeService extends Service {
    public static String TAG = "BletoothLeService";
    /**
     * The standard Client Characteristic Configuration Descriptor; writing it is what makes the
     * remote device start or stop sending notifications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Each entry is {target, value}: target is a BluetoothGattDescriptor or a
     * BluetoothGattCharacteristic, and value is the byte array to write to it.
     */
    private final ArrayDeque<Object[]> mQueue = new ArrayDeque<>();
    /**
     * True while one queued write has been issued and its callback has not yet arrived; read and
     * changed only under the mQueue lock.
     */
    private boolean mBusy;

    public class LocalBinder extends Binder {
        public BletoothLeService getService() {
            return BletoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Without this the GATT client would stay open after the last client unbinds.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Returns false when the device has no Bluetooth service or adapter; connect() then refuses
     * every address.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            LogUtil.dt(TAG, "connect: no adapter or bad address " + address);
            return false;
        }
        // Clears the queue and releases any previous GATT client, so at most one connection is
        // held and no stale write reaches the new device.
        close();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // autoConnect false asks for a direct connection attempt now rather than waiting for the
        // device to appear.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * The queue is reset before the client is closed; with mBluetoothGatt null, next() returns at
     * once, so nothing queued later is sent until a new connect().
     */
    private void close() {
        synchronized (mQueue) {
            mQueue.clear();
            mBusy = false;
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    /**
     * Unlike writes, a read is not queued; it is issued to the GATT client directly.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt != null && characteristic != null) {
            mBluetoothGatt.readCharacteristic(characteristic);
        }
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt == null || characteristic == null) {
            return;
        }
        // This only enables local delivery of notifications; the remote side is switched by the
        // CCCD write queued below.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
        if (descriptor != null) {
            enqueue(descriptor, enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
    }

    /** Queues the characteristic's current value; callers may reuse the object at once. */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null || characteristic == null) {
            return;
        }
        // Only the value array held at this moment is stored; next() puts it back on the
        // characteristic just before writing, so a later setValue on the same object does not
        // change what this entry sends.
        enqueue(characteristic, characteristic.getValue());
    }

    private void enqueue(Object target, byte[] value) {
        synchronized (mQueue) {
            mQueue.add(new Object[]{target, value});
        }
        // Starts the entry at once if nothing is in flight; otherwise it waits for the current
        // write's callback.
        next(false);
    }

    /**
     * done is true when the previous operation has finished, either through its callback or
     * because it failed to start. For example, two quick writes A and B: A is polled and issued
     * with mBusy set; B stays queued; onCharacteristicWrite calls next(true), which clears mBusy
     * and issues B.
     */
    private void next(boolean done) {
        Object[] op;
        synchronized (mQueue) {
            if (done) {
                mBusy = false;
            }
            if (mBusy || mQueue.isEmpty() || mBluetoothGatt == null) {
                return;
            }
            op = mQueue.poll();
            mBusy = true;
        }
        // The GATT call is made outside the lock, so a callback that arrives meanwhile can still
        // take the lock in next().
        boolean started;
        if (op[0] instanceof BluetoothGattDescriptor) {
            BluetoothGattDescriptor d = (BluetoothGattDescriptor) op[0];
            d.setValue((byte[]) op[1]);
            started = mBluetoothGatt.writeDescriptor(d);
        } else {
            BluetoothGattCharacteristic c = (BluetoothGattCharacteristic) op[0];
            c.setValue((byte[]) op[1]);
            started = mBluetoothGatt.writeCharacteristic(c);
        }
        // When a write cannot be started, no callback will come, so the entry is dropped without
        // retry and the next one is tried.
        if (!started) {
            next(true);
        }
    }

    private void broadcast(Intent intent) {
        // Limiting the broadcast to this package keeps other apps from receiving the link state
        // and data.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtil.it(TAG, "connected, discovering services");
                // Discovery follows every connect; ACTION_GATT_SERVICES_DISCOVERED is sent only
                // when it succeeds.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast(new Intent("com.SoldeLor.nl100.ACTION_GATT_DISCONNECTED"));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(new Intent("com.SoldeLor.nl100.ACTION_GATT_SERVICES_DISCOVERED"));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Moves the queue on whatever the status, so a failed write does not stall later ones.
            next(true);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            next(true);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent("com.SoldeLor.nl100.ACTION_DATA_AVAILABLE");
            // The notified bytes travel as the extra; receivers get them as a byte array.
            intent.putExtra("com.SoldeLor.nl100.EXTRA_DATA_BYTE", characteristic.getValue());
            broadcast(intent);
        }
    };
}
