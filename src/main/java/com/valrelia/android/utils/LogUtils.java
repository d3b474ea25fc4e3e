/*
 * A thin static wrapper over android.util.Log with a fixed default tag.
 */
package com.valrelia.android.utils;

import android.util.Log;

/**
 * Log wrapper (android.util.Log); one-argument forms use the default tag.
 */
public final class LogUtils {

    private static final String TAG = "ValreLiaSDK";

    /**
     * The private constructor means the class only holds static methods.
     */
    private LogUtils() {
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into the text null.
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void printExceptionStackTrace(Throwable e) {
        // Logs the exception's text as the message and its stack trace as the throwable, under the
        // default tag; printThrowableStackTrace does exactly the same.
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void printThrowableStackTrace(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }
}
