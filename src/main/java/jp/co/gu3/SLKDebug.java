package jp.co.gu3;

import android.util.Log;

/**
 * SendLogKit's own log lines. Debug lines print only while SendLogKit's debugSendLogEnable is on.
 */
public class SLKDebug {
    private static final String TAG = "SendLogKit";

    public static void d(String message) {
        if (SendLogKit.getDebugSendLogEnable()) {
            Log.d(TAG, message);
        }
    }

    public static void w(String message) {
        w(TAG, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
