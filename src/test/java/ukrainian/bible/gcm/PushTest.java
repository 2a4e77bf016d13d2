/*
 * Covers the push path from broadcast to notification, and device registration. deliver feeds a
 * receive intent to GCMBroadcastReceiver, takes the service intent it starts, runs
 * GcmIntentService on it directly and reads the notification posted under id 112233. The tests
 * check what the notification's intents open and which messages produce no notification. They also
 * check that launching Splash registers the device with a local RegistrationServer, and what the
 * URL, country and device-name helpers return.
 */
package ukrainian.bible.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicReference;

import registration.RegistrationServer;
import ukrainian.bible.PreConf;
import ukrainian.bible.R;
import ukrainian.bible.Settings;
import ukrainian.bible.Splash;
import ukrainian.bible.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Delivers a push message as the system does and lets the service handle it. */
    private Notification deliver(String type, String title, String description, String link, String extra) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message_type", type).putExtra("Title", title)
                .putExtra("Description", description).putExtra("Link", link).putExtra("Extra", extra);
        new GCMBroadcastReceiver().onReceive(app, message);
        // The receiver only hands the message on; its service intent is captured from the shadow
        // application rather than started by Robolectric.
        Intent handed = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), handed.getComponent().getClassName());
        // onHandleIntent is called on the test thread, so the notification exists when it returns.
        Robolectric.buildService(GcmIntentService.class, handed).create().get().onHandleIntent(handed);
        // Null when the service posted nothing under that id, which the second test relies on.
        return shadowOf(notifications).getNotification(112233);
    }

    @Test
    public void aMessageIsShownAndOpensItsLinkOrTheAppAndItsSettingsAction() {
        Notification shown = deliver("gcm", "Новини", "Нова версія", "https://example.org/news", "");
        assertEquals("Новини", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Нова версія", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Uri.parse("https://example.org/news"), shadowOf(shown.contentIntent).getSavedIntent().getData());

        // actions[0] is the settings action. Its PendingIntent opens PreConf, which must start
        // Settings and finish itself.
        Intent settingsAction = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        PreConf preConf = Robolectric.buildActivity(PreConf.class, settingsAction).setup().get();
        assertEquals(Settings.class.getName(), shadowOf(preConf).getNextStartedActivity().getComponent().getClassName());
        assertTrue(preConf.isFinishing());

        // Without a link, the content intent falls back to launching Splash.
        shown = deliver(null, "Новини", "Без посилання", null, null);
        assertEquals(Splash.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void otherMessageTypesIncompleteMessagesAndSetVerTimeWithoutExtraShowNothing() {
        assertNull(deliver("deleted_messages", "Новини", "Текст", null, null));
        assertNull(deliver("gcm", "Новини", null, null, null));
        // Once verTime is set, a message is shown only with a non-null Extra; the next two calls
        // differ only in that extra.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("verTime", "9:00").apply();
        assertNull(deliver("gcm", "Новини", "Текст", null, null));
        assertEquals("Текст", deliver("gcm", "Новини", "Текст", null, "1").extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void launchingRegistersTheDeviceWithTheServer() throws Exception {
        String url = app.getString(R.string.server_url);
        // The port is whatever follows the last colon of server_url (a value ending in ":8089"
        // gives 8089), so the local server listens where the app will post.
        RegistrationServer server = new RegistrationServer(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
        server.start();
        try {
            Robolectric.buildActivity(Splash.class).setup();
            assertEquals("http://" + url + "/", GcmPreferences.getServerUrl(app));
            // Registration runs in the background and logs the server's reply under the Splash
            // tag; "devices":1 means this device is the only record stored.
            TestSupport.waitUntil(() -> ShadowLog.getLogsForTag("Splash").stream()
                    .anyMatch(log -> log.msg.contains("\"devices\":1")));
            // The registration id saved in the MainActivity preferences is the key the server
            // stored the record under, so the lookup proves that this id was sent.
            String id = app.getSharedPreferences("MainActivity", 0).getString("registration_id", null);
            assertEquals("ukrainian.bible", server.device(id).getString("package"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void withTheServerDownTheListenerGetsNull() throws Exception {
        // Nothing is expected to listen on localhost port 9, so a failed registration is reported
        // through onSuccess with null rather than through onError.
        GcmPreferences.setServerUrl(app, "localhost:9");
        // Starts as "none" so that a null reply can be told apart from no callback yet.
        AtomicReference<String> reply = new AtomicReference<>("none");
        ServerRegistrar.getInstance(app).register("id", new RegistrationListener() {
            @Override
            public void onSuccess(String registrationId) {
                reply.set(registrationId);
            }

            @Override
            public void onError(String message) {
            }
        });
        TestSupport.waitUntil(() -> reply.get() == null);
    }

    @Test
    public void serverUrlGetsASchemeAndATrailingSlash() {
        GcmPreferences.setServerUrl(app, "localhost:8089");
        assertEquals("http://localhost:8089/", GcmPreferences.getServerUrl(app));
        GcmPreferences.setServerUrl(app, "https://push.example.org/");
        assertEquals("https://push.example.org/", GcmPreferences.getServerUrl(app));
    }

    @Test
    public void countryComesFromTheSimThenTheNetworkUnlessCdma() {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimCountryIso("UA");
        // The SIM country wins and is lowercased. An empty SIM country falls through to the
        // network country, which a CDMA phone ignores, giving null.
        assertEquals("ua", ServerRegistrar.getCountryCode(app));
        shadowOf(phone).setSimCountryIso("");
        shadowOf(phone).setNetworkCountryIso("PL");
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertEquals("pl", ServerRegistrar.getCountryCode(app));
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertNull(ServerRegistrar.getCountryCode(app));
    }

    @Test
    public void deviceNameJoinsTheMakerAndModelOnce() {
        // Each case is maker, model and expected name. A model that already starts with the maker
        // is not prefixed again; htc becomes HTC, while lge only gets a capital first letter.
        String[][] cases = {{"samsung", "samsung galaxy s4", "Samsung Galaxy S4"},
                {"htc", "One", "HTC One"}, {"lge", "Nexus 5", "Lge Nexus 5"}};
        for (String[] device : cases) {
            // Build fields are static finals, so they are set by reflection; the changed values
            // stay for the rest of the run.
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", device[0]);
            ReflectionHelpers.setStaticField(Build.class, "MODEL", device[1]);
            assertEquals(device[2], ServerRegistrar.getDeviceName());
        }
    }
}
