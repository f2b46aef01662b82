/*
 * Lets the user pick a Bluetooth adapter device and then starts connecting to it. Two scans feed
 * one list. A BLE scan runs while the screen is resumed, and classic discovery starts in onCreate
 * and restarts after each discovery-finished broadcast until a connection is flagged.
 * LeDeviceListAdapter keeps the results ordered by signal strength. Tapping a row saves the
 * device's address and name in preferences and calls startConnect, which resets shared connection
 * state, broadcasts the reconnect actions and closes the screen. The header shows the saved device
 * and reads RunEnvironmentSetting.bluetoothConnection for its state, and the onConnected hook
 * refreshes it.
 */
package com.SoldeLor.nl100.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.SoldeLor.nl100.FlApplication;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.bluetooth.BLe42.LeProxy;
import com.SoldeLor.nl100.bluetooth.ConnectServer;
import com.SoldeLor.nl100.bluetooth.DeviceControlManager;
import com.SoldeLor.nl100.config.CommCache;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.dialog.CustomDialog;
import com.SoldeLor.nl100.utils.ApplyPermissionsUtil;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.PreferencesUtil;
import com.SoldeLor.nl100.utils.ToastUtil;

import java.util.ArrayList;

public class ConnectActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private String TAG = "ConnectActivity";
    private TextView mTvChosen;
    private TextView mTvName;
    private TextView mTvConnect;
    private TextView mTvState;
    private ImageView mIvChosen;
    private ListView mLv;
    private Handler mHandler;

    /**
     * Starts this screen with an int extra stored under "state".
     */
    public static void actStart(Context context, int state) {
        Intent intent = new Intent(context, ConnectActivity.class);
        intent.putExtra("state", state);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(FlApplication.sInstance, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            ToastUtil.showToast(ConnectActivity.this, R.string.ble_not_supported);
            finish();
        }
        // A null adapter means the device has no Bluetooth. onResume and onDestroy test for null
        // and do nothing in that case, which matches the receiver never being registered.
        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (mBluetoothAdapter == null) {
            ToastUtil.showToast(this, R.string.error_bluetooth_not_supported);
            finish();
            return;
        }
        setContentView(R.layout.activity_connect);
        initView();
        initData();
        // One receiver handles classic discovery results, its start and finish, and the adapter
        // turning on.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // From Android 13, registering a receiver at run time needs an export flag, so this branch
        // passes RECEIVER_EXPORTED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mDiscoveryReceiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(mDiscoveryReceiver, filter);
        }
        // Starts classic discovery, which the receiver restarts each time it ends while no
        // connection is flagged.
        mBluetoothAdapter.startDiscovery();
    }

    /**
     * Fills the header from the saved address and name in one of three ways. With an address and a
     * connection flagged it shows the connected label in the main colour. With an address but no
     * connection it shows the connecting label in grey. With no address it shows the not-selected
     * label. Every branch hides the connect button.
     */
    private void initData() {
        String address = PreferencesUtil.getAddressPreferences(this);
        String name = PreferencesUtil.getNamePreferences(this);
        if (!TextUtils.isEmpty(address)) {
            if (RunEnvironmentSetting.bluetoothConnection) {
                mTvConnect.setVisibility(View.GONE);
                mTvState.setVisibility(View.VISIBLE);
                mTvState.setTextColor(ContextCompat.getColor(this, R.color.main_color));
                mTvChosen.setText(address);
                mTvName.setText(name);
                mTvState.setText("已连接");
                mIvChosen.setImageResource(R.drawable.vci_bt_connected);
            } else {
                mTvConnect.setVisibility(View.GONE);
                mTvState.setVisibility(View.VISIBLE);
                mTvState.setTextColor(ContextCompat.getColor(this, R.color.gray_333));
                mTvChosen.setText(address);
                mTvName.setText(name);
                mTvState.setText(R.string.connecting);
                mIvChosen.setImageResource(R.drawable.vci_bt_connecting);
            }
        } else {
            mTvConnect.setVisibility(View.GONE);
            mTvState.setVisibility(View.VISIBLE);
            mTvState.setText("未选择");
            mIvChosen.setImageResource(R.drawable.vci_bt_no_connected);
        }
    }

    /**
     * 蓝牙连接事件
     */
    @Override
    protected void onConnected() {
        // Called from the base activity when the link comes up, so the header switches from
        // connecting to connected.
        initData();
    }

    private void initView() {
        mIvChosen = findViewById(R.id.iv_choosed_devicescan_activity);
        mTvChosen = findViewById(R.id.tv_choosed_device_devicescan_activity);
        mTvName = findViewById(R.id.tv_choosed_name_devicescan_activity);
        mTvConnect = findViewById(R.id.tv_connect_devicescan_activity);
        mTvState = findViewById(R.id.tv_choosed_state_devicescan_activity);
        mLv = findViewById(R.id.lv_devicescan);
        mLeDeviceListAdapter = new LeDeviceListAdapter();
        mLv.setAdapter(mLeDeviceListAdapter);
        mLv.setOnItemClickListener(this);
        mTvConnect.setOnClickListener(this);
    }

    private CustomDialog mBluetoothDialog;

    /**
     * The dialog is built once and shown again on later calls. On Android 12+ without
     * BLUETOOTH_CONNECT, the OK button opens the system request-enable screen instead of switching
     * Bluetooth on directly.
     */
    private void showOpenBlueToothDialog() {
        if (mBluetoothDialog == null) {
            mBluetoothDialog = new CustomDialog(this);
            mBluetoothDialog.show();
            mBluetoothDialog.setHintText(R.string.no_ble_permissions);
            mBluetoothDialog.setLeftButton(R.string.dialog_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBluetoothDialog.dismiss();
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        if (ActivityCompat.checkSelfPermission(FlApplication.sInstance, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                            return;
                        }
                    }
                    // With the adapter already on, scanning starts at once; otherwise it starts
                    // later from the STATE_ON broadcast.
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    // enable() only starts switching on: mDiscoveryReceiver scans once the adapter is on.
                    if (!adapter.isEnabled())
                        adapter.enable();
                    else
                        scan();
                }
            });
        } else {
            mBluetoothDialog.show();
        }
    }

    /**
     * Runs on every return to the screen. Because onPause stops the BLE scan, this is where the
     * scan is restarted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mBluetoothAdapter == null) {
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            showOpenBlueToothDialog();
        } else {
            scan();
        }
    }

    /**
     * The BLE scan needs coarse location. When it is missing, permission is requested with code 2
     * and the scan starts in onRequestPermissionsResult instead.
     */
    private void scan() {
        if (!ApplyPermissionsUtil.checkHavePermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION)) { // 检测定位权限
            ApplyPermissionsUtil.checkRequestPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION, PERMISSION_REQUEST_COARSE_LOCATION);
        } else {
            scanLeDevice(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION) {
            // Only the first result is checked. After a denial no BLE scan runs, but classic
            // discovery, started in onCreate, goes on.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scanLeDevice(true);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops only the BLE scan; classic discovery keeps running until onDestroy cancels it.
        scanLeDevice(false);
    }

    private BluetoothAdapter mBluetoothAdapter;
    private LeDeviceListAdapter mLeDeviceListAdapter;

    /**
     * stopLeScan must receive the same callback object that was passed to startLeScan, which is
     * why the callback is kept in a field.
     */
    private void scanLeDevice(final boolean enable) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(FlApplication.sInstance, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (enable) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_connect_devicescan_activity) {
            startConnect();
        }
    }

    /**
     * Resets the shared connection state, and the order matters. The link manager is disconnected
     * first. Then LeProxy is told to drop the link using the current VCIMACADDR, and only after
     * that is the address cleared; clearing it first would pass an empty address. The serial is
     * set to the saved device name and the MCU id to a fixed value. Setting bluetoothConnection to
     * true also stops the receiver from restarting classic discovery.
     */
    private void startConnect() {
        ConnectServer.VCINAME = PreferencesUtil.getNamePreferences(this);
        RunEnvironmentSetting.bluetoothConnection = true;
        CommCache.saveProduct(this, "AllConfig");
        PreferencesUtil.setMcuidPreferences(this, "123456");
        PreferencesUtil.setSerPreferences(this, PreferencesUtil.getNamePreferences(this));
        DeviceControlManager.instance().disconnectDevice();
        ConnectServer.DoConnectSuccess = false;
        LeProxy.getInstance().disconnect(ConnectServer.VCIMACADDR);
        ConnectServer.VCIMACADDR = "";
        sendBroadcast(new Intent("com.SoldeLor.nl100.action.bluetoothRegister"));
        // The classic Bluetooth link reconnects on this one.
        sendBroadcast(new Intent("com.TD.gn.bluetooth.START"));
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(FlApplication.sInstance, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // Shows the inherited dialog on a later turn of the message loop; onDestroy dismisses it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showDialog();
            }
        });
        DeviceControlManager.instance().disconnectDevice();
        if (mBluetoothAdapter != null) {
            try {
                // Stops the BLE scan before connecting. Any exception is only printed, so the
                // selection still goes ahead.
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The position indexes the adapter's device list directly, so it must match the row order
        // currently shown.
        final BluetoothDevice device = mLeDeviceListAdapter.getDevice(position);
        if (device == null) {
            return;
        }

        String address = device.getAddress();
        String name = device.getName();
        // Saving first matters: initData reads these values for the header, and startConnect reads
        // the name for VCINAME and the serial.
        PreferencesUtil.setAddressPreferences(this, address);
        PreferencesUtil.setNamePreferences(this, name);
        initData();
        startConnect();
    }

    /**
     * Only devices that report a name are listed. On Android 12+ without BLUETOOTH_CONNECT, every
     * device is rejected.
     */
    private boolean checkDevice(BluetoothDevice device) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(FlApplication.sInstance, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return !TextUtils.isEmpty(device.getName());
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                    // Adapter changes are posted to the UI thread because its lists back the
                    // ListView and notifyDataSetChanged must run there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (checkDevice(device))
                                mLeDeviceListAdapter.addDevice(device, rssi);
                        }
                    });
                }
            };
    private static final long SCAN_PERIOD = 30000;

    /**
     * Keeps two parallel lists in which index i of LeRssis is the signal strength of device i,
     * sorted strongest first. Every insert and remove must touch both lists at the same index.
     */
    private class LeDeviceListAdapter extends BaseAdapter {
        private ArrayList<BluetoothDevice> mLeDevices = new ArrayList<BluetoothDevice>();
        private ArrayList<Integer> LeRssis = new ArrayList<Integer>();
        private LayoutInflater mInflater;

        public LeDeviceListAdapter() {
            super();
            mInflater = ConnectActivity.this.getLayoutInflater();
        }

        /**
         * A device seen again is moved only when its signal changed by more than 10. For example,
         * last -60 and new -55 is ignored, but new -45 removes the entry and re-inserts it. The
         * insert goes before the first entry it equals or beats: with [-40, -60, -80], a new -70
         * lands at index 2, giving [-40, -60, -70, -80].
         */
        public void addDevice(BluetoothDevice device, int rssi) {
            if (mLeDevices.contains(device)) { // 已经添加过这个设备
                int index = mLeDevices.indexOf(device);
                int lastRssi = LeRssis.get(index); // 上次信号强度
                // 差值过小不刷新
                if (Math.abs(rssi - lastRssi) <= 10) {
                    return;
                }
                // remove(int) removes by position here, not by Integer value, which keeps the two
                // lists aligned.
                LeRssis.remove(index);
                mLeDevices.remove(device);
            }

            if (mLeDevices.size() != 0) {
                boolean inserted = false;
                for (int i = 0; i < mLeDevices.size(); i++) {
                    if (rssi >= LeRssis.get(i)) {
                        mLeDevices.add(i, device);
                        LeRssis.add(i, rssi);
                        inserted = true;
                        break;

                    }
                }
                // 信号最弱的设备放在末尾
                if (!inserted) {
                    mLeDevices.add(device);
                    LeRssis.add(rssi);
                }
            } else {
                mLeDevices.add(device);
                LeRssis.add(rssi);
            }
            notifyDataSetChanged();
        }

        /**
         * Devices from classic discovery are appended at the end, with the lowest signal value so
         * that the two lists stay parallel.
         */
        public void addDevice(BluetoothDevice device) {
            // When the BLE scan later sees a device stored with MIN_VALUE, the difference is far
            // above 10, so the device is moved to its real signal position. For example, -60 minus
            // MIN_VALUE is 2147483588, which still fits in an int.
            if (!mLeDevices.contains(device)) {
                mLeDevices.add(device);
                LeRssis.add(Integer.MIN_VALUE);
                notifyDataSetChanged();
            }
        }

        public BluetoothDevice getDevice(int position) {
            return mLeDevices.get(position);
        }

        public void clear() {
            mLeDevices.clear();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Rows are recycled, and the ViewHolder caches the two text views. On Android 12+ the name
         * is set only when BLUETOOTH_CONNECT is granted.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;

            if (view == null) {
                view = mInflater.inflate(R.layout.item_blescan, null);
                holder = new ViewHolder();
                holder.tvAddress = view
                        .findViewById(R.id.tv_address_item_blescan);
                holder.tvName = view.findViewById(R.id.tv_name_item_blescan);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            BluetoothDevice device = mLeDevices.get(i);
            holder.tvAddress.setText(device.getAddress());
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(FlApplication.sInstance, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
                    holder.tvName.setText(device.getName());
            } else {
                holder.tvName.setText(device.getName());
            }

            return view;
        }
    }

    private int currentRssi = 0;
    private boolean is_old_ble = false;

    static class ViewHolder {
        TextView tvAddress;
        TextView tvName;
    }

    private static final int REQUEST_ENABLE_BT = 1;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 2;

    /**
     * The dialog is always dismissed. When the adapter is null the receiver was never registered,
     * so the method returns before unregistering it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissDialog();
        if (mBluetoothAdapter == null) {
            return;
        }
        unregisterReceiver(mDiscoveryReceiver);
        scanLeDevice(false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(FlApplication.sInstance, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                mBluetoothAdapter.cancelDiscovery();
            }
        } else
            mBluetoothAdapter.cancelDiscovery();
    }

    /**
     * Lives from onCreate to onDestroy. It adds named devices from classic discovery, starts
     * scanning when Bluetooth finishes turning on, and restarts discovery each time it ends.
     */
    private BroadcastReceiver mDiscoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(FlApplication.sInstance, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                LogUtil.it(TAG, "开始扫描...");
            }

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // 每扫描到一个设备，系统都会发送此广播。
                BluetoothDevice btd = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (btd != null) {
                    LogUtil.it(TAG, "device name == " + btd.getName());
                    // Uses the same name filter as the BLE scan. Devices from this path are added
                    // with no signal value and go to the end of the list.
                    if (checkDevice(btd))
                        mLeDeviceListAdapter.addDevice(btd);
                }

            }

            // This is the path by which enabling Bluetooth from the dialog leads to a scan.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                scan();
            }

            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // 扫描结束时，系统会发送此广播。
                LogUtil.it(TAG, "扫描结束.");
                // Restarts discovery so the list keeps filling until startConnect sets
                // bluetoothConnection.
                if (!RunEnvironmentSetting.bluetoothConnection)
                    mBluetoothAdapter.startDiscovery();
            }
        }
    };
}
