/*
 * Shows a short toast from any thread, by the caller's text or a string resource. A null context
 * shows nothing.
 */
package com.SoldeLor.nl100.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts; callable from any thread (callbacks and workers post to the main thread).
 */
public class ToastUtil {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void showToast(final Context context, final String text) {
        if (context == null) {
            return;
        }
        // The application context is used so a toast waiting in the queue keeps no reference to a
        // screen.
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // On the main thread the toast shows at once. Other threads post the same call to the
        // main-looper handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
        } else {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void showToast(Context context, int resId) {
        if (context == null) {
            return;
        }
        showToast(context, context.getString(resId));
    }
}
