/*
 * Runs the store, tool, report, media and playback screens under Robolectric as a user would, and
 * checks what they leave behind: files under the AppFilePath folders, records read through
 * VehicleService, toasts, dialogs and queued start requests. setUp writes the serial, language and
 * token the screens read, and registers a binder for the download service and for each link
 * service. open() records every screen it builds so that tearDown can end them and then release
 * those services. await() and layout() give the main looper time and lay the window out, because
 * list rows exist only after a layout pass. install() and baseData() chain the store helpers into
 * the state that later tests start from.
 */
package com.SoldeLor.nl100;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.SoldeLor.nl100.activity.CarActivity1;
import com.SoldeLor.nl100.activity.CarInquireActivity;
import com.SoldeLor.nl100.activity.DTCNetWorkActivity;
import com.SoldeLor.nl100.activity.DTCQueryActivity;
import com.SoldeLor.nl100.activity.DataManageActivity;
import com.SoldeLor.nl100.activity.DictionaryNetActivity;
import com.SoldeLor.nl100.activity.FeedbackActivity;
import com.SoldeLor.nl100.activity.MainActivity;
import com.SoldeLor.nl100.activity.PlaybackHomeActivity;
import com.SoldeLor.nl100.activity.ReportActivity;
import com.SoldeLor.nl100.activity.ShowBigImageActivity;
import com.SoldeLor.nl100.activity.StoreActivity;
import com.SoldeLor.nl100.activity.VehicleManagementActivity;
import com.SoldeLor.nl100.activity.VideoSurfaceActivity;
import com.SoldeLor.nl100.adapter.AppDownLoadAdapter;
import com.SoldeLor.nl100.bluetooth.BletoothLeService;
import com.SoldeLor.nl100.bluetooth.ConnectServer;
import com.SoldeLor.nl100.bean.PlaybackBean;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.config.CommCache;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.db.bean.Vehicle;
import com.SoldeLor.nl100.db.service.VehicleService;
import com.SoldeLor.nl100.entity.ReadDTC;
import com.SoldeLor.nl100.fragment.StoreViewPagerFragment;
import com.SoldeLor.nl100.net.response.SoftResponse;
import com.SoldeLor.nl100.utils.AppFileUtil;
import com.SoldeLor.nl100.utils.CreateReportUtil;
import com.SoldeLor.nl100.utils.HandleDataUtil;
import com.SoldeLor.nl100.utils.PreferencesUtil;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.ble.ble.BleService;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store jobs S1-S8 (store, base data, vehicle pages, installed software, tools, reports, data
 * management, playback), each run from its start against the server stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {
    /**
     * Given to preferences in setUp and used as the key of every rowsOf query and of the binding
     * in the s3 test, so all three agree.
     */
    private static final String SERIAL = "NL1B000123";
    /**
     * Public, as JUnit 4 requires of a rule; its state directory is where the server-error test
     * drops its marker file.
     */
    @Rule
    public StubServerRule server = new StubServerRule();
    private Application app;
    /**
     * Kept apart from services because tearDown must unbind the downloader before destroying this
     * one.
     */
    private ServiceController<FileDownloadService.SeparateProcessService> downloads;
    /**
     * Link services built in setUp; each is destroyed in tearDown, and a failing destroy is passed
     * over.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /**
     * Every activity made by open(), in the order opened; tearDown ends them in that order, and a
     * test that ends one early removes it from the list first.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen opens, so a screen that checks them finds them granted.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        PreferencesUtil.setSerPreferences(app, SERIAL);
        PreferencesUtil.setLanguagePreferences(app, "EN");
        // A non-empty token; the field is static, so tearDown sets it back to empty.
        FlApplication.sToken = "token";
        // Robolectric starts no service of its own: the services the app binds are made here.
        downloads = Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create();
        // Registered in setUp, which JUnit runs before each test body, so it is in place before
        // any screen binds.
        bind(FileDownloadService.SeparateProcessService.class, downloads.get());
        // The service runs in its own process on a device; here both ends share one process, so
        // the download threads' reports go to the app's side again, as they do after the binder.
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        // Each of the three link services is created, recorded for tearDown and registered for
        // bindService the same way.
        for (Class<? extends Service> cls : Arrays.asList(BletoothLeService.class, BleService.class, ConnectServer.class)) {
            ServiceController<? extends Service> link = Robolectric.buildService(cls).create();
            services.add(link);
            bind(cls, link.get());
        }
    }

    /**
     * Screens and services end with the test (pages leave the event bus); the downloader lets go of
     * this test's download service.
     */
    @After
    public void tearDown() {
        FlApplication.sToken = "";
        for (ActivityController<? extends Activity> c : screens) {
            try {
                // Pause, stop and destroy in that order, so each page goes through its normal
                // shutdown.
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished by the app
            }
        }
        // Every running download is paused before unbinding, and the service itself is destroyed
        // last, after the downloader has let go of it.
        FileDownloader.getImpl().pauseAll();
        FileDownloader.getImpl().unBindService();
        downloads.destroy();
        for (ServiceController<? extends Service> c : services) {
            try {
                c.destroy();
            } catch (RuntimeException e) {
                // a link service that never registered its receivers
            }
        }
    }

    /**
     * setup() brings the activity to resumed; a null intent lets Robolectric supply a default one
     * naming cls. The controller is kept so tearDown can end the screen.
     */
    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        return c.get();
    }

    /**
     * onBind is called once per call; a later bindService for this class then receives that binder
     * and the given component name.
     */
    private void bind(Class<? extends Service> cls, Service service) {
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** Lays the window out (as a frame would) and runs the main looper until done holds. */
    private static void await(Activity a, BooleanSupplier done) {
        // A 20 s real-time deadline. Each round idles 20 ms of looper time, lays out and checks
        // done, then sleeps 20 ms so worker threads such as downloads make progress in real time.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            layout(a);
            // Checked after the layout, so a condition on laid-out rows can pass in the same
            // round.
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and falls through to the timeout failure.
                break;
            }
        }
        throw new AssertionError("timed out");
    }

    private static void layout(Activity a) {
        // Runs main-looper work that is due within the next 20 ms of looper time before measuring.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        View root = a.getWindow().getDecorView();
        // Measures at exactly 480 by 1600 pixels; without this pass a RecyclerView has no child
        // views, which rowView needs.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        // Runs what the layout pass posted, such as adapter updates, before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The store page under the tab titled title (the first page when there is no such tab). */
    private static StoreViewPagerFragment page(StoreActivity store, String title) {
        // Scans every tab; the last tab whose text equals title wins, and with no match the
        // position stays 0.
        TabLayout tabs = store.findViewById(R.id.tl_store);
        int position = 0;
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.contentEquals(tabs.getTabAt(i).getText())) position = i;
        }
        ((ViewPager) store.findViewById(R.id.vp_store)).setCurrentItem(position);
        // The layout pass lets the pager create the fragment for the new current page.
        layout(store);
        // The page is matched by its own page number, not by its place in the manager's list.
        for (Fragment f : store.getSupportFragmentManager().getFragments()) {
            if (f instanceof StoreViewPagerFragment && ((StoreViewPagerFragment) f).getPageNumber() == position) {
                return (StoreViewPagerFragment) f;
            }
        }
        // null when no fragment has that page number yet.
        return null;
    }

    private static AppDownLoadAdapter rows(StoreViewPagerFragment page) {
        // The adapter behind the page's list, read directly so checks see its data and selection
        // whether or not rows are on screen.
        return (AppDownLoadAdapter) ((RecyclerView) page.getView().findViewById(R.id.lv_store_content)).getAdapter();
    }

    private static SoftResponse.DataBean.SoftwareBean row(StoreViewPagerFragment page, String code) {
        // First row whose software code equals code; null when the page lists no such code.
        for (SoftResponse.DataBean.SoftwareBean b : rows(page).getData()) {
            if (b.getSoftwareCode().equals(code)) return b;
        }
        return null;
    }

    /** The row view of code on a page (laid out). */
    private static View rowView(StoreViewPagerFragment page, String name) {
        // Only rows the RecyclerView has laid out as children are searched, so a call before
        // layout, or for a row scrolled out of view, fails.
        RecyclerView rv = page.getView().findViewById(R.id.lv_store_content);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            // Matches on the displayed name in tv_name, not on the software code.
            if (name.contentEquals(((TextView) v.findViewById(R.id.tv_name)).getText())) return v;
        }
        throw new AssertionError("no row " + name);
    }

    private StoreActivity openStore() {
        StoreActivity store = open(StoreActivity.class, null);
        // Returns once the tab bar holds at least one tab; before that, no page exists for page()
        // to find.
        await(store, () -> ((TabLayout) store.findViewById(R.id.tl_store)).getTabCount() > 0);
        return store;
    }

    private static List<Vehicle> rowsOf(String code) {
        // Records for SERIAL, the given code and language EN, the language written to preferences
        // in setUp.
        return VehicleService.instance().queryVehicleToFileNameAndLanguage(SERIAL, code, "EN");
    }

    /** Installs a vehicle the way a user does: store page, its check box, download. */
    private StoreActivity install(String category, String code) {
        // A fresh store on each call; the caller finishes it, and tearDown destroys it later.
        StoreActivity store = openStore();
        StoreViewPagerFragment page = page(store, category);
        // Adds the code to the page's checked list directly, as ticking its box would, then taps
        // download.
        rows(page).getmCheckedCodeData().add(code);
        page.getView().findViewById(R.id.iv_download).performClick();
        // Waits both for the row to reach download type 5 and for the page to report no running
        // downloads, so the batch has fully ended.
        await(store, () -> row(page, code).isDownloadType == 5 && page.getDownloadingSize() == 0);
        return store;
    }

    /** The base data (menu files), fetched as the store button fetches it. */
    private void baseData() {
        // A bare FragmentActivity is enough as the host handed to checkBaseData.
        FragmentActivity a = open(FragmentActivity.class, null);
        AppFileUtil.checkBaseData(a);
        // Waits for both the menu file and a start of StoreActivity; started() takes the latter
        // from the queue.
        await(a, () -> new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU), "root_HD_EN.json").isFile() && started(StoreActivity.class));
    }

    /** True when an activity of cls was started since the last look (other starts are passed over). */
    private boolean started(Class<?> cls) {
        // Drains the start queue up to the first request naming cls. Requests before it are
        // dropped, so a later call will not see them, while requests after it stay queued.
        Intent i;
        while ((i = nextStarted()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return true;
        }
        return false;
    }

    /**
     * Builds a fresh view with no view to recycle, so a row can be read or clicked even if the
     * list never laid it out.
     */
    private static View childOf(Adapter adapter, int position, ViewGroup parent) {
        return adapter.getView(position, null, parent);
    }

    private Intent nextStarted() {
        // Takes the oldest queued start request off the queue; null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void clickDialogButton(int id) {
        // The most recently shown dialog; the id must be in its layout, or findViewById gives
        // null.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    // ---- S1 store -----------------------------------------------------------------------------

    @Test
    public void s1_storeShowsCategoriesSearchesSelectsAllAndInstallsABatch() {
        StoreActivity store = openStore();
        TabLayout tabs = store.findViewById(R.id.tl_store);
        List<String> titles = new ArrayList<>();
        // Collects every tab title so a failure message shows the full list.
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        assertTrue(titles.toString(), titles.contains("Asia") && titles.contains("Europe HD"));
        assertFalse(titles.toString(), titles.contains("Basic Data"));

        StoreViewPagerFragment europe = page(store, "Europe HD");
        EditText search = europe.getView().findViewById(R.id.et_search);
        // Each setText refilters the list at once: toyota matches nothing here, VOL matches one
        // row, and an empty query restores the whole page of one row.
        search.setText("toyota");
        assertEquals(0, rows(europe).getItemCount());
        search.setText("VOL");
        assertEquals(1, rows(europe).getItemCount());
        search.setText("");
        assertEquals(1, rows(europe).getItemCount());

        // Select-all checks every row of the page; with one row, the checked list is exactly that
        // row's code.
        europe.getView().findViewById(R.id.iv_all_select).performClick();
        assertEquals(Collections.singletonList("VOLVO"), rows(europe).getmCheckedCodeData());
        europe.getView().findViewById(R.id.iv_download).performClick();
        // Same end condition as install().
        await(store, () -> row(europe, "VOLVO").isDownloadType == 5 && europe.getDownloadingSize() == 0);
        assertEquals(app.getString(R.string.all_download_completed), ShadowToast.getTextOfLatestToast());
        // The download leaves the data file for language EN in the scan folder, plus one record
        // whose language version is 1.10, compared within 1e-9.
        assertTrue(new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN), "VOLVO/Data_EN.bin").isFile());
        assertEquals(1, rowsOf("VOLVO").size());
        assertEquals(1.10, rowsOf("VOLVO").get(0).getLanguageVersion(), 1e-9);
        // A finished batch empties the selection, and the row shows its done mark.
        assertTrue(rows(europe).getmCheckedCodeData().isEmpty());
        assertEquals(View.VISIBLE, rowView(europe, "Volvo Truck").findViewById(R.id.tv_done).getVisibility());

        // Opened again: installed and up to date (2); an older record asks for an update (1).
        store.finish();
        // A second store reads the installed records afresh; the first store's controller stays in
        // screens for tearDown.
        StoreActivity again = openStore();
        assertEquals(2, row(page(again, "Europe HD"), "VOLVO").isDownloadType);
        // Replaces the record with one that carries 1.0 where the installed one held 1.10, so the
        // third store sees it as older.
        VehicleService.instance().deleteVehicle(rowsOf("VOLVO").get(0));
        VehicleService.instance().insertVehicle(new Vehicle(null, SERIAL, "VOLVO", "", "Volvo Truck", "", "EN",
                1.0, 1.0, "", "", "0", null, "", "0"));
        StoreActivity third = openStore();
        assertEquals(1, row(page(third, "Europe HD"), "VOLVO").isDownloadType);
    }

    @Test
    public void s1_singleDownloadWithSubModelCompletesAndRecordsBoth() throws Exception {
        CommCache.saveProduct(app, "ND501CV-01");
        // The menu folder is made here because this test writes its own menu instead of fetching
        // base data.
        File menu = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU));
        menu.mkdirs();
        // An entry with only a menu file comes first: it has no diagDir.
        Files.write(new File(menu, "root_HD_EN.json").toPath(), ("{\"menu\":[{\"classic\":\"Europe\",\"software\":["
                + "{\"name\":\"Services\",\"jsonMenu\":\"sub_EN.json\"},"
                + "{\"name\":\"Volvo Truck\",\"diagDir\":\"SCAN/VOLVO\",\"subDiagDir\":\"SCAN/TOYOTA\"}]}]}")
                .getBytes(StandardCharsets.UTF_8));
        // The store opens over the two-entry menu just written.
        StoreActivity store = openStore();
        StoreViewPagerFragment europe = page(store, "Europe HD");
        // Waits until getAllData() is non-empty before the row is tapped.
        await(store, () -> !store.getAllData().isEmpty());
        // The row's update button starts a single download of that row.
        rowView(europe, "Volvo Truck").findViewById(R.id.iv_update).performClick();
        await(store, () -> row(europe, "VOLVO").isDownloadType == 5 && europe.getDownloadingSize() == 0);
        // The folder named by subDiagDir is fetched too, and each of the two codes gets exactly
        // one record.
        assertTrue(new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN), "TOYOTA/Data_EN.bin").isFile());
        assertEquals(1, rowsOf("VOLVO").size());
        assertEquals(1, rowsOf("TOYOTA").size());
        assertFalse(store.isAnyThingDownloading(0));
    }

    @Test
    public void s1_losingTheNetworkClearsTheSelectionAndOffersTheNetworkSettings() {
        StoreActivity store = openStore();
        StoreViewPagerFragment europe = page(store, "Europe HD");
        // Selects every row so that the clearing can be seen.
        europe.getView().findViewById(R.id.iv_all_select).performClick();
        assertFalse(rows(europe).getmCheckedCodeData().isEmpty());
        // Removes the active network, then sends the connectivity broadcast; idle() delivers it on
        // the main looper.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Going offline empties the selection and shows the common dialog with the network hint.
        assertTrue(rows(europe).getmCheckedCodeData().isEmpty());
        assertEquals(app.getString(R.string.network_connection_hint),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_common_dialog_hint)).getText().toString());
        // The right button starts the system's wireless settings screen.
        clickDialogButton(R.id.btn_common_dialog_double_right);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());
    }

    // ---- S2 base data -------------------------------------------------------------------------

    @Test
    public void s2_storeButtonOnAnEmptyPageFetchesTheBaseDataThenOpensTheStore() {
        // The config is saved before the home screen opens; with nothing installed, its page shows
        // the no-data view.
        CommCache.saveConfig(app, "{\"config\":[5]}");
        MainActivity main = open(MainActivity.class, null);
        View noData = main.findViewById(R.id.ll_no_data);
        assertEquals(View.VISIBLE, noData.getVisibility());
        // The store button fetches base data first; the store starts only afterwards, and both
        // fetched files are checked once it has.
        main.findViewById(R.id.btn_store).performClick();
        await(main, () -> started(StoreActivity.class));
        assertTrue(new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU), "root_HD_EN.json").isFile());
        assertTrue(new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU), "LOGO/VOLVO.png").isFile());
    }

    // ---- S3 vehicle pages ---------------------------------------------------------------------

    @Test
    public void s3_vehiclePageShowsOnlyInstalledVehiclesWithTheirVersion() {
        // Base data and one installed vehicle are set up first; the store used for the install is
        // finished right away.
        baseData();
        install("Europe HD", "VOLVO").finish();
        CommCache.saveConfig(app, "{\"config\":[11]}");
        MainActivity main = open(MainActivity.class, null);
        // The grid belongs to a fragment added after the screen opens, so it may appear only after
        // some looper rounds.
        await(main, () -> main.findViewById(R.id.gv_maintenance_fragment) != null);
        GridView grid = main.findViewById(R.id.gv_maintenance_fragment);
        // One tile, for the only vehicle installed.
        assertEquals(1, grid.getAdapter().getCount());
        // The tile is built from the adapter; its version text is V followed by the installed
        // 1.10.
        View tile = childOf(grid.getAdapter(), 0, grid);
        assertEquals("V1.10", ((TextView) tile.findViewById(R.id.tv_version)).getText().toString());
    }

    @Test
    public void s3_menuFileEntryOpensItsSubMenu_andABoundHdPageStillOpens() throws Exception {
        baseData();
        install("Europe HD", "VOLVO").finish();
        File menu = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU));
        // The fetched root menu becomes the sub-menu file. The root is then rewritten with two
        // entries: one pointing to that sub-menu by jsonMenu, and one pointing to the installed
        // vehicle's folder.
        Files.copy(new File(menu, "root_HD_EN.json").toPath(), new File(menu, "sub_EN.json").toPath());
        Files.write(new File(menu, "root_HD_EN.json").toPath(), ("{\"menu\":[{\"classic\":\"Europe\",\"software\":["
                + "{\"name\":\"Services\",\"jsonMenu\":\"sub_EN.json\"},"
                + "{\"name\":\"Volvo Truck\",\"diagDir\":\"SCAN/VOLVO\"}]}]}").getBytes(StandardCharsets.UTF_8));
        CommCache.saveConfig(app, "{\"config\":[11]}");
        MainActivity main = open(MainActivity.class, null);
        await(main, () -> main.findViewById(R.id.gv_maintenance_fragment) != null);
        GridView grid = main.findViewById(R.id.gv_maintenance_fragment);
        // Both root entries show, with the menu entry at position 0 because it is written first.
        assertEquals(2, grid.getAdapter().getCount());
        // Tapping the menu entry starts CarActivity1, which is then opened with that very intent.
        grid.performItemClick(childOf(grid.getAdapter(), 0, grid), 0, 0);
        Intent sub = nextStarted();
        assertEquals(CarActivity1.class.getName(), sub.getComponent().getClassName());
        CarActivity1 car = open(CarActivity1.class, sub);
        await(car, () -> car.findViewById(R.id.gv_maintenance_fragment) != null);
        // Of the sub-menu's entries, only one gets a tile.
        assertEquals(1, ((GridView) car.findViewById(R.id.gv_maintenance_fragment)).getAdapter().getCount());

        // A product bound to some vehicles keeps, on its HD page, only those named in the binding.
        CommCache.saveProduct(app, "ND501CV-01");
        // Binds SERIAL to the installed code; a fresh home screen is opened to read the binding.
        CommCache.savePublicBindMember(app, SERIAL, "VOLVO");
        MainActivity bound = open(MainActivity.class, null);
        await(bound, () -> bound.findViewById(R.id.gv_maintenance_fragment) != null);
        // Still one tile, because the bound code is the installed one.
        assertEquals(1, ((GridView) bound.findViewById(R.id.gv_maintenance_fragment)).getAdapter().getCount());
    }

    // ---- S4 installed software ----------------------------------------------------------------

    @Test
    public void s4_installedSoftwarePageDeletesTheSelectedVehicle() {
        // Installs in Asia; the store is finished at once.
        install("Asia", "TOYOTA").finish();
        VehicleManagementActivity manage = open(VehicleManagementActivity.class, null);
        GridView grid = manage.findViewById(R.id.gv_app_fragment);
        assertEquals(1, grid.getAdapter().getCount());
        // The page shows the installed vehicle by its display name.
        assertEquals("Toyota", ((TextView) childOf(grid.getAdapter(), 0, grid).findViewById(R.id.tv_app_manage)).getText().toString());
        // Select-all over one tile sets the counter to the selected text plus 1.
        manage.findViewById(R.id.iv_all_select).performClick();
        assertEquals(app.getString(R.string.selected) + " 1", ((TextView) manage.findViewById(R.id.tv_num)).getText().toString());
        manage.findViewById(R.id.iv_delete).performClick();
        // The left button of the common dialog confirms the deletion.
        clickDialogButton(R.id.btn_common_dialog_double_left);
        // Deletion ends off the main thread, so the test waits until the empty view shows.
        StubServerRule.await(() -> manage.findViewById(R.id.iv_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, grid.getAdapter().getCount());
        // The vehicle's folder and all its records are gone.
        assertFalse(new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN), "TOYOTA").exists());
        assertTrue(rowsOf("TOYOTA").isEmpty());
    }

    // ---- S5 tools -----------------------------------------------------------------------------

    @Test
    public void s5_eachToolTileOpensItsScreenAndTheQueriesDoTheirJob() {
        // Saved before the home screen opens; the test then reads the gv_obd_fragment grid.
        CommCache.saveConfig(app, "{\"config\":[8]}");
        MainActivity main = open(MainActivity.class, null);
        GridView grid = main.findViewById(R.id.gv_obd_fragment);
        // The class each tile must start, in tile order; tile i is tapped and the i-th class is
        // waited for.
        Class<?>[] screens = {DTCQueryActivity.class, StoreActivity.class, CarInquireActivity.class,
                DictionaryNetActivity.class, PlaybackHomeActivity.class, DataManageActivity.class,
                FeedbackActivity.class, ReportActivity.class};
        for (int i = 0; i < screens.length; i++) {
            grid.performItemClick(childOf(grid.getAdapter(), i, grid), i, i);
            // n is an effectively final copy of i for the lambda.
            final int n = i;
            // started() drops any other starts, so each round looks only at the effect of its own
            // tap.
            await(main, () -> started(screens[n]));
        }

        // The query screens are opened directly, not through the tiles.
        DTCQueryActivity dtc = open(DTCQueryActivity.class, null);
        ((EditText) dtc.findViewById(R.id.et_query)).setText("p0300");
        // Lower-case p0300 is passed on upper-cased, as P0300, in the extra.
        dtc.findViewById(R.id.btn_query).performClick();
        Intent web = nextStarted();
        assertEquals(DTCNetWorkActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("P0300", web.getStringExtra(DTCNetWorkActivity.DTC_HTML_ID));

        CarInquireActivity vin = open(CarInquireActivity.class, null);
        ((EditText) vin.findViewById(R.id.et_query)).setText("wvwzzz1jzxw000001");
        // Queries a lower-case 17-character VIN; the result must hold the parts and year checked
        // below.
        vin.findViewById(R.id.btn_query).performClick();
        String result = ((TextView) vin.findViewById(R.id.tv_query_result)).getText().toString();
        assertTrue(result, result.contains("WVW") && result.contains("ZZZ1JZ") && result.contains("1999"));
        ((EditText) vin.findViewById(R.id.et_query)).setText("WVWZZZ1JZOW00000");
        // This VIN has 16 characters and contains an O; the result is the invalid-VIN text instead
        // of a breakdown.
        vin.findViewById(R.id.btn_query).performClick();
        assertEquals(app.getString(R.string.store_vin_invalid), ((TextView) vin.findViewById(R.id.tv_query_result)).getText().toString());

        DictionaryNetActivity dict = open(DictionaryNetActivity.class, null);
        ((EditText) dict.findViewById(R.id.et_query)).setText("camshaft");
        // The dictionary loads a URL carrying the query word into its WebView, and Robolectric's
        // WebView records that last URL.
        dict.findViewById(R.id.btn_query).performClick();
        assertTrue(shadowOf((android.webkit.WebView) dict.findViewById(R.id.web_query)).getLastLoadedUrl().contains("camshaft"));
    }

    // ---- S6 reports ---------------------------------------------------------------------------

    @Test
    public void s6_reportListOpensSharesAndDeletesASavedReport() {
        // The static vehicle name is set before the report is made; it prefixes the report's name
        // in the list.
        RunEnvironmentSetting.vehicleNameReality = "Volvo";
        ReadDTC dtc = new ReadDTC();
        dtc.dtcName = "P0300";
        dtc.dtcDescribe = "Misfire";
        dtc.dtcStatus = "current";
        // Writes an HTML report for one code and returns its path, which the list's open request
        // must carry.
        String path = CreateReportUtil.createHtmlReportDTC(app, Collections.singletonList(dtc));

        ReportActivity reports = open(ReportActivity.class, null);
        ExpandableListView list = reports.findViewById(R.id.elv_report);
        // One group; its first child is built from the adapter with no view to recycle.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        View child = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        assertEquals("Volvo - " + app.getString(R.string.report_pdf_dtc_info),
                ((TextView) child.findViewById(R.id.tv_name)).getText().toString());
        // Clicking the child asks to open the report page, with the report path as an extra.
        child.performClick();
        Intent open = nextStarted();
        assertEquals(path, open.getStringExtra(DTCNetWorkActivity.REPORT_PATH));
        DTCNetWorkActivity web = open(DTCNetWorkActivity.class, open);
        assertTrue(shadowOf((android.webkit.WebView) web.findViewById(R.id.web_dia_content)).getLastLoadedUrl().startsWith("content://"));
        // Share starts a chooser; the share intent wrapped in EXTRA_INTENT must carry a stream.
        web.findViewById(R.id.iv_share).performClick();
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        // A long click enters selection mode and shows the select bar; select-all then counts the
        // one report.
        child.performLongClick();
        assertEquals(View.VISIBLE, reports.findViewById(R.id.rl_select).getVisibility());
        reports.findViewById(R.id.iv_all_select).performClick();
        assertEquals(app.getString(R.string.selected) + " 1", ((TextView) reports.findViewById(R.id.tv_num)).getText().toString());
        reports.findViewById(R.id.iv_delete).performClick();
        clickDialogButton(R.id.btn_common_dialog_double_left);
        // The confirmed deletion removes the file and empties the group.
        assertFalse(new File(path).exists());
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));
    }

    // ---- S7 data management -------------------------------------------------------------------

    @Test
    public void s7_picturesOpenLargeAndDelete_videosPlay() throws Exception {
        // An 8 by 8 PNG in the saved-image folder gives the picture page one tile.
        File image = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SAVEIMAGE), "shot_1.png");
        image.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(image)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        File video = new File(AppFilePath.getPath(AppFilePath.PATH_RECORD), "rec_1.mp4");
        video.getParentFile().mkdirs();
        // Four bytes, only so the video file exists; its playback details come from the media info
        // below.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24});
        // Robolectric's MediaPlayer plays a source only when media info is registered for it; this
        // gives a duration of 1000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));

        DataManageActivity manage = open(DataManageActivity.class, null);
        // A layout pass runs before the grid inside the pager is read.
        layout(manage);
        GridView images = manage.findViewById(R.id.gv_data_manage);
        assertEquals(1, images.getAdapter().getCount());
        View tile = childOf(images.getAdapter(), 0, images);
        // Tapping the picture opens the big-image screen at 1/1, since it is the only picture.
        tile.findViewById(R.id.iv_image_manage).performClick();
        Intent big = nextStarted();
        assertEquals(ShowBigImageActivity.class.getName(), big.getComponent().getClassName());
        ShowBigImageActivity show = open(ShowBigImageActivity.class, big);
        assertEquals("1/1", ((TextView) show.findViewById(R.id.tv_index)).getText().toString());

        // A long click enters selection, the click then selects this tile, and delete with confirm
        // removes the file.
        tile.findViewById(R.id.iv_image_manage).performLongClick();
        tile.findViewById(R.id.iv_image_manage).performClick();
        manage.findViewById(R.id.iv_delete).performClick();
        clickDialogButton(R.id.btn_common_dialog_double_left);
        assertFalse(image.exists());
        assertEquals(0, images.getAdapter().getCount());

        ((ViewPager) manage.findViewById(R.id.vp_data_manage)).setCurrentItem(1);
        // After switching to page 1, a layout pass builds the video page.
        layout(manage);
        // The video grid is looked up inside the pager's child at index 1.
        GridView videos = (GridView) ((ViewGroup) ((ViewPager) manage.findViewById(R.id.vp_data_manage)).getChildAt(1)).findViewById(R.id.gv_data_manage);
        childOf(videos.getAdapter(), 0, videos).findViewById(R.id.image_video_manage).performClick();
        Intent play = nextStarted();
        assertEquals(VideoSurfaceActivity.class.getName(), play.getComponent().getClassName());
        List<android.media.MediaPlayer> players = new ArrayList<>();
        // Registered before opening so the player the screen makes is captured; the newest player
        // must be playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        open(VideoSurfaceActivity.class, play);
        assertTrue(players.get(players.size() - 1).isPlaying());
    }

    // ---- S8 playback --------------------------------------------------------------------------

    @Test
    public void s8_playbackListsRecordingsAndStepsThroughTheirFrames() {
        Gson gson = new Gson();
        // Two frames, 800 and 1500, are each saved as JSON followed by ***, all under one file
        // name; the page must then list one file holding two frames.
        for (String rpm : new String[]{"800", "1500"}) {
            PlaybackBean frame = new PlaybackBean();
            PlaybackBean.DataBean row = new PlaybackBean.DataBean();
            row.setName("Engine speed");
            row.setValue(rpm);
            row.setUnit("rpm");
            frame.setData(Collections.singletonList(row));
            HandleDataUtil.saveStrToFile(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_USERDATA_DATAPLAYBACK), "PB_Volvo_1700000000000.txt", gson.toJson(frame));
            HandleDataUtil.saveStrToFile(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_USERDATA_DATAPLAYBACK), "PB_Volvo_1700000000000.txt", "***");
        }
        PlaybackHomeActivity playback = open(PlaybackHomeActivity.class, null);
        ListView files = playback.findViewById(R.id.lv_playback_file);
        assertEquals(1, files.getAdapter().getCount());
        // Opening the file shows frame 1/2 with its data rows.
        files.performItemClick(childOf(files.getAdapter(), 0, files), 0, 0);
        assertEquals("1/2", ((TextView) playback.findViewById(R.id.tv_index)).getText().toString());
        ListView data = playback.findViewById(R.id.lv_playback_data);
        assertEquals("Engine speed", ((TextView) childOf(data.getAdapter(), 0, data).findViewById(R.id.tv_playback_item_name)).getText().toString());
        // Next steps to 2/2, whose value starts with 1500; startsWith allows more text after the
        // number.
        playback.findViewById(R.id.btn_next).performClick();
        assertEquals("2/2", ((TextView) playback.findViewById(R.id.tv_index)).getText().toString());
        assertTrue(((TextView) childOf(data.getAdapter(), 0, data).findViewById(R.id.tv_playback_item_value)).getText().toString().startsWith("1500"));
    }

    // ---- mended faults ------------------------------------------------------------------------

    @Test
    public void s1_aRowViewLastBoundUnselectedShowsTheProgressOfASelectedDownloadingRow() {
        // One holder is bound twice for the same row, as a recycled holder is.
        StoreViewPagerFragment asia = page(openStore(), "Asia");
        AppDownLoadAdapter adapter = rows(asia);
        // A holder made by the adapter itself, with the list as parent and view type 0.
        AppDownLoadAdapter.MyViewHolder holder = adapter.onCreateViewHolder(asia.getView().findViewById(R.id.lv_store_content), 0);
        int p = adapter.getData().indexOf(row(asia, "TOYOTA"));
        // The first bind happens while the row is unselected.
        adapter.onBindViewHolder(holder, p);
        adapter.getmCheckedCodeData().add("TOYOTA");
        row(asia, "TOYOTA").isDownloadType = 3;
        // The second bind comes after the row is selected and its download type set to 3; the
        // progress bar must now show.
        adapter.onBindViewHolder(holder, p);
        assertEquals(View.VISIBLE, holder.rpb.getVisibility());
    }

    @Test
    public void s1_aFailedDownloadFreesThePageForTheNextDownload() throws Exception {
        StoreActivity store = openStore();
        StoreViewPagerFragment europe = page(store, "Europe HD");
        // languagePath is private, so it is read and set by reflection; the listed value is kept
        // so it can be restored later.
        java.lang.reflect.Field path = SoftResponse.DataBean.SoftwareBean.class.getDeclaredField("languagePath");
        path.setAccessible(true);
        String pack = (String) path.get(row(europe, "VOLVO"));
        path.set(row(europe, "VOLVO"), "pack/GONE_Language_EN.7z"); // listed, but not on the server
        rows(europe).getmCheckedCodeData().add("VOLVO");
        europe.getView().findViewById(R.id.iv_download).performClick();
        // Until the batch starts, getDownloadingSize() is already 0, so the await below would pass
        // at once; this waits up to 500 times 10 ms, 5 s, for the size to become non-zero.
        for (int i = 0; i < 500 && europe.getDownloadingSize() == 0; i++) Thread.sleep(10); // the batch is built off the main thread
        await(store, () -> europe.getDownloadingSize() == 0);
        assertFalse(store.isAnyThingDownloading(-1));
        // The failed batch ends with the download-failed toast and nothing marked as downloading.
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        // With the listed path back, a single update of the same row must complete, showing the
        // failure left the page free.
        path.set(row(europe, "VOLVO"), pack);
        rowView(europe, "Volvo Truck").findViewById(R.id.iv_update).performClick();
        await(store, () -> row(europe, "VOLVO").isDownloadType == 5 && europe.getDownloadingSize() == 0);
        assertEquals(app.getString(R.string.all_download_completed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void s1_leavingTheStoreWhileADownloadRunsDoesNotCrash() throws Exception {
        StoreActivity store = openStore();
        StoreViewPagerFragment europe = page(store, "Europe HD");
        rows(europe).getmCheckedCodeData().add("VOLVO");
        europe.getView().findViewById(R.id.iv_download).performClick();
        // The screen is left while the row is at download type 3.
        await(store, () -> row(europe, "VOLVO").isDownloadType == 3);
        store.finish();
        // The store's controller, last in screens, is ended now and taken out of the list so
        // tearDown does not end it again.
        screens.remove(screens.size() - 1).pause().stop().destroy();
        // Up to 125 rounds of 20 ms idle plus 20 ms sleep, about 2.5 s of sleeping, waiting for
        // the download's record. The test asserts nothing and passes if no round throws.
        for (int i = 0; i < 125 && rowsOf("VOLVO").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Runs whatever the download posted after the screen was gone.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void s1_aDirectDownloadIsUnpackedOffTheMainThread() throws Exception {
        StoreActivity store = openStore();
        StoreViewPagerFragment europe = page(store, "Europe HD");
        // Called on the page itself, without any button.
        europe.downloadSingleApp2(row(europe, "VOLVO"), 0);
        File dir = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_DOWNLOAD));
        // The main looper runs one task at a time until the archive's writer has started, then it is held.
        for (int i = 0; i < 400 && (dir.list() == null || Arrays.stream(dir.list()).noneMatch(n -> n.startsWith("VOLVO_Language_EN"))); i++) {
            // Up to 400 rounds of 50 ms, about 20 s. runOneTask runs just one main task per round,
            // and the isIdle check avoids running on an empty queue.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(50);
        }
        File data = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN), "VOLVO/Data_EN.bin");
        // From here the main looper runs nothing for up to 250 times 20 ms, 5 s, so the data file
        // can only appear if unpacking runs on another thread.
        for (int i = 0; i < 250 && !data.isFile(); i++) Thread.sleep(20);
        assertTrue(data.isFile());
        // The looper then runs again, and the row reaches download type 5.
        await(store, () -> row(europe, "VOLVO").isDownloadType == 5);
    }

    @Test
    public void s3_vehiclesInstalledWhileHomeShowsNoDataAreFoundBySearchAndAfterIt() {
        CommCache.saveConfig(app, "{\"config\":[11]}");
        // The home screen opens before anything is installed.
        MainActivity main = open(MainActivity.class, null);
        baseData();
        install("Europe HD", "VOLVO").finish();
        androidx.localbroadcastmanager.content.LocalBroadcastManager lbm =
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(main);
        // A local broadcast carrying the search text volvo and type 11.
        lbm.sendBroadcast(new Intent(MainActivity.ACTION_DATA_AVAILABLE).putExtra(MainActivity.EXTRA_DATA, "volvo")
                .putExtra(MainActivity.TYPE_DATA, 11));
        await(main, () -> main.findViewById(R.id.gv_maintenance_fragment) != null);
        // get() throws if no BrandFragment is attached, which fails the test.
        Fragment brand = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof com.SoldeLor.nl100.fragment.BrandFragment).findFirst().get();
        // The search must leave the second child of the brand page's root hidden.
        assertEquals(View.GONE, ((ViewGroup) brand.getView()).getChildAt(1).getVisibility());
        // The exit broadcast returns to the page, which must now list the vehicle installed after
        // the screen opened.
        lbm.sendBroadcast(new Intent(MainActivity.ACTION_EXIT).putExtra(MainActivity.TYPE_DATA, 11));
        layout(main);
        assertEquals(1, ((GridView) main.findViewById(R.id.gv_maintenance_fragment)).getAdapter().getCount());
    }

    @Test
    public void s3_aPageMadeForACarTypeListsItsInstalledSoftware() throws Exception {
        install("Europe HD", "VOLVO").finish();
        File menu = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU));
        menu.mkdirs();
        // Writes its own menu file naming only the installed vehicle.
        Files.write(new File(menu, "root_AllService_EN.json").toPath(), ("{\"menu\":[{\"classic\":\"Europe\",\"software\":["
                + "{\"name\":\"Volvo Truck\",\"diagDir\":\"SCAN/VOLVO\"}]}]}").getBytes(StandardCharsets.UTF_8));
        // VehicleManagementActivity serves only as a host for the fragment.
        VehicleManagementActivity host = open(VehicleManagementActivity.class, null);
        Fragment page = com.SoldeLor.nl100.fragment.MaintenanceFragments.getInstance("Europe", 2);
        // commitNow adds the fragment at once, so its view exists for the check below.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        assertEquals(1, ((GridView) page.getView().findViewById(R.id.gv_maintenance_fragment)).getAdapter().getCount());
    }

    @Test
    public void s4_theDeletedVehicleLeavesTheGridOnTheUiThreadBeforeItsFilesGo() {
        install("Asia", "TOYOTA").finish();
        List<Runnable> worker = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the test controls when it happens.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(worker::add);
        VehicleManagementActivity manage = open(VehicleManagementActivity.class, null);
        GridView grid = manage.findViewById(R.id.gv_app_fragment);
        manage.findViewById(R.id.iv_all_select).performClick();
        manage.findViewById(R.id.iv_delete).performClick();
        clickDialogButton(R.id.btn_common_dialog_double_left);
        // Right after the confirm, the tile is gone while the folder still exists, so the grid
        // update does not wait for the held work.
        assertEquals(0, grid.getAdapter().getCount());
        assertTrue(new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN), "TOYOTA").exists());
        // Runs the held work; idle() then delivers its results to the main thread, after which the
        // folder is gone and the empty view shows.
        worker.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN), "TOYOTA").exists());
        assertEquals(View.VISIBLE, manage.findViewById(R.id.iv_empty).getVisibility());
    }

    @Test
    public void s7_videoTilesLeaveNoPlayerOpen() throws Exception {
        File video = new File(AppFilePath.getPath(AppFilePath.PATH_RECORD), "rec_1.mp4");
        video.getParentFile().mkdirs();
        // A few bytes so the tile has a file; the media info lets players prepare it.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<android.media.MediaPlayer> players = new ArrayList<>();
        // Every player created from here on is collected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        DataManageActivity manage = open(DataManageActivity.class, null);
        ((ViewPager) manage.findViewById(R.id.vp_data_manage)).setCurrentItem(1);
        layout(manage);
        // At least one player must exist, so the loop below checks something.
        assertFalse(players.isEmpty());
        // END is the state after release(), so each tile's player must have been released.
        for (android.media.MediaPlayer p : players) assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
    }

    @Test
    public void s1_serverErrorsLeaveTheStoreOpenWithTheNoDataHint() throws Exception {
        // All three lists are asked for (the all-models one only for this product); each gets 503.
        CommCache.saveProduct(app, "ND501CV-01");
        // The file in the rule's state directory turns on the error answers; finally removes it
        // even if an assert fails.
        File unavailable = new File(server.state, "unavailable");
        Files.write(unavailable.toPath(), new byte[0]);
        try {
            // Opened with open(), not openStore(), which would wait for tabs that never come.
            StoreActivity store = open(StoreActivity.class, null);
            long end = System.currentTimeMillis() + 1500;
            // The condition only looks at the clock, so await just runs layout rounds for 1.5 s.
            await(store, () -> System.currentTimeMillis() > end);
            // The store stays open, showing the no-data view and the network hint.
            assertEquals(View.VISIBLE, store.findViewById(R.id.ll_no_data).getVisibility());
            assertEquals(app.getString(R.string.network_connection_hint), ((TextView) store.findViewById(R.id.tv_remind)).getText().toString());
        } finally {
            unavailable.delete();
        }
    }

    @Test
    public void s1_backWhileAFarPageDownloadsAsksFirst() {
        StoreActivity store = openStore();
        // Page 4, made before pages 2 and 3 (a far tab), reports a running download.
        store.SetMessage(4, true);
        // StoreActivity.map is static, so the entry SetMessage made is removed in finally.
        try {
            // Back with a download reported keeps the store open and asks first in the quit
            // dialog.
            store.onBackPressed();
            assertFalse(store.isFinishing());
            assertEquals(app.getString(R.string.do_you_quit),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_common_dialog_hint)).getText().toString());
        } finally {
            StoreActivity.map.remove(4);
        }
    }
}
