/*
 * Shows the user's saved verses in a list fed by a CursorLoader on BibleData.FAVORITES_URI, with a
 * white progress overlay until the first load arrives. The adapter turns each row's stored book
 * number and encoded verse text into readable text, using the key read from preferences, and tints
 * rows whose mark column is "1". Tapping a row toggles its highlight, and the context menu can
 * mark, bookmark, copy, annotate, share or send a verse. Every change made through the database
 * helper is followed by restartLoader with loader id 0, so the list is queried again and shows the
 * stored state. The helper is opened in onCreate and released in onDestroy.
 */
package ukrainian.bible;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Favorites extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    ListView listView;
    BibleDatabase favorites;
    NotesAdapter adapter;
    /**
     * Cursor columns the adapter binds, in order; each entry pairs with the view id at the same
     * index in viewIds, so both arrays must keep the same length and order.
     */
    String[] columns = new String[] {"_id",
            "texto", "numero",
            "capitulo", "libro", "mark"};
    /**
     * Target views for the columns above, matched by position: "_id" goes to ver_id, "mark" to
     * ver_mark, and so on.
     */
    int[] viewIds = new int[] {R.id.ver_id,
            R.id.ver_texto, R.id.ver_num, R.id.ver_chap, R.id.ver_book, R.id.ver_mark};
    /**
     * These row views are reassigned on every getView call, so they only ever point at the row
     * bound most recently, not at any particular row.
     */
    TextView verseIdView;
    TextView verseTextView;
    TextView verseNumView;
    TextView chapterView;
    TextView bookView;
    TextView bookIdView;
    TextView markView;
    /**
     * Row colours for the plain and highlighted states. Clicks and menu actions animate between
     * them, and onCreateContextMenu compares a row's background against the mark colour.
     */
    int backgroundColor;
    int markColor;
    float verseTextSizeSp;
    float bookTextSizeSp;
    TextView titleView;
    SharedPreferences prefs;
    int fontSize;
    /**
     * One dialog helper is reused for every note opened from the context menu.
     */
    NoteDialog noteHelper = new NoteDialog();
    String textKey;

    /**
     * The application context, used for messages and for opening a verse from a row click.
     */
    public Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorites);
        context = getApplicationContext();

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            final LayoutInflater inflater = LayoutInflater.from(this);
            final View v = inflater.inflate(R.layout.toolbar, null);
            titleView = v.findViewById(R.id.toolbar_title);
            ab.setCustomView(v);
            ab.setDisplayShowCustomEnabled(true);
        }

        // Screen tracking only happens when the analytics singleton has a tracker.
        if (Analytics.getInstance(this).tracker != null) {
            Analytics.getInstance(this).tracker.trackScreen("Favorites");
        }
        final Resources res = getResources();
        titleView.setText(res.getString(R.string.favorites));
        prefs = getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        // The text key and font size are read once here. A change made elsewhere shows up only when
        // this activity is created again.
        textKey = prefs.getString("pazMundial", "DEFAULT");
        fontSize = prefs.getInt("fontSize", 0);
        // Loader id 0 is the id every later restartLoader call uses. The results arrive later
        // through onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
        backgroundColor = res.getColor(R.color.colorWhite);
        markColor = res.getColor(R.color.colorMark);
        favorites = new BibleDatabase(this);
        favorites.open();
        listView = this.findViewById(R.id.versiculosList);
        // A full-screen white layer with a centred spinner is laid over the content at the root
        // below. It hides the list until onLoadFinished makes it invisible.
        progressLayout = new RelativeLayout(this);
        progressLayout.setBackgroundColor(res.getColor(R.color.colorWhite));
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        progress.setLayoutParams(params);
        progress.setIndeterminate(true);
        // The list shows the spinner whenever its adapter has no rows.
        listView.setEmptyView(progress);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(100, 100);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressLayout.addView(progress, progressParams);
        final ViewGroup root = findViewById(android.R.id.content);
        root.addView(progressLayout);
        TextView header = new TextView(this);
        header.setText(res.getString(R.string.favorites));
        header.setTextSize(34);
        header.setTextColor(res.getColor(R.color.colorPrimary));
        header.setPadding(AppUtils.dpToPx(this, 15), AppUtils.dpToPx(this, 15), 0, AppUtils.dpToPx(this, 15));
        header.setGravity(Gravity.START);
        // A newly created TextView has no layout params yet, so the else branch normally runs.
        // ListView headers need AbsListView.LayoutParams.
        AbsListView.LayoutParams listParams = (AbsListView.LayoutParams) header.getLayoutParams();
        if (listParams != null) {
            listParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            listParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            listParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        header.setLayoutParams(listParams);
        // The header is not selectable, so tapping it fires no item click. It also shifts adapter
        // positions by one relative to list positions.
        listView.addHeaderView(header, null, false);
        // The adapter starts with no cursor. onLoadFinished swaps one in, and onLoaderReset
        // removes it.
        adapter = new NotesAdapter(this, R.layout.list_verses_fav, null, columns, viewIds) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                verseIdView = view.findViewById(R.id.ver_id);
                verseTextView = view.findViewById(R.id.ver_texto);
                verseNumView = view.findViewById(R.id.ver_num);
                markView = view.findViewById(R.id.ver_mark);
                chapterView = view.findViewById(R.id.ver_chap);
                bookView = view.findViewById(R.id.ver_book);
                bookIdView = view.findViewById(R.id.book_id);
                ImageView menu = view.findViewById(R.id.ver_menu);
                // The book column holds the book number; it is replaced by the book name below
                int bid = Integer.parseInt(bookView.getText().toString());
                String bname = favorites.getBookName(bid);
                String chapter = chapterView.getText().toString();
                String bookName = AppUtils.decodeText(bname, textKey);
                String versiculo = AppUtils.decodeText(verseTextView.getText().toString(), textKey);
                // The numeric book id is kept in the hidden book_id view before the book view is
                // overwritten with the name, because the row click handler needs the number to
                // open the verse.
                bookIdView.setText(bookView.getText().toString());
                verseTextView.setText(Html.fromHtml(versiculo));
                bookView.setText(bookName);
                // The chapter is shown with a trailing colon, so readers strip it with
                // AppUtils.removeColon before parsing. The shared and copied text depends on it too:
                // book "John", chapter "3:" and verse "16" give "John 3:16" followed by the verse
                // text.
                chapterView.setText(chapter +":");
                // A mark value of "1" selects the highlight colour, and any other value selects
                // the plain colour. Because every row gets a ColorDrawable background here, the
                // cast in onCreateContextMenu works.
                view.setBackgroundColor(String.valueOf(markView.getText()).equals("1") ?
                        markColor : backgroundColor);
                // getTextSize returns pixels, and dividing by scaledDensity gives sp. For example,
                // 48 px at a scaled density of 3 gives 16 sp.
                verseTextSizeSp = verseTextView.getTextSize() / res.getDisplayMetrics().scaledDensity;
                bookTextSizeSp = bookView.getTextSize() / res.getDisplayMetrics().scaledDensity;
                // A stored size of 0, the default, keeps the layout's sizes. Otherwise, for a size
                // of 18, the book, chapter and number are set to 20 sp and the verse text to 18
                // sp.
                if (fontSize > 0) {
                    bookView.setTextSize(fontSize + 2);
                    chapterView.setTextSize(fontSize + 2);
                    verseNumView.setTextSize(fontSize + 2);
                    verseTextView.setTextSize(fontSize);
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        TextView clickedNumView = v.findViewById(R.id.ver_num);
                        TextView clickedBookView = v.findViewById(R.id.ver_book);
                        TextView clickedChapterView = v.findViewById(R.id.ver_chap);
                        TextView clickedBookIdView = v.findViewById(R.id.book_id);
                        String clickedBookName = clickedBookView.getText().toString();
                        // Parsing needs the trailing colon removed first. Non-numeric text in any
                        // of these three views would throw NumberFormatException.
                        int clickedChapter = Integer.parseInt(AppUtils.removeColon(clickedChapterView.getText().toString()));
                        int clickedBookId = Integer.parseInt(clickedBookIdView.getText().toString());
                        int clickedVerse = Integer.parseInt(clickedNumView.getText().toString());
                        // Opens the verse by book name, chapter, book id and verse number, and
                        // also passes the book's chapter count from the database.
                        AppUtils.openVerse(context, clickedBookName, clickedChapter, clickedBookId, clickedVerse,
                                favorites.getChapterCount(clickedBookId));
                    }
                });
                menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Opens the context menu that registerForContextMenu set up for the list.
                        openContextMenu(v);
                    }
                });
                return view;
            }
        };
        listView.setAdapter(adapter);
        registerForContextMenu(listView);
        // Tapping a row toggles its highlight
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RelativeLayout v = view.findViewById(R.id.ver_holder);
                TextView verseId = v.findViewById(R.id.ver_id);
                int colorFrom;
                int colorTo;
                // toggleHighlight returns the new state, which picks the animation direction: from
                // plain to mark colour when the row becomes highlighted, otherwise the reverse,
                // over 300 ms.
                boolean highlighted = favorites.toggleHighlight(String.valueOf(verseId.getText()));
                if (highlighted) {
                    colorFrom = backgroundColor;
                    colorTo = markColor;
                } else {
                    colorFrom = markColor;
                    colorTo = backgroundColor;
                }
                AppUtils.animateBackground(getApplicationContext(), v, colorFrom, colorTo, 300, 0);
                view.setSelected(true);
                // The loader is queried again so the rebound rows read the updated mark column.
                getSupportLoaderManager().restartLoader(0, null, Favorites.this);
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = BibleData.FAVORITES_URI;
        // Passing null for the projection, selection and sort order returns every column the
        // provider exposes, in its default order.
        return new CursorLoader(this, uri, null, null, null, null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter lets go of the cursor so it never reads one the loader has closed.
        adapter.swapCursor(null);
    }

    RelativeLayout progressLayout;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Hides the overlay once any result arrives, even an empty one.
        progressLayout.setVisibility(View.INVISIBLE);
        // swapCursor hands back the old cursor without closing it, which leaves its lifetime to
        // the loader.
        adapter.swapCursor(cursor);
        // An empty result gets a long message in addition to the spinner that the list shows as
        // its empty view.
        if (cursor.getCount() == 0) {
            AppUtils.showMessage(context, this.findViewById(android.R.id.content),
                    String.valueOf(getResources().getText(R.string.favorites_empty)), "LONG");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        // targetView is the row that was long-pressed or whose menu icon was tapped, so every
        // value below is read from what that row displays.
        RelativeLayout view = (RelativeLayout) info.targetView;
        TextView verseId = view.findViewById(R.id.ver_id);
        TextView verseNum = view.findViewById(R.id.ver_num);
        TextView verse = view.findViewById(R.id.ver_texto);
        TextView chapter = view.findViewById(R.id.ver_chap);
        TextView bookName = view.findViewById(R.id.ver_book);
        final String bookmarkId = String.valueOf(verseId.getText());
        final String numVerse = String.valueOf(verseNum.getText());
        final String chap = String.valueOf(chapter.getText());
        final String versiculo = String.valueOf(verse.getText());
        // The verse text comes from the displayed view, so it is the decoded text after HTML
        // rendering, converted to a plain string. No space is put between the verse number and the
        // text.
        final String verseNote = bookName.getText() + " " + chap + numVerse + versiculo;
        final Resources res = getResources();
        switch (item.getItemId()) {
            case R.id.mark:
                // The result is the new highlight state. It picks both the message and the
                // direction of the 500 ms colour animation.
                boolean highlighted = favorites.toggleHighlight(bookmarkId);
                if (highlighted) {
                    AppUtils.showMessage(context, this.findViewById(android.R.id.content),
                            String.valueOf(res.getText(R.string.mark_ok)), "SHORT");
                    AppUtils.animateBackground(getApplicationContext(), view, backgroundColor, markColor, 500, 0);
                } else {
                    AppUtils.showMessage(context, this.findViewById(android.R.id.content),
                            String.valueOf(res.getText(R.string.mark_ok_del)), "SHORT");
                    AppUtils.animateBackground(getApplicationContext(), view, markColor, backgroundColor, 500, 0);
                }
                getSupportLoaderManager().restartLoader(0, null, this);
                break;
            case R.id.fav:
                // The highlighted variable is reused here to hold the new bookmark state returned
                // by toggleBookmark.
                highlighted = favorites.toggleBookmark(bookmarkId);
                if (highlighted) {
                    AppUtils.showMessage(context, this.findViewById(android.R.id.content),
                            String.valueOf(res.getText(R.string.fav_ok)), "SHORT");
                } else {
                    AppUtils.showMessage(context, this.findViewById(android.R.id.content),
                            String.valueOf(res.getText(R.string.fav_ok_del)), "SHORT");
                }
                // The list is queried again so it matches the changed bookmark state.
                getSupportLoaderManager().restartLoader(0, null, this);
                break;
            case R.id.copy:
                final ClipboardManager cpm = (ClipboardManager) this
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // Copying and its confirmation happen only when the clipboard service is
                // available.
                if (cpm != null) {
                    cpm.setText(verseNote);
                    AppUtils.showMessage(context, this.findViewById(android.R.id.content),
                            String.valueOf(res.getText(R.string.copy_ok)), "SHORT");
                }
                break;
            case R.id.note:
                // The row id must be numeric; otherwise parseInt throws before the note dialog
                // opens.
                final int verseID = Integer.parseInt(bookmarkId);
                noteHelper.show(this, verseID);
                break;
            case R.id.share:
                Intent sharing = new Intent();
                sharing.setAction(Intent.ACTION_SEND);
                sharing.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                sharing.putExtra(Intent.EXTRA_TEXT, verseNote);
                sharing.setType("text/plain");
                // A chooser lets the user pick any app that accepts plain text, with a subject
                // taken from resources.
                startActivity(Intent.createChooser(sharing, getResources().getString(R.string.share)));
                break;
            case R.id.whats:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The explicit package limits the intent to one app. The menu item is shown only
                // when isAppInstalled reports that package, in onCreateContextMenu.
                sendIntent.setPackage("com.whatsapp");
                sendIntent.putExtra(Intent.EXTRA_TEXT, verseNote);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.verses_menu, menu);
        MenuItem favorite = menu.findItem(R.id.fav);
        MenuItem marked = menu.findItem(R.id.mark);
        MenuItem whats = menu.findItem(R.id.whats);
        MenuItem listen = menu.findItem(R.id.listen);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        RelativeLayout view = (RelativeLayout) info.targetView;
        TextView verseId = view.findViewById(R.id.ver_id);
        final String bookmarkId = String.valueOf(verseId.getText());
        // The listen item is always hidden on this screen.
        listen.setVisible(false);
        if (AppUtils.isAppInstalled(this, "com.whatsapp")) {
            whats.setVisible(true);
        } else {
            whats.setVisible(false);
        }
        boolean bookmarked = favorites.isBookmarked(bookmarkId);
        // The bookmark title changes only for bookmarked verses; otherwise the title from the menu
        // resource stays.
        if (bookmarked) {
            favorite.setTitle(getResources().getText(R.string.fav_del));
        }
        // The highlight state is read from the row's background colour, which getView and the
        // toggle animations set, rather than from the database.
        int rowColor = ((ColorDrawable) view.getBackground()).getColor();
        if (rowColor == getResources().getColor(R.color.colorMark)) {
            marked.setTitle(getResources().getText(R.string.mark_del));
        } else {
            marked.setTitle(getResources().getText(R.string.mark));
        }
    }

    @Override
    public void onDestroy() {
        // The database helper is released before the superclass teardown; no loader result should
        // use it after this point.
        favorites.release();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the screen, and the item is still passed on to the superclass
        // afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
