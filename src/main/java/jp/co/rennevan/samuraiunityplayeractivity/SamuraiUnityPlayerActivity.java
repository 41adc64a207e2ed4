/*
 * Android bridge between a Unity player activity and the system's alarm and notification services.
 * The activity forwards low-memory events into Unity as a message. LocalNotification schedules or
 * cancels an alarm per notification id. The alarm carries title, message and ticker as intent
 * extras to LocalNotificationReceiver. When the alarm fires, the receiver turns those extras into
 * a status-bar notification under the same id. Tapping the notification brings the activity to the
 * front.
 */
package jp.co.rennevan.samuraiunityplayeractivity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.Calendar;

public class SamuraiUnityPlayerActivity extends UnityPlayerNativeActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("SamuraiUnityPlayerActivity:OverrideActivity", "onCreate called!");

        return;
    }

    /**
     * Unity receives the warning as a call to OnReceiveMemoryWarning on the scene object named
     * MemoryWarningReciever, with an empty string argument.
     */
    @Override public void onLowMemory(){
        super.onLowMemory();
        UnityPlayer.UnitySendMessage("MemoryWarningReciever", "OnReceiveMemoryWarning", "");
    }


    public static class LocalNotification {

        private static Activity sActivity;

        /**
         * Caches the Unity activity on first use. Later calls return that first activity even if
         * Unity's current activity changes.
         */
        public static Activity getActivity() {
            if (sActivity == null) {
                sActivity = UnityPlayer.currentActivity;
            }
            return sActivity;
        }

        /**
         * 指定時間にLocalNotificationを送る
         *
         * @param title    タイトル
         * @param message  本文
         * @param ticker   ステータスバーに表示されるテキスト
         * @param interval 時間(秒)
         * @param tag      通知ID
         */
        public static void sendNotification(String title, String message, String ticker, int interval, int tag) {
            Context applicationContext = LocalNotification.getActivity().getApplicationContext();
            PendingIntent pIntent = getPendingIntent(ticker, title, message, tag);
            // 現在時刻取得
            Calendar nowTime = Calendar.getInstance();
            // For example, with interval 60 at 12:00:00, the alarm is set for 12:01:00 wall-clock
            // time. RTC_WAKEUP wakes the device to deliver it.
            nowTime.setTimeInMillis(System.currentTimeMillis());
            // 現在時刻から指定時間(秒)加算
            nowTime.add(Calendar.SECOND, interval);

            // AlarmManager
            AlarmManager am = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
            // alarm set
            am.set(AlarmManager.RTC_WAKEUP, nowTime.getTimeInMillis(), pIntent);
        }

        /**
         * 指定のLocalNotificationをキャンセル
         *
         * @param tag 通知ID
         */
        public static void cancelSendLocalNotification(int tag) {
            Context applicationContext = LocalNotification.getActivity().getApplicationContext();
            // Extras are left null because intent matching ignores extras. The request code (the
            // tag) and the receiver class alone select the alarm to cancel.
            PendingIntent pIntent = getPendingIntent(null, null, null, tag);
            AlarmManager am = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pIntent);
        }

        private static PendingIntent getPendingIntent(String ticker, String title, String message, int tag) {
            Context applicationContext = LocalNotification.getActivity().getApplicationContext();
            Intent alarmintent = new Intent(applicationContext, LocalNotificationReceiver.class);
            alarmintent.putExtra("notification_id", tag);
            alarmintent.putExtra("message", message);
            alarmintent.putExtra("title", title);
            alarmintent.putExtra("ticker", ticker);

            // The tag doubles as the request code, so each id gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT writes the new extras into an existing one instead of keeping
            // the old ones.
            return PendingIntent.getBroadcast(applicationContext, tag, alarmintent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * LocalNotificationを受け取り、ステータスバーに表示するレシーバー
     */
    public static class LocalNotificationReceiver extends BroadcastReceiver {


        /**
         * すべての通知を消す
         */
        public static void notifyAllAndCancelAll() {
            // Clears every notification this app has posted, both scheduled-alarm ones and any
            // others. Requires a current Unity activity.
            NotificationManager manager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancelAll();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String message = intent.getStringExtra("message");
            String title = intent.getStringExtra("title");
            String ticker = intent.getStringExtra("ticker");

            // A missing id falls back to 0.
            int tag = intent.getIntExtra("notification_id", 0);

                PendingIntent pIntent;

                try {
                    Intent i = new Intent(context, SamuraiUnityPlayerActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // Request code 0 is shared, so every notification opens the same activity
                    // intent. REORDER_TO_FRONT brings an existing instance forward instead of
                    // stacking a new one.
                    pIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

                } catch (Exception e) {
                    Log.d("LocalNotificationReceiver", "exception:" + e);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // The fallback reuses the incoming broadcast intent, extras and all, as the
                    // tap target.
                    pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                }


            // GrowthPushIconKey
            String IconKey = "com.growthpush.notification.icon";

            PackageManager pm = context.getPackageManager();
            ApplicationInfo app = null;
            try {
                app = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // If the app's own package info can't be read, the alarm ends without showing a
                // notification.
                return;
            }

            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), app.icon);
            int smallIcon = app.icon;
            // GrowthPushIcon
            if (app.metaData.containsKey(IconKey)) {
                smallIcon = app.metaData.getInt(IconKey);
            }

            // Notificationの設定
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(pIntent);
            builder.setTicker(ticker);
            builder.setSmallIcon(smallIcon);
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setLargeIcon(largeIcon);
            builder.setWhen(System.currentTimeMillis());
            // Tapping clears the notification because of auto-cancel. Sound and lights follow the
            // device defaults.
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
            builder.setAutoCancel(true);
            // 通知マネージャを取得
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // ntificationIDと紐付けてTrayに表示
            manager.notify(tag, builder.build());


        }
    }

}
