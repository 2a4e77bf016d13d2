/*
 * Shows the preference screen from R.xml.pref and turns daily-verse choices into alarms through
 * AppUtils.scheduleAlarm. Opening it cancels the daily verse notification and starts a
 * text-to-speech engine whose onInit callback fills the audio language list with available locales
 * sorted by name. A change to pref_daily_verses reschedules at the saved verTime with the chosen
 * repeat, and the time picker reschedules at the picked time with the current repeat. The change
 * listener is registered in onResume and removed in onPause, and the engine is stopped and shut
 * down in onDestroy.
 */
package ukrainian.bible;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Окно настроек программы
 * 
 */

@SuppressWarnings("ConstantConditions,deprecation")
public class Settings extends BaseActivity implements
        TimePickerDialog.OnTimeSetListener, SharedPreferences.OnSharedPreferenceChangeListener,TextToSpeech.OnInitListener {

    SharedPreferences prefs,biblePrefs;
    String alarmTime;
    int modType;
    TextView toolbarTitle;
    ListPreference dailyVersesPref,audioLangPref;
    TextToSpeech tts;
    private Context appContext;

    /**
     * A missing verTime or one stored as "0:00" is replaced by the current hour and minute; the
     * false flag gives the picker a 12-hour clock.
     */
    private void showTimePicker() {
        alarmTime = prefs.getString("verTime", AppUtils.getCurrentTime()[0]
                + ":" + AppUtils.getCurrentTime()[1]);
        if (alarmTime.equals("0:00"))
            alarmTime = AppUtils.getCurrentTime()[0] + ":"
                    + AppUtils.getCurrentTime()[1];

        // Splitting on the colon gives hour then minute, so a stored "7:30" opens the picker at 7
        // and 30.
        int minute = Integer.parseInt(alarmTime.split(":")[1]);
        int hour = Integer.parseInt(alarmTime.split(":")[0]);


        (new TimePickerDialog(this, 0, this, hour, minute, false))
                .show();

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        biblePrefs = appContext.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        modType = biblePrefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);

        // Removes any daily verse notification still showing, using the receiver's fixed
        // notification id.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null)
            mNotificationManager.cancel(DailyVerseReceiver.NOTIFICATION_ID);

        // The third argument names a specific engine package; onInit is called back later and
        // fills the language list.
        tts = new TextToSpeech(this, this, "com.google.android.tts");

        try {
            addPreferencesFromResource(R.xml.pref);
        } catch (Exception e) {}

        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(false);

            View mTitleView = LayoutInflater.from(this).inflate(
                    R.layout.toolbar, null);
            // assign the view to the actionbar
            toolbarTitle = mTitleView.findViewById(R.id.toolbar_title);
            supportActionBar.setCustomView(mTitleView);
            supportActionBar.setDisplayShowCustomEnabled(true);

            toolbarTitle.setText(getResources().getString(R.string.settings));

        }

        if (Analytics.getInstance(this).tracker != null)
            Analytics.getInstance(this).tracker.trackScreen("Settings");

        // The same default preferences that showTimePicker reads verTime from.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        dailyVersesPref = (ListPreference) findPreference("pref_daily_verses");
        audioLangPref = (ListPreference) findPreference("pref_audio_lang");

        Preference dateFilter = findPreference("btnDateFilter");
        dateFilter
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @TargetApi(11)
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Returning false lets the preference's own click handling go on after the
                        // picker is shown.
                        showTimePicker();
                        return false;
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Stops any speech and releases the engine created in onCreate.
        if(tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    /**
     * The init status is not checked. Only locales where isLanguageAvailable returns
     * LANG_AVAILABLE are listed, so country- or variant-level matches are left out.
     */
    @Override
    public void onInit(int status) {
        String value,name;
        List<LocaleEntry> languagesList = new ArrayList<>();
        // A display name starting in lower case gets its first letter upper-cased; the stored code
        // is Locale.toString, e.g. "en_US".
        for(Locale locale : Locale.getAvailableLocales()) {
            if(tts.isLanguageAvailable(locale) == TextToSpeech.LANG_AVAILABLE) {
                name = locale.getDisplayName().substring(0, 1).toUpperCase() + locale.getDisplayName().substring(1);
                value = String.valueOf(locale);
                languagesList.add(new LocaleEntry(value,name));
            }
        }

        Collections.sort(languagesList, LocaleEntry.BY_NAME);

        CharSequence[] languages = new CharSequence[languagesList.size()];
        CharSequence[] codes = new CharSequence[languagesList.size()];

        for (int j = 0; j < languages.length; j++) {
            languages[j] = languagesList.get(j).name;
            codes[j] = languagesList.get(j).code;
        }

        // An empty list leaves the entries from the XML resource in place.
        if(languages.length > 0) {
            audioLangPref.setEntries(languages);
            audioLangPref.setEntryValues(codes);
            audioLangPref.setPersistent(true);
        }
        // The string resource default is set only when no value has been stored yet.
        if(prefs.getString("pref_audio_lang",null) == null)
            audioLangPref.setValue(getString(R.string.tts_lang));

    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPause() {
        super.onPause();
        // Paired with onResume, so changes arrive here only while the screen is in front.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        /* если пользователь изменил опции расписания уведомлений */
        int interval = 0;

        // Other keys are ignored; this one reschedules at the stored verTime, with a missing value
        // or "0:00" replaced by the current time.
        if (key.equals("pref_daily_verses")) {
            if (dailyVersesPref != null) {

                alarmTime = preferences.getString("verTime",AppUtils.getCurrentTime()[0]+ ":" + AppUtils.getCurrentTime()[1]);
                if (alarmTime.equals("0:00"))
                    alarmTime = AppUtils.getCurrentTime()[0]+ ":" + AppUtils.getCurrentTime()[1];

                int minute = Integer.parseInt(alarmTime.split(":")[1]);
                int hour = Integer.parseInt(alarmTime.split(":")[0]);

                // Maps the list value to a repeat: "0" daily, "1" weekly, "2" never, and anything
                // else -1, which the next switch leaves unscheduled.
                switch (dailyVersesPref.getValue()) {
                    case "0":
                        interval = 0;
                        break;
                    case "1":
                        interval = 1;
                        break;
                    case "2":
                        interval = 2;
                        break;
                    default:
                        interval = -1;
                }

                switch (interval) {
                    case 0:
                        // The time string is rebuilt without padding, so 7:05 is passed as "7:5".
                        AppUtils.scheduleAlarm(appContext, hour + ":" + minute,"day");
                        Analytics.getInstance(this).sendEvent("Alarm", "Set", "day");
                        break;
                    case 1:
                        AppUtils.scheduleAlarm(appContext, hour + ":" + minute,"week");
                        Analytics.getInstance(this).sendEvent("Alarm", "Set", "week");
                        break;
                    case 2:
                        Analytics.getInstance(this).sendEvent("Alarm", "Set", "never");
                        AppUtils.scheduleAlarm(appContext, hour + ":" + minute,"never");
                        break;
                }
            }
        }
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // Reschedules only for the daily or weekly choice; with "2" or any other value the picked
        // time is not passed to scheduleAlarm.
        if (dailyVersesPref.getValue().equals("0"))
            AppUtils.scheduleAlarm(appContext, hourOfDay + ":" + minute,"day");
        else if (dailyVersesPref.getValue().equals("1"))
            AppUtils.scheduleAlarm(appContext, hourOfDay + ":" + minute,"week");

    }

    /**
     * Pairs a locale code, used as the list value, with its display name, used as the list entry;
     * BY_NAME orders entries by name, ignoring case.
     */
    static class LocaleEntry implements Comparable<LocaleEntry> {

        private String code;
        private String name;

        LocaleEntry(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public int compareLocale(LocaleEntry entry2) {
            return 0;
        }

        public String getName() {
            return name;
        }

        @Override
        public int compareTo(LocaleEntry entry2) {
            return compareLocale(entry2);
        }
        public static Comparator<LocaleEntry> BY_NAME = new Comparator<LocaleEntry>() {
            public int compareLocales(LocaleEntry entry1, LocaleEntry entry2) {
                return entry1.getName().toUpperCase().compareToIgnoreCase(entry2.getName().toUpperCase());
            }

            @Override
            public int compare(LocaleEntry entry1, LocaleEntry entry2) {
                return compareLocales(entry1,entry2);
            }
        };
    }

}
