/*
 * When the Instance ID token is refreshed, starts RegistrationIntentService so it fetches the new
 * token and subscribes it to the notification topic again.
 */
package com.ellevia.recyclepedia.service;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

import util.AppLogger;

/**
 * Listens for Instance ID token refreshes.
 */
public class RecyclepediaInstanceIDListenerService extends InstanceIDListenerService {
    private static final String TAG = AppLogger.makeLogTag(RecyclepediaInstanceIDListenerService.class);

    @Override
    public void onTokenRefresh() {
        // Fetch updated Instance ID token.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }

}
