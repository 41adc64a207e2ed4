/*
 * Drives the plug-in end to end inside Robolectric: an activity is built, then the logging,
 * account, billing and notification kits are each called in the order a game would use them. After
 * each asynchronous step the test waits on a log line to know that step has finished. The shared
 * state is the activity, the server base URL and Robolectric's log buffer, which waitFor polls.
 * Robolectric starts neither the billing activity nor the alarm, so the test does both by hand.
 */
package jp.co.rennevan.samuraiunityplayeractivity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.co.gu3.SendLogKit;
import jp.co.gu3.device.DeviceManager;
import jp.co.gu3.gacct.Client;
import jp.co.gu3.payment.InAppBillingActivity;
import jp.co.gu3.payment.PaymentKit;
import jp.co.rennevan.samuraiunityplayeractivity.SamuraiUnityPlayerActivity.LocalNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does the Unity host's part under Robolectric. It creates SamuraiUnityPlayerActivity
 * as the engine does, then calls each kit once as a game script would and prints what comes back.
 * Start the stand-in server first (see the README):
 *   java stubs/StandInServer.java 8080 stubs/www
 *   mvn -q test -Dtest=UnityHost -Dserver=http://localhost:8080
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    /** Runs the main looper until a log line of tag starts with prefix, for 30 s at most. */
    private static void waitFor(String tag, String prefix) throws InterruptedException {
        // Each pass idles the main looper first, so callbacks posted from worker threads run and
        // can log. The 50 ms sleep is in the update clause, so it runs only after a pass found no
        // match. The deadline uses the wall clock, not Robolectric's clock.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            // Scans every line of the tag logged so far, not only new ones, so a matching line
            // from an earlier step would end the wait at once.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.startsWith(prefix)) {
                    return;
                }
            }
        }
        throw new AssertionError("no " + tag + " line starting with " + prefix);
    }

    @Test
    public void start() throws Exception {
        // Sends every android.util.Log line to standard output, so each kit's own lines appear
        // next to the println results.
        ShadowLog.stream = System.out;
        // Falls back to the address in the usage line when -Dserver is not given.
        String server = System.getProperty("server", "http://localhost:8080");
        // setup() takes the activity through create, start and resume before any kit is called.
        SamuraiUnityPlayerActivity activity = Robolectric.buildActivity(SamuraiUnityPlayerActivity.class).setup().get();

        SendLogKit.initialize("host", "local", DeviceManager.createUUID(), server + "/log");
        // The pattern host.** covers both tags posted below, host.start and host.device; the
        // remaining arguments are the buffer limit 5, interval 0.5, retry max 3 and threshold 0.
        SendLogKit.addTagSetting("host.**", 5, 0.5, 3, 0);
        // Downloaded after the tag setting is added, so a config entry naming a matching tag can
        // still change this filter.
        SendLogKit.downloadConfigFile(server + "/slk_config.json");
        Map<String, String> device = new HashMap<String, String>();
        device.put("package", DeviceManager.getPackageName());
        device.put("version", DeviceManager.getVersionName());
        device.put("model", DeviceManager.getDeviceModel());
        device.put("locale", DeviceManager.getLanguageLocale());
        device.put("user_agent", DeviceManager.getUserAgent());
        System.out.println("device: " + device);
        SendLogKit.postLog("started", "host.start", SendLogKit.LL_INFO);
        SendLogKit.postLog(device, "host.device", SendLogKit.LL_INFO);

        // Only the verify call is awaited below; the age and charge-limit answers are not checked.
        Client.sendAge(1, server + "/gacct/age", "host-token", 2000, 4, 1);
        Client.sendChargeLimit(1, server + "/gacct/charge_limit", "host-token", "JPY", new double[] {120, 480});
        Client.sendVerify(1, server + "/gacct/verify", "host-token", "GPA.0", "gem_100", "JPY", 120, "signed", "signature");
        // Blocks until some Native line starts with VerifySender., idling the looper meanwhile so
        // result callbacks can run.
        waitFor("Native", "VerifySender.");

        PaymentKit.initWithResourceId("string/billing_public_key");
        PaymentKit.queryInventory(new String[] {"gem_100"});
        PaymentKit.startPayment("gem_100");
        // the system starts the billing activity that startPayment asked for
        Robolectric.buildActivity(InAppBillingActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        waitFor("Native", "Delegate.purchaseFinished");

        // The last argument, 1, is the id that getNotification(1) reads back below.
        LocalNotification.sendNotification("Stamina", "Your stamina is full", "Stamina full", 60, 1);
        // the alarm fires
        shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getString(Notification.EXTRA_TEXT));

        // Awaits the SendLogKit line that starts with success 2 host.**, matching the two logs
        // posted under host.** above.
        waitFor("SendLogKit", "success 2 host.**");
        SendLogKit.shutdown();
    }
}
