package com.oppo.activation;

/** The app's logging: each call hands on to android.util.Log. */
final class Log {
    private Log() {
    }

    static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
