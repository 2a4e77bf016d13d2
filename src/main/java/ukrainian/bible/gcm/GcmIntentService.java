package ukrainian.bible.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

	public GcmIntentService(){
		super("GcmIntentService");
	}

	/**
	 * Implementation of onHandleIntent method from IntentService class
	 * to process data from GCM server
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType= gcm.getMessageType(intent);

		//Defining default variables for missing cases
		String link = "";
		String extra = "";

		if(extras != null) {
			if(!extras.isEmpty())  // has effect of unparcelling Bundle
			{
				// Only regular "gcm" messages are handled, any other message type is ignored.
				if ("gcm".equals(messageType)) {

					// Missing Link or Extra stay empty strings; Title and Description may still
					// reach the helper as null.
					if(extras.getString("Link") != null) link = extras.getString("Link");
					if(extras.getString("Extra") != null) extra = extras.getString("Extra");

					// Generate profile specific notification
					NotificationHelper.showNotification(this, extras.getString("Title"), extras.getString("Description"), link, extra);
				}
			}
		}
		// Reached on every path, shown or not, so the intent handed over by the receiver is always
		// completed.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}
}
