package com.beltenex.logging;

import android.util.Log;

/**
 * Logging wrapper over android.util.Log. Messages are often an exception's getMessage(), which
 * may be null; Log rejects a null message, so it is logged as "null" instead.
 */
public class Trace {

    public static void v(String tag, String msg) {
        Log.v(tag, safe(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, safe(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, safe(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, safe(msg));
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, safe(msg), throwable);
    }

    private static String safe(String msg) {
        return msg == null ? "null" : msg;
    }
}
