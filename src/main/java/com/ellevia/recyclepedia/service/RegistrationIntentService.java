/*
 * Fetches a GCM registration token on the IntentService worker thread and subscribes it to the
 * recyclepedia_notifications topic, the prefix that the listener service accepts. Any failure
 * while fetching or subscribing is logged and swallowed. The local "registrationComplete"
 * broadcast is sent whether or not registration succeeded.
 */
package com.ellevia.recyclepedia.service;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

import util.AppLogger;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = AppLogger.makeLogTag(RegistrationIntentService.class);

    public RegistrationIntentService() {
        // The log tag also names the worker thread.
        super(TAG);
    }

    private void subscribeToTopic(String token) throws IOException {

        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        pubSub.subscribe(token, "/topics/recyclepedia_notifications", null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PreferenceManager.getDefaultSharedPreferences(this);

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken does blocking network I/O, so it runs in onHandleIntent and not on the main
            // thread.
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID",
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            AppLogger.info(TAG, "GCM Registration Token received");

            subscribeToTopic(token);

        } catch (Exception e) {
            AppLogger.error(TAG, "Failed to complete token refresh", e);
        }

        // Notify UI that registration has completed
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

    }
}
