/*
 * Gives a PreferenceActivity the support action bar by routing view setup and lifecycle calls
 * through an AppCompatDelegate. The delegate is created on first use. It must install its view
 * factory and receive onCreate before super.onCreate runs, and the later lifecycle calls reach it
 * after the framework's own. Subclasses therefore get the bar without extending AppCompatActivity.
 */
package ukrainian.bible;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;

/**
 * A PreferenceActivity that carries an AppCompatDelegate, so that it shows the support action bar
 * of the app's theme above its preferences.
 */
public abstract class BaseActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            // A null callback means the activity is not told about support action modes the
            // delegate starts.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The factory must be installed before anything is inflated, which super.onCreate may
        // already do, so this call has to come first.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The delegate completes its action bar setup only after the activity's own post-create
        // step.
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    /** PreferenceActivity lays out its list through here, below the delegate's action bar. */
    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }
}
