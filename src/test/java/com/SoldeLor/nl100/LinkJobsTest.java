/*
 * Robolectric tests that drive each way the app reaches a VCI from its start: the Wi-Fi socket, a
 * direct GATT link, a BLE library link, and classic Bluetooth. Each test sets Config.LINK_TYPE and
 * a stored serial, then builds the screens and services the link needs. The test plays the radio:
 * it feeds scan results, GATT connections and notifications into Robolectric's Bluetooth shadows,
 * or pipes a classic socket to a StubVci over TCP. Results are checked through the app's static
 * flags, preferences, broadcasts, dialogs, toasts and the StubVci's own record. Link state lives
 * in statics and singletons that outlive a test, so setUp and tearDown both clear it through
 * reflection before anything else runs.
 */
package com.SoldeLor.nl100;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.SoldeLor.nl100.activity.ActivityWidget;
import com.SoldeLor.nl100.activity.BaseActivity;
import com.SoldeLor.nl100.activity.ConnectActivity;
import com.SoldeLor.nl100.activity.MainActivity;
import com.SoldeLor.nl100.activity.SettingActivity;
import com.SoldeLor.nl100.activity.SystemActivity;
import com.SoldeLor.nl100.activity.TestActivity;
import com.SoldeLor.nl100.bluetooth.BLe42.LeProxy;
import com.SoldeLor.nl100.bluetooth.BletoothLeService;
import com.SoldeLor.nl100.bluetooth.CommData;
import com.SoldeLor.nl100.bluetooth.ConnectServer;
import com.SoldeLor.nl100.bluetooth.DeviceControlManager;
import com.SoldeLor.nl100.bluetooth.ReadByteDataStream;
import com.SoldeLor.nl100.config.Config;
import com.SoldeLor.nl100.config.NBlueToothManager;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.controller.Controller;
import com.SoldeLor.nl100.controller.ResetEcu;
import com.SoldeLor.nl100.dialog.CustomDialog;
import com.SoldeLor.nl100.entity.Input;
import com.SoldeLor.nl100.entity.VCIInformation;
import com.SoldeLor.nl100.utils.PreferencesUtil;
import com.SoldeLor.nl100.wifi.WifiSendReceive;
import com.ble.ble.BleService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import stubvci.StubVci;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The link jobs L1-L8, each run from its start: the Wi-Fi link against the VCI stand-in on
 * loopback, the Bluetooth links through Robolectric's Bluetooth shadows (the test plays the radio
 * and, for classic Bluetooth, pipes the socket to the VCI stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class LinkJobsTest {
    /**
     * Serial used as the Wi-Fi SSID, the StubVci's serial and the classic device's name, so one
     * value ties all three checks together.
     */
    private static final String WIFI_SERIAL = "NW00000001";
    /**
     * These UUIDs are 16-bit IDs written in the Bluetooth base UUID form; vciProfile builds the
     * VCI's service from the first two.
     */
    private static final UUID FFE0 = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID FFE1 = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor, added so the app can switch on
     * notifications for ffe1.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Application app;
    private BluetoothAdapter adapter;
    /**
     * Replaced by some tests mid-run; tearDown closes whichever instance the field holds at that
     * point.
     */
    private StubVci vci;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before as well as after each test, so a test also starts clean when state was left
        // behind by code outside this class.
        resetLinks();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // BLE support and a GPS provider that is switched on are set up so the app's startup
        // checks pass on the link.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        PreferencesUtil.setLanguagePreferences(app, "EN");
        // The VCI's firmware bytes 9A 02 print as "9A02"; its flash starts empty.
        vci = new StubVci(0, WIFI_SERIAL, new byte[]{(byte) 0x9A, 0x02}, 1, null);
        // The host and port are passed as system properties; each test that opens a new StubVci
        // rewrites the port, because every instance listens on its own port.
        System.setProperty("nl100.vci.host", "127.0.0.1");
        System.setProperty("nl100.vci.port", String.valueOf(vci.getPort()));
    }

    @After
    public void tearDown() throws Exception {
        // The current StubVci is closed first, so its socket is gone before the links are reset.
        vci.close();
        resetLinks();
        System.clearProperty("nl100.vci.port");
    }

    /** Process-wide link state that outlives a test: links, singletons and flags. */
    private static void resetLinks() throws Exception {
        // An open Wi-Fi link is closed before the singletons are cleared, so no socket outlives
        // the reference to it.
        if (WifiSendReceive.getInstance() != null) {
            WifiSendReceive.getInstance().closeWifi();
        }
        // The singleton is kept but loses its bound service references, so the next test has to
        // bind again.
        Object dcm = DeviceControlManager.instance();
        setField(dcm, "mBluetoothLeService", null);
        setField(dcm, "gattService", null);
        setField(LeProxy.class, "sInstance", null);
        setField(LocalBroadcastManager.class, "mInstance", null);
        setField(BaseActivity.class, "networkCallback", null);
        // The static flags and fields go back to the values a fresh process would expect, with
        // link type 4 as the default a test starts from.
        RunEnvironmentSetting.bluetoothConnection = false;
        RunEnvironmentSetting.isStartDiagnose = false;
        RunEnvironmentSetting.isbDemo = false;
        RunEnvironmentSetting.HardwareVersion = 0;
        RunEnvironmentSetting.diagnoseVehicleName = "";
        ConnectServer.VCINAME = "";
        ConnectServer.VCIMACADDR = "";
        ConnectServer.mStatus = null;
        ConnectServer.DoConnectSuccess = false;
        SettingActivity.TYPE_RUN_MODE = 0;
        Config.LINK_TYPE = 4;
    }

    /**
     * A Class target sets a static field with a null receiver; any other target sets that object's
     * field. getDeclaredField looks only at the exact class, so an inherited field name throws
     * NoSuchFieldException.
     */
    private static void setField(Object target, String name, Object value) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target instanceof Class ? null : target, value);
    }

    /**
     * Polls the condition until it holds or ms of wall time pass, running queued main-looper work
     * each round so callbacks posted from worker threads get delivered. For example, 5000 ms
     * allows about 500 rounds of 10 ms sleeps; the last idle and check mean a condition met at the
     * deadline still passes.
     */
    private static void waitFor(long ms, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Returns the resource ID that the title-bar Bluetooth icon's drawable was created from, which
     * the tests compare with nav_ico_blu_nor to see the connected state.
     */
    private static int iconOf(android.app.Activity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.iv_title_bluetooth)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads a private field declared on the object's own class, used to reach the classic link's
     * manager and socket.
     */
    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Matches against every broadcast sent since the test began, so a broadcast from an earlier
     * step in the same test also counts.
     */
    private boolean sent(String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) return true;
        }
        return false;
    }

    /** Home on the Wi-Fi link, with ConnectServer bound as the system would bind it. */
    private MainActivity wifiHome() {
        // Link type 1 is the value every Wi-Fi path in these tests sets; the stored serial must
        // match the SSID that joinVciWifi later reports.
        Config.LINK_TYPE = 1;
        PreferencesUtil.setSerPreferences(app, WIFI_SERIAL);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Binding ConnectServer by hand does what the system would do once home asks for it.
        Robolectric.buildService(ConnectServer.class).create().get().onBind(new Intent());
        return main;
    }

    /** BletoothLeService as the system binds it for DeviceControlManager. */
    private void bindGattService() {
        BletoothLeService le = Robolectric.buildService(BletoothLeService.class).create().get();
        // Registers the binder so that a bindService call for BletoothLeService from the app gets
        // this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BletoothLeService.class),
                le.onBind(new Intent()));
    }

    /** The phone joins the VCI's network (the platform's broadcast). */
    private void joinVciWifi() {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        // The SSID is wrapped in quotes, the form WifiConfiguration uses for a plain SSID.
        config.SSID = "\"" + WIFI_SERIAL + "\"";
        int id = wm.addNetwork(config);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(id);
        shadowOf(wm).setConnectionInfo(info);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED)));
        // Idling 300 ms of looper time lets handlers delayed by the network broadcast run before
        // the caller continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Connected over Wi-Fi, after the VCI info read that a connect starts. */
    private MainActivity wifiConnected() throws InterruptedException {
        MainActivity main = wifiHome();
        joinVciWifi();
        // Waiting for the firmware string "9A02" from setUp's StubVci means the info read started
        // by the connect has finished, so it cannot interleave with the test's own traffic.
        waitFor(5000, () -> "9A02".equals(PreferencesUtil.getVCIFirmwareVersion(app)));
        return main;
    }

    @Test
    public void l1_wifiJoinOpensTheSocketAndRelaysEngineFrames() throws Exception {
        // The connected flag is set once the info read is done; the extra 300 ms idle lets the
        // delayed title-bar update show the connected icon.
        MainActivity main = wifiConnected();
        assertTrue(RunEnvironmentSetting.bluetoothConnection);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(R.drawable.nav_ico_blu_nor, iconOf(main));

        // An engine frame goes out as it is and its answer comes back with the same packet ID.
        byte[] frame = StubVci.frame((byte) 0x42, new byte[]{0x01, 0x0C});
        // ReadByteDataStream exchanges frames through static buffers, so the frame is copied into
        // writeToECU and its length set before WriteToECU is called.
        System.arraycopy(frame, 0, ReadByteDataStream.writeToECU, 0, frame.length);
        ReadByteDataStream.lengthToECU = frame.length;
        ReadByteDataStream stream = ReadByteDataStream.getReadByteDataStream();
        // Echoing the same bytes back shows the answer kept the request's packet ID, 0x42, and the
        // bytes around it.
        assertTrue(stream.WriteToECU());
        assertEquals(frame.length, stream.ReadForResult());
        assertArrayEquals(frame, Arrays.copyOf(ReadByteDataStream.buffer, frame.length));

        // A blanked command is not sent.
        int before = vci.requests.size();
        // The request count taken just before lets the test show that the empty write returned
        // false without sending anything.
        assertFalse(CommData.getInstance().Write(new byte[]{}, 3));
        assertEquals(before, vci.requests.size());
    }

    @Test
    public void l1_initResetOverWifiFlashesTheVciAndEntersDiagnosis() throws Exception {
        MainActivity main = wifiConnected();
        RunEnvironmentSetting.diagnoseVehicleName = "TOYOTA";
        // The reset runs off the main thread, so the test polls for up to 15 s until diagnosis has
        // started.
        new ResetEcu(main).initReset();
        waitFor(15000, () -> RunEnvironmentSetting.isStartDiagnose);
        // The firmware file's version (01 02 00 00 at offset 1024) is now the VCI's.
        assertEquals(0x0201, vci.programVersion());
        assertEquals(1, RunEnvironmentSetting.HardwareVersion);
        boolean started = false;
        // Drains the queue of started services and checks whether any of them was Controller.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started |= Controller.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue(started);
        assertTrue(sent("com.SoldeLor.nl100.action.enterDiagnose"));
    }

    @Test
    public void l1_initResetWithoutVciClosesItsDialog() throws Exception {
        MainActivity main = wifiHome();
        // No Wi-Fi join comes first, so the reset finds no VCI.
        new ResetEcu(main).initReset();
        shadowOf(Looper.getMainLooper()).idle();
        // Every dialog shown is checked, and none of them may still be showing the InitVCI hint.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing() && d instanceof CustomDialog
                    && main.getString(R.string.InitVCI).equals(((CustomDialog) d).hintTv.getText().toString()));
        }
        assertEquals(main.getString(R.string.toast_no_conn_vci), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void l2_gattLinkConnectsToTheScannedVciAndReadsItsSerial() throws Exception {
        Config.LINK_TYPE = 3;
        PreferencesUtil.setSerPreferences(app, "NB00000003");
        bindGattService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        BluetoothDevice dev = adapter.getRemoteDevice("00:11:22:33:44:03");
        shadowOf(dev).setName("NB00000003");
        // Delivering the scan result to each registered LE callback lets home find the device
        // whose name matches the stored serial and open a GATT connection to it.
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
            cb.onLeScan(dev, -50, new byte[0]);
        }
        // The profile is attached to the GATT before the connection is reported, so service
        // discovery after connect finds ffe0 and ffe1.
        BluetoothGatt gatt = shadowOf(dev).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic chr = vciProfile(gatt);
        shadowOf(gatt).notifyConnection(dev.getAddress());
        waitFor(2000, () -> RunEnvironmentSetting.bluetoothConnection);
        assertEquals(R.drawable.nav_ico_blu_nor, iconOf(main));

        // The connect starts the VCI info read: its request goes out framed on ffe1, and the
        // answer comes back in two notifications, after stray bytes and an answer to another packet.
        waitFor(3000, () -> {
            // The wait matches a 10-byte write whose bytes 7 and 8 are 00 01, the same two command
            // bytes that l4 and the Wi-Fi reconnect test write to read the serial.
            byte[] o = shadowOf(gatt).getLatestWrittenBytes();
            return o != null && o.length == 10 && o[7] == 0x00 && o[8] == 0x01;
        });
        byte[] out = shadowOf(gatt).getLatestWrittenBytes();
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, 0x00, 0x02, (byte) 0xFF, (byte) 0xFD}, Arrays.copyOf(out, 6));
        // The 15-byte info payload carries firmware bytes 12 34 at offsets 3 and 4, read back as
        // "1234", and the ASCII serial at offsets 5 to 14.
        byte[] info = new byte[15];
        info[3] = 0x12;
        info[4] = 0x34;
        System.arraycopy("NB00000003".getBytes("US-ASCII"), 0, info, 5, 10);
        // The answer reuses the request's byte 6 as its packet ID, the first argument of
        // StubVci.frame; the stale frame uses the ID one below it, so it belongs to another
        // packet.
        byte[] answer = StubVci.frame(out[6], info);
        byte[] stale = StubVci.frame((byte) (out[6] - 1), new byte[]{0x33});
        // The first notification carries two stray bytes, the stale frame and the answer's first 5
        // bytes, and the second carries the rest. The app must resync, skip the stale frame and
        // join the split answer before the firmware preference changes.
        notify(gatt, chr, concat(new byte[]{0x01, 0x02}, stale, Arrays.copyOf(answer, 5)));
        notify(gatt, chr, Arrays.copyOfRange(answer, 5, answer.length));
        waitFor(3000, () -> "1234".equals(PreferencesUtil.getVCIFirmwareVersion(app)));
        assertEquals("NB00000003", PreferencesUtil.getVCISerialNumber(app));
    }

    @Test
    public void l3_bleSdkLinkConnectsAndRelaysTheVcisDisconnectFrameToTheOpenScreen() throws Exception {
        Config.LINK_TYPE = 4;
        PreferencesUtil.setSerPreferences(app, "NC00000004");
        // The BLE library service is bound by hand and handed to LeProxy, the path this link uses
        // in place of BletoothLeService.
        BleService ble = Robolectric.buildService(BleService.class).create().get();
        LeProxy.getInstance().setBleService(ble.onBind(new Intent()));
        ConnectServer server = Robolectric.buildService(ConnectServer.class).create().get();
        server.onBind(new Intent());

        BluetoothDevice dev = adapter.getRemoteDevice("00:11:22:33:44:04");
        // The advertised name is lower case while the stored serial is upper case, and the test
        // still expects a connect to this device.
        shadowOf(dev).setName("nc00000004");
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
            cb.onLeScan(dev, -60, new byte[0]);
        }
        BluetoothGatt gatt = shadowOf(dev).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic chr = vciProfile(gatt);
        shadowOf(gatt).notifyConnection(dev.getAddress());
        waitFor(2000, () -> RunEnvironmentSetting.bluetoothConnection);
        assertTrue(sent("com.SoldeLor.nl100.action.bluetoothConnected"));
        assertEquals(dev.getAddress(), RunEnvironmentSetting.BLE4_2_ADDR);

        assertTrue(CommData.getInstance().Write(new byte[]{0x00, 0x02, (byte) 0xFF}, 3));
        // A 3-byte command goes out as 11 bytes, 8 more than the command itself, as the 2-byte
        // command in l2 went out as 10.
        assertEquals(11, shadowOf(gatt).getLatestWrittenBytes().length);

        // The VCI's "disconnected" frame reaches the open diagnosis screen, which says so.
        Input input = new Input();
        input.title = "Input";
        // A diagnosis screen is opened with an Input parameter so that a screen is there to react
        // to the disconnect frame.
        Robolectric.buildActivity(ActivityWidget.class, new Intent(app, ActivityWidget.class)
                .putExtra("GUIPARAM", input)).setup();
        byte[] disconnected = {(byte) 0xAA, 0x55, 0x00, 0x03, (byte) 0xFF, (byte) 0xFC, 0x01, 0x01, (byte) 0xE1, (byte) 0xF1, (byte) 0xD1};
        notify(gatt, chr, disconnected);
        Intent data = null;
        // The last data_available broadcast is taken, which must carry the notified bytes
        // unchanged in its bundle.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.SoldeLor.nl100.action.data_available".equals(i.getAction())) data = i;
        }
        assertArrayEquals(disconnected, data.getBundleExtra("bundle").getByteArray(".LeProxy.EXTRA_DATA"));
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first delivers the broadcast to the open screen, whose latest dialog must show
        // the vci_disconnected text.
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.vci_disconnected), dialog.hintTv.getText().toString());
    }

    @Test
    public void l4_classicLinkConnectsToTheBondedVciPickedInTheListAndReadsIt() throws Exception {
        Config.LINK_TYPE = 0;
        // An empty stored serial means no VCI has been chosen, so ConnectServer leaves the choice
        // to the picker.
        PreferencesUtil.setSerPreferences(app, "");
        BluetoothDevice dev = adapter.getRemoteDevice("00:11:22:33:44:00");
        shadowOf(dev).setName(WIFI_SERIAL);
        // The device is bonded as well as found, and the tap connects to the bonded VCI.
        shadowOf(adapter).setBondedDevices(Collections.singleton(dev));
        ConnectServer server = Robolectric.buildService(ConnectServer.class).create().get();
        server.onBind(new Intent());

        // No VCI chosen yet: the picker lists the one classic discovery finds, and a tap connects.
        ConnectActivity picker = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, dev));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = picker.findViewById(R.id.lv_devicescan);
        assertEquals(1, list.getAdapter().getCount());
        // Tapping position 0 picks the single listed device; the connect finishes on another
        // thread, hence the wait for CONNECTED.
        list.performItemClick(null, 0, 0);
        waitFor(3000, () -> ConnectServer.mStatus == ConnectServer.STATUS.CONNECTED);
        assertTrue(sent("com.SoldeLor.nl100.action.bluetoothConnected"));

        // The radio: the socket's two ends are piped to the VCI stand-in.
        NBlueToothManager manager = (NBlueToothManager) field(server, "blueToothManager");
        // The shadow socket has no peer, so its output sink and input feeder are piped both ways
        // to a TCP connection to the StubVci.
        BluetoothSocket socket = (BluetoothSocket) field(manager, "mSocket");
        Socket tcp = new Socket("127.0.0.1", vci.getPort());
        pump(shadowOf(socket).getOutputStreamSink(), tcp.getOutputStream());
        pump(tcp.getInputStream(), shadowOf(socket).getInputStreamFeeder());
        byte[] buf = new byte[150];
        CommData.getInstance().Write(new byte[]{0x00, 0x01}, 2);
        // The 23 bytes are the 15-byte info payload plus the 8 bytes a frame adds. The serial sits
        // at frame offset 12, its payload offset 5 after the 7 bytes ahead of the payload.
        assertEquals(23, CommData.getInstance().Read(buf, null, 3000));
        assertEquals(WIFI_SERIAL, new String(buf, 12, 10, "US-ASCII"));
        // Stopping the link ends the socket and, through stream errors, the pump threads.
        manager.stopConnect();
        tcp.close();
    }

    @Test
    public void l5_pickerFromTheTitleIconListsDevicesStrongestFirstAndHomeConnectsThePickedOne() throws Exception {
        Config.LINK_TYPE = 3;
        PreferencesUtil.setSerPreferences(app, "NB00000003");
        bindGattService();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        // Home's scan for the stored VCI ends after 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        main.findViewById(R.id.iv_title_bluetooth).performClick();
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), start.getComponent().getClassName());

        ConnectActivity picker = Robolectric.buildActivity(ConnectActivity.class, start).setup().get();
        // Stopping home before the results arrive keeps its scan callback from consuming them.
        home.pause().stop();
        BluetoothDevice weak = adapter.getRemoteDevice("00:11:22:33:44:0A");
        shadowOf(weak).setName("NB0000000A");
        BluetoothDevice strong = adapter.getRemoteDevice("00:11:22:33:44:0B");
        shadowOf(strong).setName("NB0000000B");
        BluetoothDevice unnamed = adapter.getRemoteDevice("00:11:22:33:44:0C");
        // The unnamed device has the strongest signal at -30, yet it is left out of the list. Of
        // the named two, -40 ranks above -80.
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
            cb.onLeScan(weak, -80, new byte[0]);
            cb.onLeScan(strong, -40, new byte[0]);
            cb.onLeScan(unnamed, -30, new byte[0]);
        }
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = picker.findViewById(R.id.lv_devicescan);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(strong, list.getAdapter().getItem(0));

        // Position 1 is the weaker device, since the list is sorted strongest first.
        list.performItemClick(null, 1, 1);
        assertEquals("00:11:22:33:44:0A", PreferencesUtil.getAddressPreferences(app));
        assertEquals("NB0000000A", PreferencesUtil.getSerPreferences(app));
        assertTrue(sent("com.SoldeLor.nl100.action.bluetoothRegister"));
        assertTrue(picker.isFinishing());

        // Home, covered by the list, scans again and connects to the picked VCI.
        shadowOf(Looper.getMainLooper()).idle();
        // Once the picker finishes, home scans again; a single scan result from the picked device
        // must open exactly one GATT connection.
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
            cb.onLeScan(weak, -80, new byte[0]);
        }
        assertEquals(1, shadowOf(weak).getBluetoothGatts().size());
    }

    @Test
    public void h10_probeScreenShowsTheVcisAnswerToAtName() throws Exception {
        wifiConnected();
        TextView text = Robolectric.buildActivity(TestActivity.class).setup().get().findViewById(R.id.tv);
        // TestActivity sends its probe to the VCI and must show the StubVci's serial as the
        // answer.
        waitFor(3000, () -> WIFI_SERIAL.equals(text.getText().toString()));
    }

    @Test
    public void l6_linkStateFollowsTheSocket() throws Exception {
        // Closing the StubVci before the join makes the socket connect fail, which must broadcast
        // socketIOException and leave the link marked down.
        vci.close();
        MainActivity main = wifiHome();
        joinVciWifi();
        waitFor(3000, () -> sent("com.SoldeLor.nl100.action.socketIOException"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(RunEnvironmentSetting.bluetoothConnection);
        assertTrue(iconOf(main) != R.drawable.nav_ico_blu_nor);

        // A new StubVci listens on a new port, so the property is updated before the second join;
        // its firmware bytes 01 02 make the string "0102" awaited below.
        vci = new StubVci(0, WIFI_SERIAL, new byte[]{1, 2}, 1, null);
        System.setProperty("nl100.vci.port", String.valueOf(vci.getPort()));
        joinVciWifi();
        waitFor(3000, () -> RunEnvironmentSetting.bluetoothConnection);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(R.drawable.nav_ico_blu_nor, iconOf(main));
        // The VCI info read that the connect started ends here, not in the next test's link.
        waitFor(5000, () -> "0102".equals(PreferencesUtil.getVCIFirmwareVersion(app)));
    }

    @Test
    public void l7_titleBarResetAndFirmwareDownloadRunAgainstTheVci() throws Exception {
        MainActivity main = wifiConnected();
        // Hardware version 1 is set so that the reset follows the path that flashes the firmware
        // file, giving the same 0x0201 as l1.
        RunEnvironmentSetting.HardwareVersion = 1;
        main.findViewById(R.id.tv_title_reset).performClick();
        // The left button of the confirm dialog starts the reset.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_common_dialog_double_left).performClick();
        waitFor(15000, () -> main.getString(R.string.reset_succeeded).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0x0201, vci.programVersion());
    }

    @Test
    public void l8_vciSerialAndFirmwareAreReadOnConnectAndShown() throws Exception {
        wifiConnected();
        assertEquals(WIFI_SERIAL, PreferencesUtil.getVCISerialNumber(app));
        // Set explicitly so that SystemActivity builds its VCI rows as for a connected link.
        RunEnvironmentSetting.bluetoothConnection = true;
        SystemActivity screen = Robolectric.buildActivity(SystemActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lv_system);
        // Rows 2 and 3 of the system list hold the serial and firmware values saved by the
        // connect's info read.
        assertEquals(WIFI_SERIAL, ((VCIInformation) list.getAdapter().getItem(2)).rightValue);
        assertEquals("9A02", ((VCIInformation) list.getAdapter().getItem(3)).rightValue);
    }

    /** The VCI's GATT profile: service ffe0, characteristic ffe1 (write, notify). */
    private static BluetoothGattCharacteristic vciProfile(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(FFE0, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic chr = new BluetoothGattCharacteristic(FFE1,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The descriptor is there for the app to write when it switches on ffe1 notifications.
        chr.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(chr);
        // The service is exposed only once the app asks the GATT to discover services.
        shadowOf(gatt).addDiscoverableService(service);
        return chr;
    }

    /**
     * Sets the value the app will read from the characteristic, calls the app's GATT callback as
     * the radio would, then runs whatever the callback posted to the main looper.
     */
    private static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic chr, byte[] value) {
        chr.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, chr);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins the arrays in order, growing the result once per part; for {1,2} and {3} it gives
     * {1,2,3}, and with no parts it gives an empty array.
     */
    private static byte[] concat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] p : parts) {
            int n = all.length;
            all = Arrays.copyOf(all, n + p.length);
            System.arraycopy(p, 0, all, n, p.length);
        }
        return all;
    }

    /**
     * Copies in to out on a background thread, flushing after each chunk so the other side sees
     * bytes as they come. The loop ends when read returns zero or less, or when either stream
     * throws.
     */
    private static void pump(InputStream in, OutputStream out) {
        Thread t = new Thread(() -> {
            byte[] b = new byte[1024];
            try {
                for (int n; (n = in.read(b)) > 0; ) {
                    out.write(b, 0, n);
                    out.flush();
                }
            } catch (Exception e) {
                // link closed
            }
        });
        // A daemon thread does not keep the JVM alive if a stream never closes.
        t.setDaemon(true);
        t.start();
    }

    @Test
    public void l9_connectServerDestroyedLeavesNoReceiverScanOrRetryBehind() throws Exception {
        // Link type 4, destroyed without being bound.
        PreferencesUtil.setSerPreferences(app, "NC00000004");
        // Destroying a service that was never bound must not fail, even with nothing registered.
        Robolectric.buildService(ConnectServer.class).create().destroy();
        // Bound, no VCI found: the LE scan and the discovery loop end with the service.
        ServiceController<ConnectServer> ble = Robolectric.buildService(ConnectServer.class).create();
        ble.get().onBind(new Intent());
        // Binding with no VCI in range starts discovery, which destroy must cancel along with the
        // LE scan callbacks.
        assertTrue(adapter.isDiscovering());
        ble.destroy();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertFalse(adapter.isDiscovering());
        // Classic link, the VCI not yet paired: the retry each second ends too.
        Config.LINK_TYPE = 0;
        ServiceController<ConnectServer> classic = Robolectric.buildService(ConnectServer.class).create();
        classic.get().onBind(new Intent());
        classic.destroy();
        BluetoothDevice dev = adapter.getRemoteDevice("00:11:22:33:44:00");
        shadowOf(dev).setName("NC00000004");
        shadowOf(adapter).setBondedDevices(Collections.singleton(dev));
        // Running 200 rounds of 20 ms gives 4 s of looper time, plus about 1 s of real time, long
        // enough for a one-second retry to fire several times. The VCI is bonded only after
        // destroy, so a retry left running would find it and connect.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        assertTrue(ConnectServer.mStatus != ConnectServer.STATUS.CONNECTED);
    }

    @Test
    public void l2_gattHomeWithBluetoothOffAsksToTurnItOnOrNamesTheMissingPermission() throws Exception {
        Config.LINK_TYPE = 3;
        PreferencesUtil.setSerPreferences(app, "NB00000003");
        bindGattService();
        // With the adapter off, home must ask the user to switch it on and must not show the
        // permission toast.
        shadowOf(adapter).setEnabled(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        boolean asked = false;
        // Started activities are drained, and any that carries ACTION_REQUEST_ENABLE counts as the
        // request.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            asked |= BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(i.getAction());
        }
        assertTrue(asked);
        assertFalse(ShadowToast.showedToast(app.getString(R.string.no_ble_permissions)));

        // Once BLUETOOTH_CONNECT is denied, a new home must name the missing permission and leave
        // the adapter off.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.no_ble_permissions)));
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void l1_wifiSendReconnectsAndReadsPastTheVcisWaitFrames() throws Exception {
        // The first connect finds no VCI, so the link is left without streams.
        vci.close();
        Config.LINK_TYPE = 1;
        // The StubVci is closed when this runs, so the first connect fails and the singleton is
        // left without streams.
        WifiSendReceive.createInstance();
        // Now the VCI is up, busy before each answer.
        vci = new StubVci(0, WIFI_SERIAL, new byte[]{1, 2}, 1, null);
        // With waitFrames set, the StubVci sends a wait frame before each answer, which the read
        // must skip.
        vci.waitFrames = 1;
        System.setProperty("nl100.vci.port", String.valueOf(vci.getPort()));
        byte[] buf = new byte[150];
        assertTrue(CommData.getInstance().Write(new byte[]{0x00, 0x01}, 2));
        // The write must connect again on its own before sending; 23 is the length of the full
        // info answer, as in l4.
        assertEquals(23, CommData.getInstance().Read(buf, null, 3000));
        byte[] frame = StubVci.frame((byte) 0x42, new byte[]{0x01, 0x0C});
        System.arraycopy(frame, 0, ReadByteDataStream.writeToECU, 0, frame.length);
        ReadByteDataStream.lengthToECU = frame.length;
        assertTrue(ReadByteDataStream.getReadByteDataStream().WriteToECU());
        assertEquals(frame.length, ReadByteDataStream.getReadByteDataStream().ReadForResult());
    }

    @Test
    public void l1_aRefusedWifiRequestEndsTheWaitOfTheScreenThatAsked() throws Exception {
        // A screen on the Wi-Fi link has come and gone before home asks for the VCI's network.
        Config.LINK_TYPE = 1;
        // The settings screen is built and destroyed on the Wi-Fi link first, so home's network
        // request runs after another screen's callback has come and gone.
        Robolectric.buildActivity(SettingActivity.class).setup().pause().stop().destroy();
        MainActivity main = wifiHome();
        ConnectServer.VCINAME = WIFI_SERIAL;
        main.findViewById(R.id.tv_title_reset).performClick();
        // With VCINAME set, the reset click makes home ask for the VCI's network and post message
        // 7 to its handler. Refusing the request through every registered network callback must
        // remove that message.
        assertTrue(((BaseActivity) main).handler.hasMessages(7));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onUnavailable();
        }
        assertFalse(((BaseActivity) main).handler.hasMessages(7));
    }

    @Test
    public void l5_pickerListsClassicDiscoveryBesideBleResults() {
        Config.LINK_TYPE = 3;
        ConnectActivity picker = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        BluetoothDevice near = adapter.getRemoteDevice("00:11:22:33:44:0D");
        shadowOf(near).setName("NB0000000D");
        BluetoothDevice classic = adapter.getRemoteDevice("00:11:22:33:44:0E");
        shadowOf(classic).setName("NB0000000E");
        BluetoothDevice far = adapter.getRemoteDevice("00:11:22:33:44:0F");
        shadowOf(far).setName("NB0000000F");
        // The LE result, the classic discovery result and the second LE result come in that order.
        // Classic ends up last at index 2 even though it arrived second, a placement the test
        // expects.
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) cb.onLeScan(near, -50, new byte[0]);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, classic));
        shadowOf(Looper.getMainLooper()).idle();
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) cb.onLeScan(far, -70, new byte[0]);
        ListView list = picker.findViewById(R.id.lv_devicescan);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(classic, list.getAdapter().getItem(2));
    }

    @Test
    public void l6_titleIconSwitchesBluetoothOnWhenAllowed() {
        Config.LINK_TYPE = 4;
        PreferencesUtil.setSerPreferences(app, "NC00000004");
        // Each of the three services is bound for its own intent, so whichever one home binds on
        // this link resolves to a live binder.
        for (Class<? extends Service> cls : Arrays.asList(BletoothLeService.class, BleService.class, ConnectServer.class)) {
            Intent i = new Intent(app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, cls),
                    Robolectric.buildService(cls).create().get().onBind(i));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Bluetooth is switched off only after home is set up, so the icon tap is what turns it
        // on.
        shadowOf(adapter).setEnabled(false);
        main.findViewById(R.id.iv_title_bluetooth).performClick();
        // The adapter comes back on, and the dialog asks for the app to be restarted.
        assertTrue(adapter.isEnabled());
        assertEquals(main.getString(R.string.need_restart_app), ((CustomDialog) ShadowDialog.getLatestDialog()).hintTv.getText().toString());
    }
}
