/*
 * Drives the app's diagnosis flows end to end under Robolectric, from a tap on the installed
 * vehicle through menus, trouble codes, live data, input, progress, quick scan and exit. The test
 * plays the system itself: pump advances the main looper in 10 ms steps, settle destroys finishing
 * screens and resumes the one below, and show turns each started intent into an ActivityController
 * on a private stack. setUp copies the vehicle packs into the app's root folder and resets the
 * static settings that tests change. Tests that need the link call connectVci, which starts a
 * StubVci server on localhost and opens the Wi-Fi link to it; tearDown closes both. Assertions
 * read the screens through texts and rows, and read the bytes the VCI received through vciGot.
 */
package com.SoldeLor.nl100;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.SoldeLor.nl100.activity.ActivityProgressBar;
import com.SoldeLor.nl100.activity.ActivityWidget;
import com.SoldeLor.nl100.activity.DTCActivity;
import com.SoldeLor.nl100.activity.DTCNetWorkActivity;
import com.SoldeLor.nl100.activity.DataStreamActivity;
import com.SoldeLor.nl100.activity.DisplayPictureActivity;
import com.SoldeLor.nl100.activity.FeedbackActivity;
import com.SoldeLor.nl100.activity.ECUInfoActivity;
import com.SoldeLor.nl100.activity.MainActivity;
import com.SoldeLor.nl100.activity.MenuActivity;
import com.SoldeLor.nl100.activity.MultiSelectActivity;
import com.SoldeLor.nl100.activity.NewQuickScanActivity;
import com.SoldeLor.nl100.activity.SettingActivity;
import com.SoldeLor.nl100.activity.SystemActivity;
import com.SoldeLor.nl100.adapter.DataStreamAdapter;
import com.SoldeLor.nl100.bluetooth.BletoothLeService;
import com.SoldeLor.nl100.bluetooth.ConnectServer;
import com.SoldeLor.nl100.config.ActivityIdentify;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.config.CommCache;
import com.SoldeLor.nl100.config.Config;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.controller.Controller;
import com.SoldeLor.nl100.dialog.JieXianTuDialog;
import com.SoldeLor.nl100.entity.DTCQuery;
import com.SoldeLor.nl100.entity.DataStream;
import com.SoldeLor.nl100.entity.Input;
import com.SoldeLor.nl100.entity.MenuWare;
import com.SoldeLor.nl100.entity.MultiSelect;
import com.SoldeLor.nl100.entity.VCIInformation;
import com.SoldeLor.nl100.entity.base.BaseQuickScan;
import com.SoldeLor.nl100.utils.AppFileUtil;
import com.SoldeLor.nl100.utils.MenuListPath;
import com.SoldeLor.nl100.utils.PreferencesUtil;
import com.SoldeLor.nl100.wifi.WifiSendReceive;
import com.ble.ble.BleService;
import com.TD.Model.Diagnose;

import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubvci.StubVci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The diagnosis jobs D1-D7, each run from a tap on an installed vehicle: the engine stand-in
 * drives the app's Controller, and the screens it opens are started here as the system would
 * (singleTop and CLEAR_TOP intents go to the open instance, finished screens are destroyed).
 */
@RunWith(RobolectricTestRunner.class)
public class DiagJobsTest {
    /**
     * The Robolectric application, fetched again in each setUp; its shadow holds the granted
     * permissions, started activities and services, and sent broadcasts that the tests inspect.
     */
    private Application app;
    /**
     * The back stack as this test keeps it, bottom first, so top() is the last element; show,
     * settle, vehicleGrid and two d2 tests change it.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The Controller built from the start intent the app sends; d7 checks through it that the
     * service stopped itself, then destroys it.
     */
    private ServiceController<Controller> service;
    /**
     * Null unless connectVci ran, and tearDown closes the link only in that case.
     */
    private StubVci vci;

    @Before
    public void setUp() throws IOException {
        // Tests share static state, so each run re-reads the application and resets that state
        // below rather than relying on test order.
        app = RuntimeEnvironment.getApplication();
        // With these granted, the app's permission checks succeed without any system prompt.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The assertions compare English menu and row texts, so the language preference is fixed
        // to EN.
        PreferencesUtil.setLanguagePreferences(app, "EN");
        // The vehicle as the store unpacks it, and the base data with the menus.
        install("TOYOTA");
        // Both packs are copied into the same root folder, and later files replace earlier ones
        // with the same path.
        install("BASIC");
        CommCache.saveConfig(app, "{\"config\":[5]}");
        // Tests that never call connectVci keep run mode 1;
        // d1_inDemoModeATapOpensTheVehicleMenuWithoutVci relies on it to reach the menu without a
        // VCI, while connectVci and tearDown set 0.
        SettingActivity.setRunMode(1);
        // d1 expects this flag to turn true on a tap and d7 expects it to return to false on exit,
        // so it starts false in each test.
        RunEnvironmentSetting.isStartDiagnose = false;
        // d5 replaces this with 0 before it opens live data, since its assertion expects °F.
        CommCache.saveUnitType(app, 1);
        // Clears the menu parameter that a previous test may have left in this static.
        MenuActivity.setGUIParam(null);
        // The menu path is a singleton; d3 compares it with "Toyota > Engine", which leftover
        // entries would break.
        MenuListPath.getInstance().removeMenuPathData();
    }

    @After
    public void tearDown() throws IOException {
        // Undoes the run mode of connectVci or setUp and the start flag, whether or not a VCI was
        // used.
        SettingActivity.setRunMode(0);
        RunEnvironmentSetting.isStartDiagnose = false;
        // Only connectVci sets vci, so the link and the server are closed only when they were
        // opened.
        if (vci != null) {
            if (WifiSendReceive.getInstance() != null) {
                // The app's side of the link is closed before the server it talks to.
                WifiSendReceive.getInstance().closeWifi();
            }
            vci.close();
            // Restores the link type that connectVci replaced with 1.
            Config.LINK_TYPE = 4;
            // connectVci waits on this flag, so clearing it keeps the next test from starting as
            // if linked.
            RunEnvironmentSetting.bluetoothConnection = false;
        }
    }

    /** The VCI stand-in on this machine, linked over Wi-Fi (as ConnectWifi opens it), its flash up to date. */
    private void connectVci() throws Exception {
        // StubVci is given the bytes of the app's own link_wifi.bin asset as its firmware.
        byte[] firmware = Files.readAllBytes(new File("src/main/assets/link/link_wifi.bin").toPath());
        vci = new StubVci(0, "NW00000001", new byte[]{1, 2}, 1, firmware);
        System.setProperty("nl100.vci.host", "127.0.0.1");
        System.setProperty("nl100.vci.port", String.valueOf(vci.getPort()));
        Config.LINK_TYPE = 1;
        // Mode 0 replaces the 1 from setUp for tests that talk to the VCI.
        SettingActivity.setRunMode(0);
        // Opens the link in the same way ConnectWifi.run does.
        WifiSendReceive.createInstance();
        // Fails with the timeout message unless the connection flag turns true within pump's
        // rounds.
        pump(() -> RunEnvironmentSetting.bluetoothConnection);
    }

    /**
     * Each recorded request is written as uppercase hex pairs separated by spaces and compared
     * whole, not as a prefix: the bytes 0x19 0x02 0x0D give "19 02 0D", which a longer request
     * starting the same way would not match.
     */
    private boolean vciGot(String hex) {
        // The scan runs under the list's own lock, so a request recorded during the loop cannot
        // disturb it.
        synchronized (vci.requests) {
            for (byte[] r : vci.requests) {
                StringBuilder sb = new StringBuilder();
                for (byte b : r) {
                    sb.append(String.format("%02X ", b));
                }
                // The trim removes the space left after the last byte.
                if (sb.toString().trim().equals(hex)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Mirrors the tree under stubs/server/data/packs/<pack> into the app's root folder: every
     * directory is created, but only files whose path contains "Diagnosis" are copied, so a file
     * at <pack>/a/Diagnosis/b lands at <root>/a/Diagnosis/b.
     */
    private void install(String pack) throws IOException {
        Path from = new File("stubs/server/data/packs/" + pack).toPath();
        Path to = new File(AppFilePath.getPath(AppFilePath.ROOT_HUMZOR)).toPath();
        // The walk holds open directory handles, so the stream is closed by try-with-resources.
        try (Stream<Path> files = Files.walk(from)) {
            // A plain loop over the stream's iterator, rather than forEach, lets the IOException
            // from copy propagate out of install.
            for (Path f : (Iterable<Path>) files::iterator) {
                // The walk yields the pack folder itself first; it relativizes to an empty path,
                // which resolves to the root, so the root folder is created too.
                Path target = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(target);
                } else if (f.toString().contains("Diagnosis")) {
                    // REPLACE_EXISTING lets a later test copy over files an earlier test deleted
                    // or rewrote, as d2 does with Data_EN.bin.
                    Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    // ------------------------------------------------------------------ the system's part

    /** Runs the main looper (its clock as the real one), starts the screens the app starts and drops finished ones. */
    private void pump(BooleanSupplier done) throws InterruptedException {
        // At most 1500 rounds of 10 ms looper time plus 10 ms real sleep, so a condition gets
        // about 15 s of looper time before the test fails; a condition already true returns at
        // once without idling.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Settling after each idle puts screens started during that idle on the stack before
            // the condition is checked again.
            settle();
            // The real sleep lets work on other threads, such as the link and the engine, move on
            // between looper steps.
            Thread.sleep(10);
        }
        // The failure message names the screen in front, which shows where the flow stopped.
        assertTrue("timed out, front: " + top(), done.getAsBoolean());
    }

    private void settle() {
        // Walks from the top down, so removing index i leaves the lower indices still to be
        // visited valid.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                // A finished screen goes through pause, stop and destroy, in the order the system
                // uses.
                stack.remove(i).pause().stop().destroy();
                if (wasTop && !stack.isEmpty()) {
                    // Only when the removed screen was on top does the new top come back through
                    // restart and resume: with [Main, Menu, DTC] and DTC finishing, Menu is
                    // resumed, but a finishing Menu under DTC is only removed.
                    stack.get(stack.size() - 1).restart().resume();
                }
            }
        }
        Intent next;
        // Drains every activity start recorded since the last call, in order, so several starts in
        // one step all reach the stack.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            show(next);
        }
    }

    private void show(Intent intent) {
        try {
            // An intent without a component is shown only when its action ends with ".NexzGOOGLE";
            // any other implicit intent is dropped.
            if (intent.getComponent() == null && !intent.getAction().endsWith(".NexzGOOGLE")) {
                return; // a system screen
            }
            // An implicit intent's action, minus that suffix, is the activity's class name.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : intent.getAction().replace(".NexzGOOGLE", "");
            // A name that is not an Activity fails here and is rethrown as IllegalStateException
            // below.
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            // The launch mode comes from the manifest entry of the class.
            ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0);
            // A singleTask screen is treated like a CLEAR_TOP start: an existing instance at any
            // depth takes the intent.
            boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                    || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
            // Looks for an existing instance from the top down: clear-top matches at any depth,
            // singleTop only when that instance is on top.
            for (int i = stack.size() - 1; i >= 0; i--) {
                boolean onTop = i == stack.size() - 1;
                if (stack.get(i).get().getClass() == cls && (clearTop
                        || (onTop && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP))) {
                    // Every screen above the match is destroyed: with [Main, Menu, DTC] and a
                    // CLEAR_TOP start of Menu, DTC goes and Menu stays.
                    while (stack.size() > i + 1) {
                        stack.remove(stack.size() - 1).pause().stop().destroy();
                    }
                    // The existing instance gets the intent through onNewIntent and is resumed
                    // instead of being created again.
                    stack.get(i).newIntent(intent).resume();
                    return;
                }
            }
            if (!stack.isEmpty()) {
                // A new screen covers the current top, which is paused and stopped first.
                stack.get(stack.size() - 1).pause().stop();
            }
            // setup runs the new screen through create, start and resume with the intent attached.
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (Exception e) {
            // Checked lookup failures, such as an unknown class or a missing manifest entry,
            // become unchecked so that settle and pump can call show.
            throw new IllegalStateException(e);
        }
    }

    private Activity top() {
        // Null on an empty stack; pump's message and the instanceof checks accept that.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private <T extends Activity> T front(Class<T> cls) throws InterruptedException {
        // Waits until the top is an instance of cls, so a subclass also counts.
        pump(() -> cls.isInstance(top()));
        return cls.cast(top());
    }

    /** The dialog in front (a message box of the engine). */
    private Dialog box(String text) throws InterruptedException {
        // Only the latest dialog is checked, so an earlier dialog that showed the text, or one now
        // hidden, does not count.
        pump(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return ShadowDialog.getLatestDialog();
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // A view that is INVISIBLE or GONE contributes nothing, and neither do any of its
        // children.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            // Buttons and edit fields are TextViews too, so their texts are included, each
            // followed by a newline.
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            // Depth-first, in child order, so texts appear in layout order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** All rows of a list, as their texts. */
    private static String rows(ListView lv) {
        // Each row is built fresh through getView with no recycled view, so every adapter item
        // counts, including rows that are not laid out on screen.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            // Newlines become spaces and every row ends with '|': a row with "Engine" and "Wiring"
            // gives "Engine Wiring |".
            sb.append(texts(row).replace('\n', ' ')).append('|');
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ the user's part

    /** The link services that home binds, bound as the system binds them. */
    private void bindLinkServices() {
        // Each of the three services is created for real and its onBind binder is registered for
        // the matching intent, so the app's bindService calls from home get connected.
        for (Class<? extends Service> cls : Arrays.asList(BletoothLeService.class, BleService.class, ConnectServer.class)) {
            Intent intent = new Intent(app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                    Robolectric.buildService(cls).create().get().onBind(intent));
        }
    }

    /** Home's vehicle page, once it shows the installed vehicle. */
    private GridView vehicleGrid() throws InterruptedException {
        // Home is pushed only when it is not already in front, and the link services are bound
        // first.
        if (!(top() instanceof MainActivity)) {
            // with the link services bound as the system binds them
            bindLinkServices();
            stack.add(Robolectric.buildActivity(MainActivity.class).setup());
        }
        // Waits until the vehicle grid has an adapter with at least one vehicle.
        pump(() -> {
            GridView gv = top().findViewById(R.id.gv_maintenance_fragment);
            return gv != null && gv.getAdapter() != null && gv.getAdapter().getCount() > 0;
        });
        return top().findViewById(R.id.gv_maintenance_fragment);
    }

    /** Home, the vehicle page, a tap on the installed vehicle: the diagnosis starts. */
    private MenuActivity tapVehicle() throws InterruptedException {
        GridView gv = vehicleGrid();
        // Taps the first vehicle in the grid.
        gv.performItemClick(gv.getAdapter().getView(0, null, gv), 0, 0);
        // A one-element array holds the found intent because the lambda cannot assign a local.
        Intent[] started = new Intent[1];
        pump(() -> {
            // Each call takes the next recorded service start, so starts for other services are
            // consumed and skipped until the Controller's appears.
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && Controller.class.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        // The Controller is created from the app's own start intent and started with flags 0 and
        // start id 1.
        service = Robolectric.buildService(Controller.class, started[0]).create().startCommand(0, 1);
        return front(MenuActivity.class);
    }

    private ListView menuList(MenuActivity menu) {
        return menu.findViewById(R.id.lv_diagnosis_menu);
    }

    private String menuRows(MenuActivity menu) {
        return rows(menuList(menu));
    }

    private void tapMenu(MenuActivity menu, String name) {
        ListView lv = menuList(menu);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Matches the first row whose menuUIName starts with name, so "Engine" also picks a
            // row such as "Engine Wiring".
            if (((MenuWare) lv.getAdapter().getItem(i)).menuUIName.startsWith(name)) {
                // The click goes to a freshly built row view, which carries the listener the
                // adapter sets on it.
                lv.getAdapter().getView(i, null, lv).performClick();
                return;
            }
        }
        // The failure lists the rows that were shown.
        throw new AssertionError(name + " not in " + menuRows(menu));
    }

    /** Root menu, then the Engine submenu. */
    private MenuActivity engineMenu() throws InterruptedException {
        MenuActivity menu = tapVehicle();
        tapMenu(menu, "Engine");
        // The submenu's rows replace the root rows inside the same MenuActivity, so the wait is on
        // its content, not on a new screen.
        pump(() -> menuRows(menu).contains("Live data"));
        return menu;
    }

    /** The title bar's back. */
    private static void back(Activity a) {
        a.findViewById(R.id.tv_title_back).performClick();
    }

    /** The engine speed shown in the first live-data row. */
    private static double speed(ListView lv) {
        // Takes the number between "Engine speed " and "rpm" at the start of the first row:
        // "Engine speed 812.5rpm |..." gives 812.5; if the first row is anything else, the string
        // is left unchanged and parseDouble throws.
        return Double.parseDouble(rows(lv).replaceAll("^Engine speed ([0-9.]+)rpm.*", "$1"));
    }

    private static File newest(String dir, String prefix) {
        // Keeps only the names that start with prefix.
        File[] files = new File(dir).listFiles((d, n) -> n.startsWith(prefix));
        // Takes the last entry listFiles returns, or null when the folder is missing or nothing
        // matches.
        return files == null || files.length == 0 ? null : files[files.length - 1];
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void d1_tapWithTheVciConnectedStartsTheEngineOverTheLink() throws Exception {
        // With the link open, the tap has to reach the menu through the VCI, not through the mode
        // 1 path.
        connectVci();
        MenuActivity menu = tapVehicle();
        // The VCI must have received exactly this request.
        assertTrue(vciGot("10 03"));
        assertEquals("Engine Wiring |Quick scan |", menuRows(menu));
    }

    @Test
    public void d1_inDemoModeATapOpensTheVehicleMenuWithoutVci() throws Exception {
        // No connectVci here, so run mode 1 from setUp is still in force.
        MenuActivity menu = tapVehicle();
        assertTrue(RunEnvironmentSetting.isStartDiagnose);
        assertEquals("Toyota", ((TextView) menu.findViewById(R.id.tv_menu_title_name)).getText().toString());
        assertEquals("Engine Wiring |Quick scan |", menuRows(menu));
        // The root menu sets this static flag, which d3 expects to turn false in a submenu and
        // back to true after back.
        assertTrue(MenuWare.isFirstMenu);
    }

    @Test
    public void d2_engineInitAcksEcuFramesAndMessageBoxesReachTheEngine() throws Exception {
        connectVci();
        MenuActivity menu = engineMenu();
        // 252 and 230 on start-up
        assertTrue(RunEnvironmentSetting.DiagnosisLogPath.endsWith("/Log/TOYOTA/TOYOTA.log"));
        assertEquals(3000, RunEnvironmentSetting.WaitCommPacketMaxTime);
        // 62 box and the ECU request before the codes (answered), then 60 with Yes/No before clearing
        tapMenu(menu, "Read trouble codes");
        DTCActivity dtc = front(DTCActivity.class);
        // the read request went out through 131, and again through 132 on the Wi-Fi link
        assertTrue(vciGot("19 02 0D"));
        // Exactly two three-byte requests starting with 0x19 reached the VCI, which matches the
        // two sends the comment above describes.
        assertEquals(2, vci.requests.stream().filter(r -> r.length == 3 && r[0] == 0x19).count());
        dtc.findViewById(R.id.iv_dia_dtc_bottom_clear).performClick();
        // Answers the confirmation with the left button, and the list must then report no codes
        // while the VCI got the clear request.
        box("Clear the trouble codes?").findViewById(R.id.btn_common_dialog_double_left).performClick();
        ListView lv = dtc.findViewById(R.id.lv_diagnosis_dtc_content);
        pump(() -> rows(lv).contains("No trouble codes"));
        assertTrue(vciGot("14 FF FF FF"));
    }

    @Test
    public void d2_missingVehicleDataOffersTheStore() throws Exception {
        // Without the English data file the engine cannot load the vehicle.
        new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN) + "/TOYOTA/Data_EN.bin").delete();
        bindLinkServices();
        // Home is pushed directly, and the static vehicle name and context a tap would set are set
        // by hand before the service starts.
        stack.add(Robolectric.buildActivity(MainActivity.class).setup());
        RunEnvironmentSetting.diagnoseVehicleName = "TOYOTA";
        RunEnvironmentSetting.mContext = top();
        service = Robolectric.buildService(Controller.class).create().startCommand(0, 1);
        // Passes once the dialog with that resource's text is showing.
        box(app.getString(R.string.the_model_again));
    }

    @Test
    public void d2_unknownEngineErrorOffersFeedback() throws Exception {
        // A data file with no menu stops the engine with error 20000.
        Files.write(new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN) + "/TOYOTA/Data_EN.bin").toPath(), "{}".getBytes());
        bindLinkServices();
        stack.add(Robolectric.buildActivity(MainActivity.class).setup());
        RunEnvironmentSetting.diagnoseVehicleName = "TOYOTA";
        RunEnvironmentSetting.mContext = top();
        service = Robolectric.buildService(Controller.class).create().startCommand(0, 1);
        box(app.getString(R.string.unknownerror_please_contact_the_manufacturer))
                .findViewById(R.id.btn_common_dialog_double_right).performClick();
        front(FeedbackActivity.class);
    }

    @Test
    public void d3_submenuBackAndWiringDiagram() throws Exception {
        MenuActivity menu = engineMenu();
        // In the submenu the first-menu flag is false and the path shows both levels.
        assertFalse(MenuWare.isFirstMenu);
        assertEquals("Toyota > Engine", MenuListPath.getInstance().getMenuPath());
        back(menu);
        pump(() -> menuRows(menu).contains("Quick scan"));
        assertTrue(MenuWare.isFirstMenu);
        // Back from the submenu returns to the root rows in the same screen, which must not
        // finish.
        assertFalse(menu.isFinishing());
        ListView lv = menuList(menu);
        View engine = lv.getAdapter().getView(0, null, lv);
        // The wiring icon in the first row opens the wiring dialog.
        engine.findViewById(R.id.iv_jxt).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof JieXianTuDialog);
    }

    @Test
    public void d4_troubleCodesFreezeFrameReportAndOnlineLookUp() throws Exception {
        MenuActivity menu = engineMenu();
        tapMenu(menu, "Read trouble codes");
        DTCActivity dtc = front(DTCActivity.class);
        ListView lv = dtc.findViewById(R.id.lv_diagnosis_dtc_content);
        // The first row carries the freeze-frame mark and the status; the second starts with
        // P0171.
        assertTrue(rows(lv).startsWith("P0301 Freeze frame Cylinder 1 misfire detected Current |P0171"));
        dtc.findViewById(R.id.iv_dia_dtc_bottom_save_pdf).performClick();
        // Saving must write a new DTC_Toyota_ report that lists P0171.
        File report = newest(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_USERDATA_REPORT_DTC), "DTC_Toyota_");
        assertNotNull(report);
        assertTrue(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8).contains("P0171"));
        // A tap on the first code opens its freeze frame in ECUInfoActivity.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        ECUInfoActivity freeze = front(ECUInfoActivity.class);
        assertTrue(rows(freeze.findViewById(R.id.lv_list)).contains("Coolant temperature 88 °C"));
        // The system back from the freeze frame returns to the codes, and the title bar's back
        // then returns to the menu.
        freeze.onBackPressed();
        DTCActivity again = front(DTCActivity.class);
        back(again);
        front(MenuActivity.class);
        // the other layout: help text and online look-up
        tapMenu(menu, "Trouble codes with help");
        DTCActivity v2 = front(DTCActivity.class);
        ListView lv2 = v2.findViewById(R.id.lv_diagnosis_dtc_content);
        View row = lv2.getAdapter().getView(0, null, lv2);
        // In this layout a tap on the help view puts the help text into that same view.
        row.findViewById(R.id.tv_dtc_help).performClick();
        assertEquals("Check the spark plug and the ignition coil of cylinder 1.",
                ((TextView) row.findViewById(R.id.tv_dtc_help)).getText().toString());
        // The online look-up opens DTCNetWorkActivity with the tapped code as its extra.
        row.findViewById(R.id.tv_dtc_net).performClick();
        DTCNetWorkActivity web = front(DTCNetWorkActivity.class);
        assertEquals("P0301", web.getIntent().getStringExtra(DTCNetWorkActivity.DTC_HTML_ID));
    }

    @Test
    public void d5_liveDataUpdatesButtonsUnitsRecordingAndReport() throws Exception {
        CommCache.saveUnitType(app, 0); // imperial, the me page's first choice
        MenuActivity menu = engineMenu();
        tapMenu(menu, "Live data");
        DataStreamActivity ds = front(DataStreamActivity.class);
        ListView lv = ds.findViewById(R.id.lv_data_stream);
        pump(() -> rows(lv).contains("Coolant temperature"));
        // Only a three-digit Fahrenheit value, with optional decimals, passes, so a Celsius value
        // fails.
        assertTrue(rows(lv), rows(lv).matches(".*Coolant temperature 1\\d\\d(\\.\\d+)?°F.*"));
        String first = rows(lv);
        // Waits for the next frame to change any row text.
        pump(() -> !rows(lv).equals(first));
        // the wave of the engine speed grows by one point a frame
        pump(() -> lv.getChildCount() > 0);
        lv.getChildAt(0).findViewById(R.id.iv_graph).performClick();
        LineChart wave = lv.getChildAt(0).findViewById(R.id.lc_dia_item_datastream_wave);
        // After the wave is switched on, three frames must have added points.
        pump(() -> wave.getData() != null && wave.getData().getEntryCount() >= 3);
        // "Idle up" adds 100 rpm to the engine speed
        assertTrue(speed(lv) < 870);
        // Starts recording before the button press, so the speed change is captured in the
        // playback file.
        ds.findViewById(R.id.iv_dia_datastream_bottom_transcribe).performClick();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ds.findViewById(R.id.hsv_dia_datastram_bottom_add_button)).getChildAt(0);
        // The first of the added bottom buttons is the one the earlier comment calls "Idle up".
        buttons.getChildAt(0).performClick();
        pump(() -> speed(lv) > 870);
        // The newest PB_Toyota_ file must exist and contain "***".
        File playback = newest(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_USERDATA_DATAPLAYBACK), "PB_Toyota_");
        assertNotNull(playback);
        assertTrue(new String(Files.readAllBytes(playback.toPath()), StandardCharsets.UTF_8).contains("***"));
        ds.findViewById(R.id.iv_dia_datastream_bottom_save_pdf).performClick();
        // Saving the live data must write a DS_Toyota_ report.
        assertNotNull(newest(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_USERDATA_REPORT_DATASTREAM), "DS_Toyota_"));
        back(ds);
        front(MenuActivity.class);
        // Back from live data returns to the same Engine submenu.
        assertTrue(menuRows(menu).contains("Live data"));
    }

    @Test
    public void d6_inputAndProgressAnswersReachTheEngine() throws Exception {
        MenuActivity menu = engineMenu();
        tapMenu(menu, "Injector coding");
        ActivityWidget input = front(ActivityWidget.class);
        ((TextView) input.findViewById(R.id.et_input_char)).setText("12ZZ");
        input.findViewById(R.id.iv_inputui_ok).performClick();
        // An invalid code must bring back the six-hex-digit prompt before a valid one is entered.
        pump(() -> texts(input.getWindow().getDecorView()).contains("6 hexadecimal characters"));
        ((TextView) input.findViewById(R.id.et_input_char)).setText("12AB3F");
        input.findViewById(R.id.iv_inputui_ok).performClick();
        // The saved message is closed with its centre button, and the menu comes back.
        box("Injector code 12AB3F saved").findViewById(R.id.btn_common_dialog_double_conter).performClick();
        front(MenuActivity.class);

        tapMenu(menu, "Throttle adaptation");
        // The engine prompt comes first; only after its centre button does the progress screen
        // open.
        box("Start the engine").findViewById(R.id.btn_common_dialog_double_conter).performClick();
        ActivityProgressBar progress = front(ActivityProgressBar.class);
        assertTrue(texts(progress.getWindow().getDecorView()).contains("Learning the throttle idle position"));
        // The system back on the progress screen must cancel the adaptation and show the cancel
        // message.
        progress.onBackPressed();
        box("Throttle adaptation cancelled");
    }

    @Test
    public void d6_multiSelectShowsTheChosenLiveData() throws Exception {
        MenuActivity menu = engineMenu();
        tapMenu(menu, "Choose live data");
        MultiSelectActivity select = front(MultiSelectActivity.class);
        ListView lv = select.findViewById(R.id.lv_diagnosis_multiselect);
        // Chooses the rows at positions 1 and 4; no row view is needed for performItemClick.
        lv.performItemClick(null, 1, 1);
        lv.performItemClick(null, 4, 4);
        select.findViewById(R.id.iv_diagnosis_multi_select_next).performClick();
        DataStreamActivity ds = front(DataStreamActivity.class);
        ListView rows = ds.findViewById(R.id.lv_data_stream);
        // Waits for exactly two rows, which must be the chosen ones in list order.
        pump(() -> rows.getAdapter().getCount() == 2);
        assertTrue(rows(rows).matches("Coolant temperature .*\\|Throttle position .*\\|"));
    }

    @Test
    public void d6_quickScanRunsThroughTheSystemsAndOpensTheirCodes() throws Exception {
        MenuActivity menu = tapVehicle();
        tapMenu(menu, "Quick scan");
        NewQuickScanActivity scan = front(NewQuickScanActivity.class);
        // Both counters must be final: two codes, and the progress bar gone.
        pump(() -> ((TextView) scan.findViewById(R.id.tv_new_quick_scan_dtc_count)).getText().toString().equals("DTCs 2")
                && scan.findViewById(R.id.pb_new_quick_scan_progress).getVisibility() == View.GONE);
        assertEquals("ECUs 5", ((TextView) scan.findViewById(R.id.tv_new_quick_scan_count)).getText().toString());
        RecyclerView rv = scan.findViewById(R.id.rl_diagnosis_quckscan_new);
        RecyclerView.Adapter adapter = rv.getAdapter();
        // A view holder is created with view type 0 and bound to position 2, which must be the ABS
        // system.
        RecyclerView.ViewHolder abs = adapter.createViewHolder(rv, 0);
        adapter.bindViewHolder(abs, 2);
        // The text starts with the system name followed by the newline texts adds.
        assertEquals("ABS\n", texts(abs.itemView).substring(0, 4));
        abs.itemView.performClick();
        DTCActivity dtc = front(DTCActivity.class);
        assertTrue(rows(dtc.findViewById(R.id.lv_diagnosis_dtc_content)).startsWith("C1241"));
        back(dtc);
        NewQuickScanActivity again = front(NewQuickScanActivity.class);
        // The scan screen shown after back must be a new instance, not the one tapped from.
        assertNotEquals(scan, again);
    }

    @Test
    public void d6_ecuInformationAndPictures() throws Exception {
        MenuActivity menu = engineMenu();
        tapMenu(menu, "ECU information");
        ECUInfoActivity info = front(ECUInfoActivity.class);
        // The first row is the VIN and the last one ends with "Link Demo".
        assertTrue(rows(info.findViewById(R.id.lv_list)).startsWith("VIN JTDKB20U093456789 |"));
        assertTrue(rows(info.findViewById(R.id.lv_list)).endsWith("Link Demo |"));
        // After back from ECU information, the pictures screen must show the location text.
        info.onBackPressed();
        front(MenuActivity.class);
        tapMenu(menu, "Component locations");
        DisplayPictureActivity picture = front(DisplayPictureActivity.class);
        assertTrue(rows(picture.findViewById(R.id.lv_list)).contains("the ECU sits behind the battery"));
    }

    @Test
    public void d7_exitReturnsHomeStopsTheServiceAndASecondDiagnosisStarts() throws Exception {
        MenuActivity menu = tapVehicle();
        // Back in the root menu leaves the diagnosis and returns home.
        back(menu);
        front(MainActivity.class);
        // The Controller must stop itself and clear the start flag.
        pump(() -> shadowOf(service.get()).isStoppedBySelf());
        assertFalse(RunEnvironmentSetting.isStartDiagnose);
        // The stopped service is destroyed so that the second tap builds a new one.
        service.destroy();
        MenuActivity second = tapVehicle();
        assertEquals("Engine Wiring |Quick scan |", menuRows(second));

        // The engine's session log lies in the vehicle's folder, where the feedback chooser looks.
        assertEquals("TOYOTA", AppFileUtil.getAllAppLogFile().get(0).appName);
        String log = new String(Files.readAllBytes(new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_LOG), "TOYOTA/TOYOTA.log").toPath()),
                StandardCharsets.UTF_8);
        // The session log holds message 254 and the vehicle title.
        assertTrue(log, log.contains("\"Key_function\":254") && log.contains("\"Key_strtitle\":\"Toyota\""));
    }

    @Test
    public void d1_aDoubleTapOnTheVehicleLeavesNoStartDialogUp() throws Exception {
        GridView gv = vehicleGrid();
        // Two taps in a row before the looper runs.
        gv.performItemClick(gv.getAdapter().getView(0, null, gv), 0, 0);
        gv.performItemClick(gv.getAdapter().getView(0, null, gv), 0, 0);
        // A single idle runs both taps' posted work.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RunEnvironmentSetting.isStartDiagnose);
        // No dialog may still be showing the InitVCI text once the diagnosis has started.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing() && texts(d.getWindow().getDecorView()).contains(app.getString(R.string.InitVCI)));
        }
    }

    @Test
    public void d3_aFirstMenuWithoutEntriesOpensEmpty() throws Exception {
        // Session 0 in the static map is replaced by one that sends only the title and then
        // message 254, which gives a root menu with no rows.
        Diagnose.SESSIONS.put(0, (e, init) -> {
            e.ask(Diagnose.msg(0, "Key_strtitle", "Toyota"));
            e.ask(Diagnose.msg(254));
        });
        try {
            MenuActivity menu = tapVehicle();
            assertEquals("", menuRows(menu));
            assertTrue(texts(menu.getWindow().getDecorView()).contains("Toyota"));
        } finally {
            Diagnose.SESSIONS.remove(0);
        }
    }

    @Test
    public void d6_ecuInformationWithoutValuesShowsItsNames() throws Exception {
        // The original ecuinfo function is saved and restored in finally, since the map is static.
        Diagnose.Function ecuInfo = Diagnose.FUNCTIONS.get("ecuinfo");
        // The replacement sends the names, here only VIN, with no values.
        Diagnose.FUNCTIONS.put("ecuinfo", (e, item) -> e.ask(Diagnose.msg(50, "Key_strtitle", item.getString("name"),
                "systeminfoname", new JSONArray().put("VIN"))));
        try {
            MenuActivity menu = engineMenu();
            tapMenu(menu, "ECU information");
            ECUInfoActivity info = front(ECUInfoActivity.class);
            assertTrue(rows(info.findViewById(R.id.lv_list)).startsWith("VIN "));
        } finally {
            Diagnose.FUNCTIONS.put("ecuinfo", ecuInfo);
        }
    }

    /** The app's receivers for an action, as registered now. */
    private List<ShadowApplication.Wrapper> receivers(String action) {
        List<ShadowApplication.Wrapper> found = new ArrayList<>();
        // Collects every registered receiver whose filter has the action, so a second registration
        // for the same action would show as a second entry.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(action)) {
                found.add(w);
            }
        }
        return found;
    }

    @Test
    public void d6_screenReceiversAreRegisteredOnceAndForThisAppOnly() throws Exception {
        MenuActivity menu = engineMenu();
        tapMenu(menu, "Read trouble codes");
        DTCActivity dtc = front(DTCActivity.class);
        // Exactly one receiver for the DTC screen's action.
        assertEquals(1, receivers("com.SoldeLor.nl100.DtcActivity.RECEIVER").size());
        back(dtc);
        front(MenuActivity.class);
        tapMenu(menu, "Live data");
        DataStreamActivity ds = front(DataStreamActivity.class);
        List<ShadowApplication.Wrapper> live = receivers("com.SoldeLor.nl100.DatastreamActivity.RECEIVER");
        // The live-data receiver must carry RECEIVER_NOT_EXPORTED; the first match is checked, and
        // none at all fails with an index error.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, live.get(0).flags & Context.RECEIVER_NOT_EXPORTED);
        back(ds);
        front(MenuActivity.class);
        tapMenu(menu, "Throttle adaptation");
        box("Start the engine").findViewById(R.id.btn_common_dialog_double_conter).performClick();
        front(ActivityProgressBar.class);
        // The progress screen also registers once.
        assertEquals(1, receivers("com.SoldeLor.nl100.ActivityProgressBar.RECEIVER").size());
    }

    @Test
    public void d4_aReloadInTheTableLayoutDropsTheEarlierTapListener() throws Exception {
        MenuActivity menu = engineMenu();
        tapMenu(menu, "Trouble codes with help");
        DTCActivity dtc = front(DTCActivity.class);
        DTCQuery table = new DTCQuery();
        table.title = "Read trouble codes";
        table.col = 2;
        // Eight strings in two columns give four rows.
        table.contents = new String[]{"P0301", "a", "P0171", "b", "U0100", "c", "P0420", "d"};
        // Delivered through show, so it reaches the open DTC screen in the same way as a start
        // from the engine.
        show(new Intent(ActivityIdentify.ACTIVITY_DTC).putExtra("GUIPARAM", table));
        ListView lv = dtc.findViewById(R.id.lv_diagnosis_dtc_content);
        // The reload must replace the earlier rows.
        assertEquals(4, lv.getAdapter().getCount());
        // no freeze flag: taps are not reported (the itemized listener indexed past its 3 rows)
        assertFalse(lv.performItemClick(null, 3, 3));
    }

    @Test
    public void d3_aDeliveredMenuStaysShownAndARecreatedMenuLeaves() throws Exception {
        MenuActivity menu = engineMenu();
        MenuWare root = new MenuWare();
        root.title = "Toyota";
        root.contents = new String[]{"Engine@@12", "Quick scan"};
        // Delivered through show to the open menu, which must keep the root rows it shows.
        show(new Intent(ActivityIdentify.ACTIVITY_MENU).putExtra("GUIPARAM", root));
        assertEquals("Engine Wiring |Quick scan |", menuRows(menu));
        // re-created with its saved state: it tells the service 1003 once and leaves
        shadowOf(app).clearBroadcastIntents();
        // Recreating the top screen with its saved state must make it finish at once.
        stack.get(stack.size() - 1).recreate();
        assertTrue(top().isFinishing());
        // Exactly one broadcast with where_are_you_from 0 may be sent during the recreate.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getIntExtra("where_are_you_from", -1) == 0).count());
    }

    @Test
    public void d6_multiSelectClearTakesBackASingleChoiceAndAnEmptyListGoesOn() throws Exception {
        MultiSelect single = new MultiSelect();
        single.title = "Pick one";
        single.debugFlag = 1;
        single.items = 3;
        single.contents = new String[]{"A", "B", "C"};
        MultiSelectActivity s = Robolectric.buildActivity(MultiSelectActivity.class,
                new Intent().putExtra("GUIPARAM", single)).setup().get();
        ((ListView) s.findViewById(R.id.lv_diagnosis_multiselect)).performItemClick(null, 1, 1);
        assertTrue(s.findViewById(R.id.iv_diagnosis_multi_select_next).isEnabled());
        s.findViewById(R.id.iv_diagnosis_multi_select).performClick();
        assertFalse(s.findViewById(R.id.iv_diagnosis_multi_select_next).isEnabled());

        MultiSelect empty = new MultiSelect();
        empty.title = "Pick";
        empty.contents = new String[0];
        MultiSelectActivity e = Robolectric.buildActivity(MultiSelectActivity.class,
                new Intent().putExtra("GUIPARAM", empty)).setup().get();
        // With no contents, the select control and next still work, and next sends request 1002 as
        // the last broadcast.
        e.findViewById(R.id.iv_diagnosis_multi_select).performClick();
        e.findViewById(R.id.iv_diagnosis_multi_select_next).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1002, sent.get(sent.size() - 1).getIntExtra("REQUEST", 0));
    }

    @Test
    public void d6_quickScanReloadWithoutAStateKeepsTheSystems() throws Exception {
        // Two systems, and only the first has a code, so the code counter is 1.
        BaseQuickScan state = new Gson().fromJson("{\"Key_sysCount\":\"2\",\"Key_scanOverCount\":\"2\",\"Key_scanType\":0,"
                + "\"datas\":[{\"sysName\":\"Engine@@ECM\",\"sysId\":1,\"status\":1,\"dtcs\":[{\"Key_dtcid\":\"P0301\"}]},"
                + "{\"sysName\":\"ABS@@EBCM\",\"sysId\":2,\"status\":1}]}", BaseQuickScan.class);
        ActivityController<NewQuickScanActivity> scan = Robolectric.buildActivity(NewQuickScanActivity.class,
                new Intent(ActivityIdentify.ACTIVITY_QUCKSCAN_NEW).putExtra("GUIPARAM", state)).setup();
        // First a reload with the same state, then one without GUIPARAM.
        scan.newIntent(new Intent(ActivityIdentify.ACTIVITY_QUCKSCAN_NEW).putExtra("GUIPARAM", state));
        scan.newIntent(new Intent(ActivityIdentify.ACTIVITY_QUCKSCAN_NEW));
        // After the reload without a state, the two systems and the code count must remain.
        assertEquals(2, ((RecyclerView) scan.get().findViewById(R.id.rl_diagnosis_quckscan_new)).getAdapter().getItemCount());
        assertEquals("DTCs 1", ((TextView) scan.get().findViewById(R.id.tv_new_quick_scan_dtc_count)).getText().toString());
    }

    @Test
    public void d6_systemInformationWithoutALinkShowsNoData() {
        // With the connection flag cleared, the screen has no VCI to ask.
        RunEnvironmentSetting.bluetoothConnection = false;
        SystemActivity screen = Robolectric.buildActivity(SystemActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.findViewById(R.id.lv_system);
        // The third and fourth items must show the no-data text.
        assertEquals(app.getString(R.string.user_nodata_can_not_input), ((VCIInformation) list.getAdapter().getItem(2)).rightValue);
        assertEquals(app.getString(R.string.user_nodata_can_not_input), ((VCIInformation) list.getAdapter().getItem(3)).rightValue);
    }

    @Test
    public void d6_inputOkWaitsForTheNextPromptAndANewRequestIsShown() throws Exception {
        MenuActivity menu = engineMenu();
        tapMenu(menu, "Injector coding");
        ActivityWidget input = front(ActivityWidget.class);
        View ok = input.findViewById(R.id.iv_inputui_ok);
        ((TextView) input.findViewById(R.id.et_input_char)).setText("12ZZ");
        ok.performClick();
        // OK is disabled as soon as it is tapped and enabled again only when the next prompt
        // arrives.
        assertFalse(ok.isEnabled());
        pump(() -> texts(input.getWindow().getDecorView()).contains("6 hexadecimal characters"));
        assertTrue(ok.isEnabled());
        Input next = new Input();
        next.title = "Injector coding";
        next.strPrompt = "Injector code of cylinder 2";
        // A new input request delivered through show must replace the prompt in the same screen.
        show(new Intent(ActivityIdentify.ACTIVITY_WIDGET).putExtra("GUIPARAM", next));
        assertTrue(texts(input.getWindow().getDecorView()).contains("Injector code of cylinder 2"));
    }

    @Test
    public void d5_rowsThatALaterFrameAddsToggleTheirCheckWaveAndMeter() {
        DataStream one = new DataStream();
        one.currentItems = 1;
        // Each row takes five strings, so one row takes five and two rows take ten.
        one.contents = new String[]{"Engine speed", "800", "rpm", "0", "8000"};
        one.bHaveButton = true;
        one.listButton = new ArrayList<>();
        DataStreamActivity ds = Robolectric.buildActivity(DataStreamActivity.class,
                new Intent().putExtra("GUIPARAM", one)).setup().get();
        DataStream two = new DataStream();
        two.currentItems = 2;
        two.contents = new String[]{"Engine speed", "810", "rpm", "0", "8000", "Vehicle speed", "0", "km/h", "0", "250"};
        two.bHaveButton = true;
        two.listButton = new ArrayList<>();
        // The second frame arrives as the engine sends it, as a broadcast with ANSWER 2003, and
        // adds a row at index 1.
        app.sendBroadcast(new Intent("com.SoldeLor.nl100.DatastreamActivity.RECEIVER").putExtra("ANSWER", 2003)
                .putExtra("GUIPARAM", two));
        shadowOf(Looper.getMainLooper()).idle();
        ListView lv = ds.findViewById(R.id.lv_data_stream);
        // The added row is built fresh, so its toggles act on the adapter's state for index 1.
        View row = lv.getAdapter().getView(1, null, lv);
        row.findViewById(R.id.ll_check).performClick();
        row.findViewById(R.id.iv_graph).performClick();
        row.findViewById(R.id.iv_dashboard).performClick();
        DataStreamAdapter adapter = (DataStreamAdapter) lv.getAdapter();
        // All three selection lists must hold true for the added row.
        assertTrue(adapter.selectCheckBoxs.get(1) && adapter.selectShowWaves.get(1) && adapter.selectShowMeter.get(1));
    }
}
