/*
 * Turns each daily-verse alarm into one notification. It opens its own BibleDatabase, takes a
 * verse from getBlessing and the book's chapter count, and releases the database. It then builds a
 * Verses intent with the usual extras plus Daily=1. When getBlessing returns nothing, the receiver
 * posts nothing. On Android O and later it first creates the channel the notification needs.
 */
package ukrainian.bible;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;

/**
 * Receives the daily-verse alarm that AppUtils.scheduleAlarm sets and posts the next blessing as
 * notification 3010 (the one Settings clears); tapping it opens Verses at that verse.
 */
public class DailyVerseReceiver extends BroadcastReceiver {

    /**
     * Serves as both the notification id and the PendingIntent request code, so each new verse
     * replaces the previous notification.
     */
    static final int NOTIFICATION_ID = 3010;

    @Override
    public void onReceive(Context context, Intent intent) {
        BibleDatabase database = new BibleDatabase(context);
        database.open();
        // Verse number, libros _id, chapter, book name, text; empty when there is none.
        ArrayList<String> blessing = database.getBlessing();
        if (blessing.isEmpty()) {
            database.release();
            return;
        }
        // The list holds strings in the order given above, so indexes 0–2 are parsed back into
        // numbers.
        int book = Integer.parseInt(blessing.get(1));
        int chapter = Integer.parseInt(blessing.get(2));
        int verse = Integer.parseInt(blessing.get(0));
        // For example, book name "X", chapter 3 and verse 16 give the title "X 3:16".
        String title = blessing.get(3) + " " + chapter + ":" + verse;
        int chapterCount = database.getChapterCount(book);
        // Released here because nothing after this line reads the database.
        database.release();

        Intent open = new Intent(context, Verses.class);
        // CLEAR_TASK leaves Verses alone in the app's task, which is why Daily=1 makes its Back
        // open MainActivity.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        open.putExtra("Book", book);
        open.putExtra("BookName", blessing.get(3));
        open.putExtra("Chap", chapter);
        open.putExtra("Ver", verse);
        open.putExtra("ChapQuant", chapterCount);
        open.putExtra("Daily", 1);
        // UPDATE_CURRENT replaces the extras of a matching PendingIntent, so tapping the
        // notification opens the newest verse and not an earlier one.
        PendingIntent tap = PendingIntent.getActivity(context, NOTIFICATION_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(blessing.get(4))
                .setStyle(new Notification.BigTextStyle().bigText(blessing.get(4)))
                .setAutoCancel(true)
                .setContentIntent(tap);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The same channel as the push notifications.
            String channel = context.getString(R.string.sender_id);
            // Creating a channel that already exists does not change it, so doing so on every
            // alarm has no further effect.
            manager.createNotificationChannel(new NotificationChannel(channel,
                    context.getPackageName(), NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(channel);
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
