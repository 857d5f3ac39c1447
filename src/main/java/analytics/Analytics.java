/*
 * Counts app sessions in private shared preferences and logs each one. init must run before
 * startSession, because startSession reads the store field that init sets.
 */
package analytics;

import android.content.Context;
import android.content.SharedPreferences;

import util.AppLogger;

/**
 * Counts the app's sessions on the device and logs each start.
 */
public final class Analytics {
    private static final String TAG = AppLogger.makeLogTag(Analytics.class);
    /**
     * Null until init runs. Calling startSession before init throws a NullPointerException.
     */
    private static SharedPreferences store;

    private Analytics() {
    }

    public static void init(Context context) {
        store = context.getApplicationContext().getSharedPreferences("analytics", Context.MODE_PRIVATE);
    }

    public static void startSession(Context context) {
        // Reads the stored count, adds one and writes it back without waiting for the write to
        // finish. The first call stores 1 and logs "Session 1 started"; the next call stores 2.
        int sessions = store.getInt("sessions", 0) + 1;
        store.edit().putInt("sessions", sessions).apply();
        AppLogger.info(TAG, "Session " + sessions + " started");
    }
}
