/*
 * Builds and posts one notification from a GCM message. Tapping it opens the given link in a
 * viewer, or the Splash activity when the link is empty, and an extra action opens PreConf. On
 * Android O and later it first registers a channel whose id is the sender_id string resource.
 * Every post uses the same notification id, so a new message replaces the one shown before.
 */
package ukrainian.bible.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import ukrainian.bible.PreConf;
import ukrainian.bible.R;
import ukrainian.bible.Splash;

public class NotificationHelper {

    private static NotificationManager notificationManager;

    public static void showNotification(Context context, String title, String msg, String link, String extra) {
        // The "9:99" fallback stands for an unset preference; together with extra, it decides at
        // the end whether anything is posted.
        String verTime = PreferenceManager.getDefaultSharedPreferences(context).getString("verTime", "9:99");
        String NOTIFICATION_CHANNEL_ID = context.getResources().getString(R.string.sender_id);
        // Messages without a title or a description are dropped before any intent is built.
        if (title == null || msg == null) return;

        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        //Build intent opened when the notification is tapped
        Intent myintent = null;
        if (link != null && !link.equals("")) {
            Uri page = Uri.parse(link);
            myintent = new Intent(Intent.ACTION_VIEW, page);
        } else {
            myintent = new Intent().setClass(context, Splash.class);
        }
        myintent.putExtra("extranptificationmsg", title);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras, so a tap always carries the latest title.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, myintent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        //Open preference editing intent
        Intent settingsIntent = new Intent(context, PreConf.class);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        settingsIntent.putExtra("Daily", 1);

        // Basing the request code on the current time usually gives each settings action its own
        // pending intent, and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent settingsAction = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), settingsIntent,
                PendingIntent.FLAG_ONE_SHOT);

        Notification.Builder mBuilder =
                new Notification.Builder(context).setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(title).setContentText(msg)
                        .setAutoCancel(true)
                        .setSound(sound)
                        .addAction(R.drawable.ic_book, context.getResources().getString(R.string.settings), settingsAction);
        mBuilder.setContentIntent(contentIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    context.getPackageName(),
                    NotificationManager.IMPORTANCE_DEFAULT);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }

        // The notification is posted only when extra is non-empty or verTime is still "9:99". For
        // example, an empty extra with verTime "8:00" shows nothing, even though the channel was
        // already created.
        if ((extra != null && !extra.equals("")) || verTime.equals("9:99"))
            notificationManager.notify(112233, mBuilder.build());
    }
}
