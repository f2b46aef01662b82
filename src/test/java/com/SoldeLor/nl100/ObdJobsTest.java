/*
 * Runs Robolectric tests of the twelve tiles of the home screen's OBD page, each against a
 * loopback VCI from StubVci and OBD-II data files copied from stubs/server/data/packs/OBDII. The
 * test keeps its own stack of activity controllers in place of the system. pump repeatedly idles
 * the main looper, destroys finishing screens and resumes the one below, and starts newly
 * requested screens through show. It also builds the Controller service when the app starts it and
 * destroys it when it stops itself, until a condition holds or 1500 rounds pass. tap, box, front
 * and the row readers drive screens and collect their visible text for the assertions. setUp and
 * tearDown set and reset the static link and session flags, which outlive a test.
 */
package com.SoldeLor.nl100;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.SoldeLor.nl100.activity.BatteryPackTestActivity;
import com.SoldeLor.nl100.activity.DTCActivity;
import com.SoldeLor.nl100.activity.DataStreamActivity;
import com.SoldeLor.nl100.activity.ECUInfoActivity;
import com.SoldeLor.nl100.activity.MainActivity;
import com.SoldeLor.nl100.activity.NewQuickScanActivity;
import com.SoldeLor.nl100.activity.ReportActivity;
import com.SoldeLor.nl100.activity.SmogCheckActivity;
import com.SoldeLor.nl100.activity.SubsystemActivity;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.config.CommCache;
import com.SoldeLor.nl100.config.Config;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.controller.Controller;
import com.SoldeLor.nl100.utils.PreferencesUtil;
import com.SoldeLor.nl100.wifi.WifiSendReceive;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubvci.StubVci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The OBD page (D8): each tile runs its function through ProtocolUtil, the VCI check of ResetEcu
 * (VCI stand-in on loopback), the Controller and the engine stand-in, which decodes the OBD-II
 * answers of the installed OBDII data file. Screens are started here as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class ObdJobsTest {
    private Application app;
    /**
     * The VCI listens on a loopback port, which reaches the app through a system property; it is
     * closed in tearDown.
     */
    private StubVci vci;
    /**
     * Activity controllers in launch order, with the front screen last; pump and show keep this
     * list the way the system keeps its back stack.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The Controller service once the app has started it; it is null before that and again after
     * the service stops itself.
     */
    private ServiceController<Controller> service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        PreferencesUtil.setLanguagePreferences(app, "EN");
        // The stored menu config that the home screen reads; tap then waits for the OBD page grid
        // to hold 12 tiles.
        CommCache.saveConfig(app, "{\"config\":[14]}");
        // The OBD-II data as the store unpacks it.
        Path from = new File("stubs/server/data/packs/OBDII").toPath();
        Path to = new File(AppFilePath.getPath(AppFilePath.ROOT_HUMZOR)).toPath();
        // Files.walk lists a directory before its entries, so each directory is created before any
        // file under it is copied; try-with-resources closes the stream.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // Keeps each entry's path relative to the source root under the app's root folder.
                Path target = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(target);
                } else if (f.toString().contains("Diagnosis")) {
                    // Only files whose path contains Diagnosis are copied and other files are
                    // skipped, while every directory is still created.
                    Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // A VCI on the Wi-Fi link whose MCU already runs the app's firmware.
        byte[] image = Files.readAllBytes(new File("src/main/assets/link/link_wifi.bin").toPath());
        // The VCI must exist before the properties below, because they read its port.
        vci = new StubVci(0, "N100W00001", new byte[]{0x01, 0x02}, 1, image);
        // Host and port are set as system properties under these keys before the link instance is
        // created.
        System.setProperty("nl100.vci.host", "127.0.0.1");
        System.setProperty("nl100.vci.port", String.valueOf(vci.getPort()));
        Config.LINK_TYPE = 1;
        // Created after LINK_TYPE and the properties are set, so it uses the Wi-Fi link to this
        // VCI.
        WifiSendReceive.createInstance();
        // Marks a VCI as connected, so a tile goes on to the VCI check instead of the no-VCI
        // toast; three tests set it back to false.
        RunEnvironmentSetting.bluetoothConnection = true;
        // Cleared so that the first tile's check runs and readCodes can assert that it set the
        // flag.
        FlApplication.isProtocolChecked = false;
        FlApplication.Dia_Type = 0;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws IOException {
        // The app's statics outlive a test: leave no OBD-II session and no link behind.
        if (service != null) {
            // Destroyed here when a test leaves the service still running.
            service.destroy();
        }
        FlApplication.Dia_Type = 0;
        FlApplication.isProtocolChecked = false;
        RunEnvironmentSetting.OBDIITYPE = 0;
        RunEnvironmentSetting.bluetoothConnection = false;
        if (WifiSendReceive.getInstance() != null) {
            WifiSendReceive.getInstance().closeWifi();
        }
        // Only the port is cleared; the host gets the same loopback value in every setUp.
        System.clearProperty("nl100.vci.port");
        // Closed last, after the app's end of the link.
        vci.close();
    }

    // ------------------------------------------------------------------ the system's part

    private void pump(BooleanSupplier done) throws InterruptedException {
        // Up to 1500 rounds of one looper idle plus a 10 ms sleep each; the loop stops as soon as
        // done holds.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            // Runs the main-thread tasks that are due now, including results that worker threads
            // posted.
            shadowOf(Looper.getMainLooper()).idle();
            // Scanning from the top down means removing index j does not shift the entries still
            // to be checked.
            for (int j = stack.size() - 1; j >= 0; j--) {
                if (stack.get(j).get().isFinishing()) {
                    // The screen below is brought back only when the front screen finishes; a
                    // finishing screen lower down is just removed.
                    boolean wasTop = j == stack.size() - 1;
                    // pause, stop and destroy follow the lifecycle the system runs on a finished
                    // activity.
                    stack.remove(j).pause().stop().destroy();
                    if (wasTop && !stack.isEmpty()) {
                        // restart then resume brings the new front screen back to the foreground,
                        // as after Back.
                        stack.get(stack.size() - 1).restart().resume();
                    }
                }
            }
            Intent next;
            // Drains every queued start request; a screen that show builds may start more, and
            // this same loop picks those up.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                show(next);
            }
            // A service that called stopSelf is destroyed and forgotten, so a later round can
            // build a new one.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // Only the Controller is built; any other service start is taken off the queue and
                // dropped.
                if (Controller.class.getName().equals(started.getComponent().getClassName())) {
                    service = Robolectric.buildService(Controller.class, started).create().startCommand(0, 1);
                }
            }
            // Gives the VCI and worker threads time to progress between idles.
            Thread.sleep(10);
        }
        // When done never held, the failure message names the front screen, or null if the stack
        // is empty.
        assertTrue("timed out, front: " + top(), done.getAsBoolean());
    }

    private void show(Intent intent) {
        // An explicit intent names its class; an implicit one is mapped from its action by
        // dropping a fixed suffix, so an action made of a class name plus that suffix yields the
        // class name.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : intent.getAction().replace(".NexzGOOGLE", "");
        if (!name.startsWith("com.SoldeLor")) {
            return; // the system's own screens (permission requests)
        }
        try {
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            // The manifest launch mode is read so that singleTop can be honoured below.
            ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0);
            ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            // A singleTop screen that is already in front gets the intent through newIntent and
            // resumes, instead of a second instance being stacked.
            if (top != null && top.get().getClass() == cls && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
                top.newIntent(intent).resume();
                return;
            }
            if (top != null) {
                // The old front screen is paused and stopped before the new one is set up, in the
                // order the system uses.
                top.pause().stop();
            }
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (Exception e) {
            // Any failure in the class lookup or manifest lookup fails the test at once.
            throw new IllegalStateException(e);
        }
    }

    private Activity top() {
        // null while no screen has been started.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private <T extends Activity> T front(Class<T> cls) throws InterruptedException {
        // Pumps until the front screen is of class cls, then returns it; pump fails the test if
        // that never happens.
        pump(() -> cls.isInstance(top()));
        return cls.cast(top());
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // Only visible TextViews count, buttons included, so hidden labels stay out of the checked
        // strings; each text is followed by a space.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) v).getText()).append(' ');
        }
        // Recurses through children in order, so texts appear in the order of the view tree.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static String rows(ListView lv) {
        StringBuilder sb = new StringBuilder();
        // Rows are built from the adapter rather than read from on-screen children, so rows
        // outside the visible area count too. Each row is trimmed and followed by a bar, so rows
        // "A " and "B " give "A|B|". A null adapter gives an empty string.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            sb.append(texts(lv.getAdapter().getView(i, null, lv)).trim()).append('|');
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ the user's part

    /** Home on the OBD page, a tap on the tile at position. */
    private void tap(int position) throws InterruptedException {
        // Only the first tap builds the home screen; later taps use whichever screen is in front,
        // which must be the home again.
        if (stack.isEmpty()) {
            stack.add(Robolectric.buildActivity(MainActivity.class).setup());
        }
        // Waits until the OBD grid exists and its adapter holds all 12 tiles.
        pump(() -> {
            GridView gv = top().findViewById(R.id.gv_obd_fragment);
            return gv != null && gv.getAdapter() != null && gv.getAdapter().getCount() == 12;
        });
        GridView gv = top().findViewById(R.id.gv_obd_fragment);
        // Clicks with the tile view built by the adapter, passing its position as both position
        // and id.
        gv.performItemClick(gv.getAdapter().getView(position, null, gv), position, position);
    }

    private Dialog box(String text) throws InterruptedException {
        // Waits for a showing dialog whose visible text contains the given string, then returns
        // that dialog so a caller can press its buttons.
        pump(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return ShadowDialog.getLatestDialog();
    }

    /** Back on a diagnosis screen ends the OBD-II session and closes the screen. */
    private void backEndsSession(Activity screen) throws InterruptedException {
        screen.findViewById(R.id.tv_title_back).performClick();
        // Dia_Type returning to 0 marks the end of the session; the screen must also be finishing.
        pump(() -> screen.isFinishing() && FlApplication.Dia_Type == 0);
        assertEquals(0, RunEnvironmentSetting.OBDIITYPE);
    }

    private String dataStream() throws InterruptedException {
        ListView lv = front(DataStreamActivity.class).findViewById(R.id.lv_data_stream);
        // The list fills when the values arrive, so this waits for at least one row.
        pump(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        return rows(lv);
    }

    private String ecuInfo() throws InterruptedException {
        ECUInfoActivity info = front(ECUInfoActivity.class);
        // Gives the title, a colon, then the rows, as in "Freeze frame P0133: ...".
        return ((TextView) info.findViewById(R.id.tv_list_title)).getText() + ": " + rows(info.findViewById(R.id.lv_list));
    }

    /** The SubsystemActivity list, then a tap on row. */
    private String chooseEcu(int row) throws InterruptedException {
        SubsystemActivity list = front(SubsystemActivity.class);
        ListView lv = list.findViewById(R.id.lv_language_activity);
        // The rows are read before the click, because the click can bring up another screen.
        String rows = rows(lv);
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
        return rows;
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void readCodes_firstTileChecksTheVciThenListsEveryEcusCodes() throws Exception {
        tap(0);
        DTCActivity dtc = front(DTCActivity.class);
        // Tile 0 runs the VCI check, which must have set the flag.
        assertTrue(FlApplication.isProtocolChecked);
        String codes = rows(dtc.findViewById(R.id.lv_diagnosis_dtc_content));
        // Each row ends in the code's status and the ECU name with its id, and the first ECM code
        // comes first.
        assertTrue(codes, codes.startsWith("P0133 O2 sensor circuit slow response (bank 1 sensor 1) Stored - ECM-EngineControl (7E8)|"));
        assertTrue(codes, codes.contains("P0300 Random/multiple cylinder misfire detected Pending"));
        assertTrue(codes, codes.contains("P0700 Transmission control system malfunction Stored - TCM-TransmisCtrl (7E9)"));
        backEndsSession(dtc);
    }

    @Test
    public void clearCodes_yesErasesStoredCodesButNotPermanentOnes() throws Exception {
        tap(1);
        // Confirms the erase with the dialog's left button.
        box("Erase 5 trouble codes").findViewById(R.id.btn_common_dialog_double_left).performClick();
        // The clearing session must end before tile 0 can start a new one.
        pump(() -> FlApplication.Dia_Type == 0);
        tap(0);
        DTCActivity dtc = front(DTCActivity.class);
        ListView lv = dtc.findViewById(R.id.lv_diagnosis_dtc_content);
        // The permanent code is the only row left.
        assertEquals("P0420 Catalyst system efficiency below threshold (bank 1) Permanent - ECM-EngineControl (7E8)|", rows(lv));
    }

    @Test
    public void liveData_showsDecodedServiceOnePids() throws Exception {
        tap(2);
        String rows = dataStream();
        // The first coolant sensor shows 83, and the same 83 appears for the second below.
        assertTrue(rows, rows.contains("Engine coolant temperature 83"));
        assertTrue(rows, rows.contains("Engine speed 750"));
        assertTrue(rows, rows.contains("Engine coolant temperature 2 83"));
        backEndsSession(top());
    }

    @Test
    public void freezeFrame_showsTheStoredFrameOfItsCode() throws Exception {
        tap(3);
        String info = ecuInfo();
        // The title names the code that the frame belongs to.
        assertTrue(info, info.startsWith("Freeze frame P0133: "));
        assertTrue(info, info.contains("Engine speed 775 rpm") && info.contains("Vehicle speed 40 km/h"));
    }

    @Test
    public void smogCheck_listsTheEcusAndShowsTheChosenOnesMonitors() throws Exception {
        tap(4);
        // The list must hold exactly these two rows, and the first one is chosen.
        assertEquals("Engine (&E8)|Transmission (&E9)|", chooseEcu(0));
        ListView lv = front(SmogCheckActivity.class).findViewById(R.id.lv_smog_check);
        // The lamp state comes first, followed by the continuous monitors and their first entry.
        assertTrue(rows(lv), rows(lv).startsWith("MIL: ON|Continuous monitors|Misfire|"));
        // Catalyst complete, heated catalyst not supported, evaporative system incomplete
        assertEquals(R.mipmap.res_im_ico_pas, icon(lv, 6));
        assertEquals(R.mipmap.res_im_ico_na, icon(lv, 7));
        assertEquals(R.mipmap.res_im_ico_fal, icon(lv, 8));
        // Leaving the list ends the session (OriginalState where 50)
        top().finish();
        // Once the monitors screen finishes, the stack holds only the home and the ECU list.
        pump(() -> stack.size() == 2);
        top().finish();
        // Finishing the ECU list as well must end the session.
        pump(() -> FlApplication.Dia_Type == 0);
    }

    private static int icon(ListView lv, int row) {
        ImageView iv = lv.getAdapter().getView(row, null, lv).findViewById(R.id.iv_state);
        // getCreatedFromResId returns the mipmap that the drawable was loaded from, so each state
        // is compared by resource id, not by pixels.
        return shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void o2Sensor_showsVoltagesAndFuelTrims() throws Exception {
        tap(5);
        String rows = dataStream();
        // Voltage is shown with three decimals and the trim with one.
        assertTrue(rows, rows.contains("O2 sensor B1S1 voltage / short term fuel trim 0.450 / 0.0"));
        assertTrue(rows, rows.contains("O2 sensor B1S2 voltage / short term fuel trim 0.900 / 2.3"));
    }

    @Test
    public void mode6_showsTestValuesWithLimitsAndVerdicts() throws Exception {
        tap(6);
        String rows = dataStream();
        // Each row gives the test name, its MID and TID, the verdict and the value.
        assertTrue(rows, rows.contains("O2 sensor monitor B1S1 (MID 01 TID 85) Pass 0.439"));
        assertTrue(rows, rows.contains("Misfire cylinder 1 (MID A2 TID 0B) Fail 12"));
    }

    @Test
    public void milStatus_showsLampCountAndDistance() throws Exception {
        tap(7);
        String info = ecuInfo();
        assertTrue(info, info.contains("MIL ON|Trouble codes 3|Distance travelled with MIL on 120 km|"));
    }

    @Test
    public void vehicleInfo_showsVinCalibrationAndCvn() throws Exception {
        tap(8);
        String info = ecuInfo();
        assertTrue(info, info.contains("VIN 1G1JC5444R7252367|CALID JMB*36761500|CVN 24A1B2C3|"));
        // A row that names the ECU which answered.
        assertTrue(info, info.contains("ECU TCM-TransmisCtrl (7E9)"));
        backEndsSession(top());
    }

    @Test
    public void batteryTest_listsThePacksAndShowsTheChosenOnesCells() throws Exception {
        tap(9);
        // The second pack is chosen.
        assertEquals("Hybrid battery (&EA)|Hybrid battery (&EB)|", chooseEcu(1));
        BatteryPackTestActivity pack = front(BatteryPackTestActivity.class);
        RecyclerView rv = pack.findViewById(R.id.rv_battery_pack_test);
        // The pack screen lists 9 items.
        assertEquals(9, rv.getAdapter().getItemCount());
        // The screen's own maximum and minimum voltage and maximum temperature, compared within
        // 0.0001.
        assertEquals(3.298f, pack.getMaxVoltage(), 0.0001f);
        assertEquals(3.293f, pack.getMinVoltage(), 0.0001f);
        assertEquals(28f, pack.getMaxTemp(), 0.0001f);
    }

    @Test
    public void quickScan_scansEveryEcuAndOpensTheCodesOfOne() throws Exception {
        tap(10);
        NewQuickScanActivity scan = front(NewQuickScanActivity.class);
        // Waits for the final count and for the progress bar to be gone, so the scan has finished
        // before the ECU count is read.
        pump(() -> ((TextView) scan.findViewById(R.id.tv_new_quick_scan_dtc_count)).getText().toString().equals("DTCs 5")
                && scan.findViewById(R.id.pb_new_quick_scan_progress).getVisibility() == View.GONE);
        assertEquals("ECUs 2", ((TextView) scan.findViewById(R.id.tv_new_quick_scan_count)).getText().toString());
        RecyclerView rv = scan.findViewById(R.id.rl_diagnosis_quckscan_new);
        // A holder of view type 0 is built and bound for position 1 directly, instead of being
        // looked up among laid-out children.
        RecyclerView.ViewHolder tcm = rv.getAdapter().createViewHolder(rv, 0);
        rv.getAdapter().bindViewHolder(tcm, 1);
        // The row starts with the ECU name followed by its code count.
        assertTrue(texts(tcm.itemView), texts(tcm.itemView).startsWith("TCM-TransmisCtrl (7E9) 1"));
        // Clicking the row opens the codes of that ECU only.
        tcm.itemView.performClick();
        DTCActivity dtc = front(DTCActivity.class);
        assertEquals("P0700 Transmission control system malfunction Stored - TCM-TransmisCtrl (7E9)|",
                rows(dtc.findViewById(R.id.lv_diagnosis_dtc_content)));
    }

    @Test
    public void reportTile_opensTheReportsWithoutAVciCheck() throws Exception {
        // With no VCI connected, the report tile must still open.
        RunEnvironmentSetting.bluetoothConnection = false;
        tap(11);
        front(ReportActivity.class);
        // No VCI check ran for the report tile.
        assertFalse(FlApplication.isProtocolChecked);
    }

    @Test
    public void withoutVciATileOnlySaysSo() throws Exception {
        RunEnvironmentSetting.bluetoothConnection = false;
        tap(0);
        // Waits for any toast, then checks that it is the no-VCI text.
        pump(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.toast_no_conn_vci), ShadowToast.getTextOfLatestToast());
        assertEquals(0, FlApplication.Dia_Type);
        // No session began and the Controller was never started.
        assertNull(service);
    }

    @Test
    public void aVciThatFailsTheCheckEndsTheTileWithTheResetPrompt() throws Exception {
        // Closing the link before the tap makes the VCI check fail.
        WifiSendReceive.getInstance().closeWifi();
        tap(0);
        // btn_common_dialog_double_conter dismisses the reset prompt.
        box(app.getString(R.string.reset_prompt)).findViewById(R.id.btn_common_dialog_double_conter).performClick();
        pump(() -> FlApplication.Dia_Type == 0);
        // The failed check leaves the flag unset and starts no Controller.
        assertFalse(FlApplication.isProtocolChecked);
        assertNull(service);
    }

    @Test
    public void withoutTheObdDataTheStoreIsOfferedAndTheSessionEnds() throws Exception {
        // The assert also makes sure the English data file existed before it is deleted.
        assertTrue(new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN) + "/OBDII/Data_EN.bin").delete());
        tap(2);
        // The prompt offering the store must appear.
        box(app.getString(R.string.the_model_again));
        pump(() -> FlApplication.Dia_Type == 0);
    }

    @Test
    public void liveData_coolantTemperature2OfASensorNotFlaggedIsShownAsTheAppsCommandReportsIt() throws Exception {
        Path data = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN) + "/OBDII/Data_EN.bin").toPath();
        // Replaces one stored answer string in the data file, reading and writing it as UTF-8,
        // before the tile reads the file.
        Files.write(data, new String(Files.readAllBytes(data), StandardCharsets.UTF_8)
                .replace("41 67 03 7B 80", "41 67 02 7B 80").getBytes(StandardCharsets.UTF_8));
        tap(2);
        String rows = dataStream();
        // With that changed answer, the second coolant row reads NODATA instead of a value.
        assertTrue(rows, rows.contains("Engine coolant temperature 2 NODATA"));
        backEndsSession(top());
    }
}
