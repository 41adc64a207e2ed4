package jp.co.gu3.device;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.ClipboardManager;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import jp.co.gu3.Ggx;

/**
 * A class for collecting information about the device.
 */
public class DeviceManager {
    public static String[] userAgent = { null };

    public static Activity currentActivity = null;

    /**
     * Resolves the activity through Ggx on every call; the static currentActivity field is never
     * read here.
     */
    public static Activity getCurrentActivity() {
        return Ggx.getCurrentActivity();
    }

    /**
     * Return the package name of your application.
     *
     * @return Application's package name (eg. jp.co.gu3.example).
     */
    public static String getPackageName() {
        return getCurrentActivity().getPackageName();
    }

    /**
     * Returns null when the package manager reports NameNotFoundException. Flags 0 means no
     * optional sections such as signatures or activities are filled in.
     */
    public static PackageInfo getPackageInfo() {
        PackageInfo pInfo = null;
        try {
            pInfo = getCurrentActivity().getPackageManager().getPackageInfo(
                getCurrentActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return pInfo;
    }

    /**
     * Return the version name of your application.
     * @return Application's version name (eg. 1.0.0).
     */
    public static String getVersionName() {
        return getPackageInfo().versionName;
    }

    /**
     * Return the user agent string of the device.
     * @return User Agent.
     * @throws InterruptedException If the thread is interrupted.
     */
    public static String getUserAgent() throws InterruptedException {
        // The user agent is fetched once and kept in the static array. Later calls return the
        // cached string without touching the UI thread.
        if (userAgent[0] == null) {
            final Activity activity = getCurrentActivity();

            // The WebView is built inside the runnable because Android requires WebView instances
            // to be created on the UI thread.
            Ggx.runOnUiThreadAndJoin(new Runnable() {
                public void run() {
                    userAgent[0] = new WebView(activity).getSettings().getUserAgentString();
                }
            });
        }

        return userAgent[0];
    }

    /**
     * Get the host url and port number which are used at the system level proxy settings.
     * @return An url like <code>192.168.0.1:3128</code> or null.
     */
    public static String getSystemProxyURL() {
        String proxyPort = System.getProperty("http.proxyPort");
        String proxyHost = System.getProperty("http.proxyHost");

        // Both properties must be set; if either one is missing the result is null rather than a
        // partial "host:" or ":port".
        return (proxyPort != null && proxyHost != null) ? proxyHost + ":" + proxyPort : null;
    }

    /**
     * Build.CPU_ABI is the primary ABI name reported by the platform.
     */
    public static String getCPUArch() {
        return Build.CPU_ABI;
    }

    public static String getBrandName() {
        return Build.BRAND;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * The API level is an int widened to float, so level 19 comes back as 19.0.
     */
    public static float getOSVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String createUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * The flag logic is inverted: true clears FLAG_KEEP_SCREEN_ON so the device may sleep, and
     * false sets it to keep the screen on. The call returns before the flag change runs.
     */
    public static void setAutoSleep(final boolean enable) {
        final Activity currentActivity = getCurrentActivity();

        // Must execute on the UI thread.
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (enable) {
                    currentActivity.getWindow().
                            clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    currentActivity.getWindow().
                            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    /**
     * Get time zone.
     * @return Time zone ID (eg,. Asia/Tokyo).
     */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Get language locale string "language + '.' + language + '_' + country".
     * @return Language locale string (eg,. ja.ja_JP).
     */
    public static String getLanguageLocale() {
        String countryCode  = Locale.getDefault().getCountry();
        String languageCode = Locale.getDefault().getLanguage();

        // An empty country gives a trailing underscore, so language "en" with no country becomes
        // "en.en_".
        return languageCode + "." + languageCode + "_" + countryCode;
    }

    /**
     * Open the URL by external browser.
     * @param url The url of opening by browser.
     * @return True if the url was opened successfully.
     * @throws InterruptedException If the thread is interrupted.
     */
    public static boolean openUrl(String url) throws InterruptedException {
        // Returns false only when no activity can handle the intent. Any other exception from
        // parse or startActivity reaches the caller.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        boolean r = true;
        try {
            getCurrentActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            r = false;
        }
        return r;
    }

    /**
     * Open Google Play(Android Market) by opening a market url like "market://details?id=" + id.
     * @param id The application id to open in the market.
     * @return True if the market url was opened successfully.
     * @throws InterruptedException If the thread is interrupted.
     */
    public static boolean openMarket(String id) throws InterruptedException {
        // The id is appended as given, without URL encoding.
        return openUrl("market://details?id=" + id);
    }

    /**
     * Open mailer.
     *
     * @param address E-mail address.
     * @param subject Mail subject string.
     * @param body Mail body string.
     * @return True(Open default mailer). However that could not be guaranteed(Depending on the android device version).
     * @throws InterruptedException If the thread is interrupted.
     */
    public static boolean launchMailer(String address, String subject, String body) throws InterruptedException {
        // ActivityNotFoundException is not caught here, so when no mail app exists the exception
        // reaches the caller instead of producing false.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        getCurrentActivity().startActivity(intent);

        return true;
    }

    /**
     * Set a variables to clipboard.
     *
     * @param text String to clipboard.
     * @throws InterruptedException If the thread is interrupted.
     */
    public static void setClipboard(final String text) throws InterruptedException {
        final Activity activity = getCurrentActivity();
        Ggx.runOnUiThreadAndJoin(new Runnable() {
            public void run() {
                // This uses the pre-API 11 android.text.ClipboardManager, which only handles plain
                // text.
                ClipboardManager cm = (ClipboardManager)activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                cm.setText(text);
            }
        });
    }

    /**
     * Get a variables from clipboard.
     *
     * @return Clipboard String (eg,. "ClipboardStrings" etc), or null.
     * @throws InterruptedException If the thread is interrupted.
     */
    public static String getClipboard() throws InterruptedException {
        // A one-element array holds the result because the Runnable can only capture final locals.
        // It stays null when the clipboard holds no text.
        final String[] text = { null };
        final Activity activity = getCurrentActivity();
        Ggx.runOnUiThreadAndJoin(new Runnable() {
            public void run() {
                ClipboardManager cm = (ClipboardManager)activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                CharSequence clipboardText = cm.getText();
                if (clipboardText != null) {
                    text[0] = clipboardText.toString();
                }
            }
        });
        return text[0];
    }
}
