/*
 * Turns downstream GCM messages from the recyclepedia_notifications topic into a promo
 * notification. A message is used only when its sender string has that topic prefix and when
 * category, subcategory, promo title, promo message and the nested notification body are all
 * non-empty. Tapping the notification opens CategoriesActivity with the four gcm extras, which
 * that activity reads to show its promo dialog.
 */
package com.ellevia.recyclepedia.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.ellevia.recyclepedia.R;
import com.ellevia.recyclepedia.ui.CategoriesActivity;

import util.AppLogger;

public class RecyclepediaGcmListenerService extends GcmListenerService {

    private static final String TAG = AppLogger.makeLogTag(RecyclepediaGcmListenerService.class);

    public RecyclepediaGcmListenerService() {
    }

    @Override
    public void onMessageReceived(String messageTopic, Bundle data) {
        // Both the sender string and data are dereferenced without checks, so neither may be null.
        AppLogger.info(TAG, "onMessageReceived from["+messageTopic+"]");
        AppLogger.info(TAG, "onMessageReceived data["+data.toString()+"]");

        // This is a prefix test, so any topic whose name begins with this path also passes.
        if (! messageTopic.startsWith("/topics/recyclepedia_notifications")) {
            AppLogger.warn(TAG, "Received a downstream message not from a topic"+ messageTopic);
            return;
        }

        String category = data.getString("com.ellevia.recyclepedia.ui.gcm.category");
        String subcategory = data.getString("com.ellevia.recyclepedia.ui.gcm.subcategory");
        String promoTitle = data.getString("com.ellevia.recyclepedia.ui.gcm.app_message_title");
        String promoMsg = data.getString("com.ellevia.recyclepedia.ui.gcm.app_message");
        String notifBody = null;

        // The body comes from the nested "notification" bundle, not from the data keys. Without
        // that bundle notifBody stays null and no notification is shown.
        Bundle notif = data.getBundle("notification");
        if(notif != null) {
            notifBody = notif.getString("body");
        }

        // If any of the five values is null or empty, the message is dropped with no further log.
        if(!TextUtils.isEmpty(category) && !TextUtils.isEmpty(subcategory) && !TextUtils.isEmpty(notifBody) && !TextUtils.isEmpty(promoTitle) && !TextUtils.isEmpty(promoMsg)) {
            Intent intent = new Intent(this, CategoriesActivity.class);
            intent.putExtra("com.ellevia.recyclepedia.ui.gcm.category", category);
            intent.putExtra("com.ellevia.recyclepedia.ui.gcm.subcategory", subcategory);
            intent.putExtra("com.ellevia.recyclepedia.ui.gcm.app_message_title", promoTitle);
            intent.putExtra("com.ellevia.recyclepedia.ui.gcm.app_message", promoMsg);

            // The request code is the current time cut to int, and FLAG_CANCEL_CURRENT discards
            // any matching pending intent. Each promo therefore gets fresh extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, "GCM_MESSAGE")
                            .setSmallIcon(R.drawable.ic_default)
                            .setContentTitle(category)
                            .setContentText(notifBody)
                            .setContentIntent(pendingIntent);

            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The GCM_MESSAGE channel must exist on API 26+ before notify. Creating it again only
            // refreshes its name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel("GCM_MESSAGE",
                        getString(R.string.promo_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
            // Because the id is fixed at 1, each new promo replaces the one already shown.
            manager.notify(1, notificationBuilder.build());
        }


    }

}
