/*
 * Handles three kinds of broadcast for material reminders: device boot, a reminder firing, and a
 * reminder notification being dismissed. On boot it hands alarm restoration to ReminderScheduler.
 * On a reminder it posts a notification: tapping it opens the splash screen, and swiping it away
 * sends a cancel broadcast back to this receiver, which passes the extras to ReminderScheduler.
 * enableReminders turns this receiver component on and creates the MATERIAL_REMINDER channel that
 * showReminder posts to.
 */
package com.ellevia.recyclepedia.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ellevia.recyclepedia.R;
import com.ellevia.recyclepedia.ui.SplashScreenActivity;

import app.reminder.ReminderScheduler;

public class BootReceiver extends BroadcastReceiver {

    /**
     * From API 26 a notification needs a channel, and this id must match the one given to the
     * builder in showReminder. Creating a channel whose id already exists only updates its name
     * and description, so repeated calls do no harm.
     */
    private static void createReminderChannel(Context appContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = appContext.getString(R.string.channel_name);
            String description = appContext.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("MATERIAL_REMINDER", name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = appContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void enableReminders(Context appContext) {
        setReceiverEnabled(appContext);
        createReminderChannel(appContext);
    }

    /**
     * Sets the component state to enabled at runtime, overriding the enabled attribute in the
     * manifest. DONT_KILL_APP keeps the running process alive while the change is applied.
     */
    private static void setReceiverEnabled(Context appContext) {
        ComponentName componentName = new ComponentName(appContext, BootReceiver.class);
        appContext.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public void showReminder(Context appContext, Intent reminderIntent) {
        // Requires extras holding a non-null "subcategory". It fills the notification text and,
        // through hashCode, both request codes below.
        Bundle extras = reminderIntent.getExtras();
        String subcategory = extras.getString("subcategory");

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(appContext);

        Intent launchAppIntent = new Intent(appContext, SplashScreenActivity.class);
        launchAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Forwards every extra, not just the subcategory, so the launched activity receives the
        // reminder's full data.
        launchAppIntent.putExtras(extras);
        launchAppIntent.setAction("com.ellevia.recyclepedia.reminder");
        // The request code is the subcategory's hash, as for its alarm, so reminders shown at once
        // keep their own extras. Different actions keep launch and delete intents apart.
        PendingIntent launchAppPendingIntent = PendingIntent.getActivity(appContext, subcategory.hashCode(), launchAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Sends the dismissal back to this receiver under the cancelReminder action, which
        // onReceive passes to ReminderScheduler.cancelReminder.
        Intent deleteReminderIntent = new Intent(appContext, BootReceiver.class);
        deleteReminderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        deleteReminderIntent.putExtras(extras);
        deleteReminderIntent.setAction("com.ellevia.recyclepedia.cancelReminder");
        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent already held for
        // this subcategory instead of keeping the old ones.
        PendingIntent deleteReminderPendingIntent = PendingIntent.getBroadcast(appContext, subcategory.hashCode(), deleteReminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "MATERIAL_REMINDER")
                .setSmallIcon(R.drawable.ic_default)
                .setContentTitle("Reminder")
                .setContentText("Are you ready to recycle your " + subcategory + "? Click to view locations...")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(launchAppPendingIntent)
                .setDeleteIntent(deleteReminderPendingIntent)
                .setAutoCancel(true);

        // Add as notification.
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());
    }

    /**
     * Dispatches on the action, and other actions fall through the switch unhandled. A null action
     * makes the String switch throw, because the switch calls hashCode on it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        /** HANDLE REBOOTING SERVICE **/
        switch (intent.getAction()) {
            case Intent.ACTION_BOOT_COMPLETED:
            // Some devices send QUICKBOOT_POWERON after a fast boot instead of BOOT_COMPLETED, so
            // both restore the alarms.
            case "android.intent.action.QUICKBOOT_POWERON":
                // Restore alarms which are lost on reboot
                ReminderScheduler.restoreReminders(context);
                break;
            case "com.ellevia.recyclepedia.reminder":
                showReminder(context, intent);
                break;
            case "com.ellevia.recyclepedia.cancelReminder":
                Bundle extras = intent.getExtras();
                ReminderScheduler.cancelReminder(context, extras);
                break;
        }
    }
}
