package com.ellevia.recyclepedia;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.*;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.ellevia.recyclepedia.service.BootReceiver;
import com.ellevia.recyclepedia.ui.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import app.reminder.ReminderScheduler;
import backend.BackendServer;

/** Recycling reminders: the dialog, the alarm, its notification, boot, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        TestSupport.resetLocationFinder();
        // commit() writes at once, so no active reminder left by an earlier test can hide the
        // dialog.
        app.getSharedPreferences("reminders", 0).edit().clear().commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // This fix's coordinates are the lat and lng the reminder POST must carry.
        shadowOf(app.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, TestSupport.fix(45.5, -73.6, 0));
    }

    /** Opens the dropoffs; returns the dialog shown, or null. */
    private AlertDialog open(String category, String subcategory) {
        // Comparing the number of shown dialogs before and after is what tells a new dialog from
        // an older one. For example, 3 before and 3 after gives null, even though getLatestDialog
        // would still return the old one.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(DropoffsListActivity.class, new Intent(app, DropoffsListActivity.class)
                .putExtra("category", category).putExtra("subcategory", subcategory)).setup();
        idle();
        return ShadowDialog.getShownDialogs().size() > shown ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Button clicks queue work on the main thread, so every click is followed by idling.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every reminder here is for the Oils category. alarmtime is the trigger time in milliseconds,
     * and 1000 or 2000 lies far in the past, so each trigger time can be told apart.
     */
    private static Bundle reminder(String subcategory, long time) {
        return new Intent().putExtra("category", "Oils").putExtra("subcategory", subcategory)
                .putExtra("alarmtime", time).getExtras();
    }

    @Test
    public void addReminderKeepsArmsAndPostsIt() throws Exception {
        // backend() returns the server setUp already started. That server keeps posted reminders
        // across tests in one run, so the count taken before the click marks where this test's
        // reminder will be.
        BackendServer backend = TestSupport.backend();
        int posted = backend.reminders().size();
        AlertDialog dialog = open("Oils", "Motor Oil");
        assertEquals("Add Reminder", dialog.getButton(BUTTON_POSITIVE).getText());
        assertEquals("No Thanks", dialog.getButton(BUTTON_NEGATIVE).getText());
        assertEquals("Settings", dialog.getButton(BUTTON_NEUTRAL).getText());
        click(dialog, BUTTON_POSITIVE);

        assertTrue(ReminderScheduler.hasActiveReminder(app, "Motor Oil"));
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        Calendar sixMonths = Calendar.getInstance();
        sixMonths.add(Calendar.MONTH, 6);
        // The trigger must fall within one minute of six calendar months from now.
        assertEquals(sixMonths.getTimeInMillis(), alarm.getTriggerAtMs(), 60000);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));

        // The POST is sent without blocking, so the test polls until the server has stored a new
        // reminder.
        TestSupport.waitFor(() -> backend.reminders().size() > posted);
        // The fields must arrive in this order, because the JSON is compared as a whole string.
        assertEquals("{\"class\":\"Oils\",\"material\":\"Motor Oil\",\"lat\":45.5,\"lng\":-73.6}",
                backend.reminders().get(posted).toString());
    }

    @Test
    public void alarmNotifiesTapOpensDropoffsDismissCancels() throws Exception {
        click(open("Oils", "Antifreeze"), BUTTON_POSITIVE);
        // Sending the alarm's PendingIntent directly fires it without moving the clock.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle();

        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertNotNull(notifications.getNotificationChannel("MATERIAL_REMINDER"));
        assertEquals("Reminder", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT)
                .startsWith("Are you ready to recycle your Antifreeze?"));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(SplashScreenActivity.class, tap).setup();
        // The splash screen starts the categories screen, which in turn starts the list with the
        // reminder's category and subcategory.
        Robolectric.buildActivity(CategoriesActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Intent dropoffs = shadowOf(app).getNextStartedActivity();
        assertEquals(DropoffsListActivity.class.getName(), dropoffs.getComponent().getClassName());
        assertEquals("Oils", dropoffs.getStringExtra("category"));
        assertEquals("Antifreeze", dropoffs.getStringExtra("subcategory"));

        // Dismissing the notification runs its delete intent, which must clear the reminder.
        notification.deleteIntent.send();
        idle();
        assertFalse(ReminderScheduler.hasActiveReminder(app, "Antifreeze"));
    }

    @Test
    public void remindersShownTogetherKeepTheirOwnTapAndDismiss() throws Exception {
        ReminderScheduler.scheduleReminder(app, reminder("Motor Oil", 1000L));
        ReminderScheduler.scheduleReminder(app, reminder("Antifreeze", 2000L));
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarm.operation.send();
            idle();
            // Two notifications posted in the same millisecond would share an id, so the second
            // would replace the first and only one would be shown.
            SystemClock.sleep(1); // notification ids are the time in ms
        }
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(2, shown.size());
        for (Notification notification : shown) {
            // Each notification's tap intent and text must name the same subcategory, so the two
            // reminders do not swap intents.
            String subcategory = shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("subcategory");
            assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).contains(subcategory));
            notification.deleteIntent.send();
            idle();
            assertFalse(ReminderScheduler.hasActiveReminder(app, subcategory));
        }
    }

    @Test
    public void bootReArmsKeptRemindersAndCancelDropsOnlyItsOwn() {
        ReminderScheduler.scheduleReminder(app, reminder("Motor Oil", 1000L));
        ReminderScheduler.scheduleReminder(app, reminder("Oil Filter", 2000L));
        ReminderScheduler.scheduleReminder(app, reminder("Antifreeze", 3000L));
        // Only the subcategory identifies the reminder to cancel, since the time passed here is 0
        // and differs from the stored 2000.
        ReminderScheduler.cancelReminder(app, reminder("Oil Filter", 0L));

        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON"}) {
            // All alarms are cleared first, so every alarm found afterwards was armed by the boot
            // broadcast.
            for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(alarm.operation);
            app.sendBroadcast(new Intent(action));
            idle();
            List<ScheduledAlarm> armed = shadowOf(alarms).getScheduledAlarms();
            // Of the three reminders, the cancelled Oil Filter must not come back, which leaves
            // two.
            assertEquals(action, 2, armed.size());
            for (ScheduledAlarm alarm : armed) {
                Intent fired = shadowOf(alarm.operation).getSavedIntent();
                // The stored trigger times are re-armed unchanged: 1000 for Motor Oil and 3000 for
                // Antifreeze.
                assertEquals(fired.getStringExtra("subcategory").equals("Motor Oil") ? 1000 : 3000, alarm.getTriggerAtMs());
            }
        }
    }

    @Test
    public void noThanksClosesAndSettingsOpensNotificationSettings() {
        AlertDialog dialog = open("Oils", "Oil Filter");
        click(dialog, BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        // No Thanks must not store a reminder, so the same subcategory shows the dialog again
        // below.
        assertFalse(ReminderScheduler.hasActiveReminder(app, "Oil Filter"));

        click(open("Oils", "Oil Filter"), BUTTON_NEUTRAL);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // The settings intent is for this app's notification settings, named by the package extra.
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void dialogOnlyForListedSubcategoryWithNotificationsAndNoActiveReminder() {
        // Household Batteries has no reminder, so no dialog appears even though notifications are
        // enabled.
        assertNull(open("Batteries", "Household Batteries"));
        shadowOf(notifications).setNotificationsEnabled(false);
        // With notifications turned off, even a subcategory that has reminders shows no dialog.
        assertNull(open("Oils", "Motor Oil"));
        shadowOf(notifications).setNotificationsEnabled(true);

        click(open("Oils", "Motor Oil"), BUTTON_POSITIVE);
        assertNull(open("Oils", "Motor Oil"));
        // The active-reminder check is made per subcategory, so a reminder for Motor Oil does not
        // hide the dialog for another Oils material.
        assertNotNull(open("Oils", "P2 Oil Container"));
    }
}
