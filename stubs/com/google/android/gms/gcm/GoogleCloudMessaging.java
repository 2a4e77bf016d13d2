package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging (Google's messaging service can't be had
 * here), with only the members the app calls. register makes a registration id for the sender
 * and this app; getMessageType reads the message's "message_type" extra.
 */
public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    /** The same sender and app always get the same id. */
    public String register(String senderId) throws IOException {
        if (senderId == null || senderId.isEmpty()) {
            throw new IOException("MISSING_SENDER");
        }
        String owner = senderId + "/" + context.getPackageName();
        // Builds the id locally from a name-based UUID, with no network call, unlike Play
        // services, which registers with Google's servers and can fail with service errors.
        return senderId + ":" + UUID.nameUUIDFromBytes(owner.getBytes(StandardCharsets.UTF_8));
    }

    /** "gcm" for a plain message. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? "gcm" : type;
    }
}
