/*
 * Robolectric tests for MainActivity, the home screen. They cover the book grid and how it
 * remembers the last book, and the run counter in BiblePreferences that drives the one-time daily
 * alarm and the rating prompt. They also cover the options menu, the night-mode toggle and the
 * exit dialog. Launches can add the Ref=Splash extra, since those are the launches that count a
 * run. Menu items are fed straight to onOptionsItemSelected, and the started intent is read back
 * from the activity shadow.
 */
package ukrainian.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void installDatabase() {
        TestSupport.installDatabase();
        // The same preferences file the app reads, so values written here reach the activity.
        prefs = app.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        // Reset before each test so the exit tests can tell whether pressing yes switched it on.
        Analytics.getInstance(app).exitOnClose = false;
    }

    private MainActivity launch(boolean fromSplash) {
        Intent intent = new Intent(app, MainActivity.class);
        if (fromSplash) {
            // Launches with this extra advance numRun; launch(false) leaves it unchanged, as the
            // run-count test checks at its end.
            intent.putExtra("Ref", "Splash");
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private Intent select(MainActivity home, int item) {
        // Calls the handler directly rather than through a shown menu, and returns the activity it
        // started, or null if none.
        home.onOptionsItemSelected(new RoboMenuItem(item));
        return shadowOf(home).getNextStartedActivity();
    }

    private PorterDuffColorFilter tint(int color) {
        // Expected value for an ImageView's color filter: the colour resource applied with
        // SRC_ATOP.
        return new PorterDuffColorFilter(app.getResources().getColor(color), PorterDuff.Mode.SRC_ATOP);
    }

    @Test
    public void gridTintsTheLastBookStoresTheTotalAndOpensChapters() throws Exception {
        // Book 3 was read last, and its cell at grid position 2 should stand out.
        prefs.edit().putInt("lastBook", 3).apply();
        // The books load before the window shows, so the selection posted in onCreate meets them.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        MainActivity home = controller.get();
        GridView grid = home.findViewById(R.id.librosList);
        TestSupport.waitUntil(() -> grid.getAdapter().getCount() == 4);
        controller.postCreate(null).resume().visible();
        // On loading, the number of books in the grid (4) is saved as bookTotal.
        assertEquals(4, prefs.getInt("bookTotal", 0));
        assertEquals(1, grid.getSelectedItemPosition());

        View matthew = grid.getAdapter().getView(2, null, grid);
        // The last-read book is tinted dark gray, while the other books keep the primary colour.
        assertEquals(tint(R.color.colorDarkGray), ((ImageView) matthew.findViewById(R.id.book)).getColorFilter());
        View genesis = grid.getAdapter().getView(0, null, grid);
        assertEquals(tint(R.color.colorPrimary), ((ImageView) genesis.findViewById(R.id.book)).getColorFilter());

        // Clicking position 2 with id 3 starts Chapters for book 3 with its name, and lastBook
        // stays 3.
        grid.performItemClick(matthew, 2, 3);
        Intent chapters = shadowOf(home).getNextStartedActivity();
        assertEquals(Chapters.class.getName(), chapters.getComponent().getClassName());
        assertEquals(3, chapters.getIntExtra("Book", 0));
        assertEquals("Від Матвія", chapters.getStringExtra("BookName"));
        assertEquals(3, prefs.getInt("lastBook", 0));
    }

    @Test
    public void launchesThroughSplashCountRunsSetTheAlarmOnceAndPromptOnSelectedRuns() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<Integer> prompted = new ArrayList<>();
        // Sixteen splash launches: numRun must equal the loop counter each time. A run counts as
        // prompted when the number of shown dialogs grew during it.
        for (int run = 1; run <= 16; run++) {
            int dialogs = ShadowDialog.getShownDialogs().size();
            launch(true);
            assertEquals(run, prefs.getInt("numRun", 0));
            if (ShadowDialog.getShownDialogs().size() > dialogs) {
                prompted.add(run);
            }
            if (run == 1) {
                assertEquals(1, prefs.getInt("isAlarm", 0));
                // getNextScheduledAlarm removes the alarm it returns, so the empty check after the
                // loop proves no later run scheduled another.
                assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
            }
        }
        // The prompt appears on runs 3, 5, 7, 9, 12 and 15 and on none of the others.
        assertEquals(Arrays.asList(3, 5, 7, 9, 12, 15), prompted);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        launch(false);
        assertEquals(16, prefs.getInt("numRun", 0));
    }

    @Test
    public void ratePromptNeedsANetworkButTheTitleAlwaysShowsIt() {
        // numRun 2 makes this launch run 3, a prompting run, yet with no active network no dialog
        // shows.
        prefs.edit().putInt("numRun", 2).apply();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        MainActivity home = launch(true);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // Tapping the toolbar title opens the rate dialog even offline, and its positive button
        // opens the store page.
        home.toolbarTitle.performClick();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=ukrainian.bible",
                shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void menuItemsOpenTheirScreensAndLinks() {
        MainActivity home = launch(false);
        assertEquals(Settings.class.getName(), select(home, R.id.menu_settings).getComponent().getClassName());
        assertEquals(Favorites.class.getName(), select(home, R.id.favorites).getComponent().getClassName());
        assertEquals(Notes.class.getName(), select(home, R.id.notes).getComponent().getClassName());
        assertEquals("market://details?id=ukrainian.bible", select(home, R.id.menu_rateus).getDataString());
        assertEquals(home.getString(R.string.exit_url), select(home, R.id.menu_more).getDataString());

        // Share and feedback are wrapped in a chooser, so the real intent is read from
        // EXTRA_INTENT.
        Intent share = select(home, R.id.menu_share).getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is share_app_body, a newline and a space, then the store URL.
        assertEquals(home.getString(R.string.share_app_body)
                        + "\n https://play.google.com/store/apps/details?id=ukrainian.bible",
                share.getStringExtra(Intent.EXTRA_TEXT));
        Intent feedback = select(home, R.id.menu_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(home.getString(R.string.email), feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void nightItemSwitchesFromEachModeAndNamesTheOtherOne() {
        // Each pair is the starting mode and the mode expected after the toggle; following the
        // system switches to day (NO).
        int[][] fromTo = {
                {AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES},
                {AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_NO},
                {AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_NO}};
        for (int[] modes : fromTo) {
            prefs.edit().putInt("modType", modes[0]).apply();
            MainActivity home = launch(false);
            RoboMenu menu = new RoboMenu(home);
            home.onCreateOptionsMenu(menu);
            // The title names the mode the item switches to, menu_day only while night is on.
            assertEquals(home.getString(modes[0] == AppCompatDelegate.MODE_NIGHT_YES ? R.string.menu_day : R.string.menu_night),
                    menu.findItem(R.id.menu_night).getTitle().toString());
            home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_night));
            // The default -5 makes a missing value fail instead of matching a mode.
            assertEquals(modes[1], prefs.getInt("modType", -5));
            assertEquals(modes[1], AppCompatDelegate.getDefaultNightMode());
        }
    }

    @Test
    public void backShowsTheExitDialogWhoseNoClosesItAndMoreOpensTheStoreAndFinishes() {
        MainActivity home = launch(false);
        home.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        // No only dismisses the dialog; the activity keeps running.
        exit.findViewById(R.id.no).performClick();
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.more).performClick();
        assertEquals(home.getString(R.string.exit_url), shadowOf(home).getNextStartedActivity().getDataString());
        assertTrue(home.isFinishing());
    }

    @Test
    public void yesEndsTheAppThroughTheInterstitialOnlyOnlineAfterTheFirstScreen() {
        // The first screen of the app: straight out.
        assertTrue(TestSupport.exits(() -> pressYes(launch(false))));
        // exitOnClose is still false, so this exit did not wait for the interstitial.
        assertFalse(Analytics.getInstance(app).exitOnClose);

        // A later screen, online: out when the interstitial closes.
        assertTrue(TestSupport.exits(() -> pressYes(launch(false))));
        // exitOnClose is now true, so the exit is left to the interstitial's close.
        assertTrue(Analytics.getInstance(app).exitOnClose);

        // Offline: straight out.
        Analytics.getInstance(app).exitOnClose = false;
        // Clearing the active network sends yes down the direct path again, and the activity
        // itself finishes.
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        MainActivity home = launch(false);
        assertTrue(TestSupport.exits(() -> pressYes(home)));
        assertFalse(Analytics.getInstance(app).exitOnClose);
        assertTrue(home.isFinishing());
    }

    private static void pressYes(MainActivity home) {
        // Back opens the exit dialog, whose yes button has the id yes.
        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
    }
}
