/*
 * Robolectric tests for the Settings screen and the daily-verse notification. Settings is reached
 * through PreConf, which starts it. The tests drive its dailyVersesPref choice ("0" daily, "1"
 * weekly, "2" off), the time picker that writes verTime into the default shared preferences, and
 * the audio language list filled in onInit. Alarms are set with AppUtils.scheduleAlarm, then
 * inspected and fired through the alarm manager shadow. Each firing is expected to post
 * notification 3010, which opens Verses on the posted verse.
 */
package ukrainian.bible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsDailyVerseTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void installDatabase() {
        TestSupport.installDatabase();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Settings settings() {
        PreConf preConf = Robolectric.buildActivity(PreConf.class).setup().get();
        // PreConf starts Settings during setup, and that started intent builds the Settings
        // activity.
        return Robolectric.buildActivity(Settings.class, shadowOf(preConf).getNextStartedActivity()).setup().get();
    }

    private String verTime() {
        // verTime lives in the default shared preferences, not in BiblePreferences; null means it
        // was never set.
        return PreferenceManager.getDefaultSharedPreferences(app).getString("verTime", null);
    }

    private Notification fireAlarm() {
        shadowOf(app).clearNextStartedActivities();
        // peek leaves the alarm scheduled, so the same repeating alarm can fire again. Idling runs
        // the queued work before the notification is read.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when nothing was posted under 3010.
        return shadowOf(notifications).getNotification(3010);
    }

    @Test
    public void settingsOpenFromPreConfWithTheirTitleAndClearTheDailyVerse() {
        // The time string is hour:minute with no seconds, here without zero padding.
        AppUtils.scheduleAlarm(app, "9:0", "day");
        fireAlarm();
        Settings settings = settings();
        assertEquals(app.getString(R.string.settings), settings.toolbarTitle.getText().toString());
        // The title view sits inside the action bar's custom view, so both share a root view.
        assertEquals(settings.toolbarTitle.getRootView(), settings.getSupportActionBar().getCustomView().getRootView());
        // Opening Settings cancels a posted daily verse.
        assertNull(shadowOf(notifications).getNotification(3010));
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void theDailyChoiceSetsADailyOrWeeklyAlarmAtVerTimeOrCancelsIt() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("verTime", "7:05").apply();
        Settings settings = settings();
        // "1" sets a weekly alarm at the stored 7:05.
        settings.dailyVersesPref.setValue("1");
        ShadowAlarmManager.ScheduledAlarm weekly = alarms.peekNextScheduledAlarm();
        assertEquals(7 * AlarmManager.INTERVAL_DAY, weekly.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(weekly.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));

        settings.dailyVersesPref.setValue("0");
        // Switching to "0" replaces the weekly alarm with a single daily one, and "2" cancels it.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());
        settings.dailyVersesPref.setValue("2");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void aPickedTimeIsStoredAndRescheduledOnlyWhileDailyVersesAreOn() {
        Settings settings = settings();
        settings.dailyVersesPref.setValue("0");
        Preference time = settings.findPreference("btnDateFilter");
        // The btnDateFilter preference opens a TimePickerDialog.
        time.getOnPreferenceClickListener().onPreferenceClick(time);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Minutes are zero-padded when stored, so 6 and 7 give "6:07", and the alarm is moved to
        // that time.
        assertEquals("6:07", verTime());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(7, at.get(Calendar.MINUTE));

        settings.dailyVersesPref.setValue("2");
        // With daily verses off, a picked time is ignored: verTime keeps its value and no alarm is
        // set.
        settings.onTimeSet(null, 8, 30);
        assertEquals("6:07", verTime());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void theAudioLanguagesAreTheEnginesSortedByNameOrElseThoseOfPrefXml() {
        Settings settings = settings();
        settings.onInit(TextToSpeech.SUCCESS);
        // Before any language is made available, the list falls back to a single Ukrainian entry,
        // uk_UA.
        assertArrayEquals(new CharSequence[]{"Українська (Україна)"}, settings.audioLangPref.getEntries());
        assertEquals("uk_UA", settings.audioLangPref.getValue());

        ShadowTextToSpeech.addLanguageAvailability(new Locale("uk", "UA"));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("de", "DE"));
        settings.onInit(TextToSpeech.SUCCESS);
        List<String> names = new ArrayList<>();
        for (CharSequence name : settings.audioLangPref.getEntries()) {
            names.add(name.toString().toUpperCase());
        }
        // Upper-cased names compared against a sorted copy show the entries are ordered by name
        // regardless of case.
        List<String> sorted = new ArrayList<>(names);
        sorted.sort(null);
        assertEquals(sorted, names);
        List<CharSequence> codes = Arrays.asList(settings.audioLangPref.getEntryValues());
        // The entry values must include uk and de_AT and must not include fr.
        assertTrue(codes.contains("uk") && codes.contains("de_AT") && !codes.contains("fr"));
    }

    @Test
    public void eachAlarmPostsTheLeastSentBlessingWhichOpensVersesAndBackLeadsHome() {
        AppUtils.scheduleAlarm(app, "9:0", "day");
        List<String> firstTwo = new ArrayList<>();
        for (int firing = 0; firing < 2; firing++) {
            Notification daily = fireAlarm();
            firstTwo.add(daily.extras.getString(Notification.EXTRA_TITLE));
        }
        // The two firings post two different verses; the titles are sorted because their order is
        // not fixed.
        firstTwo.sort(null);
        assertEquals(Arrays.asList("Буття 1:1", "Від Івана 1:1"), firstTwo);

        Notification daily = shadowOf(notifications).getNotification(3010);
        Intent open = shadowOf(daily.contentIntent).getSavedIntent();
        assertEquals(Verses.class.getName(), open.getComponent().getClassName());
        // The notification opens Verses with Daily=1, and that screen's first row shows the
        // notified text.
        assertEquals(1, open.getIntExtra("Daily", 0));
        Verses verses = Robolectric.buildActivity(Verses.class, open).setup().get();
        String text = daily.extras.getString(Notification.EXTRA_TEXT);
        assertEquals(text, ((android.widget.TextView) ReadingTest.row(verses, 0).findViewById(R.id.ver_texto)).getText().toString());
        verses.onBackPressed();
        // Back from a daily verse starts MainActivity rather than just closing.
        assertEquals(MainActivity.class.getName(), shadowOf(verses).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theNextAlarmIsTodayWhenTheTimeIsAheadAndTomorrowWhenItHasPassed() {
        long now = System.currentTimeMillis();
        for (int minutes : new int[]{2, -2}) {
            Calendar at = Calendar.getInstance();
            at.add(Calendar.MINUTE, minutes);
            AppUtils.scheduleAlarm(app, at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE), "day");
            long wait = alarms.peekNextScheduledAlarm().getTriggerAtMs() - now;
            // Two minutes ahead should fire in 120000 ms; two minutes past rolls over to tomorrow,
            // a day minus 120000 ms.
            long expected = minutes > 0 ? minutes * 60_000L : AlarmManager.INTERVAL_DAY + minutes * 60_000L;
            // The time string carries no seconds, hence the 61 s tolerance: at 10:00:30 plus 2
            // minutes the alarm is 10:02:00, 90 s away instead of 120 s.
            assertEquals(expected, wait, 61_000);
        }
    }

    @Test
    public void noBlessingPostsNothing() {
        app.getSharedPreferences("BiblePreferences", 0).edit().putBoolean("isUpgraded", false).apply();
        // With isUpgraded false, a direct onReceive with an empty intent posts no notification.
        new DailyVerseReceiver().onReceive(app, new Intent());
        assertNull(shadowOf(notifications).getNotification(3010));
    }
}
