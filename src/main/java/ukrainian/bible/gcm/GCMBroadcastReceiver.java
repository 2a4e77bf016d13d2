/*
 * Reroutes each received push broadcast to GcmIntentService inside this app and starts it as a
 * wakeful service, so the device stays awake until that service finishes its work.
 */
package ukrainian.bible.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives push messages (com.google.android.c2dm.intent.RECEIVE) and hands each one to
 * GcmIntentService under a wake lock, which the service releases when it is done.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName service = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // setComponent returns the same intent, so the service receives the original extras along
        // with the new target.
        startWakefulService(context, intent.setComponent(service));
    }
}
