/*
 * Gives the app its verse store. init either copies the bundled database into the app's database
 * directory, or imports the blessing rows into an existing file once, and both paths set a
 * preferences flag. Callers bracket queries with open and release, which share one SQLiteDatabase
 * through a counter, so every query method needs open to have run first. Read methods return
 * cursors already moved to their first row, or MatrixCursor copies whose text has gone through
 * AppUtils.decodeText with the key from the preferences. Write methods flip the bis and mark flags
 * on versiculos, save notes and raise the sent count of blessings.
 */
package ukrainian.bible;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Wraps a prebuilt database copied from assets; onCreate and onUpgrade are empty, and every query
 * goes through the db field opened by open, not through getWritableDatabase.
 */
public class BibleDatabase extends SQLiteOpenHelper {
    /**
     * Shared connection, set by the first open and closed by the last release or by close; it
     * stays null until open is first called.
     */
    private SQLiteDatabase db;
    private Context context;
    /**
     * Counts open calls not yet matched by release, so several users can share one connection.
     */
    private AtomicInteger openCount = new AtomicInteger();
    /**
     * True once the asset copy or the blessing import has run, mirrored in the isUpgraded
     * preference; getBlessing returns an empty list while it is false, and importBlessings does
     * nothing while it is true.
     */
    private boolean upgraded;
    /**
     * Key handed to AppUtils.decodeText for stored text, read from the pazMundial preference with
     * DEFAULT when unset; getVerses reads it again on each call.
     */
    private String textKey;
    private SharedPreferences prefs;

    public BibleDatabase(Context context) {
        super(context, "bible.db", null, 1);
        this.context = context;
        prefs = this.context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        // upgraded is read here and set again wherever the flag is stored, so getBlessing on this
        // instance sees a fresh copy or a finished import.
        upgraded = prefs.getBoolean("isUpgraded", false);
        textKey = prefs.getString("pazMundial", "DEFAULT");
    }

    /**
     * Reads the whole stream as UTF-8 in 2048-char chunks into one string, and the finally block
     * closes the stream even when a read fails; read returns -1 at the end, which ends the loop.
     */
    private static String readAll(InputStream input) throws IOException {
        final int bufferSize = 1024 * 2;
        char[] buffer = new char[bufferSize];
        Writer out = new StringWriter();
        try {
            Reader in = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            for (; ; ) {
                int rsz = in.read(buffer, 0, buffer.length);
                if (rsz < 0)
                    break;
                out.write(buffer, 0, rsz);
            }
        } finally {
            input.close();
        }
        return out.toString();
    }

    public void onCreate(SQLiteDatabase _db) {
    }

    public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
    }

    /**
     * Returns true only when the verse's mark column reads exactly "1"; "0", any other value or an
     * unknown id gives false.
     */
    private boolean isHighlighted(String id) {
        boolean myret = false;
        String[] cols = {"mark"};
        String[] fil = {id};
        Cursor b = db.query("versiculos", cols, "_id = ?", fil, null, null, null);
        if (b != null) {
            if (b.moveToFirst()) {
                if (!b.getString(0).equals("0")) {
                    myret = b.getString(0).equals("1");
                }
                b.close();
            }
        }
        return myret;
    }

    /**
     * With no usable database file, the bundled copy is taken and counted as already holding the
     * blessings, so importBlessings is not run on it. With an existing file, importBlessings runs,
     * and it returns at once when the flag is already set. For example, an existing file with the
     * flag still false gets the import exactly once.
     */
    private void prepareDatabase() {
        if (!databaseExists()) {
            copyDatabaseFromAssets();
            upgraded = true;
            prefs.edit().putBoolean("isUpgraded", true).apply();
        } else {
            importBlessings();
        }
    }

    // Creates the bless table and fills it from the bundled SQL script, once.
    private void importBlessings() {

        if(!upgraded) {
            try {
                open();
                // Opens its own connection with open and balances it with release in finally.
                db.beginTransactionNonExclusive();
                // IF NOT EXISTS lets this statement run against a file that already has the bless
                // table. Each line of bless.sql is then executed as one statement, so the script
                // has to hold one complete statement per line.
                db.execSQL("CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);");
                final Resources resources = context.getResources();
                AssetManager assetManager = resources.getAssets();
                InputStream inputStream = assetManager.open("bless.sql");
                String sql = readAll(inputStream);
                Scanner scanner = new Scanner(sql);
                while(scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    db.execSQL(line);
                }
                scanner.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The finally block commits and marks the import done whatever happened above,
                // including an IOException from reading the asset, so statements already executed
                // are kept and the import is not tried again.
                db.setTransactionSuccessful();
                db.endTransaction();
                release();
                upgraded = true;
                prefs.edit().putBoolean("isUpgraded", true).apply();
            }
        }
    }

    /**
     * Streams the bundled bible.db into the app's database path in 1 KB chunks, overwriting any
     * file already there. The loop ends when read returns 0 or -1. An IOException comes back out
     * as an Error instead of being swallowed, so prepareDatabase does not carry on after a failed
     * copy.
     */
    private void copyDatabaseFromAssets()
    {
        try
        {
            InputStream myinput = context.getAssets().open("bible.db");
            // The app's databases directory is created first when it does not exist yet.
            File outfile = context.getDatabasePath("bible.db");
            outfile.getParentFile().mkdirs();
            String outfilename = outfile.getPath();
            OutputStream myoutput = new FileOutputStream(outfilename);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myinput.read(buffer)) > 0) myoutput.write(buffer, 0, length);
            myoutput.flush();
            myoutput.close();
            myinput.close();
        }
        catch (IOException e)
        {
            throw new Error("Problem copying database from resource file.");
        }
    }

    /**
     * Counts the database as present only if the file exists, is not a directory and opens
     * read-write. The probe connection also gets the default locale and version 1 set on it before
     * it is closed. An SQLiteException is logged and reads as absent, which makes prepareDatabase
     * copy the asset over the file.
     */
    private boolean databaseExists() {
        SQLiteDatabase check_db = null;
        try {
            String myPath = context.getDatabasePath("bible.db").getPath();
            File dbfile = new File(myPath);
            if (dbfile.exists() && !dbfile.isDirectory()) {
                check_db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

                check_db.setLocale(Locale.getDefault());
                check_db.setLockingEnabled(true);
                check_db.setVersion(1);
            }
        } catch (SQLiteException e) {
            Log.e("SqlHelper", "database not found");
        }
        if (check_db != null) check_db.close();
        return check_db != null;
    }

    /**
     * Counts distinct capitulo values among the rows whose libro equals book, which is a libros
     * _id. For example, 3 gives the number of chapters stored for libro 3, and a book with no rows
     * gives 0.
     */
    public int getChapterCount(int book) {
        String mySQL = "SELECT count( DISTINCT capitulo ) FROM versiculos WHERE libro = " + book;
        int myret = 0;
        Cursor b = db.rawQuery(mySQL, null);
        if (b != null) {
            if (b.moveToFirst()) {
                myret = b.getInt(0);
                b.close();
            }
        }
        return myret;
    }

    /**
     * Groups by capitulo so one row comes back per chapter; with no aggregate, SQLite takes _id
     * from one row of each group. The cursor comes back on its first row and the caller closes it.
     */
    public Cursor getChapters(Integer book) {
        String[] cols = {"_id", "capitulo"};
        Cursor b = db.query("versiculos", cols, "libro = " + book, null, "capitulo", null, null, null);
        if (b != null) {
            b.moveToFirst();
        }
        return b;
    }

    public Cursor getVerses(Integer book, Integer chap) {
        // Preferences are read again here, so a key changed since construction is used for this
        // decode and for later decodes on this instance.
        prefs = context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        textKey = prefs.getString("pazMundial", "DEFAULT");

        String current_text;
        int _id, numero, capitulo, libro, bis, mark;
        // Copies each verse into an in-memory cursor with only texto decoded, so callers get
        // decoded text while the stored rows stay unchanged. Rows keep the table's own order
        // because no ORDER BY is given.
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});
        String[] cols = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        String mySql = "libro = " + book + " AND capitulo = " + chap;
        Cursor myCursor = db.query("versiculos", cols, mySql, null, null, null, null);

        if (myCursor != null) {
            myCursor.moveToFirst();
            while (!myCursor.isAfterLast()) {
                current_text = myCursor.getString(myCursor.getColumnIndex("texto"));
                current_text = AppUtils.decodeText(current_text, textKey);
                _id = myCursor.getInt(myCursor.getColumnIndex("_id"));
                numero = myCursor.getInt(myCursor.getColumnIndex("numero"));
                capitulo = myCursor.getInt(myCursor.getColumnIndex("capitulo"));
                libro = myCursor.getInt(myCursor.getColumnIndex("libro"));
                bis = myCursor.getInt(myCursor.getColumnIndex("bis"));
                mark = myCursor.getInt(myCursor.getColumnIndex("mark"));
                matrixCursor.addRow(new Object[]{_id, numero, capitulo, libro, current_text, bis, mark});
                myCursor.moveToNext();
            }
            myCursor.close();
        }
        return matrixCursor;
    }

    public Cursor searchVerses(Integer book, Integer chapter, String query) {
        // colorPrimary as hex for the font tag: the mask drops the alpha byte, so 0xFF3F51B5
        // becomes "3f51b5". A colour whose red byte is 0 gives fewer than six digits, because
        // toHexString drops leading zeros.
        String color = Integer.toHexString(ContextCompat.getColor(context, R.color.colorPrimary) & 0x00ffffff);
        // Searches the decoded text from getVerses, so matches are found in the same text the
        // reader sees.
        Cursor verses = getVerses(book, chapter);
        String verseText, textToSearch;
        int _id, numero, capitulo, libro, bis, mark, matches = 0;
        MatrixCursor matrixCursor = new MatrixCursor(new String[] {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});

        if(verses != null) {
            verses.moveToFirst();
            while (!verses.isAfterLast()) {
                verseText = verses.getString(verses.getColumnIndex("texto"));
                // query is matched as literal text, ignoring case; $0 puts each match back,
                // wrapped in the font tag. A row is kept only if this changed its text.
                textToSearch = verseText.replaceAll("(?i)" + Pattern.quote(query), "<font color='#" + color + "'>$0</font>");
                _id = verses.getInt(verses.getColumnIndex("_id"));
                numero = verses.getInt(verses.getColumnIndex("numero"));
                capitulo = verses.getInt(verses.getColumnIndex("capitulo"));
                libro = verses.getInt(verses.getColumnIndex("libro"));
                bis = verses.getInt(verses.getColumnIndex("bis"));
                mark = verses.getInt(verses.getColumnIndex("mark"));
                if(!textToSearch.equals(verseText)) {
                    matrixCursor.addRow(new Object[]{_id, numero, capitulo, libro, textToSearch, bis, mark});
                    matches++;
                }
                verses.moveToNext();
            }
            // When no verse matched, the empty cursor is closed before it is returned.
            if(matches == 0) {
                matrixCursor.close();
            }
        }
        return matrixCursor;
    }

    /**
     * Matches only on the _from columns, so a commentary is found by the book, chapter and verse
     * where it starts. Returns the decoded text of the first matching row, or null when there is
     * none.
     */
    public String getCommentary(int book, int currChap, int currVerse) {
        String myret = null;
        String query = "SELECT text FROM comentarios WHERE book_number = " + book + " AND chapter_number_from = " + currChap + " AND verse_number_from = " + currVerse;
        Cursor b = db.rawQuery(query, null);
        if (b != null) {
            if (b.moveToFirst()) {
                myret = b.getString(0);
                myret = AppUtils.decodeText(myret,textKey);
            }
            b.close();
        }
        return myret;
    }

    /**
     * Only the call that lifts the count from 0 to 1 opens the file; later calls share that
     * connection. The path is the one copyDatabaseFromAssets writes to, so the file must exist,
     * through init, before the first open.
     */
    public void open() {
        if (openCount.incrementAndGet() == 1) {
            String myPath = context.getDatabasePath("bible.db").getPath();
            db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
        }
    }

    /**
     * Keeps one note per book, chapter and verse. getNoteId returns 0 when there is none, which
     * leads to an insert; otherwise the row with that id has its text and timestamp overwritten.
     * The date is local time in yyyy-MM-dd HH:mm:ss form.
     */
    public void saveNote(int book, int chapter, int verse, String note) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        int noteExists = getNoteId(book, chapter, verse);
        ContentValues a = new ContentValues();
        a.put("book_number", book);
        a.put("chapter", chapter);
        a.put("verse", verse);
        a.put("text", note);
        a.put("date", sdf.format(date));
        if (noteExists == 0) {
            db.insert("notas", null, a);
        } else {
            db.update("notas", a, "_id = " + noteExists, null);
        }
    }

    /**
     * Same rule as isHighlighted, applied to the bis column: true only for exactly "1".
     */
    public boolean isBookmarked(String id) {
        boolean myret = false;
        String[] cols = {"bis"};
        String[] fil = {id};
        Cursor b = db.query("versiculos", cols, "_id = ?", fil, null, null, null);
        if (b != null) {
            if (b.moveToFirst()) {
                if (!b.getString(0).equals("0")) {
                    myret = b.getString(0).equals("1");
                }
                b.close();
            }
        }
        return myret;
    }

    /**
     * Looks the name up by the libros _id, the key that the versiculos libro column holds;
     * getBookNameByNumber looks it up by book_number instead. Returns null when no row matches.
     */
    public String getBookName(int book) {
        String myret = null;
        String query = "SELECT nombre FROM libros WHERE _id = " + book;
        Cursor b = db.rawQuery(query, null);
        if (b != null) {
            if (b.moveToFirst()) {
                myret = b.getString(0);
                b.close();
            }
        }
        return myret;
    }

    /**
     * Returns the decoded subheading stored for exactly this book_number, chapter and verse, or
     * null.
     */
    public String getSubheading(int book, int currChap, int currVerse) {
        String myret = null;
        String query = "SELECT subheading FROM cabezales WHERE book_number = " + book + " AND chapter = " + currChap + " AND verse = " + currVerse;
        Cursor b = db.rawQuery(query, null);
        if (b != null) {
            if (b.moveToFirst()) {
                myret = b.getString(0);
                myret = AppUtils.decodeText(myret, textKey);
            }
            b.close();
        }
        return myret;
    }

    public void release() {
        // Closes only when the last holder releases; an extra release drives the count below 0,
        // and later open calls then never reopen.
        if (openCount.decrementAndGet() == 0 && db != null) {
            db.close();
        }
    }

    /**
     * Flips bis and returns the new state: a verse whose bis is not "1" gets 1 and true is
     * returned, otherwise it gets 0 and false. An unknown id updates no row but still returns
     * true.
     */
    public boolean toggleBookmark(String id) {
        boolean myret;
        ContentValues a = new ContentValues();
        if (!isBookmarked(id)) {
            a.put("bis", "1");
            myret = true;
        } else {
            a.put("bis", "0");
            myret = false;
        }
        db.update("versiculos", a, "_id = ?", new String[]{id});
        return myret;
    }

    public String getBookNameByNumber(int book) {
        String myret = null;
        String query = "SELECT nombre FROM libros WHERE book_number = " + book;
        Cursor b = db.rawQuery(query, null);
        if (b != null) {
            if (b.moveToFirst()) {
                myret = b.getString(0);
                b.close();
            }
        }
        return myret;
    }

    /**
     * Returns the note text and its stored date joined by a pipe, or null when the verse has no
     * note.
     */
    public String getNote(int book, int currChap, int currVerse) {
        String note_and_date = null;
        String query = "SELECT text,date FROM notas WHERE book_number = " + book + " AND chapter = " + currChap + " AND verse = " + currVerse;
        Cursor b = db.rawQuery(query, null);
        if (b != null) {
            if (b.moveToFirst()) {
                note_and_date = b.getString(0) + "|" + b.getString(1);
            }
            b.close();
        }
        return note_and_date;
    }

    /**
     * Has to run before the first open on a new install, because open needs the database file that
     * this copies.
     */
    public void init() {
        prepareDatabase();
    }

    /**
     * Same flip as toggleBookmark, on the mark column: a verse that is not highlighted gets 1 and
     * true is returned, otherwise 0 and false.
     */
    public boolean toggleHighlight(String id) {
        boolean myret;
        ContentValues a = new ContentValues();
        if (!isHighlighted(id)) {
            a.put("mark", "1");
            myret = true;
        } else {
            a.put("mark", "0");
            myret = false;
        }
        db.update("versiculos", a, "_id = ?", new String[]{id});
        return myret;
    }

    /**
     * Closes the shared connection whatever the open count is, then lets the helper close any
     * connection of its own.
     */
    @Override
    public synchronized void close() {
        if (db != null) db.close();
        super.close();
    }

    /**
     * Turns a book_number into the libros _id that versiculos rows use; an unknown number gives 0.
     */
    public int getBookId(int book) {
        String query = "SELECT _id FROM libros WHERE book_number = " + book;
        int myret = 0;
        Cursor b = db.rawQuery(query, null);
        if (b != null) {
            if (b.moveToFirst()) {
                myret = b.getInt(0);
                b.close();
            }
        }
        return myret;
    }

    /**
     * Returns the _id of the verse's note, or 0 when there is none; saveNote uses the 0 to choose
     * an insert.
     */
    public int getNoteId(int book, int currChap, int currVerse) {
        String query = "SELECT _id FROM notas WHERE book_number = " + book + " AND chapter = " + currChap + " AND verse = " + currVerse;
        int myret = 0;
        Cursor b = db.rawQuery(query, null);
        if (b != null) {
            if (b.moveToFirst()) {
                myret = b.getInt(0);
            }
            b.close();
        }
        return myret;
    }

    /**
     * All books in table order, positioned on the first row; the caller closes the cursor.
     */
    public Cursor getBooks() {
        String[] cols = {"_id", "nombre"};
        Cursor b = db.query("libros", cols, null, null, null, null, null);
        if (b != null) {
            b.moveToFirst();
        }
        return b;
    }

    /**
     * The reverse of getBookId: turns a libros _id into its book_number, or 0 when the id is
     * unknown.
     */
    public int getBookNumber(int id) {
        String query = "SELECT book_number FROM libros WHERE _id = " + id;
        int myret = 0;
        Cursor b = db.rawQuery(query, null);
        if (b != null) {
            if (b.moveToFirst()) {
                myret = b.getInt(0);
                b.close();
            }
        }
        return myret;
    }

    /**
     * Rows come straight from versiculos, so texto is not decoded here, unlike in getVerses.
     */
    public Cursor getBookmarkedVerses() {
        String[] colw = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        String where = "bis = 1";
        Cursor c = db.query("versiculos", colw, where, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * book is a book_number and is turned into the libros _id before the query. For example, if
     * book_number 10 is stored under _id 1, the query asks for libro = 1. An unknown number
     * becomes 0 and matches no verse.
     */
    public Cursor getVerse(int book, int currChap, int currVerse) {
        int myBook = getBookId(book);
        String[] cols = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        String mySql = "libro = " + myBook + " AND capitulo = " + currChap + " AND numero = " + currVerse;
        Cursor myret = db.query("versiculos", cols, mySql, null, null, null, null);
        if (myret != null) {
            myret.moveToFirst();
        }
        return myret;
    }

    /**
     * Fixed to libro 1, chapter 1, verse 1; this cursor has no mark column.
     */
    public Cursor getFirstVerse() {
        String[] cols = {"_id", "numero", "capitulo", "libro", "texto", "bis"};
        String sql = "libro = 1 AND capitulo = 1 AND numero = 1";
        Cursor myret = db.query("versiculos", cols, sql, null, null, null, null);
        if (myret != null) {
            myret.moveToFirst();
        }
        return myret;
    }

    /**
     * Looks a verse up by its versiculos _id; like getFirstVerse, it returns no mark column and
     * leaves texto undecoded.
     */
    public Cursor getVerseById(int _id) {
        String[] cols = {"_id", "numero", "capitulo", "libro", "texto", "bis"};
        String sqlq = "_id = " + _id;
        Cursor myret = db.query("versiculos", cols, sqlq, null, null, null, null);
        if (myret != null) {
            myret.moveToFirst();
        }
        return myret;
    }

    // Picks the least-sent blessing (random among ties) and increments its sent counter.
    public ArrayList<String> getBlessing() {
        // Sorts by sent ascending so the least-used rows come first, and RANDOM() breaks ties;
        // with sent values 2, 0 and 0, one of the two zero rows is picked.
        String sql = "SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1";
        ArrayList<String> verse = new ArrayList<>();
        int rowId;
        // Returns an empty list until the blessing table is known to be filled.
        if(upgraded){
            Cursor b = db.rawQuery(sql, null);
            if(b != null) {
                if(b.moveToFirst()) {
                    // Columns are read by position from SELECT *, in the CREATE TABLE order: id,
                    // book, chapter, verse, sent. The book value is a book_number, which getVerse
                    // converts.
                    Cursor v = getVerse(b.getInt(1), b.getInt(2), b.getInt(3));
                    if(v != null) {
                        if(v.moveToFirst()) {
                            // The list holds, in this fixed order: verse number, libro, chapter,
                            // decoded book name and decoded verse text.
                            verse.add(v.getString(v.getColumnIndex("numero")));
                            verse.add(v.getString(v.getColumnIndex("libro")));
                            verse.add(v.getString(v.getColumnIndex("capitulo")));
                            verse.add(AppUtils.decodeText(getBookName(Integer.parseInt(v.getString(v.getColumnIndex("libro")))), textKey));
                            verse.add(AppUtils.decodeText(v.getString(v.getColumnIndex("texto")), textKey));
                            rowId = b.getInt(0);
                            // sent is raised only after a verse was found, so a blessing whose
                            // verse is missing keeps its count and can be picked again.
                            int times = b.getInt(4) + 1;
                            ContentValues values = new ContentValues();
                            values.put("sent", times);
                            String whereClause = "id=?";
                            String[] whereArgs = {String.valueOf(rowId)};
                            try {
                                db.beginTransaction();
                                db.update("bless", values, whereClause, whereArgs);
                                db.setTransactionSuccessful();
                            } finally {
                                db.endTransaction();
                            }
                        }
                        v.close();
                    }
                }
                b.close();
            }
        }
        return verse;
    }

    /**
     * Builds one row per note in _id order, joining each note with its verse. Verse columns come
     * from getVerse with texto left undecoded, the note text goes into notas, and the date is
     * formatted by AppUtils.formatDate and wrapped in parentheses.
     */
    public Cursor getNotes() {
        int _id, numero, capitulo, libro, bis, mark;

        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark", "notas", "date"});
        String[] cols = {"_id", "book_number", "chapter", "verse", "text", "date"};
        Cursor myCursor = db.query("notas", cols, null, null, null, null, "_id");
        if (myCursor != null) {
            myCursor.moveToFirst();
            while (!myCursor.isAfterLast()) {
                // The stored book_number goes through getVerse's conversion to a libros _id. The
                // verse cursor is read without checking for a row, so each note has to point at an
                // existing verse.
                Cursor verse = getVerse(myCursor.getInt(myCursor.getColumnIndex("book_number")), myCursor.getInt(myCursor.getColumnIndex("chapter")), myCursor.getInt(myCursor.getColumnIndex("verse")));
                _id = verse.getInt(verse.getColumnIndex("_id"));
                numero = verse.getInt(verse.getColumnIndex("numero"));
                capitulo = verse.getInt(verse.getColumnIndex("capitulo"));
                libro = verse.getInt(verse.getColumnIndex("libro"));
                String current_text = verse.getString(verse.getColumnIndex("texto"));
                String current_text2 = myCursor.getString(myCursor.getColumnIndex("text"));
                bis = verse.getInt(verse.getColumnIndex("bis"));
                mark = verse.getInt(verse.getColumnIndex("mark"));
                verse.close();
                String current_date = "(" + AppUtils.formatDate(myCursor.getString(myCursor.getColumnIndex("date"))) + ")";
                matrixCursor.addRow(new Object[]{_id, numero, capitulo, libro, current_text, bis, mark, current_text2, current_date});
                myCursor.moveToNext();
            }
            myCursor.close();
        }
        return matrixCursor;
    }
}
