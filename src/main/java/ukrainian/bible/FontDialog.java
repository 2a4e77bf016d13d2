/*
 * Shows a dialog for choosing the reading font size, with a preview on the first verse in the
 * database. The seek bar writes the size into a preferences editor and resizes the preview as it
 * moves. OK applies the editor and starts the Verses screen again with the position this dialog
 * was given. Cancel only closes the dialog, so the pending edit is never applied.
 */
package ukrainian.bible;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class FontDialog {
    private TextView numberView, textView, okButton, cancelButton;
    SeekBar fontSeekBar;
    private BibleDatabase database;
    private Cursor verseCursor;
    private SharedPreferences prefs;
    private String textKey;

    /**
     * The database is open only long enough to read the preview verse: its text is copied into the
     * views, and the cursor and connection are released at the end of this method, before any
     * listener can run.
     */
    public void showFontDialog(final Context context, int currVerse, int currBook, int currChap, int chapQuant, String currBookTitle, int dailyRead) {
        final int verse = currVerse;
        final int chap = currChap;
        final int book = currBook;
        final int chapterQuantity = chapQuant;
        final int daily = dailyRead;
        final String bookName = currBookTitle;
        database = new BibleDatabase(context);
        database.open();
        verseCursor = database.getFirstVerse();
        prefs = context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        textKey = prefs.getString("pazMundial", "DEFAULT");
        final SharedPreferences.Editor editor = prefs.edit();

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        LayoutInflater inflater = LayoutInflater.from(context);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.font_menu, null);
        // The minimum height shrinks as the font scale grows: a scaledDensity of 2.0 gives 4000 /
        // 2.0 = 2000 pixels.
        layout.setMinimumHeight((int) (4000 / context.getResources().getDisplayMetrics().scaledDensity));

        numberView = layout.findViewById(R.id.ver_numero_font);
        textView = layout.findViewById(R.id.ver_texto_font);
        okButton = layout.findViewById(R.id.ok);
        cancelButton = layout.findViewById(R.id.cancel);

        String text = AppUtils.decodeText(verseCursor.getString(verseCursor.getColumnIndex("texto")), textKey);
        textView.setText(text);
        numberView.setText(verseCursor.getString(verseCursor.getColumnIndex("numero")));

        dialog.setContentView(layout);
        dialog.show();

        fontSeekBar = layout.findViewById(R.id.fontSeekBar);
        fontSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                // Maps progress to sizes: 0 gives 16 for the text and 18 for the number, and each
                // step adds 4, so 3 gives 28 and 30. Only the text size is stored.
                editor.putInt("fontSize", progress * 4 + 16);
                textView.setTextSize(progress * 4 + 16);
                numberView.setTextSize(progress * 4 + 18);
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.apply();
                dialog.dismiss();
                Intent i = new Intent(context, Verses.class);
                // CLEAR_TOP removes the activities above an existing Verses instance, so the
                // screen is built again with the new size, and the zero transitions hide the
                // switch. context must be an Activity for the cast below.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("Ver", verse);
                i.putExtra("Book", book);
                i.putExtra("Chap", chap);
                i.putExtra("ChapQuant", chapterQuantity);
                i.putExtra("BookName", bookName);
                i.putExtra("Daily", daily);
                context.startActivity(i);
                ((Activity) context).overridePendingTransition(0, 0);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        verseCursor.close();
        database.release();
    }
}
