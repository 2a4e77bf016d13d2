/*
 * Holds stateless static helpers for the screens: network and package checks, the daily-verse
 * alarm, dialogs, snackbars, a colour animation, unit and date conversion, and a Verses launcher.
 * scheduleAlarm is the only helper that persists anything. It writes verTime to the default shared
 * preferences and replaces the AlarmManager alarm that wakes DailyVerseReceiver. openVerse fills
 * the same Book, BookName, Chap, Ver and ChapQuant extras that Chapters and DailyVerseReceiver put
 * on their own Verses intents.
 */
package ukrainian.bible;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.View;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Static helpers shared by the screens.
 */
public class AppUtils {

    private AppUtils() {
    }

    /** Texts are stored as they are shown: nothing is decoded and the key is not used. */
    public static String decodeText(String text, String key) {
        return text;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, and getActiveNetworkInfo returns null when no network
        // is active; both cases count as offline.
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** The app has no ad-removal purchase, so every user counts as unpaid: ads are allowed. */
    public static boolean canShowAds(Context context) {
        return true;
    }

    /** {hour, minute} of the default daily-verse time: 9:00. */
    public static int[] getDefaultTime() {
        return new int[]{9, 0};
    }

    /** {hour, minute} of now. */
    public static int[] getCurrentTime() {
        Calendar now = Calendar.getInstance();
        // HOUR_OF_DAY runs 0–23, so 3 pm gives {15, 0} and not {3, 0}.
        return new int[]{now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)};
    }

    public static void showRateDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The market: scheme needs an app that handles it; without one,
                        // startActivity throws ActivityNotFoundException.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNegativeButton(R.string.rate_later, null)
                .show();
    }

    /**
     * Stores time ("H:M") as verTime "H:MM", cancels the alarm set before and, for "day" or
     * "week", sets a repeating alarm at the next H:M; "never" only cancels.
     */
    public static void scheduleAlarm(Context context, String time, String interval) {
        // time must be two integers joined by ":"; anything else throws here, before anything is
        // stored or cancelled.
        String[] parts = time.split(":");
        int hour = Integer.parseInt(parts[0]);
        int minute = Integer.parseInt(parts[1]);
        // Minutes are padded to two digits, so "7:5" is stored as "7:05".
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("verTime", String.format(Locale.US, "%d:%02d", hour, minute)).apply();

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same component, request code 0 and no extras make this match the PendingIntent of
        // any earlier call, which is what lets cancel remove the previous alarm.
        PendingIntent daily = PendingIntent.getBroadcast(context, 0,
                new Intent(context, DailyVerseReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarms.cancel(daily);
        // Any interval other than "day" or "week", "never" included, leaves the alarm cancelled.
        if (!interval.equals("day") && !interval.equals("week")) {
            return;
        }
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // A time that is now or already past moves to tomorrow. At 10:30, a 9:00 request first
        // fires tomorrow at 9:00; at 8:00 it fires today.
        if (!next.after(Calendar.getInstance())) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        // INTERVAL_DAY is 86,400,000 ms, so "week" repeats every 604,800,000 ms.
        long period = interval.equals("week") ? AlarmManager.INTERVAL_DAY * 7 : AlarmManager.INTERVAL_DAY;
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), period, daily);
    }

    /** Opens Verses at a verse, from any context. */
    public static void openVerse(Context context, String bookName, int chapter, int bookId,
                                 int verse, int chapterCount) {
        Intent intent = new Intent(context, Verses.class);
        // NEW_TASK lets contexts that are not Activities, such as a receiver or the application,
        // start the screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("Book", bookId);
        intent.putExtra("BookName", bookName);
        intent.putExtra("Chap", chapter);
        intent.putExtra("Ver", verse);
        intent.putExtra("ChapQuant", chapterCount);
        context.startActivity(intent);
    }

    /** length is "LONG" or "SHORT". */
    public static void showMessage(Context context, View view, String text, String length) {
        // Any value other than exactly "LONG", lowercase "long" included, gives the short
        // duration.
        Snackbar.make(view, text, length.equals("LONG") ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT)
                .show();
    }

    public static void animateBackground(Context context, final View view, int colorFrom,
                                         int colorTo, int duration, int delay) {
        // ArgbEvaluator blends each colour channel separately, so the background passes through
        // intermediate tints instead of jumping between the two colours.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setBackgroundColor((int) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel. At density 2.75, 10 dp is 27.5, which rounds to 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Drops the ":" that the lists append to the chapter, e.g. "3:" gives "3". */
    public static String removeColon(String chapter) {
        return chapter.replace(":", "");
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 ask only for basic package info; the package's absence is reported only
            // through NameNotFoundException.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** A date stored as "yyyy-MM-dd HH:mm:ss" in the short form of the default locale. */
    public static String formatDate(String date) {
        try {
            // Parses in the default locale and time zone. parse reads only from the start of the
            // string, so trailing text is ignored. Input that does not fit the pattern is returned
            // unchanged by the catch.
            SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(stored.parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
