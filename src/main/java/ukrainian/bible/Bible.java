/*
 * Holds process-wide state for the app. A lifecycle callback registered in onCreate raises counter
 * for every activity created, and applyTheme reads the night mode from the BiblePreferences file.
 * Only onActivityCreated does anything, and counter never goes down. An activity recreated after a
 * rotation therefore counts again.
 */
package ukrainian.bible;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;

/**
 * The application: applies the stored night mode and counts the activities created since the
 * app started (the exit dialog shows the interstitial only after more than one).
 */
public class Bible extends Application {

    /**
     * Lives only as long as the process, so a restarted process begins again at 0.
     */
    private int counter;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                counter++;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Sets the default night mode to the stored "modType", or to defaultMode when none is stored.
     */
    public void applyTheme(int defaultMode) {
        int modType = getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE)
                .getInt("modType", defaultMode);
        // Passed on unchecked, so the stored value is expected to be one of AppCompatDelegate's
        // MODE_NIGHT constants; it affects activities created from now on.
        AppCompatDelegate.setDefaultNightMode(modType);
    }

    public int getCounter() {
        return counter;
    }
}
