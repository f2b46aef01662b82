/*
 * Runs Robolectric tests of the app against the stub HTTP server held by StubServerRule. The cases
 * are a sign-in followed by the home screen fetching the user's info, a password reset refused for
 * a wrong code, and HttpClient handing over download and failure results. setUp grants
 * permissions, stores a serial number and the English language, clears the static token and sets
 * the link type to 0 before each test. Work that finishes on other threads is waited for with
 * StubServerRule.await until the given condition holds. Each test then checks static state, the
 * latest toast or values captured from callbacks.
 */
package com.SoldeLor.nl100;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import com.SoldeLor.nl100.activity.FindPasswordActivity;
import com.SoldeLor.nl100.activity.LoginActivity;
import com.SoldeLor.nl100.activity.MainActivity;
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

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;

import okhttp3.ResponseBody;

import static com.SoldeLor.nl100.StubServerRule.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the shell and store tests leave of the server's jobs: the signed-in user's info, the error
 * prompt of a refused request, and the client's hand-over of results.
 */
@RunWith(RobolectricTestRunner.class)
public class NetJobsTest {

    /**
     * The rule provides the server that the app's requests reach during each test.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the screens go straight to their work instead of starting a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferencesUtil.setSerPreferences(app, "NL1B000123");
        PreferencesUtil.setLanguagePreferences(app, "EN");
        // The token is static and carries over from earlier tests, so it is cleared; the sign-in
        // test's wait on a non-empty token then passes only once this run's login answer has set
        // it.
        FlApplication.sToken = "";
        // The home binds only ConnectServer on the classic link, whose binder these jobs never use.
        Config.LINK_TYPE = 0;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void afterSignInTheHomeLoadsTheUsersInfoWithTheToken() {
        // setup() runs create, start and resume, so the views exist and take clicks.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_account, "fleet@example.com");
        type(login, R.id.et_password, "pw");
        login.findViewById(R.id.btn_login).performClick();
        // Login completes off the main thread, so the home screen is not built until the token it
        // sends is in place.
        await(() -> !FlApplication.sToken.isEmpty());

        Robolectric.buildActivity(MainActivity.class).setup();
        FlApplication fl = (FlApplication) app;
        // The home screen asks for the user's info with the token, and the getter stays null until
        // that answer arrives.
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
        // The expected text is the server's message, not an app string, so the refusal's prompt
        // must reach the toast as the server wrote it.
        await(() -> "The verification code is wrong".equals(ShadowToast.getTextOfLatestToast()));
        // A refused reset keeps the screen open so the user can correct the code.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void clientHandsEachResultToTheListenerSetAfterTheRequestOnTheMainThread() throws Exception {
        HttpClient download = new HttpClient.Builder().setUrl(SdkConstants.ROOT_URL_FILE).create();
        // The request goes out before any listener is set.
        download.requestDownLoad("pack/VOLVO_Language_EN.7z");
        // The pause gives the response time to arrive while no listener exists yet, so the test
        // covers a result that comes back early.
        Thread.sleep(300);
        // One-element arrays let the anonymous callback store values that the test thread reads,
        // because captured locals must be effectively final.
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
        // The callback must run on the main looper's thread, not on the thread that did the
        // network read.
        assertSame(Looper.getMainLooper().getThread(), thread[0]);
        long length = body[0].contentLength();
        byte[] bytes = body[0].bytes();
        // contentLength equals the number of bytes read, so the whole body was delivered.
        assertEquals(length, bytes.length);
        // The first six bytes must match this fixed header, so the served pack arrives starting
        // with its stored bytes.
        assertArrayEquals(new byte[]{'7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C}, java.util.Arrays.copyOf(bytes, 6));

        int closed;
        // Port 0 lets the system pick a free loopback port, and closing the socket right away
        // leaves a port where nothing listens, so the connection below is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        HttpClient dead = new HttpClient.Builder().setUrl("http://127.0.0.1:" + closed + "/").create();
        // Again the listener is set only after the request, which is expected to fail.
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
        // Only the arrival of a failure message is checked, not its text.
        await(() -> failure[0] != null);
    }
}
