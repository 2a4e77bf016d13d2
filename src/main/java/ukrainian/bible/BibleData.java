/*
 * Serves three fixed content URIs from a single BibleDatabase, returning whatever cursor the
 * matching query method gives. The database object is built in onCreate but opened under a lock at
 * the first query, and it stays open for the provider's lifetime. Projection, selection, arguments
 * and sort order are all ignored. Every write method throws, so changes must go through
 * BibleDatabase itself.
 */
package ukrainian.bible;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Read-only provider behind the loaders of the home grid (books), Favorites (bookmarked verses)
 * and Notes (noted verses).
 */
public class BibleData extends ContentProvider {

    private static final String AUTHORITY = "ukrainian.bible.data";

    public static final Uri BOOK_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/books");
    public static final Uri FAVORITES_URI = Uri.parse("content://" + AUTHORITY + "/favorites");
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/notes");

    private static final int BOOKS = 1;
    private static final int FAVORITES = 2;
    private static final int NOTES = 3;

    /**
     * Only the exact paths match; a URI with an extra segment, such as books/5, gets NO_MATCH and
     * an exception.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "books", BOOKS);
        MATCHER.addURI(AUTHORITY, "favorites", FAVORITES);
        MATCHER.addURI(AUTHORITY, "notes", NOTES);
    }

    private BibleDatabase database;
    private boolean opened;

    @Override
    public boolean onCreate() {
        database = new BibleDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Providers start before Splash copies the database, so it is opened at the first query.
        synchronized (this) {
            // opened is read and set under the same lock, so two queries arriving together still
            // open the database only once.
            if (!opened) {
                database.open();
                opened = true;
            }
        }
        switch (match) {
            case BOOKS:
                return database.getBooks();
            case FAVORITES:
                return database.getBookmarkedVerses();
            // Only NOTES can reach this branch, because NO_MATCH was rejected above.
            default:
                return database.getNotes();
        }
    }

    @Override
    public String getType(Uri uri) {
        // The type is built from the last segment, so the books URI gives
        // "vnd.android.cursor.dir/vnd.ukrainian.bible.data.books". This method does not check the
        // URI against MATCHER, so unmatched URIs get a type as well.
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + uri.getLastPathSegment();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only: " + uri);
    }
}
