/*
 * Edits the note stored for one verse. The verse row gives chapter, verse number and book id, and
 * the book id is converted to the book number that keys notes. The dialog is prefilled with the
 * note text, and Save writes whatever the field holds. The BibleDatabase opened here stays open
 * while the dialog shows and is released by the dismiss listener.
 */
package ukrainian.bible;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

/**
 * Edits the note of one verse: the field holds the stored note (empty when there is none), Save
 * stores it and Cancel closes.
 */
public class NoteDialog {

    public void show(Activity activity, int verseId) {
        final BibleDatabase database = new BibleDatabase(activity);
        database.open();
        Cursor verse = database.getVerseById(verseId);
        // The verse row gives chapter, verse number and libros id; notes are keyed by the book
        // number looked up from that id instead.
        final int chapter = verse.getInt(verse.getColumnIndex("capitulo"));
        final int number = verse.getInt(verse.getColumnIndex("numero"));
        int book = verse.getInt(verse.getColumnIndex("libro"));
        verse.close();
        final int bookNumber = database.getBookNumber(book);
        // key only feeds decodeText, which returns the name unchanged.
        String key = activity.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE).getString("pazMundial", "DEFAULT");
        String title = AppUtils.decodeText(database.getBookName(book), key) + " " + chapter + ":" + number;

        // getNote gives "text|date"; the date follows the last "|".
        String note = database.getNote(bookNumber, chapter, number);
        final EditText input = new EditText(activity);
        // Cutting at the last "|" keeps any "|" the note text contains: a stored "a|b|x" shows
        // "a|b". A null note leaves the field empty.
        input.setText(note == null ? "" : note.substring(0, note.lastIndexOf('|')));

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs while the database is still open; the dialog is dismissed after the
                        // click, and only then does release run.
                        database.saveNote(bookNumber, chapter, number, input.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        database.release();
                    }
                })
                .show();
    }
}
