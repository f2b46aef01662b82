package com.SoldeLor.nl100;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.SoldeLor.nl100.activity.FindPasswordActivity;
import com.SoldeLor.nl100.activity.LoginActivity;
import com.SoldeLor.nl100.activity.MainActivity;
import com.SoldeLor.nl100.activity.StoreActivity;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.config.CommCache;
import com.SoldeLor.nl100.config.Config;
import com.SoldeLor.nl100.net.HttpCallBack;
import com.SoldeLor.nl100.net.HttpClient;
import com.SoldeLor.nl100.net.HttpDownLoadCallBack;
import com.SoldeLor.nl100.net.SdkConstants;
import com.SoldeLor.nl100.utils.PreferencesUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import static com.SoldeLor.nl100.StubServerRule.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server's jobs that the shell tests leave: the store's base data and list, the signed-in
 * user's info, the error prompt of a refused request, and the client's hand-over of results.
 */
@RunWith(RobolectricTestRunner.class)
public class NetJobsTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferencesUtil.setSerPreferences(app, "NL1B000123");
        PreferencesUtil.setLanguagePreferences(app, "EN");
        FlApplication.sToken = "";
        // The home binds only ConnectServer on the classic link, whose binder these jobs never use.
        Config.LINK_TYPE = 0;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void storeTileFetchesTheBasicPackThenTheStoreListsTheServersCategories() {
        CommCache.saveConfig(app, "{\"config\":[8]}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView tools = main.findViewById(R.id.gv_obd_fragment);
        tools.performItemClick(null, 1, 1);
        Intent[] started = {null};
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(StoreActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(new File(AppFilePath.getPath(6), "root_HD_EN.json").isFile());
        assertTrue(new File(AppFilePath.getPath(6), "LOGO/TOYOTA.png").isFile());

        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, started[0]).setup().get();
        ViewPager pager = store.findViewById(R.id.vp_store);
        await(() -> pager.getAdapter() != null);
        PagerAdapter pages = pager.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pages.getCount(); i++) titles.add(String.valueOf(pages.getPageTitle(i)));
        assertTrue(titles.toString(), titles.contains("Asia") && titles.contains("Europe HD"));
        assertFalse(titles.toString(), titles.contains("Basic Data"));
    }

    @Test
    public void afterSignInTheHomeLoadsTheUsersInfoWithTheToken() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_account, "fleet@example.com");
        type(login, R.id.et_password, "pw");
        login.findViewById(R.id.btn_login).performClick();
        await(() -> !FlApplication.sToken.isEmpty());

        Robolectric.buildActivity(MainActivity.class).setup();
        FlApplication fl = (FlApplication) app;
        await(() -> fl.getUserInfo() != null);
        assertEquals("fleet@example.com", fl.getUserInfo().getEmail());
    }

    @Test
    public void aWrongVerificationCodeShowsTheServersPrompt() {
        FindPasswordActivity activity = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
        type(activity, R.id.et_account, "a@b.cd");
        type(activity, R.id.et_auth_code, "not-the-code");
        type(activity, R.id.et_password, "new1");
        type(activity, R.id.et_second_password, "new1");
        activity.findViewById(R.id.btn_commit).performClick();
        await(() -> "The verification code is wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void clientHandsEachResultToTheListenerSetAfterTheRequestOnTheMainThread() throws Exception {
        HttpClient download = new HttpClient.Builder().setUrl(SdkConstants.ROOT_URL_FILE).create();
        download.requestDownLoad("pack/VOLVO_Language_EN.7z");
        Thread.sleep(300);
        ResponseBody[] body = {null};
        Thread[] thread = {null};
        download.setHttpDownLoadListener(new HttpDownLoadCallBack() {
            @Override
            public void onReturnData(ResponseBody responseBody) {
                body[0] = responseBody;
                thread[0] = Thread.currentThread();
            }

            @Override
            public void onFailure(String error) {
            }
        });
        await(() -> body[0] != null);
        assertSame(Looper.getMainLooper().getThread(), thread[0]);
        long length = body[0].contentLength();
        byte[] bytes = body[0].bytes();
        assertEquals(length, bytes.length);
        assertArrayEquals(new byte[]{'7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C}, java.util.Arrays.copyOf(bytes, 6));

        int closed;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        HttpClient dead = new HttpClient.Builder().setUrl("http://127.0.0.1:" + closed + "/").create();
        dead.requestGet(new HashMap<>());
        String[] failure = {null};
        dead.setHttpListener(new HttpCallBack() {
            @Override
            public void onSuccess(String json) {
            }

            @Override
            public void onFailure(String msg) {
                failure[0] = msg;
            }
        });
        await(() -> failure[0] != null);
    }
}
