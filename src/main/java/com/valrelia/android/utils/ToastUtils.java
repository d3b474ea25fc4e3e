/*
 * Shows toasts from any thread. post shows the toast directly on the main thread and otherwise
 * hands it to a lazily created Handler bound to the main looper. Every public method ends in post,
 * which silently drops a null context or message.
 */
package com.valrelia.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts; safe to call from any thread (posted to the main looper).
 */
public class ToastUtils {

    /**
     * Created on the first call made off the main thread, then reused for every later post.
     */
    private static Handler mainHandler;

    public static void show(Context context, String message) {
        post(context, message, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, int resId) {
        if (context == null) return;
        // The resource string is resolved here, on the calling thread, before anything is posted.
        post(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    /** Success messages stay a little longer. */
    public static void showTip(Context context, String message) {
        post(context, message, Toast.LENGTH_LONG);
    }

    public static void showToast(Context context, int resId) {
        show(context, resId);
    }

    private static void post(final Context context, final String message, final int duration) {
        if (context == null || message == null) return;
        // The application context keeps a delayed toast from holding an activity. When
        // getApplicationContext returns null, the given context is used.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, message, duration).show();
            return;
        }
        // The lock ensures only one Handler is created when several background threads arrive at
        // the same time.
        synchronized (ToastUtils.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, message, duration).show();
            }
        });
    }
}
