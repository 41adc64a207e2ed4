/*
 * Keeps one static SLKLogger and exposes it through static methods. Each call first checks that
 * initialize has created the logger; if not, it logs "Not Initialized" and returns without
 * throwing. The postLog overloads reject a null or empty key, userInfo or tag, and drop logs while
 * logEnable is false, before passing a map on to the logger. shutdown suspends the filters, shuts
 * down the executor and drops the logger, so a new initialize is needed before further use.
 */
package jp.co.gu3;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SendLogKit {
    private static SLKLogger logger;
    /**
     * Read only by the postLog overloads; adding tags and downloading config still work while it
     * is false.
     */
    private static boolean logEnable = true;
    public static boolean isLogEnable() { return logEnable; }

    private static boolean debugSendLogEnable = true;
    public static boolean getDebugSendLogEnable() {
        return debugSendLogEnable;
    }
    public static void setDebugSendLogEnable(boolean debugSendLogEnable) {
        SLKDebug.d("debugSendLogEnable: " + String.valueOf(debugSendLogEnable));
        SendLogKit.debugSendLogEnable = debugSendLogEnable;
    }

    /**
     * Levels are compared numerically against each filter's threshold, so their order matters.
     */
    public static final int LL_DEBUG = 0;
    public static final int LL_INFO = 1;
    public static final int LL_WARNING = 2;
    public static final int LL_ERROR = 3;
    public static final int LL_CRITICAL = 4;

    public static class NotInitializedException extends IllegalStateException {
    }

    public static Activity getCurrentActivity() {
        return Ggx.getCurrentActivity();
    }

    /**
     * A second call only warns and then replaces the logger, so filters added before it are lost.
     * A null or empty serverURL clears logEnable, and a later call with a URL sets it again. Null
     * or empty app and environment names only warn.
     */
    public static void initialize(String appName, String envName, String deviceID, String serverURL) {
        SLKDebug.d("initialize appName: " + appName + " envName: " + envName + " deviceID: " + deviceID + " serverURL: " + serverURL);
        if (logger != null) {
            SLKDebug.w(SendLogKit.class.getSimpleName(), "SendLogKit has already been initialized.");
        }
        if ((appName == null) || (appName.isEmpty())) {
            SLKDebug.w("appName is Null");
        }
        if ((envName == null) || (envName.isEmpty())) {
            SLKDebug.w("envName is Null");
        }
        if ((serverURL == null) || (serverURL.isEmpty())) {
            SLKDebug.d("Log Off");
            logEnable = false;
        } else {
            logEnable = true;
        }

        // Needs a current activity from Ggx; the logger keeps its application context for file
        // storage.
        Context context = getCurrentActivity().getApplicationContext();

        logger = new SLKLogger(context, appName, envName, deviceID, serverURL);
    }

    public static void addTagSetting(String tag) {
        SLKDebug.d("addTagSetting: " + tag);
        if (checkIfSLKHasInitialized()) {
            logger.addTagSetting(tag);
        }
    }

    public static void addTagSetting(String tag, int bufferLimit, double interval, int retryMax, int logLevelThreshold) {
        SLKDebug.d("addTagSetting: " + tag + " bufferLimit: " + String.valueOf(bufferLimit) + " interval: " + String.valueOf(interval) + " retryMax: " + String.valueOf(retryMax) + " logLevelThreshold: " + String.valueOf(logLevelThreshold));
        if (checkIfSLKHasInitialized()) {
            logger.addTagSetting(tag, bufferLimit, interval, retryMax, logLevelThreshold);
        }
    }

    public static void postLog(String key, String userInfo, String tag, int logLevelType) {
        SLKDebug.d("PostLog: userInfo: " + userInfo + " tag: " + tag + " logLevel: " + String.valueOf(logLevelType));
        if (checkIfSLKHasInitialized()) {
            if ((key == null) || (key.isEmpty())) {
                SLKDebug.d("key is Null");
            } else if ((userInfo == null) || (userInfo.isEmpty())) {
                SLKDebug.d("UserInfo is Null");
            } else if ((tag == null) || (tag.isEmpty())) {
                SLKDebug.d("tag is Null");
            } else if (!logEnable) {
                SLKDebug.d("Disabled Log Now, Can't Post Log.");
            } else {
                // Wraps the single value in a one-entry map under the given key.
                Map<String, String> log = new HashMap<>();
                log.put(key, userInfo);
                postLog(log, tag, logLevelType);
            }
        }
    }

    /**
     * Uses "message" as the key.
     */
    public static void postLog(String userInfo, String tag, int logLevelType) {
        postLog("message", userInfo, tag, logLevelType);
    }

    public static void postLog(Map<String, String> userInfo, String tag, int logLevelType) {
        SLKDebug.d("PostLog: userInfo: " + userInfo + " tag: " + tag + " logLevel: " + String.valueOf(logLevelType));
        if (checkIfSLKHasInitialized()) {
            if ((userInfo == null) || (userInfo.isEmpty())) {
                SLKDebug.d("UserInfo is Null");
            } else if ((tag == null) || (tag.isEmpty())) {
                SLKDebug.d("tag is Null");
            } else if (!logEnable) {
                SLKDebug.d("Disabled Log Now, Can't Post Log.");
            } else {
                logger.postLog(userInfo, tag, logLevelType);
            }
        }
    }

    public static void setDeviceID(String deviceID) {
        SLKDebug.d("setDeviceID: " + deviceID);
        if (checkIfSLKHasInitialized()) {
            logger.setDeviceID(deviceID);
        }
    }

    public static void shutdown() {
        SLKDebug.d("shutdown");
        if (checkIfSLKHasInitialized()) {
            logger.didEnterBackGround();
            // After shutdown the executor accepts no new tasks.
            logger.getExecutor().shutdown();
            // Clearing the logger makes every later call fail the initialization check until
            // initialize runs again.
            logger = null;
        }
    }

    public static void clear() {
        if (checkIfSLKHasInitialized()) {
            logger.clear();
        }
    }

    public static void didEnterBackGround() {
        if (checkIfSLKHasInitialized()) {
            logger.didEnterBackGround();
        }
    }

    public static void willEnterForeGround() {
        if (checkIfSLKHasInitialized()) {
            logger.willEnterForeGround();
        }
    }

    public static void setLogLevelThreshold(String tag, int logLevel) {
        if (checkIfSLKHasInitialized()) {
            logger.setLogLevelThreshold(tag, logLevel);
        }
    }

    /**
     * Logs an error rather than throwing, so callers that are not initialized do nothing and get
     * no signal.
     */
    private static boolean checkIfSLKHasInitialized() {
        boolean result = true;
        if (logger == null) {
            SLKDebug.e("Not Initialized");
            result = false;
        }
        return result;
    }

    public static void downloadConfigFile(final String url) {
        if (checkIfSLKHasInitialized()) {
            logger.downloadConfigFile(url);
        }
    }
}
