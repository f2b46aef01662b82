/*
 * Runs Robolectric tests of the app's shell screens against the stub server from StubServerRule.
 * They cover start-up, sign-in and logout, the home menu, the title bar, language, feedback,
 * password reset, the me and settings pages, update checks and server error text. Each test builds
 * the screens it needs itself. It reads results from the queue of started activities, from
 * dialogs, toasts and preferences, and from files the server writes to its state directory. home
 * registers the binders of three link services with the shadow application before the home screen
 * is created, so its bind calls connect. The token, run mode and unit flag are reset around each
 * test, because they are static.
 */
package com.SoldeLor.nl100;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.SoldeLor.nl100.activity.ActivityUserCustom;
import com.SoldeLor.nl100.activity.ChooseCarActivity1;
import com.SoldeLor.nl100.activity.ContactActivity;
import com.SoldeLor.nl100.activity.FeedbackActivity;
import com.SoldeLor.nl100.activity.FindPasswordActivity;
import com.SoldeLor.nl100.activity.LanguageActivity;
import com.SoldeLor.nl100.activity.LoginActivity;
import com.SoldeLor.nl100.activity.MainActivity;
import com.SoldeLor.nl100.activity.SelectSerialActivity;
import com.SoldeLor.nl100.activity.SettingActivity;
import com.SoldeLor.nl100.activity.SplashActivity;
import com.SoldeLor.nl100.activity.UpdateActivity;
import com.SoldeLor.nl100.activity.UserGuideActivity;
import com.SoldeLor.nl100.activity.UserInfoActivity;
import com.SoldeLor.nl100.activity.VehicleManagementActivity;
import com.SoldeLor.nl100.adapter.LanguageAdapter;
import com.SoldeLor.nl100.bluetooth.BletoothLeService;
import com.SoldeLor.nl100.bluetooth.ConnectServer;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.config.CommCache;
import com.SoldeLor.nl100.config.Config;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.dialog.CustomDialog2;
import com.SoldeLor.nl100.dialog.FeedbackDialog;
import com.SoldeLor.nl100.fragment.AppFragment;
import com.SoldeLor.nl100.fragment.BrandFragment;
import com.SoldeLor.nl100.fragment.MeFragment;
import com.SoldeLor.nl100.fragment.OtherFragment;
import com.SoldeLor.nl100.net.SdkConstants;
import com.SoldeLor.nl100.utils.PreferencesUtil;
import com.SoldeLor.nl100.utils.ResUtil;
import com.SoldeLor.nl100.utils.UpdateHelper;
import com.SoldeLor.nl100.view.TitleBar;
import com.ble.ble.BleService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shell jobs H1-H11 (start, sign-in, home, title bar, language, feedback, password, me page,
 * update, static screens, server error text), each run from its start against the server
 * stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    /**
     * server.state and mailedCode give access to what the server recorded during the test.
     */
    @Rule
    public StubServerRule server = new StubServerRule();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Cleared so that waits on a non-empty token pass only after a login made in this test.
        FlApplication.sToken = "";
    }

    private Intent nextStarted() {
        // Removes and returns the oldest activity start from the shadow queue, or null when none
        // is queued; each call consumes one.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Statics outlive the test's application under Robolectric; a new process starts clean. */
    @After
    public void tearDown() {
        FlApplication.sToken = "";
        // Run mode 0 is restored so that the demo mode chosen in h8 does not carry over.
        SettingActivity.setRunMode(0);
        RunEnvironmentSetting.bUnitModel = false;
    }

    /** The home screen, with the link services that it binds bound as the system binds them. */
    private MainActivity home() {
        // Each service is created so that its onBind binder can be registered before the home
        // screen binds to it.
        bind(BletoothLeService.class, Robolectric.buildService(BletoothLeService.class).create().get());
        bind(BleService.class, Robolectric.buildService(BleService.class).create().get());
        bind(ConnectServer.class, Robolectric.buildService(ConnectServer.class).create().get());
        // Built last, so its bind calls find the registered binders.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void bind(Class<? extends Service> cls, Service service) {
        Intent intent = new Intent(app, cls);
        // Registers the service's own binder for this intent, so a bindService with it connects to
        // that service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service.onBind(intent));
    }

    @Test
    public void h1_freshStartGoesFromSplashToSignInWithStoredStartValues() {
        // Stored before onCreate so that start-up reads link type 1 into Config.
        PreferencesUtil.setVCILinkType(app, 1);
        ((FlApplication) app).onCreate();
        assertEquals(1, Config.LINK_TYPE);
        assertFalse(AppFilePath.rootPath.isEmpty());
        // The root path is taken from the stored storage path preference.
        assertEquals(PreferencesUtil.getExternalStoragePathPreferences(app), AppFilePath.rootPath);

        Robolectric.buildActivity(SplashActivity.class).setup();
        // Moves the main looper 2 seconds ahead so that the splash screen's delayed start runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void h2_signInSetsTokenAndOpensHome_serialIsChosen_logoutReturnsToSignIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_account, "user@example.com");
        type(login, R.id.et_password, "pw");
        login.findViewById(R.id.btn_login).performClick();
        // Sign-in runs off the main thread, and the wait ends once the token is set.
        StubServerRule.await(() -> !FlApplication.sToken.isEmpty());
        assertEquals("user@example.com", PreferencesUtil.getAccountPreferences(app));
        // The home screen was started and the login screen is finishing.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(login.isFinishing());

        SelectSerialActivity select = Robolectric.buildActivity(SelectSerialActivity.class).setup().get();
        // Entered in lower case; the stored serial is upper case.
        type(select, R.id.et_serial, "nl1b000123");
        select.findViewById(R.id.btn_commit).performClick();
        assertEquals("NL1B000123", PreferencesUtil.getSerPreferences(app));

        MainActivity main = home();
        // Logout clears the token, starts sign-in and finishes the home screen.
        main.findViewById(R.id.ll_logout).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(FlApplication.sToken.isEmpty());
        assertTrue(main.isFinishing());
    }

    @Test
    public void h3_homeHasOnePagePerMenuTypeStartsByPriorityAndSwitchesPages() {
        // 0 has no page, so DAS (the priority page) is menu entry 1, not config position 2.
        CommCache.saveConfig(app, "{\"config\":[0,8,5,6]}");
        // The four config values give three menu entries and three pages, because 0 adds none.
        MainActivity main = home();
        LinearLayout menu = main.findViewById(R.id.ll_menu);
        assertEquals(3, menu.getChildCount());
        // Entry 1, the priority page, is selected at start.
        assertTrue(menu.getChildAt(1).isSelected());
        List<Fragment> pages = main.getSupportFragmentManager().getFragments();
        assertEquals(3, pages.size());
        assertTrue(pages.get(0) instanceof OtherFragment);
        assertTrue(pages.get(1) instanceof BrandFragment && !pages.get(1).isHidden());
        assertTrue(pages.get(2) instanceof MeFragment && pages.get(2).isHidden());

        // Clicking the third entry hides the page that was shown and shows the Me page.
        menu.getChildAt(2).performClick();
        // Idling lets the fragment transaction run before the pages are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pages.get(1).isHidden());
        assertFalse(pages.get(2).isHidden());

        // The first Back leaves the home open and the second closes it.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void h3_emptyOrBrokenMenuConfigLeavesAnEmptyMenu() {
        CommCache.saveConfig(app, "{\"config\":[]}");
        // An empty list gives no entries, and text that is not JSON below gives none either,
        // without an exception.
        assertEquals(0, ((LinearLayout) home().findViewById(R.id.ll_menu)).getChildCount());
        CommCache.saveConfig(app, "not json");
        assertEquals(0, ((LinearLayout) home().findViewById(R.id.ll_menu)).getChildCount());
    }

    @Test
    public void h4_titleBarScreenshotFeedbackAndBack() {
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
        TitleBar title = contact.findViewById(R.id.title);
        title.ivPhoto.performClick();
        // The screenshot button writes one image file into the save-image folder.
        assertEquals(1, new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SAVEIMAGE)).list().length);
        title.ivFeedback.performClick();
        assertEquals(FeedbackActivity.class.getName(), nextStarted().getComponent().getClassName());
        title.ivBack.performClick();
        // The back button finishes the screen.
        assertTrue(contact.isFinishing());

        // On a diagnosis screen the feedback goes out from a dialog with the screenshot.
        ActivityUserCustom diagnosis = Robolectric.buildActivity(ActivityUserCustom.class).setup().get();
        ((TitleBar) diagnosis.findViewById(R.id.title)).ivFeedback.performClick();
        // On this diagnosis screen feedback opens a dialog instead of starting a screen.
        FeedbackDialog dialog = (FeedbackDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_feedback_content)).setText("menu hangs");
        dialog.findViewById(R.id.btn_feedback_submit).performClick();
        // The dialog closes once the upload answer arrives.
        StubServerRule.await(() -> !dialog.isShowing());
        assertEquals(diagnosis.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void h5_languageListComesFromTheServerAChoiceIsStoredReportedAndShown() throws Exception {
        LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_language_activity);
        // The list is filled from the server's answer, so the adapter is only set after it
        // arrives.
        StubServerRule.await(() -> list.getAdapter() != null);
        // The last row is built from the adapter; it is the Simplified Chinese entry and is
        // clicked below.
        View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals(activity.getString(R.string.languages_chinese_simplified), ((TextView) row.findViewById(R.id.tv_language)).getText());
        row.findViewById(R.id.ll_language).performClick();
        // The choice is stored at once as CN.
        assertEquals("CN", PreferencesUtil.getLanguagePreferences(app));
        assertNotNull(ShadowDialog.getLatestDialog());
        File reported = new File(server.state, "language.txt");
        // The server writes the reported tag to language.txt in its state directory; the report is
        // sent in the background, hence the wait.
        StubServerRule.await(reported::exists);
        assertEquals("CN", new String(Files.readAllBytes(reported.toPath())));

        // After the restart the screens are in Chinese, and in English again once that is chosen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A newly built screen reads the stored choice, so the language path gives CN.
        assertEquals("CN", AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE));
        assertEquals("登录", ((TextView) login.findViewById(R.id.btn_login)).getText().toString());
        PreferencesUtil.setLanguagePreferences(app, "EN");
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Login", ((TextView) login.findViewById(R.id.btn_login)).getText().toString());
    }

    @Test
    public void h5_withoutAChosenLanguageTheDeviceLocaleGivesTheAppsLanguageTag() {
        // The device locale is Spanish (Spain) and no language was chosen, so ResUtil.init maps
        // the locale to the app's tag SP.
        RuntimeEnvironment.setQualifiers("es-rES");
        ResUtil.init(app);
        assertEquals("SP", AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE));
    }

    @Test
    public void h6_feedbackWithAVehicleAndItsLogsIsUploaded() throws Exception {
        // A log file in a vehicle folder, which must be uploaded with the feedback and then
        // deleted.
        File log = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_LOG), "TOYOTA/run.log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "frames".getBytes());
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // The add-image button stays and opens the picture choice; a chosen picture shows beside it.
        View addImage = activity.findViewById(R.id.id_iv_fee_ico);
        assertTrue(addImage.isShown());
        addImage.performClick();
        // The picture pick intent that the screen started for a result.
        Intent pickImage = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pickImage.getAction());
        File picture = new File(app.getCacheDir(), "dash.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 40 by 30 PNG, so the screen has an image it can decode.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result comes back as a file URI, and idleFor lets any posted image work finish.
        shadowOf(activity).receiveResult(pickImage, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // One thumbnail is added, and the add button stays shown beside it.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.ll_add_image_feedback)).getChildCount());
        assertTrue(addImage.isShown());
        activity.findViewById(R.id.ll_name_feedback).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The vehicle chooser is built from the screen's own intent; selecting all and committing
        // returns the chosen folder.
        ChooseCarActivity1 choose = Robolectric.buildActivity(ChooseCarActivity1.class, pick).setup().get();
        choose.findViewById(R.id.iv_all_select).performClick();
        choose.findViewById(R.id.iv_commit).performClick();
        // Its result code and intent are handed back to the feedback screen, as the system would.
        shadowOf(activity).receiveResult(pick, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        // The log folder's name is shown as the vehicle.
        assertEquals("TOYOTA", ((TextView) activity.findViewById(R.id.tv_name_feedback)).getText().toString());
        type(activity, R.id.et_content_feedback, "screen freezes");
        activity.findViewById(R.id.iv_commit_feedback).performClick();
        // The screen closes after a successful upload.
        StubServerRule.await(activity::isFinishing);
        assertEquals(activity.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
        // The uploaded log file has been deleted.
        assertFalse(log.exists());
    }

    @Test
    public void h7_passwordIsResetWithTheMailedCode() throws Exception {
        FindPasswordActivity activity = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
        type(activity, R.id.et_account, "reset@example.com");
        activity.findViewById(R.id.btn_get_code).performClick();
        // The server writes the mailed code to a file named after the account, and the code is
        // read from that file.
        StubServerRule.await(new File(server.state, "mail/reset@example.com.txt")::exists);
        type(activity, R.id.et_auth_code, server.mailedCode("reset@example.com").trim());
        type(activity, R.id.et_password, "new1");
        // Passwords that do not match are refused on the phone with a toast.
        type(activity, R.id.et_second_password, "new2");
        activity.findViewById(R.id.btn_commit).performClick();
        assertEquals(activity.getString(R.string.password_were_inconsistent), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.et_second_password, "new1");
        activity.findViewById(R.id.btn_commit).performClick();
        StubServerRule.await(activity::isFinishing);
        assertEquals(activity.getString(R.string.set_password_success), ShadowToast.getTextOfLatestToast());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_account, "reset@example.com");
        type(login, R.id.et_password, "old");
        // Cleared so the wait below ends on the toast of this failed login only.
        ShadowToast.reset();
        login.findViewById(R.id.btn_login).performClick();
        StubServerRule.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The old password no longer signs in.
        assertTrue(FlApplication.sToken.isEmpty());
        type(login, R.id.et_password, "new1");
        login.findViewById(R.id.btn_login).performClick();
        StubServerRule.await(() -> !FlApplication.sToken.isEmpty());
        // Neither the server's access log (URLs) nor the phone's settings file holds the password.
        String access = new String(Files.readAllBytes(new File(server.state, "access.log").toPath()));
        // The log's text becomes the failure message when the check fails.
        assertFalse(access, access.contains("new1") || access.contains("vcode="));
        // No stored preference holds the new password as a value.
        assertFalse(PreferencesUtil.getPrefer(app).getAll().containsValue("new1"));
    }

    @Test
    public void h8_mePageUnitReachesHomeAndSettingsRunModeSetsDemo() {
        MainActivity main = home();
        main.findViewById(R.id.ll_unit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first unit choice turns unit mode on and stores unit type 0.
        dialog.getListView().performItemClick(null, 0, 0);
        assertTrue(RunEnvironmentSetting.bUnitModel);
        assertEquals(0, CommCache.getUnitType(app));

        main.findViewById(R.id.iv_userinfo).performClick();
        assertEquals(UserInfoActivity.class.getName(), nextStarted().getComponent().getClassName());
        PreferencesUtil.setAccountPreferences(app, "me@example.com");
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // The account is stored before the screen is built, so the screen reads it during setup.
        assertEquals("me@example.com", ((TextView) info.findViewById(R.id.tv_account)).getText().toString());
        main.findViewById(R.id.ll_vehicle_management).performClick();
        Intent manage = nextStarted();
        assertEquals(VehicleManagementActivity.class.getName(), manage.getComponent().getClassName());
        VehicleManagementActivity vehicles = Robolectric.buildActivity(VehicleManagementActivity.class, manage).setup().get();
        // Vehicle management opens with AppFragment as its first fragment.
        assertTrue(vehicles.getSupportFragmentManager().getFragments().get(0) instanceof AppFragment);

        main.findViewById(R.id.ll_settings).performClick();
        assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.ll_run_mode).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Run mode index 1 sets the mode to 1 and turns demo on; tearDown sets the mode back.
        assertEquals(1, SettingActivity.TYPE_RUN_MODE);
        assertTrue(RunEnvironmentSetting.isbDemo);
    }

    @Test
    public void h9_manualUpdateCheckOffersTheNewerVersion() throws Exception {
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        activity.findViewById(R.id.btn_check_update).performClick();
        // Waits for either the update dialog or a toast, so a refused check fails on the assert
        // below instead of timing out.
        StubServerRule.await(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog2
                || ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog2);
    }

    @Test
    public void h10_staticScreensOpenFromSettings() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.ll_contact).performClick();
        assertEquals(ContactActivity.class.getName(), nextStarted().getComponent().getClassName());
        settings.findViewById(R.id.ll_user_guide).performClick();
        assertEquals(UserGuideActivity.class.getName(), nextStarted().getComponent().getClassName());
        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
        // The guide screen builds its content view.
        assertNotNull(guide.findViewById(R.id.ll_content));
    }

    @Test
    public void h11_serverErrorCodeIsShownAsTheServersTextInTheAppLanguage() throws Exception {
        PreferencesUtil.setLanguagePreferences(app, "EN");
        // The language report is refused (4005); its code goes through UnusualCodes to the prompt.
        LanguageAdapter.getData("XX", app);
        // The refusal arrives as a toast in English, the language set above.
        StubServerRule.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This language is not supported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void h5_theCurrentLanguageDrawnInAReusedRowChoosesNothing() {
        PreferencesUtil.setLanguagePreferences(app, "EN");
        LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_language_activity);
        StubServerRule.await(() -> list.getAdapter() != null);
        LanguageAdapter adapter = (LanguageAdapter) list.getAdapter();
        // Finds the index of the current language in the list.
        int current = 0;
        while (!"EN".equals(adapter.getItem(current).langueType)) current++;
        // Builds a row for another language, which is reused below as the convertView.
        View row = adapter.getView(current == 0 ? 1 : 0, null, list);
        // Redraws that reused row for the current language and clicks it; the stored language must
        // stay EN, so the row's earlier language is not chosen.
        adapter.getView(current, row, list).findViewById(R.id.ll_language).performClick();
        assertEquals("EN", PreferencesUtil.getLanguagePreferences(app));
    }

    @Test
    public void h6_pictureChosenThroughTheDownloadsProviderIsAdded() throws Exception {
        File picture = new File(app.getCacheDir(), "download.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The platform's Downloads documents provider and, behind id 42, its downloads table.
        ResolveInfo documents = new ResolveInfo();
        // A documents provider resolved with the downloads authority, so DocumentsContract treats
        // URIs with that authority as document URIs.
        documents.providerInfo = new ProviderInfo();
        documents.providerInfo.authority = "com.android.providers.downloads.documents";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
        // A provider for the downloads authority answers every query with a one-column cursor;
        // only the path /public_downloads/42 gets a row, and that row holds the picture's file
        // path.
        ShadowContentResolver.registerProviderInternal("downloads", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
                if ("/public_downloads/42".equals(uri.getPath())) c.addRow(new Object[]{picture.getPath()});
                return c;
            }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues v) { return null; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // An older download id, and the path form that newer Android gives.
        for (String id : new String[]{"42", "raw:" + picture.getPath()}) {
            // Each pass opens the picker and returns a documents URI carrying that id.
            activity.findViewById(R.id.id_iv_fee_ico).performClick();
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent()
                    .setData(DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", id)));
        }
        // Lets both picture loads finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Both forms of id give a thumbnail.
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.ll_add_image_feedback)).getChildCount());
    }

    @Test
    public void h9_versionsWithTwoDigitSegmentsCompareRight_okWithoutAStoreAppOpensTheDownload() throws Exception {
        // Installed 0.11, the server offers 1.0.1.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.11";
        // Re-read after the installed version name is set to 0.11, so the check compares 0.11 with
        // the offered 1.0.1; segment by segment, 0 below 1 decides and the update is offered.
        UpdateHelper.init(app);
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        activity.findViewById(R.id.btn_check_update).performClick();
        StubServerRule.await(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog2
                || ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog2);

        // No app opens market: links on this phone; a browser opens the server's download address.
        String apk = SdkConstants.ROOT_URL_FILE + "update/NexzGOOGLE/NexzGOOGLE-1.0.1.apk";
        // A browser that resolves only the view intent for the download address.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(apk)), browser);
        // With checkActivities on, starting an intent that nothing resolves throws, so the store
        // link cannot be opened here.
        shadowOf(app).checkActivities(true);
        // The right button of the update dialog accepts the update.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_common_dialog_double_right).performClick();
        // The started intent carries the server's download address.
        assertEquals(apk, nextStarted().getDataString());
    }
}
