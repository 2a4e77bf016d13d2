/*
 * Shows the splash layout for 700 ms, then opens MainActivity with the extra Ref set to "Splash"
 * and finishes. Before that it starts the analytics session, applies the day theme, initialises
 * the Bible database and starts push registration, whose callbacks only log. The posted runnable
 * is removed in onDestroy.
 */
package ukrainian.bible;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import ukrainian.bible.gcm.GcmPreferences;
import ukrainian.bible.gcm.GcmRegistrar;
import ukrainian.bible.gcm.RegistrationListener;
import ukrainian.bible.gcm.ServerRegistrar;

public class Splash extends AppCompatActivity {

    BibleDatabase dataLoader;
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // MODE_NIGHT_NO is passed to applyTheme on every launch.
        Analytics.getInstance(this).startSession();
        ((Bible)getApplication()).applyTheme(AppCompatDelegate.MODE_NIGHT_NO);

        dataLoader = new BibleDatabase(this);
        dataLoader.init();
        registerDevice();
        // The Handler was created with this activity on the main thread, so the runnable runs
        // there after 700 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent nextScreenIntent = new Intent(Splash.this, MainActivity.class);
                nextScreenIntent.putExtra("Ref", "Splash");
                startActivity(nextScreenIntent);
                finish();
            }
        }, 700);
    }

    @Override
    protected void onDestroy() {
        // A splash left before the delay ends opens no main screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Registers for push messages with the stored sender id, then sends the registration id to
     * the server at server_url; replies and errors are logged.
     */
    private void registerDevice() {
        final Context app = getApplicationContext();
        GcmPreferences.setSenderId(app, getString(R.string.sender_id));
        GcmPreferences.setServerUrl(app, getString(R.string.server_url));
        // The server step runs only after a registration id comes back; a failure at either step
        // is logged and the splash flow goes on regardless.
        GcmRegistrar.getInstance(app).register(new RegistrationListener() {
            @Override
            public void onSuccess(String registrationId) {
                ServerRegistrar.getInstance(app).register(registrationId, new RegistrationListener() {
                    @Override
                    public void onSuccess(String reply) {
                        Log.i("Splash", "registration server replied: " + reply);
                    }

                    @Override
                    public void onError(String message) {
                        Log.e("Splash", message);
                    }
                });
            }

            @Override
            public void onError(String message) {
                Log.e("Splash", message);
            }
        });
    }
}
