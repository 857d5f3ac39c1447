/*
 * Stand-in for Google Cloud Messaging's GcmPubSub, whose subscriptions live on Google's servers.
 * It keeps each token's topics on the device, in the shared preferences "gcm_pubsub".
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {
    private final SharedPreferences subscriptions;

    private GcmPubSub(Context context) {
        subscriptions = context.getSharedPreferences("gcm_pubsub", Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        Set<String> topics = new HashSet<>(subscriptions.getStringSet(registrationToken, new HashSet<>()));
        topics.add(topic);
        subscriptions.edit().putStringSet(registrationToken, topics).apply();
    }
}
