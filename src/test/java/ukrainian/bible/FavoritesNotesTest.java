/*
 * Robolectric tests for the Favorites and Notes screens, which list what the verse reader stored.
 * Each test first marks verses of John 1 through the Verses row menu, then loads the list screen
 * and waits for its rows, because the lists fill asynchronously. Rows are looked up past a title
 * header that sits at list position 0. The note dialog is driven through its EditText and buttons,
 * with the main looper idled after each press so the save finishes before the next step.
 */
package ukrainian.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoritesNotesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installDatabase() {
        TestSupport.installDatabase();
    }

    /** Opens John 1 and picks a menu item on verse rows, as the reader does. */
    private Verses johnOne(int item, int... rows) {
        // Book 4 opens at chapter 1, verse 1, with 3 chapters, so row 0 is verse 1 and row 2 is
        // verse 3.
        Verses verses = ReadingTest.open(4, "Від Івана", 1, 1, 3);
        for (int row : rows) {
            TestSupport.pick(ReadingTest.row(verses, row), item);
        }
        return verses;
    }

    /** The note dialog that is showing: its text field is set to note, then Save is pressed. */
    private static String saveNote(String note) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = TestSupport.find(dialog.getWindow().getDecorView(), EditText.class, null);
        // Read before overwriting, so callers can check what the dialog was prefilled with: empty
        // for a new note, the stored text when editing.
        String before = field.getText().toString();
        field.setText(note);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work queued by the button click before the caller reloads a list.
        shadowOf(Looper.getMainLooper()).idle();
        return before;
    }

    private static <T extends Activity> T load(Class<T> screen, int rows) throws Exception {
        T activity = Robolectric.buildActivity(screen).setup().get();
        ListView list = activity.findViewById(R.id.versiculosList);
        // The list counts the title header as an item, so rows + 1 items means the data has
        // arrived; for an empty screen (rows 0) only the header is left.
        TestSupport.waitUntil(() -> list.getCount() - 1 == rows);
        return activity;
    }

    /** Row position of a list with its title header. */
    private static View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.versiculosList);
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt indexes visible children only, so the adapter position is shifted by 1 for
        // the header and back by the first visible position; e.g. position 1 with nothing scrolled
        // gives child 2.
        return list.getChildAt(position + 1 - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void favoritesListTheBookmarkedVersesAndOpenTheTappedOne() throws Exception {
        assertTrue(TestSupport.shows(load(Favorites.class, 0), R.string.favorites_empty));

        // Bookmarks rows 0 and 2 (verses 1 and 3), so Favorites row 1 is verse 3.
        johnOne(R.id.fav, 0, 2);
        Favorites favorites = load(Favorites.class, 2);
        View third = row(favorites, 1);
        assertEquals("Від Івана", text(third, R.id.ver_book));
        assertEquals("1:", text(third, R.id.ver_chap));
        assertEquals("3", text(third, R.id.ver_num));
        assertEquals("Усе через Нього постало, і ніщо, що постало, не постало без Нього.", text(third, R.id.ver_texto));

        third.performClick();
        Intent read = shadowOf(app).getNextStartedActivity();
        assertEquals(Verses.class.getName(), read.getComponent().getClassName());
        // Tapping opens the reader at the verse's own book and verse number, carrying the chapter
        // count 3.
        assertEquals(4, read.getIntExtra("Book", 0));
        assertEquals(3, read.getIntExtra("Ver", 0));
        assertEquals(3, read.getIntExtra("ChapQuant", 0));
    }

    @Test
    public void favoritesMenuFollowsTheRowStateAndRemovesAVerse() throws Exception {
        johnOne(R.id.fav, 0, 1);
        Favorites favorites = load(Favorites.class, 2);
        List<MenuItem> menu = TestSupport.openRowMenu(row(favorites, 0));
        assertEquals(app.getString(R.string.mark), TestSupport.item(menu, R.id.mark).getTitle().toString());
        assertEquals(app.getString(R.string.fav_del), TestSupport.item(menu, R.id.fav).getTitle().toString());
        // Before any WhatsApp package is installed, the favorites row menu has no listen or whats
        // item.
        assertNull(TestSupport.item(menu, R.id.listen));
        assertNull(TestSupport.item(menu, R.id.whats));

        TestSupport.pick(row(favorites, 0), R.id.mark);
        // Marking finishes asynchronously, so the menu is reopened until its title switches to
        // mark_del.
        TestSupport.waitUntil(() -> TestSupport.item(TestSupport.openRowMenu(row(favorites, 0)), R.id.mark)
                .getTitle().toString().equals(app.getString(R.string.mark_del)));

        TestSupport.pick(row(favorites, 0), R.id.copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is book name, chapter:verse and verse text, with no space between
        // reference and text.
        assertEquals("Від Івана 1:1На початку було Слово, а Слово в Бога було, і Бог було Слово.",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Installing a package named com.whatsapp makes the whats item work; its intent targets
        // that package.
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        TestSupport.pick(row(favorites, 0), R.id.whats);
        assertEquals("com.whatsapp", shadowOf(favorites).getNextStartedActivity().getPackage());

        TestSupport.pick(row(favorites, 0), R.id.fav);
        ListView list = favorites.findViewById(R.id.versiculosList);
        // Removing the favorite leaves the header plus one row, so the count drops to 2 and verse
        // 2 moves to row 0.
        TestSupport.waitUntil(() -> list.getCount() == 2);
        assertEquals("2", text(row(favorites, 0), R.id.ver_num));
    }

    @Test
    public void notesListTheNotedVersesWithTheirTextAndDate() throws Exception {
        assertTrue(TestSupport.shows(load(Notes.class, 0), R.string.notes_empty));

        johnOne(R.id.note, 1);
        // Notes row 1 (verse 2); the dialog opens empty for a verse that has no note yet.
        assertEquals("", saveNote("Слово було від початку"));
        Notes notes = load(Notes.class, 1);
        View noted = row(notes, 0);
        assertEquals("2", text(noted, R.id.ver_num));
        assertEquals("Слово було від початку", text(noted, R.id.ver_nota));
        // The date is shown wrapped in parentheses.
        assertTrue(text(noted, R.id.note_date).matches("\\(.+\\)"));

        noted.performClick();
        Intent read = shadowOf(app).getNextStartedActivity();
        assertEquals(2, read.getIntExtra("Ver", 0));
        // The intent carries the book name along with the verse number.
        assertEquals("Від Івана", read.getStringExtra("BookName"));
    }

    @Test
    public void noteDialogEditsTheExistingNoteAndCancelKeepsIt() throws Exception {
        johnOne(R.id.note, 0);
        saveNote("Перша думка");
        Notes notes = load(Notes.class, 1);
        TestSupport.pick(row(notes, 0), R.id.note);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking note on a Notes row reopens the dialog for that verse. The dialog is headed by
        // the verse reference and prefilled with the stored text.
        assertNotNull(TestSupport.find(dialog.getWindow().getDecorView(), TextView.class, "Від Івана 1:1"));
        assertEquals("Перша думка", saveNote("Друга думка"));

        TestSupport.pick(row(notes, 0), R.id.note);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TestSupport.find(dialog.getWindow().getDecorView(), EditText.class, null).setText("Не збережено");
        // The negative button closes without saving, so the reloaded list still shows the second
        // note.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Notes reopened = load(Notes.class, 1);
        assertEquals("Друга думка", text(row(reopened, 0), R.id.ver_nota));
    }
}
