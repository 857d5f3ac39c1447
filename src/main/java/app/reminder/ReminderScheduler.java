package app.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ellevia.recyclepedia.service.BootReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import util.AppLogger;

/**
 * Keeps recycling reminders, one per subcategory, and sets an alarm for each that BootReceiver
 * turns into a notification.
 */
public final class ReminderScheduler {
    private static final String TAG = AppLogger.makeLogTag(ReminderScheduler.class);

    private ReminderScheduler() {
    }

    private static SharedPreferences reminders(Context context) {
        return context.getSharedPreferences("reminders", Context.MODE_PRIVATE);
    }

    /**
     * The request code is the subcategory's hash, so each subcategory has its own alarm.
     */
    private static void setAlarm(Context context, String category, String subcategory, long alarmTime) {
        Intent intent = new Intent(context, BootReceiver.class);
        intent.setAction("com.ellevia.recyclepedia.reminder");
        intent.putExtra("category", category);
        intent.putExtra("subcategory", subcategory);
        intent.putExtra("alarmtime", alarmTime);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, subcategory.hashCode(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
    }

    /**
     * Keeps the reminder in the extras (category, subcategory, alarmtime) and sets its alarm.
     */
    public static void scheduleReminder(Context context, Bundle extras) {
        String category = extras.getString("category");
        String subcategory = extras.getString("subcategory");
        long alarmTime = extras.getLong("alarmtime");
        try {
            JSONObject reminder = new JSONObject();
            reminder.put("category", category);
            reminder.put("alarmtime", alarmTime);
            reminders(context).edit().putString(subcategory, reminder.toString()).apply();
        } catch (JSONException e) {
            AppLogger.error(TAG, "Failed to keep reminder for " + subcategory, e);
        }
        setAlarm(context, category, subcategory, alarmTime);
        BootReceiver.enableReminders(context);
    }

    public static boolean hasActiveReminder(Context context, String subcategory) {
        return reminders(context).contains(subcategory);
    }

    /**
     * Drops the kept reminder of the extras' subcategory.
     */
    public static void cancelReminder(Context context, Bundle extras) {
        reminders(context).edit().remove(extras.getString("subcategory")).apply();
    }

    /**
     * Sets the alarms of all kept reminders again, as alarms do not outlive a reboot.
     */
    public static void restoreReminders(Context context) {
        for (java.util.Map.Entry<String, ?> entry : reminders(context).getAll().entrySet()) {
            try {
                JSONObject reminder = new JSONObject((String) entry.getValue());
                setAlarm(context, reminder.getString("category"), entry.getKey(),
                        reminder.getLong("alarmtime"));
            } catch (JSONException e) {
                AppLogger.error(TAG, "Failed to restore reminder for " + entry.getKey(), e);
            }
        }
    }
}
