/*
 * Drives the app forward from its splash screen the way the system would, under Robolectric.
 * start() first grants the requested permissions and registers a binder for each declared service,
 * so bindService calls succeed before any screen exists. follow() takes queued start requests
 * after launch and again after the login click. collectTexts() and writePng() then both read the
 * decor view of the activity that follow() left in front.
 */
package com.SoldeLor.nl100;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.SoldeLor.nl100.activity.LoginActivity;
import com.SoldeLor.nl100.activity.SplashActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, run by hand (README): launches SplashActivity under Robolectric with the server
 * stand-in running, follows the activities the app itself starts, prints the visible texts of the
 * front screen and writes a PNG of its window to target/start-screen.png. On the sign-in screen it
 * types an account as a user would (-Daccount=..., default demo@example.com) and taps Login.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class StartApp {

    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void start() throws Exception {
        // What the user grants: the manifest's permissions, as at install and at the prompts.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // What the system does on bindService: create the app's service and hand over its binder.
        for (ServiceInfo si : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            // asSubclass throws ClassCastException if a declared service does not extend Service.
            Class<? extends Service> cls = Class.forName(si.name).asSubclass(Service.class);
            Intent intent = new Intent(app, cls);
            // Each service is created and its onBind called once; the binder is stored against
            // this intent.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                    Robolectric.buildService(cls, intent).create().get().onBind(intent));
        }
        // setup() runs create, start and resume; follow() then idles the looper and reads what was
        // queued.
        Activity front = Robolectric.buildActivity(SplashActivity.class).setup().get();
        front = follow(front);
        if (front instanceof LoginActivity) {
            ((EditText) front.findViewById(R.id.et_account)).setText(System.getProperty("account", "demo@example.com"));
            ((EditText) front.findViewById(R.id.et_password)).setText("demo");
            front.findViewById(R.id.btn_login).performClick();
            Activity login = front;
            // peek leaves the request queued for follow() to take; login is an effectively final
            // copy because the lambda cannot capture front, which is reassigned.
            StubServerRule.await(() -> shadowOf(login.getApplication()).peekNextStartedActivity() != null);
            front = follow(front);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(front.getWindow().getDecorView(), texts);
        System.out.println("Front screen: " + front.getClass().getSimpleName());
        for (String t : texts) {
            System.out.println("  " + t);
        }
        File png = new File("target/start-screen.png");
        writePng(front.getWindow().getDecorView(), png);
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    /** Starts each activity that the front one starts, as the system would, until none follows. */
    static Activity follow(Activity front) {
        // At most ten hops; a longer chain returns its tenth activity.
        for (int i = 0; i < 10; i++) {
            // Advances the paused main looper's clock five seconds, so work posted with a delay of
            // up to five seconds runs first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Intent next = shadowOf(front.getApplication()).getNextStartedActivity();
            // An implicit intent names no class to build, so the walk stops.
            if (next == null || next.getComponent() == null) {
                return front;
            }
            try {
                Class<? extends Activity> cls =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                front = Robolectric.buildActivity(cls, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return front;
    }

    static void collectTexts(View v, List<String> out) {
        // isShown() is false when the view or any ancestor is hidden, so hidden subtrees add
        // nothing.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            CharSequence h = ((TextView) v).getHint();
            // Text wins over hint; an empty field with hint Password gives [Password].
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            } else if (h != null && h.length() > 0) {
                out.add("[" + h + "]");
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectTexts(g.getChildAt(i), out);
            }
        }
    }

    static void writePng(View root, File file) throws Exception {
        // 800 by 1600 pixels at xhdpi density 2 is 400 by 800 dp, the size set in @Config.
        int w = 800, h = 1600;
        // EXACTLY forces this size whatever the layout asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Painted first so transparent areas come out white in the PNG.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        // Creates target/ when missing; the stream would fail without it.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
