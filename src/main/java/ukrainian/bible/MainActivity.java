/*
 * Shows the home screen: a grid of Bible books loaded from a content provider through a
 * CursorLoader, with each name passed through AppUtils.decodeText using a stored key and the last
 * opened book highlighted. onCreate reads stored settings (night mode, last book, run count, alarm
 * flag, verse time) and applies the night mode. When launched with the "Ref" extra "Splash", it
 * counts the run, may schedule the daily alarm once and may ask for a rating. The loader callbacks
 * swap the cursor into the adapter and save the book count, and tapping a book saves it as
 * lastBook and opens Chapters. The options menu toggles and saves night mode, opens other screens
 * or external apps, and Back asks for confirmation before exiting.
 */
package ukrainian.bible;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Implements the loader callbacks so that the initLoader call in onCreate delivers the book cursor
 * back to this activity.
 */
public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Row count of the most recently loaded book cursor, also saved under "bookTotal".
     */
    public int bookCount;

    /**
     * Id of the last tapped book, read from "lastBook"; 0 means none, which skips the initial
     * scroll.
     */
    int lastBook;

    GridView booksGrid;

    TextView selectedBookId;

    TextView selectedBookName;

    NotesAdapter bookAdapter;

    /**
     * Becomes 1 once the daily alarm has been scheduled; while it is 0, each Splash launch may
     * schedule it.
     */
    int alarmEnabled;

    /**
     * Number of Splash launches so far, saved under "numRun".
     */
    int runCount;

    /**
     * An AppCompatDelegate night-mode constant, saved under "modType".
     */
    int modType;

    int fontSize;

    /**
     * The "Ref" extra of the launching intent, with "nulo" standing for an absent or empty value.
     */
    String reference = "nulo";

    /**
     * Time of the daily alarm as "hour:minute".
     */
    String verseTime;

    /**
     * Key handed to AppUtils.decodeText for every book name.
     */
    String textKey;

    SharedPreferences biblePrefs;

    SharedPreferences defaultPrefs;

    TextView toolbarTitle;

    /**
     * These two arrays pair by index: column "_id" fills libro_id and "nombre" fills libro_name,
     * so both must keep the same length and order.
     */
    String[] projection = new String[]{"_id", "nombre"};

    int[] bindViewIds = new int[]{R.id.libro_id,R.id.libro_name};

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        final Uri libroUri = BibleData.BOOK_CONTENT_URI;

        // The null projection, selection and sort order mean all columns and all rows, in the
        // provider's default order.
        return new CursorLoader(
                this, libroUri, null, null, null, null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the old cursor so the adapter stops reading from it once the loader resets.
        bookAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        bookAdapter.swapCursor(data);

        // This callback can run again when the data changes, and the saved total is rewritten each
        // time.
        bookCount = data.getCount();

        SharedPreferences.Editor bookTotal = biblePrefs.edit();
        bookTotal.putInt("bookTotal",bookCount);
        bookTotal.apply();

    }

    @Override
    public void onBackPressed() {
        // A new dialog is built on every Back press. Because it is cancelable, Back or a tap
        // outside dismisses it without exiting.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        RelativeLayout layoutExit = (RelativeLayout) LayoutInflater.from(this)
                .inflate(R.layout.exit_menu,null);

        Button yes = layoutExit.findViewById(R.id.yes);
        Button more = layoutExit.findViewById(R.id.more);
        Button no = layoutExit.findViewById(R.id.no);

        dialog.setContentView(layoutExit);
        dialog.show();

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The interstitial path runs only when exit_inter is "1", the device is online,
                // ads may be shown and the app counter is above 1. Every other case finishes the
                // task's activities and ends the process.
                if (getString(R.string.exit_inter).equals("1")){
                    if(AppUtils.isOnline(MainActivity.this) && AppUtils.canShowAds(MainActivity.this)
                            && ((Bible) getApplication()).getCounter() > 1){
                        // The app closes once the interstitial is dismissed
                        Analytics.getInstance(MainActivity.this).exitOnClose = true;
                        Analytics.getInstance(MainActivity.this).showInterstitial(2);
                    } else {
                        finishAffinity();
                        System.exit(0);
                    }
                } else {
                    finishAffinity();
                    System.exit(0);
                }
            }
        });
        more.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                Analytics.getInstance(MainActivity.this).sendEvent("Exit menu", "Button", "More");
                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                // Opens exit_url and then closes the task's activities, without calling
                // System.exit as the "yes" path does.
                webIntent.setData(Uri.parse(getString(R.string.exit_url)));
                startActivity(webIntent);
                finishAffinity();
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        getSupportLoaderManager().initLoader(0,null,this);

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        biblePrefs = getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);

        textKey = biblePrefs.getString("pazMundial", "DEFAULT");
        fontSize = biblePrefs.getInt("fontSize", 0);
        lastBook = biblePrefs.getInt("lastBook", 0);
        runCount = biblePrefs.getInt("numRun", 0);
        alarmEnabled = biblePrefs.getInt("isAlarm", 0);

        modType = biblePrefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        // The fallback joins the two elements of AppUtils.getDefaultTime() with a colon.
        verseTime = defaultPrefs.getString("verTime", AppUtils.getDefaultTime()[0] + ":" + AppUtils.getDefaultTime()[1]);

        // Passing false fills in the XML defaults only once. Because it runs after verseTime is
        // read, the first launch takes verseTime from the fallback above.
        PreferenceManager.setDefaultValues(this, R.xml.pref, false);
        AppCompatDelegate.setDefaultNightMode(modType);


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // An empty Bundle is skipped, and a Bundle without "Ref" yields null, which is
            // replaced by "nulo" below.
            if (!extras.isEmpty()) {
                reference = extras.getString("Ref");
            }
        }

        if (reference == null || reference.isEmpty()) {
            reference = "nulo";
        }

        if(Analytics.getInstance(this).tracker != null){
            Analytics.getInstance(this).tracker.trackScreen("Home");
        }

        // Run counting, alarm scheduling and the rating prompt happen only on launches tagged
        // "Splash", not when returning from other screens with a different or missing Ref.
        if(reference.equals("Splash")) {

            runCount = runCount + 1;
            biblePrefs.edit().putInt("numRun", runCount).apply();

            if (alarmEnabled == 0) {
                if(getResources().getString(R.string.notification).equals("1")){
                    // For example, "08:05" splits into hour 8 and minute 5 and is passed on as
                    // "8:5". A value without a colon would throw on parts[1].
                    String[] parts = verseTime.split(":");
                    int minute = Integer.parseInt(parts[1]);
                    int hour = Integer.parseInt(parts[0]);
                    AppUtils.scheduleAlarm(this, hour +":"+ minute, "day");
                    // Set only when the notification flag is "1", so later Splash launches skip
                    // scheduling. With the flag off, the check repeats on every Splash launch.
                    biblePrefs.edit().putInt("isAlarm", 1).apply();
                }

            }

            // Ask for a rating only on selected launches
            if (runCount == 3 || runCount == 5 || runCount == 7 || runCount == 9 || runCount == 12 || runCount == 15) {
                if(AppUtils.isOnline(getApplicationContext()) && reference != null) {
                    AppUtils.showRateDialog(this);
                }
            }
        }

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null){
            // The title lives in a custom toolbar layout so it can take a click listener. The
            // built-in title is hidden to avoid showing it twice.
            View layoutHome = LayoutInflater.from(this).inflate(R.layout.toolbar, null);
            toolbarTitle = layoutHome.findViewById(R.id.toolbar_title);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(layoutHome);
            actionBar.setDisplayShowCustomEnabled(true);
            toolbarTitle.setText(getResources().getString(R.string.title));
        }

        booksGrid = findViewById(R.id.librosList);

        // Starts with no cursor, and onLoadFinished supplies one via swapCursor. The anonymous
        // subclass adjusts each row after the base binding.
        bookAdapter = new NotesAdapter(
                this,
                R.layout.list_books,
                null,
                projection, bindViewIds){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView id = view.findViewById(R.id.libro_id);
                TextView bookName = view.findViewById(R.id.libro_name);

                ImageView bookImage = view.findViewById(R.id.book);

                // The number comes from the libro_id text that the base getView bound from "_id".
                int bookNumber = Integer.parseInt(id.getText().toString());

                bookName.setText(AppUtils.decodeText(bookName.getText().toString(), textKey));

                // Rows are recycled, so the else branch must reset the tint. Without it, a reused
                // view would keep the dark highlight of the last book.
                if(bookNumber == lastBook){
                    booksGrid.setItemChecked(position, true);
                    bookImage.setColorFilter(getResources().getColor(R.color.colorDarkGray));
                } else {
                    bookImage.setColorFilter(getResources().getColor(R.color.colorPrimary));
                }
                return view;
            }
        };

        booksGrid.setAdapter(bookAdapter);

        if(lastBook != 0){
            // The selection is posted so it runs after the grid has been laid out. For example,
            // lastBook 10 scrolls to position 8.
            booksGrid.post(new Runnable() {
                public void run() {
                    booksGrid.setSelection(lastBook - 2);
                }
            });
        }

        booksGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {

                // Id and name are read from the tapped row's views, so the name passed to Chapters
                // is the decoded text shown on screen.
                selectedBookId = v.findViewById(R.id.libro_id);
                Integer bookId = Integer.valueOf(selectedBookId.getText().toString());
                selectedBookName = v.findViewById(R.id.libro_name);
                String bookName = selectedBookName.getText().toString();

                SharedPreferences.Editor book = biblePrefs.edit();
                // Saving it here drives the highlight and the scroll position the next time this
                // screen is created.
                book.putInt("lastBook", bookId);
                book.apply();

                v.setSelected(true);

                Intent intent = new Intent(MainActivity.this, Chapters.class);
                intent.putExtra("Book", bookId);
                intent.putExtra("BookName", bookName);
                startActivity(intent);
            }
        });

        toolbarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance(MainActivity.this).sendEvent("Home title", "Click", "Play");
                AppUtils.showRateDialog(MainActivity.this);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both menu resources are inflated into the same menu, so their items share one menu.
        getMenuInflater().inflate(R.menu.home_menu, menu);
        getMenuInflater().inflate(R.menu.overflow_menu, menu);

        MenuItem night = menu.findItem(R.id.menu_night);
        MenuItem notesItem = menu.findItem(R.id.notes);

        // In night mode the toggle item is retitled to offer day mode.
        if(modType == AppCompatDelegate.MODE_NIGHT_YES){
            night.setTitle(getResources().getString(R.string.menu_day));
        }

        // The notes entry is hidden when the notary flag is "0".
        if (getResources().getString(R.string.notary).equals("0")){
            notesItem.setVisible(false);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        Intent intent = null;

        switch (id) {
            case R.id.menu_settings:
                Analytics.getInstance(this).sendEvent("Home menu", "Click", "Settings");
                intent = new Intent(this, Settings.class);
                break;
            case R.id.menu_night:
                Analytics.getInstance(this).sendEvent("Home menu", "Click", "Night");
                // Any mode other than MODE_NIGHT_NO switches to NO, and only NO switches to YES.
                // For example, MODE_NIGHT_AUTO becomes NO.
                if(modType == AppCompatDelegate.MODE_NIGHT_YES || modType != AppCompatDelegate.MODE_NIGHT_NO){
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    modType = AppCompatDelegate.MODE_NIGHT_NO;
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    modType = AppCompatDelegate.MODE_NIGHT_YES;
                }
                // The mode is saved before recreate so that the new onCreate reads it back and
                // reapplies it. The early return skips startActivity.
                biblePrefs.edit().putInt("modType",modType).apply();
                recreate();
                return true;
            case R.id.menu_share:
                Analytics.getInstance(this).sendEvent("Home menu", "Click", "Share app");
                Intent intentShare = new Intent();
                intentShare.setAction(Intent.ACTION_SEND);
                intentShare.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_title));
                // The shared text is the app's message followed by its store page address built
                // from the package name.
                intentShare.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_body)+ "\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
                intentShare.setType("text/plain");
                intent = Intent.createChooser(intentShare, getResources().getString(R.string.menu_share));
                break;
            case R.id.menu_rateus:
                Analytics.getInstance(this).sendEvent("Home menu", "Click", "Rate Us");
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id="+ getPackageName()));
                break;
            case R.id.menu_more:
                Analytics.getInstance(this).sendEvent("Home menu", "Click", "More apps");
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getResources().getString(R.string.exit_url)));
                break;
            case R.id.menu_feedback:
                Analytics.getInstance(this).sendEvent("Home menu", "Click", "Feedback");
                Intent intentFeedBack = new Intent(Intent.ACTION_SEND);
                intentFeedBack.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{getResources().getString(R.string.email)});
                intentFeedBack.putExtra(Intent.EXTRA_SUBJECT,
                        getResources().getString(R.string.feedback_title) + ": " +
                                getPackageName());
                // The message/rfc822 type steers the chooser toward email apps.
                intentFeedBack.setType("message/rfc822");
                intent = Intent.createChooser(intentFeedBack, getResources().getString(R.string.feedback_client));
                break;
            case R.id.favorites:
                intent = new Intent(this, Favorites.class);
                break;
            case R.id.notes:
                intent = new Intent(this, Notes.class);
                break;
            // Unhandled items return here, so the startActivity below only runs for cases that set
            // intent and break.
            default:
                return true;
        }

        startActivity(intent);

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
