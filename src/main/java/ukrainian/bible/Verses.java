/*
 * Shows either one chapter's verses or a search within that chapter, in one list whose adapter
 * cursor is replaced as the view changes. The query field records which is shown. showChapter
 * clears it, search sets it only on a match, and reload and Back both test it. Row taps and the
 * verse menu change highlights, bookmarks and notes in the database, and reload then fetches a
 * fresh cursor at the same scroll position. The activity owns its database, cursor and speech
 * engine and frees them in onDestroy.
 */
package ukrainian.bible;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

/**
 * One chapter's verses (extras Book = libros _id, BookName, Chap, Ver, ChapQuant, Daily), with
 * subheadings, commentaries, highlights, search, chapter moves, the font dialog and the verse
 * menu. Daily is 1 when opened from the daily-verse notification: Back then opens MainActivity.
 */
public class Verses extends AppCompatActivity {

    BibleDatabase database;
    NotesAdapter adapter;
    ListView listView;
    TextView toolbarTitle;
    TextToSpeech tts;
    NoteDialog noteEditor = new NoteDialog();
    /**
     * book is the libros _id used for verse queries. bookNumber, derived from it, keys subheadings
     * and commentaries. chapQuant bounds chapter moves.
     */
    int book, chap, verse, chapQuant, daily, bookNumber, fontSize, markColor, whiteColor;
    String bookName;
    /** The text searched for while search results are shown; null while the chapter is. */
    String query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verses);
        Intent intent = getIntent();
        book = intent.getIntExtra("Book", 1);
        bookName = intent.getStringExtra("BookName");
        chap = intent.getIntExtra("Chap", 1);
        verse = intent.getIntExtra("Ver", 1);
        chapQuant = intent.getIntExtra("ChapQuant", 1);
        daily = intent.getIntExtra("Daily", 0);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            View titleLayout = LayoutInflater.from(this).inflate(R.layout.toolbar, null);
            toolbarTitle = titleLayout.findViewById(R.id.toolbar_title);
            actionBar.setCustomView(titleLayout);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        Analytics.getInstance(this).tracker.trackScreen("Verses");

        // 0 keeps the layout's sizes. A positive value is used in sp for the verse text, and 2 sp
        // more for the verse number.
        fontSize = getSharedPreferences("BiblePreferences", MODE_PRIVATE).getInt("fontSize", 0);
        markColor = getResources().getColor(R.color.colorMark);
        whiteColor = getResources().getColor(R.color.colorWhite);
        database = new BibleDatabase(this);
        database.open();
        // Looked up once; chap changes during the screen's life, but book never does.
        bookNumber = database.getBookNumber(book);

        listView = findViewById(R.id.versiculosList);
        // Starts with no cursor; showChapter at the end of onCreate supplies the first one.
        adapter = new NotesAdapter(this, R.layout.list_verses, null,
                new String[]{"numero"}, new int[]{R.id.ver_num}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super moves the shared cursor to this position and binds "numero", so getCursor
                // below reads the row being drawn.
                View view = super.getView(position, convertView, parent);
                Cursor row = getCursor();
                TextView number = view.findViewById(R.id.ver_num);
                TextView text = view.findViewById(R.id.ver_texto);
                // Search marks its matches with font tags.
                text.setText(Html.fromHtml(row.getString(row.getColumnIndex("texto"))));
                // mark and bis are compared as text, so only "1" turns on the highlight or the
                // italics.
                view.setBackgroundColor(row.getString(row.getColumnIndex("mark")).equals("1") ? markColor : whiteColor);
                text.setTypeface(null, row.getString(row.getColumnIndex("bis")).equals("1") ? Typeface.ITALIC : Typeface.NORMAL);
                if (fontSize > 0) {
                    number.setTextSize(fontSize + 2);
                    text.setTextSize(fontSize);
                }
                int numero = row.getInt(row.getColumnIndex("numero"));
                // Each row drawn costs two more database lookups, keyed by bookNumber, the current
                // chap and the verse number.
                showIfAny(view.findViewById(R.id.ver_subheading), database.getSubheading(bookNumber, chap, numero));
                showIfAny(view.findViewById(R.id.ver_comment), database.getCommentary(bookNumber, chap, numero));
                // The view hands the menu up to the list, which supplies the row's position and id
                // just as a long press does.
                view.findViewById(R.id.ver_menu).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openContextMenu(v);
                    }
                });
                return view;
            }
        };
        listView.setAdapter(adapter);
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id is the row's _id, the verse id. toggleHighlight returns true when the verse
                // is now highlighted, and the animation runs from the old colour to the new one.
                if (database.toggleHighlight(String.valueOf(id))) {
                    AppUtils.animateBackground(getApplicationContext(), view, whiteColor, markColor, 300, 0);
                } else {
                    AppUtils.animateBackground(getApplicationContext(), view, markColor, whiteColor, 300, 0);
                }
                // Refreshes the cursor so the row's mark column agrees with the database; with the
                // old cursor, redrawing the row would bring back the old colour.
                reload();
            }
        });
        showChapter();
        // Position is verse - 1, so verse 1 is row 0; this lands on the verse only while rows run
        // 1, 2, 3 and so on.
        listView.setSelection(verse - 1);
    }

    /**
     * Views are recycled, so visibility is set both ways; otherwise a row with no subheading would
     * keep one an earlier row showed.
     */
    private static void showIfAny(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    void showChapter() {
        // Clearing query first is what tells reload and Back that the chapter is shown.
        query = null;
        toolbarTitle.setText(bookName + " " + chap);
        // changeCursor closes the previous cursor, whether it came from the chapter or from a
        // search.
        adapter.changeCursor(database.getVerses(book, chap));
    }

    /** Redraws what is shown, the search results or the chapter, from the database. */
    void reload() {
        // When a search is shown, it is run again. If it now finds nothing, search leaves query
        // unchanged, and showChapter takes over and clears it.
        int top = listView.getFirstVisiblePosition();
        if (query == null || !search(query)) {
            showChapter();
        }
        // Restores the first visible position, so the list keeps its place after the cursor is
        // replaced.
        listView.setSelection(top);
    }

    /** Shows the verses that contain text; false, with a message, when there are none. */
    boolean search(String text) {
        Cursor found = database.searchVerses(book, chap, text);
        // searchVerses closes the cursor it returns when nothing matched.
        if (found.isClosed()) {
            AppUtils.showMessage(this, listView, getString(R.string.search_empty), "SHORT");
            // The current cursor and query stay as they were, so the list and Back behave as
            // before the search.
            return false;
        }
        // Set only after a match, which is what lets Back later return to the chapter.
        query = text;
        adapter.changeCursor(found);
        return true;
    }

    void moveToChapter(int chapter) {
        // On chapter 1, "previous" does nothing; on chapter chapQuant, "next" does nothing.
        if (chapter < 1 || chapter > chapQuant) {
            return;
        }
        chap = chapter;
        showChapter();
        // A newly shown chapter always starts at its first verse.
        listView.setSelection(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chapter_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through onBackPressed, so it also leaves search results and handles the
                // notification case.
                onBackPressed();
                return true;
            case R.id.prev_chapter:
                moveToChapter(chap - 1);
                return true;
            case R.id.next_chapter:
                moveToChapter(chap + 1);
                return true;
            case R.id.font:
                Cursor shown = adapter.getCursor();
                // If the first visible position has no row in the cursor, the verse the screen was
                // opened with is used instead.
                int current = shown.moveToPosition(listView.getFirstVisiblePosition())
                        ? shown.getInt(shown.getColumnIndex("numero")) : verse;
                new FontDialog().showFontDialog(this, current, book, chap, chapQuant, bookName, daily);
                return true;
            case R.id.search:
                final EditText input = new EditText(this);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.search)
                        .setView(input)
                        .setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // searchVerses gets this screen's book and chap, so results come
                                // only from the chapter being read.
                                search(input.getText().toString());
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        if (query != null) {
            // Back from search results returns to the chapter without leaving the screen.
            showChapter();
        } else if (daily == 1) {
            // Opened from the notification, nothing lies below this screen.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu is inflated each time it opens, so its titles reflect the verse's current
        // bookmark and highlight state.
        getMenuInflater().inflate(R.menu.verses_menu, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Cursor row = adapter.getCursor();
        // Moves the adapter's shared cursor to the pressed row so its mark column can be read.
        row.moveToPosition(info.position);
        // The item for sending to the named package appears only when that package is installed.
        menu.findItem(R.id.whats).setVisible(AppUtils.isAppInstalled(this, "com.whatsapp"));
        // info.id is the verse _id, the same key that toggleBookmark uses.
        if (database.isBookmarked(String.valueOf(info.id))) {
            menu.findItem(R.id.fav).setTitle(R.string.fav_del);
        }
        menu.findItem(R.id.mark).setTitle(row.getString(row.getColumnIndex("mark")).equals("1")
                ? R.string.mark_del : R.string.mark);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Cursor row = adapter.getCursor();
        // Points the shared cursor at the chosen row before texto and numero are read.
        row.moveToPosition(info.position);
        String verseId = String.valueOf(info.id);
        // fromHtml drops the tags, search's font marks included, so copied, shared and spoken text
        // is plain.
        String text = Html.fromHtml(row.getString(row.getColumnIndex("texto"))).toString();
        // "Book C:V" directly followed by the text, as Favorites and Notes give it.
        String verseInfo = bookName + " " + chap + ":" + row.getInt(row.getColumnIndex("numero")) + text;
        View content = findViewById(android.R.id.content);
        switch (item.getItemId()) {
            case R.id.mark:
                // toggleHighlight returns the new state, true when the verse is now highlighted;
                // reload then redraws the row with it.
                AppUtils.showMessage(this, content, getString(database.toggleHighlight(verseId)
                        ? R.string.mark_ok : R.string.mark_ok_del), "SHORT");
                reload();
                return true;
            case R.id.fav:
                // No reload is needed, because a bookmark does not change how a row is drawn.
                AppUtils.showMessage(this, content, getString(database.toggleBookmark(verseId)
                        ? R.string.fav_ok : R.string.fav_ok_del), "SHORT");
                return true;
            case R.id.copy:
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setText(verseInfo);
                AppUtils.showMessage(this, content, getString(R.string.copy_ok), "SHORT");
                return true;
            case R.id.note:
                // NoteDialog opens its own BibleDatabase, separate from the one this screen holds.
                noteEditor.show(this, (int) info.id);
                return true;
            case R.id.share:
                Intent sharing = new Intent(Intent.ACTION_SEND);
                sharing.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_text));
                sharing.putExtra(Intent.EXTRA_TEXT, verseInfo);
                sharing.setType("text/plain");
                startActivity(Intent.createChooser(sharing, getString(R.string.share)));
                return true;
            case R.id.whats:
                Intent whats = new Intent(Intent.ACTION_SEND);
                // setPackage limits delivery to that app, whose item is shown only when
                // isAppInstalled found it.
                whats.setPackage("com.whatsapp");
                whats.putExtra(Intent.EXTRA_TEXT, verseInfo);
                whats.setType("text/plain");
                startActivity(whats);
                return true;
            case R.id.listen:
                speak(text);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /** Reads text aloud in the language of pref_audio_lang (tts_lang when unset). */
    void speak(final String text) {
        // The first call only creates the engine. When it reports SUCCESS, onInit calls speak
        // again with the same text, and with tts now set, that call speaks it.
        if (tts == null) {
            tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        speak(text);
                    }
                }
            });
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A value such as "uk_UA" gives language and country; a value without "_" gives a Locale
        // for the language only.
        String[] language = prefs.getString("pref_audio_lang", getString(R.string.tts_lang)).split("_");
        tts.setLanguage(language.length > 1 ? new Locale(language[0], language[1]) : new Locale(language[0]));
        // QUEUE_FLUSH stops anything still being read, so choosing Listen again starts the new
        // verse at once.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "verse");
    }

    @Override
    protected void onDestroy() {
        // tts is null when nothing was ever spoken, and then there is no engine to shut down.
        if (tts != null) {
            tts.shutdown();
        }
        // The cursor is closed before the database it came from is released.
        adapter.changeCursor(null);
        database.release();
        super.onDestroy();
    }
}
