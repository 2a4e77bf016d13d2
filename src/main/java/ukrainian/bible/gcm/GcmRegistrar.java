package ukrainian.bible.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import ukrainian.bible.MainActivity;

/**
 * Helper class to manage registration and registration id for GCM server
 */
public class GcmRegistrar {

    /**
     * All state is static and shared by every caller.
     */
    static GcmRegistrar instance = null;
    static Context context; // Context passed by invoking method
    static GoogleCloudMessaging client;
    static String registrationId;
    static String senderId = "";

    private GcmRegistrar() {
    }

    public static GcmRegistrar getInstance(Context context) {
        // Replaced on each call; background tasks use whichever context was set last.
        GcmRegistrar.context = context;
        if (instance == null) {
            instance = new GcmRegistrar();
        }
        return instance;
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistration(Context context, String regId) {
        // Saved with the current versionCode under "registration_id" and "appVersion", in the
        // preferences file named after MainActivity.
        final SharedPreferences prefs = getPreferences(context);
        int appVersion = getAppVersion(context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.apply();
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getPreferences(Context context) {

        // The registration ID is persisted in shared preferences.
        return context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the PackageManager.
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up our own package should not fail, so it is rethrown unchecked.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers with GCM using the stored sender id and stores the resulting registration id.
     *
     * @param listener Simple listener pathway for returning events from the register process
     */
    public void register(final RegistrationListener listener) {
        new AsyncTask<Void, Void, String>() {

            protected String registerWithGcm(Void... params) {
                String msg;
                try {
                    // Created once and kept for later registrations.
                    if (client == null) {
                        // Obtain the GCM instance only once
                        client = GoogleCloudMessaging.getInstance(context);
                    }

                    // Read again on every call so a changed sender id takes effect; null if never
                    // set.
                    senderId = GcmPreferences.getSenderId(context);

                    // Blocking network call, allowed here because this runs in doInBackground.
                    registrationId = client.register(senderId);

                    msg = registrationId;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // Null marks failure; nothing is stored in that case.
                    return null;
                }

                //Store the registration for preferences (only if success)
                storeRegistration(context, registrationId);
                return msg;
            }

            protected void notifyListener(String result) {
                // Null from registerWithGcm is the only error signal.
                if (result == null) {
                    listener.onError("Error happen while executing registerCGM");
                } else {
                    //Execute the listener onSuccess on successful registration
                    listener.onSuccess(result);
                }
            }

            protected String doInBackground(Void... params) {
                return registerWithGcm(params);
            }

            @Override
            protected void onPostExecute(String msg) {
                notifyListener(msg);
            }

        }.execute(null, null, null);
    }

}
