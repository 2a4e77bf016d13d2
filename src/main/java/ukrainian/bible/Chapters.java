/*
 * Shows one book's chapter numbers from BibleDatabase.getChapters in a grid and opens Verses at
 * the tapped chapter. The activity owns its own BibleDatabase, opened in onCreate. onDestroy drops
 * the adapter's cursor first and only then releases the database. The tapped cell's text is parsed
 * back into the chapter number, so the cells must show bare digits.
 */
package ukrainian.bible;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

/**
 * The chapter numbers of one book (extras Book = libros _id, BookName) in a grid; a tap opens
 * Verses at the chapter's first verse.
 */
public class Chapters extends AppCompatActivity {

    BibleDatabase database;
    NotesAdapter adapter;
    int book;
    String bookName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chapters);
        // Falls back to book 1 when the extra is missing. BookName has no fallback, so a missing
        // one leaves the title empty.
        book = getIntent().getIntExtra("Book", 1);
        bookName = getIntent().getStringExtra("BookName");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            // Inflated without a parent because the action bar takes it as a custom view.
            View titleLayout = LayoutInflater.from(this).inflate(R.layout.toolbar, null);
            ((TextView) titleLayout.findViewById(R.id.toolbar_title)).setText(bookName);
            actionBar.setCustomView(titleLayout);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        Analytics.getInstance(this).tracker.trackScreen("Chapters");

        database = new BibleDatabase(this);
        database.open();
        // The chapter cursor goes straight to the adapter, which fills android.R.id.text1 from the
        // "capitulo" column.
        adapter = new NotesAdapter(this, android.R.layout.simple_list_item_1,
                database.getChapters(book), new String[]{"capitulo"}, new int[]{android.R.id.text1});
        GridView grid = findViewById(R.id.capitulosList);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Chapters.this, Verses.class);
                intent.putExtra("Book", book);
                intent.putExtra("BookName", bookName);
                intent.putExtra("Chap", Integer.parseInt(((TextView) view).getText().toString()));
                // Verses always starts at the top of the tapped chapter.
                intent.putExtra("Ver", 1);
                // Counted again on every tap from the open database; Verses uses it to bound its
                // previous and next chapter moves.
                intent.putExtra("ChapQuant", database.getChapterCount(book));
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes this screen and returns to whatever opened it, instead of navigating to a
            // declared parent.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // changeCursor closes the old cursor, so no cursor stays open after its database is
        // released on the next line.
        adapter.changeCursor(null);
        database.release();
        super.onDestroy();
    }
}
