/*
 * Lists every row of BibleData.CONTENT_URI as notes in a ListView, loaded by CursorLoader 0 while
 * a white overlay with a spinner covers the screen. A custom getView rewrites each bound row: the
 * book id becomes a decoded book name, the verse text is decoded and shown as HTML, and the
 * background, italics and font size follow the row's flags and the saved preferences. A listener
 * on each row view opens the verse, the list's item listener toggles a highlight, and a context
 * menu offers copy, bookmark, highlight, note and share. Each toggle writes through the
 * BibleDatabase opened in onCreate and then restarts loader 0, so the list rebinds from the stored
 * data.
 */
package ukrainian.bible;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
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

/**
 * Окно со списком заметок
 * 
 */

@SuppressWarnings("ConstantConditions")
public class Notes extends AppCompatActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * markColor and whiteColor are the only two row backgrounds set here, and the context menu
	 * treats a row whose background equals the mark color as highlighted.
	 */
	int markColor,whiteColor,fontSize;
	BibleDatabase verseStore;
	String textKey;
	/**
	 * A full-screen white overlay holding the spinner, added over the content in onCreate and
	 * hidden in onLoadFinished.
	 */
	RelativeLayout loadingLayout;
	float scaledBookTextSize, scaledVerseTextSize;
	/**
	 * Kept in the same order as viewIds, so entry i here sits beside entry i there; adding or
	 * moving a column means moving its view id at the same index.
	 */
	String columnNames[] = {"_id", "texto", "numero", "capitulo", "libro",
			"mark", "bis", "notas", "date" };
	int viewIds[] = {R.id.ver_id, R.id.ver_texto, R.id.ver_num, R.id.ver_chap,
			R.id.ver_book, R.id.ver_mark, R.id.ver_bis, R.id.ver_nota,
			R.id.note_date };
	SharedPreferences prefs;
	NotesAdapter adapter;
	ListView versesList;
	/**
	 * A single dialog instance is reused for every note edit started from the context menu.
	 */
	NoteDialog noteEditor = new NoteDialog();
	public Context appContext;
	TextView idView, bookIdView, textView, numberView, markView, bisView,
			bookView, chapterView, toolbarTitle;

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Uri baseUri = BibleData.CONTENT_URI;

		// No projection, selection or sort order is given, so the rows and their order are
		// whatever the provider returns for the whole URI; the id argument is not checked, so
		// every restartLoader(0, ...) lands here.
		return new CursorLoader(this, baseUri, null, null, null,
				null);
	}

	@Override
	public void onLoaderReset(
			Loader<Cursor> cursorLoader) {
		// Drops the adapter's hold on the old cursor when the loader resets, so getView does not
		// read a cursor the loader is done with.
		adapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader,
						 Cursor cursor) {
		// INVISIBLE keeps the overlay in the layout but stops it covering the list; later reloads
		// leave it hidden.
		loadingLayout.setVisibility(View.INVISIBLE);
		adapter.swapCursor(cursor);
		// An empty result is still swapped in, and then the empty-notes message is shown for the
		// long duration.
		if (cursor.getCount() == 0)
			AppUtils.showMessage(appContext,
					findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.notes_empty)),"LONG");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
	
		// The menu belongs to the list registered in onCreate, so targetView is a row built by
		// getView, and its ver_id view carries the verse id used by every action below.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			RelativeLayout verItem = (RelativeLayout) info.targetView;
			TextView idView = verItem
					.findViewById(R.id.ver_id);
			TextView numberView = verItem
					.findViewById(R.id.ver_num);
			TextView textView = verItem
					.findViewById(R.id.ver_texto);
			TextView chapterView = verItem
					.findViewById(R.id.ver_chap);
			TextView bookView = verItem
					.findViewById(R.id.ver_book);

			String verseID = String.valueOf(idView.getText());
			String verseNum = String.valueOf(numberView.getText());
			String verseChap = String.valueOf(chapterView.getText());
			String verText = String.valueOf(textView.getText());
			// The chapter view already ends in a colon from getView, so book Gen, chapter 3, verse
			// 16 gives "Gen 3:16" followed directly by the verse text.
			String verseInfo = bookView.getText() + " " + verseChap
					+ verseNum + verText;
			switch (itemId) {
				case R.id.copy:
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					if (clipboard != null) {
						clipboard.setText(verseInfo);
						AppUtils.showMessage(appContext,
								findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)),"SHORT");
					}
                    return true;
				case R.id.fav:
					// A true result shows the added message and false the removed one.
					if (verseStore.toggleBookmark(verseID))
						AppUtils.showMessage(appContext,
								findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
					else
						AppUtils.showMessage(appContext,
								findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)),"SHORT");
                    // Restarting loader 0 rebinds every row so the list shows the changed
                    // bookmark.
                    getSupportLoaderManager().restartLoader(0, null,this);
                    return true;
				case R.id.mark:
					if (verseStore.toggleHighlight(verseID)) {
						AppUtils.showMessage(appContext,
								findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)),"SHORT");
						// The 500 ms fade gives feedback on the touched row at once; the restart
						// below then rebinds it, and getView sets the same color from the stored
						// mark flag.
						AppUtils.animateBackground(getApplicationContext(), verItem,whiteColor,markColor,500,0);
					} else {
						AppUtils.showMessage(appContext,
								findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)),"SHORT");
						AppUtils.animateBackground(getApplicationContext(), verItem,markColor,whiteColor,500,0);
					}
                    getSupportLoaderManager().restartLoader(0, null,this);
                    return true;
				case R.id.note:
					// The id text is parsed to an int, so it must hold digits only or parseInt
					// throws NumberFormatException.
					noteEditor.show(this, Integer.parseInt(verseID));
					return true;
				case R.id.share:
					Intent sharing = new Intent();
					sharing.setAction(Intent.ACTION_SEND);
					sharing.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
					sharing.putExtra(Intent.EXTRA_TEXT, verseInfo);
					sharing.setType("text/plain");
					startActivity(Intent.createChooser(sharing,getResources().getString(R.string.share)));
					return true;
				case R.id.whats:
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					// The intent targets one app package directly; onCreateContextMenu shows this
					// item only when that package is installed, since with no handler
					// startActivity would throw ActivityNotFoundException.
					sendIntent.setPackage("com.whatsapp");
					sendIntent.putExtra(Intent.EXTRA_TEXT, verseInfo);
					sendIntent.setType("text/plain");
					startActivity(sendIntent);
					return true;
				default:
					return super.onContextItemSelected(item);
			}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notes);
		appContext = getApplicationContext();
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
        }

		if (Analytics.getInstance(this).tracker != null)
			Analytics.getInstance(this).tracker.trackScreen("Notes");
        toolbarTitle.setText(getResources().getString(R.string.notes));
		// textKey is passed to decodeText for every row; a fontSize of 0 keeps the sizes from
		// the row layout.
		prefs = getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
		textKey = prefs.getString("pazMundial", "DEFAULT");
		fontSize = prefs.getInt("fontSize", 0);

		// Loader 0 is the only loader here; every restart in this class reuses that id.
		getSupportLoaderManager().initLoader(0, null, this);
		whiteColor = getResources().getColor(R.color.colorWhite);
		markColor = getResources().getColor(R.color.colorMark);
        // Opened here and released in onDestroy; getView, the click handlers and the context menu
        // all share this one instance.
        verseStore =new BibleDatabase(this);
        verseStore.open();

        versesList = findViewById(R.id.versiculosList);
		// Built in code: a white RelativeLayout with a 100 by 100 px spinner centred in it, laid
		// over the whole content view.
		loadingLayout = new RelativeLayout(this);
		loadingLayout.setBackgroundColor(getResources().getColor(
				R.color.colorWhite));

		ProgressBar mProgress = new ProgressBar(this, null,
				android.R.attr.progressBarStyleLarge);

		mProgress.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		mProgress.setIndeterminate(true);

		// Inject the empty view into the list view
		versesList.setEmptyView(mProgress);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadingLayout.addView(mProgress, params);
		ViewGroup viewGroup = findViewById(android.R.id.content);
		// Added last to android.R.id.content, so it draws above the list until the first load
		// finishes.
		viewGroup.addView(loadingLayout);
		TextView header = new TextView(this);
		header.setText(getResources().getString(R.string.notes));
		header.setTextSize(34.f);
		header.setTextColor(getResources().getColor(R.color.colorPrimary));
		header.setPadding(AppUtils.dpToPx(this, 15f),
				AppUtils.dpToPx(this, 15f), 0,
                AppUtils.dpToPx(this, 15f));
		header.setGravity(Gravity.START);

        AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) header.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else
            layoutParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);

        header.setLayoutParams(layoutParams);
		// Passing false for selectable keeps the title header out of item clicks, though it still
		// takes list position 0.
		versesList.addHeaderView(header, null, false);
        versesList.setAdapter(adapter = new NotesAdapter(this,
				R.layout.list_verses_not, null, columnNames, viewIds) {

			@SuppressWarnings("deprecation")
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				// super.getView binds the cursor row into the views first, and the code below
				// reads each bound text before replacing it; the view fields are activity fields
				// overwritten on every call, so they point only at the last row built.
				final View view = super.getView(position, convertView, parent);
				idView = view.findViewById(R.id.ver_id);
				textView = view.findViewById(R.id.ver_texto);
				numberView = view.findViewById(R.id.ver_num);
				markView = view.findViewById(R.id.ver_mark);
				chapterView = view.findViewById(R.id.ver_chap);
				bookView = view.findViewById(R.id.ver_book);
				bookIdView = view.findViewById(R.id.book_id);
				ImageView menu = view.findViewById(R.id.ver_menu);
				bisView = view.findViewById(R.id.ver_bis);

				// ver_book still holds the raw libro value, e.g. "1"; it is parsed as the book id,
				// copied into book_id for the click handler, then replaced by the decoded name.
				int bookID = Integer.parseInt(bookView.getText().toString());
				String book = verseStore.getBookName(bookID);
				String verseChap = chapterView.getText().toString();
				String verseText = textView.getText().toString();
				String newBook = AppUtils.decodeText(book,
						textKey);
				verseText = AppUtils.decodeText(verseText, textKey);
				String bis = String.valueOf(bisView.getText());
				bookIdView.setText(bookView.getText().toString());

				textView.setText(Html.fromHtml(verseText));
				bookView.setText(newBook);
				// The colon added here is stripped again by removeColon in the click handler and
				// appears in copied and shared text.
				chapterView.setText(verseChap + ":");

				// Both branches set a background because row views are recycled; a mark of "1"
				// highlights and any other value clears.
				if (String.valueOf(markView.getText()).equals("1"))
					view.setBackgroundColor(markColor);
				else
					view.setBackgroundColor(whiteColor);
				if (bis.equals("1")) {
					textView.setTypeface(null, Typeface.ITALIC);
				} else {
					textView.setTypeface(null, Typeface.NORMAL);
				}
                // getTextSize is in pixels, and dividing by scaledDensity gives sp, e.g. 42 px at
                // 2.625 gives 16 sp.
                scaledVerseTextSize = textView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
				scaledBookTextSize = bookView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;

				// setTextSize(float) takes sp, so a fontSize of 16 gives 18 sp for book, chapter
				// and number and 16 sp for the verse text.
				if (fontSize > 0) {
					bookView.setTextSize(fontSize+2);
					chapterView.setTextSize(fontSize+2);
					numberView.setTextSize(fontSize+2);
					textView.setTextSize(fontSize);
				}
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						TextView verseNum = v
								.findViewById(R.id.ver_num);
						TextView verseBook = v
								.findViewById(R.id.ver_book);
						TextView verseChap = v
								.findViewById(R.id.ver_chap);
						TextView verseBookId = v
								.findViewById(R.id.book_id);

						String book = verseBook.getText().toString();
						// removeColon undoes the colon appended in getView so "3:" parses as 3;
						// the book id is read from the book_id copy because ver_book now holds the
						// name.
						int chapter = Integer.parseInt(AppUtils.removeColon(verseChap
								.getText().toString()));
						int bookId = Integer.parseInt(verseBookId.getText()
								.toString());
						int verseNumber = Integer
								.parseInt(verseNum.getText().toString());
						// The chapter count for the book is looked up from the database and passed
						// along with the position.
						AppUtils.openVerse(appContext, book, chapter, bookId, verseNumber,verseStore.getChapterCount(bookId));

					}
				});
				menu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openContextMenu(view);
					}
				});
				return view;
			}
		});


		// Long presses on rows build the menu in onCreateContextMenu, with AdapterContextMenuInfo
		// describing the pressed row.
		registerForContextMenu(versesList);

		versesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View selected, int position,
					long id) {

                RelativeLayout verItem = selected
						.findViewById(R.id.ver_holder);
				TextView verseId = verItem
						.findViewById(R.id.ver_id);

				// The same toggle as the context menu's mark item with a shorter 300 ms fade; the
				// boolean result picks the fade direction.
				if (verseStore.toggleHighlight(String.valueOf(verseId.getText())))
					AppUtils.animateBackground(getApplicationContext(), verItem , whiteColor,markColor,300,0);
				else
					AppUtils.animateBackground(getApplicationContext(), verItem , markColor,whiteColor,300,0);
				selected.setSelected(true);
                // Loader 0 is the one created in onCreate.
                getSupportLoaderManager().restartLoader(0, null, Notes.this);
            }
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.verses_menu, menu);

		MenuItem fav = menu.findItem(R.id.fav);
		MenuItem mark = menu.findItem(R.id.mark);
		MenuItem whats = menu.findItem(R.id.whats);
		MenuItem listen = menu.findItem(R.id.listen);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		RelativeLayout verItem = (RelativeLayout) info.targetView;
		TextView verseID = verItem.findViewById(R.id.ver_id);
		String verseIDtext = String.valueOf(verseID.getText());


		// The listen item of the shared verse menu is never shown on this screen.
		listen.setVisible(false);

		if (AppUtils.isAppInstalled(this, "com.whatsapp"))
			whats.setVisible(true);
		else
			whats.setVisible(false);

        // Only the bookmarked case changes the title; otherwise the title from the menu resource
        // stays.
        if (verseStore.isBookmarked(verseIDtext)) {
			fav.setTitle(getResources().getText(R.string.fav_del));
		}

        // Highlight state is read from the row's current background, not the database, so it
        // follows getView's or the last fade's color; the cast expects a plain color background.
        ColorDrawable viewColor = (ColorDrawable) verItem.getBackground();
        if (viewColor.getColor() == (getResources().getColor(R.color.colorMark)))
            mark.setTitle(getResources().getText(R.string.mark_del));
        else
            mark.setTitle(getResources().getText(R.string.mark));

	}

	@Override
	public void onDestroy() {
		// Closes the database opened in onCreate before the activity is destroyed.
		verseStore.release();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
