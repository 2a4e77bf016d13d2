/*
 * Stores the GCM sender id and server URL as strings in one private SharedPreferences file, each
 * under a key made of the file name plus a suffix. The getters return null until the matching
 * setter has run. setServerUrl normalizes its input before saving, while setSenderId stores its
 * value as given.
 */
package ukrainian.bible.gcm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Utility class for the app. Has methods for storing variables
 */
public class GcmPreferences {

    private static final String NAMEPREFS = "tempprefname";

    public static String getSenderId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(NAMEPREFS, Context.MODE_PRIVATE);
        String prefKey = NAMEPREFS + "_senderId";
        return settings.getString(prefKey, null);
    }

    public static void setSenderId(Context context, String senderId) {
        SharedPreferences settings = context.getSharedPreferences(NAMEPREFS, Context.MODE_PRIVATE);
        String prefKey = NAMEPREFS + "_senderId";

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(prefKey, senderId);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later getter call in the same process already sees the new value.
        editor.apply();
    }

    public static String getServerUrl(Context context) {
        SharedPreferences settings = context.getSharedPreferences(NAMEPREFS, Context.MODE_PRIVATE);
        String prefKey = NAMEPREFS + "_serverurl";
        return settings.getString(prefKey, null);
    }

    public static void setServerUrl(Context context, String serverUrl) {
        //Must end with a slash
        if (!serverUrl.endsWith("\\") && !serverUrl.endsWith("/")) {
            serverUrl = serverUrl + "/";
        }

        //Add http if no scheme is given
        String cServerUrl = serverUrl;
        if (!cServerUrl.startsWith("http://") && !cServerUrl.startsWith("https://")) {
            cServerUrl = "http://" + cServerUrl;
        }

        SharedPreferences settings = context.getSharedPreferences(NAMEPREFS, Context.MODE_PRIVATE);
        String prefKey = NAMEPREFS + "_serverurl";

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(prefKey, cServerUrl);
        editor.apply();
    }
}
