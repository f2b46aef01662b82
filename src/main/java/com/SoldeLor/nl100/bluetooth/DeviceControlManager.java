/*
 * Singleton that runs a Bluetooth LE link through a bound BletoothLeService: callers bind the
 * service and register the broadcast receiver, and connectDevice either connects at once or leaves
 * the address for the service-connected callback to use. GATT broadcasts flow into one receiver,
 * which updates the shared RunEnvironmentSetting.bluetoothConnection flag, notifies the state
 * listener and hands received bytes through a Handler to the read callback. After service
 * discovery it keeps the 0000ffe0 service and enables notifications on its 0000ffe1
 * characteristic, which the fixed-UUID write methods target, optionally split into MTU-sized
 * chunks. Static helpers convert between bytes and hex text.
 */
package com.SoldeLor.nl100.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.SoldeLor.nl100.command.linklayer.BasicDiagnosticUnitObd;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.utils.LogUtil;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

public class DeviceControlManager {

    /**
     * Null until onServiceConnected runs and again after unbindBleService or
     * onServiceDisconnected; the connect, read and write paths check it first.
     */
    private BletoothLeService mBluetoothLeService;
    private static DeviceControlManager sInstance;
    /**
     * Last address given to connectDevice; onServiceConnected reuses it so a connect requested
     * before the binding completes still happens.
     */
    private String mDeviceAddress;
    BletoothReadCallback bletoothReadCallback;
    BletoothStateListener bleStateListener;
    /**
     * The 0000ffe0 service found at discovery; null before that, and the read and write methods
     * return early while it is null.
     */
    private BluetoothGattService gattService;

    public void setBletoothReadCallback(BletoothReadCallback bletoothReadCallback) {
        this.bletoothReadCallback = bletoothReadCallback;
    }

    public void setBleStateListener(BletoothStateListener bleStateListener) {
        this.bleStateListener = bleStateListener;
    }

    private static final String TAG = "DeviceControlManager";

    private static final int MSG_RECEIVE_DATA = 1;

    private DeviceControlManager() {
    }

    /**
     * Package-private, so only code in this package can supply the callback that receives incoming
     * bytes.
     */
    interface BletoothReadCallback {
        void receive(byte[] data);
    }

    public interface BletoothStateListener {
        void connected();

        void disconnect();
    }

    /**
     * Unpacks bytes stored under the EXTRA_DATA_BYTE key; they are dropped unless a read callback
     * is set and the shared connection flag is true, so data arriving after a disconnect broadcast
     * never reaches the callback.
     */
    private void sendReceiveData(Bundle bundle) {
        byte[] data = bundle.getByteArray("com.SoldeLor.nl100.EXTRA_DATA_BYTE");
        if ((bletoothReadCallback != null) && RunEnvironmentSetting.bluetoothConnection) {
            bletoothReadCallback.receive(data);
        }
    }

    /**
     * Must be called before broadcasts can arrive and paired with unregisterReceiver on the same
     * context; from Android 13 (TIRAMISU) the receiver is registered as not exported, so
     * broadcasts from other apps are not delivered to it.
     */
    public DeviceControlManager registerReceiver(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
        return this;
    }

    /**
     * Android throws IllegalArgumentException if the receiver is not currently registered with
     * this context.
     */
    public DeviceControlManager unregisterReceiver(Context context) {
        context.unregisterReceiver(mGattUpdateReceiver);
        return this;
    }

    /**
     * 获取单例
     */
    public static DeviceControlManager instance() {
        // Locks on the class so concurrent first calls create only one instance.
        synchronized (DeviceControlManager.class) {
            if (sInstance == null) {
                sInstance = new DeviceControlManager();
            }
            return sInstance;
        }
    }

    /**
     * 绑定服务
     */
    public DeviceControlManager bindBleService(Context context) {
        // BIND_AUTO_CREATE starts the service if needed; the binder arrives later in
        // onServiceConnected, so mBluetoothLeService is still null when this returns.
        Intent gattServiceIntent = new Intent(context, BletoothLeService.class);
        context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        return this;
    }

    public void unbindBleService(Context context) {
        context.unbindService(mServiceConnection);
        // Cleared here because Android calls onServiceDisconnected only when the service is lost
        // unexpectedly, not on a normal unbind.
        mBluetoothLeService = null;
    }

    /**
     * 连接设备
     */
    public boolean connectDevice(String deviceAddr) {
        // The address is stored even when the service is not bound yet; the method then returns
        // false and onServiceConnected connects with it later.
        mDeviceAddress = deviceAddr;
        boolean result = false;
        if (mBluetoothLeService != null) {
            result = mBluetoothLeService.connect(mDeviceAddress);
            LogUtil.d(TAG, "Connect request result=" + result);
        }
        return result;
    }

    /**
     * 断开连接设备
     */
    public DeviceControlManager disconnectDevice() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            // The flag is cleared right away only when the service is bound; the listener hears
            // about the disconnect only when the disconnect broadcast arrives.
            RunEnvironmentSetting.bluetoothConnection = false;
        }
        return this;
    }

    /**
     * 蓝牙接受消息广播 监听与处理
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.SoldeLor.nl100.ACTION_GATT_CONNECTED".equals(action)) {
                // 连接成功;
                LogUtil.it(BletoothLeService.TAG, "Ble Connected");
                RunEnvironmentSetting.bluetoothConnection = true;
                if (bleStateListener != null) {
                    bleStateListener.connected();
                }
            } else if ("com.SoldeLor.nl100.ACTION_GATT_DISCONNECTED".equals(action)) {
                // 断开连接
                LogUtil.it(BletoothLeService.TAG, "Ble Disconnected");
                RunEnvironmentSetting.bluetoothConnection = false;
                // Disconnect also resets the static BasicDiagnosticUnitObd.PROTOCOL_TYPE to 0
                // along with the flag.
                BasicDiagnosticUnitObd.PROTOCOL_TYPE = 0;
                if (bleStateListener != null) {
                    bleStateListener.disconnect();
                }
            } else if ("com.SoldeLor.nl100.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // 发现服务;
                LogUtil.it(BletoothLeService.TAG, "Ble Find services");
                // Keeps the service whose UUID string equals 0000ffe0-0000-1000-8000-00805f9b34fb
                // and turns on notifications for it, then rebroadcasts ACTION_GATT_CONNECTED,
                // which this same receiver handles to set the flag and call connected(), so the
                // listener also hears connected after the service search has run.
                List<BluetoothGattService> gattServices = getSupportedGattServices();
                for (BluetoothGattService gattService : gattServices) {
                    if (gattService.getUuid().toString().equals("0000ffe0-0000-1000-8000-00805f9b34fb")) {
                        DeviceControlManager.this.gattService = gattService;
                        LogUtil.it(BletoothLeService.TAG, "Ble get service");
                        setCharacteristicNotification(true);
                    }
                }
                // 连接成功;
                context.sendBroadcast(new Intent("com.SoldeLor.nl100.ACTION_GATT_CONNECTED"));
            } else if ("com.SoldeLor.nl100.ACTION_DATA_AVAILABLE".equals(action)) {
                // 接收数据;
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    LogUtil.it(TAG, "BLE receive data is null");
                    return;
                }
                // Data is posted to the Handler rather than delivered here, so the callback runs
                // on the Handler's thread.
                Message msg = handler.obtainMessage();
                msg.what = MSG_RECEIVE_DATA;
                msg.setData(bundle);
                msg.sendToTarget();
            } else if (".LeProxy.ACTION_DATA_AVAILABLE".equals(action)) {
                // 接收数据;
                Bundle bundle = new Bundle();
                // Repackages the byte array from the .LeProxy action under the key sendReceiveData
                // reads, so both data actions reach the callback the same way.
                bundle.putByteArray("com.SoldeLor.nl100.EXTRA_DATA_BYTE",
                        intent.getByteArrayExtra(".LeProxy.EXTRA_DATA"));
                Message msg = handler.obtainMessage();
                msg.what = MSG_RECEIVE_DATA;
                msg.setData(bundle);
                msg.sendToTarget();
            }
        }
    };

    /**
     * 这里对蓝牙回来的数据进行接收与分发
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // MSG_RECEIVE_DATA is the only message code handled; the Handler is bound to the
            // looper of the thread that first builds the instance.
            switch (msg.what) {
                case MSG_RECEIVE_DATA:
                    sendReceiveData(msg.getData());
                    break;
            }
            return false;
        }
    });

    /**
     * 服务连接
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BletoothLeService.LocalBinder) service).getService();
            // An initialize failure is only logged; a stored address is still passed to connect.
            if (!mBluetoothLeService.initialize()) {
                LogUtil.dt(TAG, "Unable to initialize Bluetooth");
            }
            // Automatically connects to the device upon successful start-up
            // initialization.
            if (mDeviceAddress != null) {
                mBluetoothLeService.connect(mDeviceAddress);
            } else {
                LogUtil.dt(TAG, "Unable to initialize 没有地址");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    /**
     * 创建新的IntentFilter，这个IntentFilter是过滤出Gatt支持的向上的连接状态，查找服务，获取数据等广播行为。
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        // The five actions here must match the ones onReceive tests; an action missing from the
        // filter never reaches the receiver.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.SoldeLor.nl100.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.SoldeLor.nl100.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.SoldeLor.nl100.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.SoldeLor.nl100.ACTION_DATA_AVAILABLE");
        intentFilter.addAction(".LeProxy.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    // 获取蓝牙模块支持的服务接口
    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null while the service is not bound.
        if (mBluetoothLeService != null) {
            return mBluetoothLeService.getSupportedGattServices();
        }
        return null;
    }

    /**
     * 读取消息
     *
     * @param characteristicUUID
     */
    public byte[] readCharacteristic(String characteristicUUID) {
        // Returns null when there is no service or binding; otherwise it requests a read and then
        // returns the value the characteristic object holds at that moment.
        if ((null == gattService) || (mBluetoothLeService == null)) {
            LogUtil.it(BletoothLeService.TAG, "gattService is null");
            return null;
        }
        BluetoothGattCharacteristic gattCharacteristic = gattService
                .getCharacteristic(UUID.fromString(characteristicUUID));
        mBluetoothLeService.readCharacteristic(gattCharacteristic);
        return gattCharacteristic.getValue();
    }

    /**
     * 读取消息
     */
    public void readCharacteristic() {
        if ((null == gattService) || (mBluetoothLeService == null)) {
            LogUtil.it(BletoothLeService.TAG, "gattService is null");
            return;
        }
        BluetoothGattCharacteristic gattCharacteristic = gattService
                .getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
        mBluetoothLeService.readCharacteristic(gattCharacteristic);
    }

    /**
     * Called from service discovery with true; does nothing if either the service or the binding
     * is missing.
     */
    private void setCharacteristicNotification(boolean enabled) {
        if ((null == gattService) || (mBluetoothLeService == null)) {
            return;
        }
        BluetoothGattCharacteristic bluetoothGattCharacteristic = gattService
                .getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
        mBluetoothLeService.setCharacteristicNotification(bluetoothGattCharacteristic, enabled);
    }

    /**
     * 向蓝牙写消息
     *
     * @param data
     */
    public synchronized void writeCharacteristic(byte[] data) {
        // Single write with no chunking: the whole array is set as the value however long it is.
        if ((null == gattService) || (mBluetoothLeService == null)) {
            return;
        }
        BluetoothGattCharacteristic characteristic = gattService
                .getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
        if (characteristic != null) {
            characteristic.setValue(data);
            mBluetoothLeService.writeCharacteristic(characteristic);
        }
    }

    /**
     * Reads a field by name through reflection; getDeclaredField searches only the target's own
     * class, not its superclasses, and throws NoSuchFieldException when the field is absent.
     */
    public Object readField(Object target, String name) throws IllegalAccessException, NoSuchFieldException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private boolean isDeviceBusy() {
        try {
            return (boolean) readField(gattService, "mDeviceBusy");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return false;
    }

    int index = 0;
    private byte[] bytes = new byte[2];

    /**
     * 向蓝牙写消息
     *
     * @param data
     */
    public synchronized void writeCharacteristic(byte[] data, int dataLen) {
        // Sends the first dataLen bytes of data; all three write methods are synchronized on this
        // instance, so the chunks of one message are not interleaved with another write made from
        // a different thread.
        if ((null == gattService) || (mBluetoothLeService == null)) {
            return;
        }
        LogUtil.it(TAG, "write value to ble length :" + dataLen + " value :" + DeviceControlManager.byte2hex(data, dataLen, true));

        // chunkCount is dataLen divided by MTU, rounded up: with an MTU of 20 and dataLen 45, 45 %
        // 20 = 5 > 0 gives 2 + 1 = 3 chunks, and dataLen 0 gives none, so nothing is written.
        int chunkCount = dataLen % RunEnvironmentSetting.MTU > 0 ? dataLen / RunEnvironmentSetting.MTU + 1 : dataLen / RunEnvironmentSetting.MTU;
        BluetoothGattCharacteristic characteristic = gattService
                .getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
        for (int i = 0; i < chunkCount; i++) {
            // Each pass takes MTU bytes, or what remains when less is left: with MTU 20 and
            // dataLen 45 the chunks are bytes 0–19, 20–39 and 40–44, as dataLen drops 45, 25, 5.
            int chunkLength = dataLen > RunEnvironmentSetting.MTU ? RunEnvironmentSetting.MTU : dataLen;
            byte[] chunk = new byte[chunkLength];
            for (int j = 0; j < chunkLength; j++) {
                // Reads data up to index dataLen - 1 of the original length, so dataLen must not
                // exceed data.length.
                chunk[j] = data[i * RunEnvironmentSetting.MTU + j];
            }
            LogUtil.it(TAG, "write value to ble innerCount :" + chunkLength + " value :" + DeviceControlManager.byte2hex(chunk, chunkLength, true));
            characteristic.setValue(chunk);
            mBluetoothLeService.writeCharacteristic(characteristic);
            dataLen = dataLen - RunEnvironmentSetting.MTU;
        }
    }

    public synchronized void writeCharacteristic(byte[] data, String uuid) {
        if ((null == gattService) || (mBluetoothLeService == null)) {
            return;
        }
        // Same chunking as the dataLen overload, but over the whole array and to the
        // characteristic named by uuid.
        int dataLen = data.length;
        LogUtil.it(TAG, "write value to ble length :" + dataLen + " value :" + DeviceControlManager.byte2hex(data, dataLen, true));

        int chunkCount = dataLen % RunEnvironmentSetting.MTU > 0 ? dataLen / RunEnvironmentSetting.MTU + 1 : dataLen / RunEnvironmentSetting.MTU;
        BluetoothGattCharacteristic characteristic = gattService
                .getCharacteristic(UUID.fromString(uuid));
        for (int i = 0; i < chunkCount; i++) {
            int chunkLength = dataLen > RunEnvironmentSetting.MTU ? RunEnvironmentSetting.MTU : dataLen;
            byte[] chunk = new byte[chunkLength];
            for (int j = 0; j < chunkLength; j++) {
                chunk[j] = data[i * RunEnvironmentSetting.MTU + j];
            }
            LogUtil.it(TAG, "write value to ble innerCount :" + chunkLength + " value :" + DeviceControlManager.byte2hex(chunk, chunkLength, true));
            characteristic.setValue(0, BluetoothGattCharacteristic.FORMAT_UINT8, 0);

            characteristic.setValue(chunk);
            // Waits 10 ms before each chunk's write; an interrupt is printed and the write still
            // goes ahead.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mBluetoothLeService.writeCharacteristic(characteristic);
            dataLen = dataLen - RunEnvironmentSetting.MTU;
        }
    }

    /**
     * 此函数将字节数组转换为十六进制字符串
     * Function that convert byte array to hex string
     *
     * @param b byte[]
     *          要转换的字节数组
     * @param iLen int
     *             要转换的字节长度
     * @return String
     */
    public static String byte2hex(byte[] b, int iLen, boolean space) {
        if (b == null) {
            throw new IllegalArgumentException("Argument b ( byte array ) is null! ");
        }
        // iLen 0 means the whole array; any other value must not exceed b.length.
        if (iLen == 0) {
            iLen = b.length; //默认全部转化
        }
        String hs = "";
        String stmp = "";
        for (int n = 0; n < iLen; n++) {
            // Masking with 0xFF turns the signed byte into 0–255, and single-digit results get a
            // leading 0; for {0x0A, (byte)0xFF} with space true the result is "0A FF ", trailing
            // space included.
            stmp = (Integer.toHexString(b[n] & 0XFF));
            if (stmp.length() == 1) {
                hs = hs + "0" + stmp;
            } else {
                hs = hs + stmp;
            }
            if (space) {
                hs = hs + " ";
            }
        }
        hs = hs.toUpperCase();
        return hs;
    }

    public static String byte2hex(byte[] b, int iLen) {
        return byte2hex(b, iLen, false);
    }

    /**
     * 此函数将十六进制字符串转换为字节数组
     * Function that convert hex string to byte array
     *
     * @param hex String
     *            要转换的十六进制字符串
     * @return byte[]
     */
    public static byte[] hex2byte(String hex)
            throws IllegalArgumentException {
        int len = hex.length();
        // Odd lengths throw IllegalArgumentException; an empty string gives an empty array, and
        // non-hex characters make Integer.parseInt throw NumberFormatException.
        if (len % 2 != 0) {
            throw new IllegalArgumentException();
        }
        char[] hexChars = hex.toCharArray();
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0, j = 0; i < len; i += 2, j++) {
            // Each pair of characters is parsed base 16 and narrowed to a byte, so "0aFF" becomes
            // {0x0A, (byte)0xFF}; hex digits of either case are accepted.
            bytes[j] = Integer.valueOf((Integer.parseInt("" + hexChars[i] + hexChars[i + 1], 16) & 0xFF)).byteValue();
        }
        return bytes;
    }
}
