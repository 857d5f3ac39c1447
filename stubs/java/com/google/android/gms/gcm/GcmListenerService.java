/*
 * Stand-in for Google Cloud Messaging's GcmListenerService (play-services-gcm, not served, and
 * its messages come from Google's servers). Nothing delivers messages here: a test or run plays
 * the messaging service's part by calling onMessageReceived.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
