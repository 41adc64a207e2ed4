/*
 * Checks DeviceManager's static getters and actions against a Robolectric activity. They cover app
 * and build values, locale text, proxy settings, the keep-screen-on flag, intents for URLs, the
 * market and the mailer, and the clipboard. DeviceManager's calls take no activity argument; the
 * window-flag and started-activity checks read the activity built before each test.
 */
package jp.co.gu3.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.view.WindowManager;

import java.util.TimeZone;

import jp.co.rennevan.samuraiunityplayeractivity.SamuraiUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    private Activity activity;

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(SamuraiUnityPlayerActivity.class).setup().get();
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void reportsAppAndDeviceValues() throws Exception {
        assertEquals("jp.co.rennevan.samuraiunityplayeractivity", DeviceManager.getPackageName());
        assertEquals("1.0.0", DeviceManager.getVersionName());
        assertEquals(1, DeviceManager.getPackageInfo().versionCode);
        // Clearing the cached user agent makes getUserAgent build it again and store the result in
        // userAgent[0].
        DeviceManager.userAgent[0] = null;
        String userAgent = DeviceManager.getUserAgent();
        assertNotNull(userAgent);
        assertEquals(userAgent, DeviceManager.userAgent[0]);
        assertEquals(Build.CPU_ABI, DeviceManager.getCPUArch());
        assertEquals(Build.BRAND, DeviceManager.getBrandName());
        assertEquals(Build.MODEL, DeviceManager.getDeviceModel());
        // Compared as floating-point values with a delta of 0.
        assertEquals(Build.VERSION.SDK_INT, DeviceManager.getOSVersion(), 0);
        // 36 characters is the text form of a UUID: 32 hex digits and 4 dashes.
        assertEquals(36, DeviceManager.createUUID().length());
        assertEquals(TimeZone.getDefault().getID(), DeviceManager.getTimeZone());
        assertEquals("ja.ja_JP", DeviceManager.getLanguageLocale());
    }

    @Test
    public void proxyUrlNeedsBothHostAndPort() {
        // With only the host set there is no proxy URL; the host and port together give host:port.
        System.setProperty("http.proxyHost", "proxy.local");
        assertNull(DeviceManager.getSystemProxyURL());
        System.setProperty("http.proxyPort", "3128");
        try {
            assertEquals("proxy.local:3128", DeviceManager.getSystemProxyURL());
        } finally {
            // Cleared in finally so these system properties do not leak into later tests in the
            // same JVM.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void autoSleepTogglesKeepScreenOn() {
        // false keeps the screen on by setting FLAG_KEEP_SCREEN_ON on the activity window, and
        // true clears that flag.
        DeviceManager.setAutoSleep(false);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        DeviceManager.setAutoSleep(true);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void opensUrlsMarketAndMailer() throws Exception {
        ShadowApplication app = shadowOf(activity.getApplication());
        // With checking on, starting an activity fails when no activity resolves the intent, so
        // openUrl reports false.
        app.checkActivities(true);
        assertFalse(DeviceManager.openUrl("https://example.com/"));

        Intent market = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=jp.co.game"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
        assertTrue(DeviceManager.openMarket("jp.co.game"));
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // With checking off, the mailer intent starts even though no resolver is registered.
        app.checkActivities(false);
        assertTrue(DeviceManager.launchMailer("a@b.jp", "Subject", "Body"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The address is sent as a mailto: URI, and the subject and body travel as the standard
        // extras.
        assertEquals("mailto:a@b.jp", mail.getDataString());
        assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void clipboardKeepsText() throws Exception {
        DeviceManager.setClipboard("copied");
        assertEquals("copied", DeviceManager.getClipboard());
    }
}
