/*
 * Tests the push path under Robolectric. The categories screen starts RegistrationIntentService,
 * which broadcasts "registrationComplete" locally and saves the token and its topic subscription
 * in shared preferences. The GCM listener service turns a valid message from the promotions topic
 * into a notification. Tapping that notification reopens the categories screen with a promo
 * dialog, and its positive button starts the dropoff list with a promo search. Other tests check
 * which messages are dropped and that a token refresh starts registration again.
 */
package com.ellevia.recyclepedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ellevia.recyclepedia.service.RecyclepediaGcmListenerService;
import com.ellevia.recyclepedia.service.RecyclepediaInstanceIDListenerService;
import com.ellevia.recyclepedia.service.RegistrationIntentService;
import com.ellevia.recyclepedia.ui.CategoriesActivity;
import com.ellevia.recyclepedia.ui.DropoffsListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;


/** Push messages: GCM registration and token refresh, and promotions from topic messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Prefix of the message's data keys. The four fields message() fills are all read under this
     * prefix.
     */
    private static final String P = "com.ellevia.recyclepedia.ui.gcm.";
    /**
     * The only sender that yields a notification. The test of dropped messages shows that another
     * topic or a plain sender id posts nothing.
     */
    private static final String TOPIC = "/topics/recyclepedia_notifications";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        TestSupport.resetLocationFinder();
    }

    /**
     * A complete, valid message. Tests remove or blank one field to see it dropped. The body is
     * nested in a "notification" bundle, not among the prefixed fields.
     */
    private Bundle message(String body) {
        Bundle data = new Bundle();
        data.putString(P + "category", "Batteries");
        data.putString(P + "subcategory", "Automotive Batteries");
        data.putString(P + "app_message_title", "Battery week");
        data.putString(P + "app_message", "Bring your car battery");
        Bundle notification = new Bundle();
        notification.putString("body", body);
        data.putBundle("notification", notification);
        return data;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void receive(String from, Bundle data) {
        // Each call builds and creates a new service and calls onMessageReceived directly, so no
        // message state carries over between calls.
        Robolectric.buildService(RecyclepediaGcmListenerService.class).create().get().onMessageReceived(from, data);
    }

    @Test
    public void categoriesScreenRegistersTokenToTopic() {
        CategoriesActivity activity = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        // The activity records the service it started instead of running it, so the test runs that
        // intent itself below.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        List<String> got = new ArrayList<>();
        // The receiver is registered before the service runs, so the completion broadcast is not
        // missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction());
            }
        }, new IntentFilter("registrationComplete"));
        // handleIntent runs the service's work on the test thread, so the broadcast and the
        // preferences can be checked right after it returns.
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();

        assertEquals(List.of("registrationComplete"), got);
        // The token is read as the first value in "instance_id", which assumes that file holds
        // only the token.
        String token = (String) app.getSharedPreferences("instance_id", 0).getAll().values().iterator().next();
        // The subscription preferences map each token to the set of topics it joined, which here
        // must be the promotions topic alone.
        assertEquals(Set.of(TOPIC), app.getSharedPreferences("gcm_pubsub", 0).getStringSet(token, null));
    }

    @Test
    public void promotionNotificationOpensPromoDropoffs() throws Exception {
        receive(TOPIC, message("Free pickup"));
        // Promotions are posted under notification id 1.
        Notification n = shadowOf(notifications()).getNotification(1);
        assertEquals("GCM_MESSAGE", n.getChannelId());
        assertEquals("Promotions", notifications().getNotificationChannel("GCM_MESSAGE").getName());
        // The title is the message's category field, while the text comes from the nested
        // notification body.
        assertEquals("Batteries", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Free pickup", n.extras.getString(Notification.EXTRA_TEXT));

        // getSavedIntent gives the intent inside the PendingIntent, so the tap can be replayed by
        // building the activity with it.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        CategoriesActivity categories = Robolectric.buildActivity(CategoriesActivity.class, tap).setup().get();
        // The dialog's title and message come from the app_message_title and app_message fields.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Battery week", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Bring your car battery", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's effects are queued on the main thread, so the looper is idled before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(categories).getNextStartedActivity();
        assertEquals(DropoffsListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("promo", false));

        // Location is granted only now, so the earlier steps run without it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Clearing the log first means any "get=" line found below was written by this list.
        ShadowLog.clear();
        Robolectric.buildActivity(DropoffsListActivity.class, next).setup();
        // A one-element array lets the lambda store the last "get=" line it finds, since a lambda
        // cannot assign a local variable.
        String[] url = new String[1];
        TestSupport.waitFor(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DropoffsFragment")) {
                if (item.msg.startsWith("get=")) url[0] = item.msg;
            }
            return url[0] != null;
        });
        // The subcategory's space is encoded as "+" in the query, and the promo flag is sent as
        // the last parameter.
        assertTrue(url[0], url[0].contains("?class=Batteries&material=Automotive+Batteries&"));
        assertTrue(url[0], url[0].endsWith("&promo=true"));
    }

    @Test
    public void messagesFromOtherSendersOrMissingFieldsAreDropped() {
        // Neither a different topic nor a plain sender id may produce a notification.
        receive("/topics/other", message("Free pickup"));
        receive("123456789", message("Free pickup"));
        String[] keys = {P + "category", P + "subcategory", P + "app_message_title", P + "app_message"};
        // Each of the four fields is tried both missing and empty, which gives eight messages.
        // With the two senders, the empty body and the missing notification bundle, twelve
        // messages in all must be dropped.
        for (String key : keys) {
            Bundle missing = message("Free pickup");
            missing.remove(key);
            receive(TOPIC, missing);
            Bundle empty = message("Free pickup");
            empty.putString(key, "");
            receive(TOPIC, empty);
        }
        receive(TOPIC, message(""));
        Bundle noBody = message("Free pickup");
        noBody.remove("notification");
        receive(TOPIC, noBody);
        assertEquals(0, shadowOf(notifications()).size());

        // A valid message after the twelve dropped ones must still post, which shows they were
        // dropped for their content and not because posting itself fails.
        receive(TOPIC, message("Free pickup"));
        assertEquals(1, shadowOf(notifications()).size());
    }

    @Test
    public void promoCancelOnlyClosesDialog() {
        Intent tap = new Intent(app, CategoriesActivity.class);
        // The tap intent is built by hand with the message's fields as extras, the same way the
        // notification's tap intent carries them.
        tap.putExtras(message("Free pickup"));
        CategoriesActivity categories = Robolectric.buildActivity(CategoriesActivity.class, tap).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertNull(shadowOf(categories).getNextStartedActivity());
    }

    @Test
    public void tokenRefreshStartsRegistration() {
        Robolectric.buildService(RecyclepediaInstanceIDListenerService.class).create().get().onTokenRefresh();
        // The service is started from the application context, so the started service is read from
        // the application, not from an activity.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
    }
}
