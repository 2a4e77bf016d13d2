/*
 * Keeps one shared object for sessions, events, screen records and interstitial calls. getInstance
 * creates it on the first call and overwrites its context on every call, so startSession and
 * showInterstitial use whichever context asked last. exitOnClose is a public flag that callers set
 * before showInterstitial. When it is set, showInterstitial ends the process.
 */
package ukrainian.bible;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service and the interstitial-ad service, neither of which is rebuilt
 * here. Sessions, events and screens go to android.util.Log. No ad is ever loaded, so
 * showInterstitial acts as an ad that is closed at once: with exitOnClose set it ends the app as
 * the exit dialog's Yes does.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    /**
     * Created lazily by getInstance and kept for the life of the process; getInstance does no
     * locking around it.
     */
    private static Analytics instance;

    private Context context;

    /**
     * Logs under the same TAG, so screen records and events appear side by side in the log.
     */
    public final Tracker tracker = new Tracker();

    /** When set, closing the interstitial ends the app. */
    public boolean exitOnClose;

    private Analytics() {
    }

    /** One instance for the app; each call keeps the latest context. */
    public static Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        // Replaced on every call, so the shared object always holds the context of its most recent
        // caller.
        instance.context = context;
        return instance;
    }

    public void startSession() {
        Log.i(TAG, "session started: " + context.getPackageName());
    }

    public void sendEvent(String category, String action, String label) {
        Log.i(TAG, "event: " + category + " / " + action + " / " + label);
    }

    public void showInterstitial(int placement) {
        Log.i(TAG, "interstitial " + placement + ": no ad loaded, closed");
        if (exitOnClose) {
            // finishAffinity needs an Activity. Any other kind of context goes straight to
            // System.exit.
            if (context instanceof Activity) {
                ((Activity) context).finishAffinity();
            }
            // Reached whatever the context was, so the process always stops with status 0 while
            // exitOnClose is set.
            System.exit(0);
        }
    }

    /** Records the screens the user opens. */
    public static class Tracker {
        public void trackScreen(String screen) {
            Log.i(TAG, "screen: " + screen);
        }
    }
}
