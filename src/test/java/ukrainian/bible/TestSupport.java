/*
 * Shared helpers for the Robolectric tests: installing the sample database, polling a condition
 * while draining the main looper, catching System.exit, driving row context menus and finding
 * views by type and text. Background work runs on real threads, but callbacks posted to the main
 * thread only run when the looper is idled, so waitUntil alternates sleeping and idling. The menu
 * helpers read whichever AlertDialog was shown last, so a row's menu must be opened before its
 * list is read.
 */
package ukrainian.bible;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Waits for the loaders and tasks that run on real background threads under Robolectric. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Copies the sample database as Splash does. Cursors left open are not reported. */
    static void installDatabase() {
        dalvik.system.CloseGuard.setEnabled(false);
        new BibleDatabase(org.robolectric.RuntimeEnvironment.getApplication()).init();
    }

    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms sleep, so about five seconds plus idling time. Each round
        // idles the main looper so results posted back from background threads get delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more after the loop because the last idle may have made it
        // true.
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** True when action tried to end the process (System.exit), which is stopped here. */
    @SuppressWarnings("removal")
    static boolean exits(Runnable action) {
        // Every permission check passes, so only exiting is blocked; checkExit throws, and that
        // unwinds System.exit out of action.
        SecurityManager trap = new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(trap);
        try {
            action.run();
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            // Cleared in finally so later tests run without the trap, even when action throws some
            // other exception, which propagates to the caller.
            System.setSecurityManager(null);
        }
    }

    /** Opens a list row's context menu through its menu icon, as a user does; the shown items. */
    static List<MenuItem> openRowMenu(View row) {
        row.findViewById(R.id.ver_menu).performClick();
        // The click is expected to show an AlertDialog whose list adapter holds the MenuItems
        // themselves, so each entry is cast directly.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<MenuItem> shown = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            shown.add((MenuItem) items.getAdapter().getItem(i));
        }
        return shown;
    }

    static MenuItem item(List<MenuItem> menu, int id) {
        for (MenuItem item : menu) {
            if (item.getItemId() == id) {
                return item;
            }
        }
        // Null when no item has the id; pick then clicks position -1, since indexOf finds no null
        // in the menu.
        return null;
    }

    /** Picks an item from a row's context menu. */
    static void pick(View row, int id) {
        List<MenuItem> menu = openRowMenu(row);
        // The same latest dialog that openRowMenu just showed, so the index from its returned list
        // matches the row position.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(null, menu.indexOf(item(menu, id)), 0);
        // Idles so the click's handlers have run before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of a type under root, or one whose text is text when text is given. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        // With a non-null text, root is cast to TextView, which throws ClassCastException if type
        // matches a view that is not a TextView. The search is depth-first in child order, so the
        // first match found is returned.
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether the activity's window shows a message, such as a Snackbar, with this text. */
    static boolean shows(android.app.Activity activity, int message) {
        // Idles first so that a message posted on the main thread is in the view tree before it is
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        return find(activity.getWindow().getDecorView(), TextView.class, activity.getString(message)) != null;
    }
}
