package com.SoldeLor.nl100;

import android.os.Looper;

import com.SoldeLor.nl100.net.SdkConstants;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server stand-in (stubs/server) once per test JVM on a free loopback port, points the
 * setting "nl100.server" (read by SdkConstants) at it, and gives its state folder (what it was
 * sent). Use as {@code @Rule public StubServerRule server = new StubServerRule();} in a
 * Robolectric test.
 */
public class StubServerRule extends ExternalResource {

    private static final String KEY = "nl100.server";

    /** Where the server keeps feedback (feedback/<n>/), mailed codes (mail/<account>.txt). */
    public File state;

    @Override
    protected void before() throws Throwable {
        synchronized (System.getProperties()) {
            if (System.getProperty(KEY) == null) {
                try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                    System.setProperty(KEY, "http://127.0.0.1:" + s.getLocalPort() + "/");
                }
            }
            // SdkConstants may already hold an address (read once per class loader): serve that one.
            int port = URI.create(SdkConstants.ROOT_URL).getPort();
            String stateKey = KEY + ".state." + port;
            if (System.getProperty(stateKey) == null) {
                File dir = Files.createTempDirectory("nl100-stub").toFile();
                StubServer server = new StubServer(port, new File("stubs/server/data"), dir);
                // Started from a daemon thread, its dispatcher thread is a daemon too and lets the
                // test JVM end.
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                System.setProperty(stateKey, dir.getPath());
            }
            state = new File(System.getProperty(stateKey));
        }
        mainThreadCallbacks();
    }

    /** The verification code last "mailed" to account. */
    public String mailedCode(String account) throws Exception {
        return new String(Files.readAllBytes(new File(state, "mail/" + account + ".txt").toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the main looper until done holds (replies arrive from OkHttp's threads), 15 s at most. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("timed out waiting for the server's reply");
    }

    /**
     * On Android Retrofit hands replies to the main thread (StoreActivity's callbacks touch views);
     * it picks that platform only when java.vm.name is "Dalvik", so here it is set by hand.
     */
    private static void mainThreadCallbacks() throws Exception {
        Field f = Class.forName("retrofit2.Platform").getDeclaredField("PLATFORM");
        f.setAccessible(true);
        Class<?> android = Class.forName("retrofit2.Platform$Android");
        if (android.isInstance(f.get(null))) return;
        Constructor<?> c = android.getDeclaredConstructor();
        c.setAccessible(true);
        Field uf = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        uf.setAccessible(true);
        sun.misc.Unsafe u = (sun.misc.Unsafe) uf.get(null);
        u.putObject(u.staticFieldBase(f), u.staticFieldOffset(f), c.newInstance());
    }
}
