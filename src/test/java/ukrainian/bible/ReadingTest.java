/*
 * Robolectric tests for reading: the path from the home book grid to Chapters and Verses, chapter
 * stepping and the font dialog. They also cover in-chapter search, tap highlights and the verse
 * row menu. Verses is launched with Book, BookName, Chap, Ver and ChapQuant extras, and open and
 * row are shared with the other test classes. Rows are read after idling the main looper, since
 * list content and row state arrive through queued work. Menu actions go straight to
 * onOptionsItemSelected.
 */
package ukrainian.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installDatabase() {
        TestSupport.installDatabase();
    }

    static Verses open(int book, String name, int chapter, int verse, int chapters) {
        // Chap and Ver pick the chapter and verse shown first; ChapQuant bounds previous/next
        // stepping, as the stepping test shows with 2.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Verses.class)
                .putExtra("Book", book).putExtra("BookName", name).putExtra("Chap", chapter)
                .putExtra("Ver", verse).putExtra("ChapQuant", chapters);
        // setup() runs create, start and resume, so the list is built when this returns.
        return Robolectric.buildActivity(Verses.class, intent).setup().get();
    }

    static View row(Verses verses, int position) {
        ListView list = verses.listView;
        shadowOf(Looper.getMainLooper()).idle();
        // This list has no title header, unlike the Favorites and Notes lists, so only the scroll
        // offset is subtracted.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void select(Verses verses, int item) {
        verses.onOptionsItemSelected(new RoboMenuItem(item));
    }

    private static void search(Verses verses, String text) {
        select(verses, R.id.search);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Types into the dialog's only EditText and confirms; idling leaves the filtered list in
        // place on return.
        TestSupport.find(dialog.getWindow().getDecorView(), EditText.class, null).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBookPickedOnTheHomeGridOpensItsChaptersAndAChapterItsVerses() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView books = home.findViewById(R.id.librosList);
        TestSupport.waitUntil(() -> books.getAdapter().getCount() == 4);
        // Position 0 is Genesis; the click starts Chapters, which is then built from the started
        // intent.
        books.performItemClick(books.getAdapter().getView(0, null, books), 0, 1);
        Chapters chapters = Robolectric.buildActivity(Chapters.class, shadowOf(home).getNextStartedActivity()).setup().get();

        GridView grid = chapters.findViewById(R.id.capitulosList);
        // Genesis has two chapters in the test data, one cell each, and each cell is itself a
        // TextView holding its number.
        assertEquals(2, grid.getAdapter().getCount());
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("1", ((TextView) first).getText().toString());
        grid.performItemClick(first, 0, 0);
        Intent read = shadowOf(chapters).getNextStartedActivity();
        // The chapter count travels on to Verses, and reading starts at verse 1.
        assertEquals(2, read.getIntExtra("ChapQuant", 0));
        assertEquals(1, read.getIntExtra("Ver", 0));
        Verses verses = Robolectric.buildActivity(Verses.class, read).setup().get();

        assertEquals("Буття 1", verses.toolbarTitle.getText().toString());
        assertEquals(5, verses.listView.getCount());
        View opening = row(verses, 0);
        assertEquals("1", text(opening, R.id.ver_num));
        assertEquals("На початку Бог створив небо та землю.", text(opening, R.id.ver_texto));
        // Verse 1 carries a subheading and a comment marker, while verse 2 hides both as GONE so
        // they take no space.
        assertEquals("Створення світу", text(opening, R.id.ver_subheading));
        assertEquals(View.VISIBLE, opening.findViewById(R.id.ver_comment).getVisibility());
        View second = row(verses, 1);
        assertEquals(View.GONE, second.findViewById(R.id.ver_subheading).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.ver_comment).getVisibility());
    }

    @Test
    public void previousAndNextStayWithinTheBooksChapters() {
        Verses verses = open(1, "Буття", 1, 1, 2);
        // Previous on chapter 1 and next on the last chapter (2) do nothing; each step reloads the
        // list, 4 verses in chapter 2 and 5 in chapter 1.
        select(verses, R.id.prev_chapter);
        assertEquals("Буття 1", verses.toolbarTitle.getText().toString());
        select(verses, R.id.next_chapter);
        assertEquals("Буття 2", verses.toolbarTitle.getText().toString());
        assertEquals(4, verses.listView.getCount());
        select(verses, R.id.next_chapter);
        assertEquals("Буття 2", verses.toolbarTitle.getText().toString());
        select(verses, R.id.prev_chapter);
        assertEquals(5, verses.listView.getCount());
    }

    @Test
    public void fontDialogOkStoresTheSizeAndReopensTheVerseWhileCancelKeepsIt() {
        Verses verses = open(4, "Від Івана", 1, 1, 3);
        select(verses, R.id.font);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.fontSeekBar)).setProgress(3);
        // Cancel discards the seek bar change, leaving fontSize unset (default 0).
        dialog.findViewById(R.id.cancel).performClick();
        assertEquals(0, app.getSharedPreferences("BiblePreferences", 0).getInt("fontSize", 0));

        select(verses, R.id.font);
        dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.fontSeekBar)).setProgress(3);
        dialog.findViewById(R.id.ok).performClick();
        // OK stores progress 3 as size 28 and restarts Verses at the same book, chapter and verse
        // rather than restyling in place.
        assertEquals(28, app.getSharedPreferences("BiblePreferences", 0).getInt("fontSize", 0));
        Intent again = shadowOf(verses).getNextStartedActivity();
        assertEquals(1, again.getIntExtra("Ver", 0));
        assertEquals(1, again.getIntExtra("Chap", 0));
        assertEquals(4, again.getIntExtra("Book", 0));

        Verses larger = Robolectric.buildActivity(Verses.class, again).setup().get();
        float scale = app.getResources().getDisplayMetrics().scaledDensity;
        // Verse text uses the stored size in sp and the number is 2 sp larger: 28 and 30 times
        // scaledDensity, within 0.1 px.
        assertEquals(28 * scale, ((TextView) row(larger, 0).findViewById(R.id.ver_texto)).getTextSize(), 0.1);
        assertEquals(30 * scale, ((TextView) row(larger, 0).findViewById(R.id.ver_num)).getTextSize(), 0.1);
    }

    @Test
    public void searchShowsOnlyTheMatchesAndBackReturnsToTheChapter() {
        Verses verses = open(1, "Буття", 1, 1, 2);
        // Three verses of Genesis 1 contain this word, and the first match is verse 3.
        search(verses, "світло");
        assertEquals(3, verses.listView.getCount());
        assertEquals("3", text(row(verses, 0), R.id.ver_num));
        // Back while results show restores the chapter's 5 verses and keeps the activity open.
        verses.onBackPressed();
        assertEquals(5, verses.listView.getCount());
        assertFalse(verses.isFinishing());

        search(verses, "ковчег");
        // No match shows search_empty and leaves the chapter list as it was.
        assertTrue(TestSupport.shows(verses, R.string.search_empty));
        assertEquals(5, verses.listView.getCount());
        // A lone parenthesis also leaves the list unchanged. Since no result list is showing, the
        // next back finishes the activity.
        search(verses, "(");
        assertEquals(5, verses.listView.getCount());
        verses.onBackPressed();
        assertTrue(verses.isFinishing());
    }

    @Test
    public void tappingAVerseTogglesItsHighlight() {
        Verses verses = open(1, "Буття", 1, 1, 2);
        int mark = app.getResources().getColor(R.color.colorMark);
        // Each tap toggles the row background between colorMark and colorWhite; the cast relies on
        // the background being a ColorDrawable.
        verses.listView.performItemClick(row(verses, 1), 1, 2);
        assertEquals(mark, ((ColorDrawable) row(verses, 1).getBackground()).getColor());
        verses.listView.performItemClick(row(verses, 1), 1, 2);
        assertEquals(app.getResources().getColor(R.color.colorWhite), ((ColorDrawable) row(verses, 1).getBackground()).getColor());
    }

    @Test
    public void verseMenuHighlightsBookmarksCopiesSharesAndReadsAloud() {
        Verses verses = open(1, "Буття", 1, 1, 2);
        List<MenuItem> menu = TestSupport.openRowMenu(row(verses, 0));
        assertEquals(verses.getString(R.string.mark), TestSupport.item(menu, R.id.mark).getTitle().toString());
        assertEquals(verses.getString(R.string.fav), TestSupport.item(menu, R.id.fav).getTitle().toString());
        // There is no whats item because no WhatsApp package is installed here.
        assertNull(TestSupport.item(menu, R.id.whats));

        TestSupport.pick(row(verses, 0), R.id.mark);
        TestSupport.pick(row(verses, 0), R.id.fav);
        menu = TestSupport.openRowMenu(row(verses, 0));
        // After marking and bookmarking, both titles switch to their remove forms.
        assertEquals(verses.getString(R.string.mark_del), TestSupport.item(menu, R.id.mark).getTitle().toString());
        assertEquals(verses.getString(R.string.fav_del), TestSupport.item(menu, R.id.fav).getTitle().toString());

        TestSupport.pick(row(verses, 0), R.id.copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy joins reference and verse text with no separator, and share sends the same string
        // through a chooser.
        assertEquals("Буття 1:1На початку Бог створив небо та землю.",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        TestSupport.pick(row(verses, 0), R.id.share);
        Intent share = shadowOf(verses).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Буття 1:1На початку Бог створив небо та землю.", share.getStringExtra(Intent.EXTRA_TEXT));

        TestSupport.pick(row(verses, 0), R.id.listen);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // onInit is delivered by hand with SUCCESS; after it, the verse text is spoken with the
        // uk_UA locale.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("На початку Бог створив небо та землю.", shadowOf(tts).getLastSpokenText());
        assertEquals(new Locale("uk", "UA"), shadowOf(tts).getCurrentLanguage());
    }
}
