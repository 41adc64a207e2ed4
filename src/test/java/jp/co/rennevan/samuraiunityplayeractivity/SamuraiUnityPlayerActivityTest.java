/*
 * Checks that SamuraiUnityPlayerActivity registers itself as UnityPlayer.currentActivity and
 * passes onLowMemory on to Unity as a message logged under "UnityPlayer". It also checks that
 * LocalNotification schedules, replaces, cancels and posts notifications through AlarmManager and
 * NotificationManager.
 */
package jp.co.rennevan.samuraiunityplayeractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import jp.co.rennevan.samuraiunityplayeractivity.SamuraiUnityPlayerActivity.LocalNotification;
import jp.co.rennevan.samuraiunityplayeractivity.SamuraiUnityPlayerActivity.LocalNotificationReceiver;

@RunWith(RobolectricTestRunner.class)
public class SamuraiUnityPlayerActivityTest {
    private SamuraiUnityPlayerActivity activity;

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(SamuraiUnityPlayerActivity.class).setup().get();
        // Clears the static sActivity after setup, so the notification calls below must work
        // without a cached value and none carries over from an earlier test.
        ReflectionHelpers.setStaticField(LocalNotification.class, "sActivity", null);
    }

    @Test
    public void startsAsCurrentActivityAndForwardsLowMemoryToUnity() {
        assertSame(activity, UnityPlayer.currentActivity);
        activity.onLowMemory();
        // The message carries no argument, shown as nothing after the last comma.
        assertEquals("UnitySendMessage(MemoryWarningReciever, OnReceiveMemoryWarning, )",
                ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
    }

    @Test
    public void scheduledNotificationIsPostedWhenItsAlarmFires() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // Sent again below with the same id 7 and a 60 s delay; only two alarms remain after three
        // sends, so the later send replaces this one.
        LocalNotification.sendNotification("old", "old", "old", 600, 7);
        // Read before scheduling, so the 60 s alarm is expected at before + 60 × 1000 = before +
        // 60000 ms, within 1000 ms.
        long before = System.currentTimeMillis();
        LocalNotification.sendNotification("Stamina", "Stamina is full", "Full!", 60, 7);
        LocalNotification.sendNotification("Other", "other", "other", 60, 8);
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Cancelling id 8 removes only its alarm; id 7 stays scheduled.
        LocalNotification.cancelSendLocalNotification(8);
        assertEquals(1, alarms.getScheduledAlarms().size());

        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(before + 60000, alarm.getTriggerAtMs(), 1000);
        // Fires the alarm's PendingIntent; idling the main looper lets the receiver run and post
        // the notification.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();

        // Posted under the same id 7, with the title, text and ticker of the 60 s call rather than
        // "old".
        Notification notification = shadowOf(notifications).getNotification(7);
        assertEquals("Stamina", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stamina is full", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Full!", notification.tickerText);
        // The small icon is the application's icon, and a tap opens this activity.
        assertEquals(activity.getApplicationInfo().icon, notification.getSmallIcon().getResId());
        assertEquals(SamuraiUnityPlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Cancels every posted notification, so id 7 is gone afterwards.
        LocalNotificationReceiver.notifyAllAndCancelAll();
        assertNull(shadowOf(notifications).getNotification(7));
    }
}
