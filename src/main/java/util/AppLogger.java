/*
 * Wraps android.util.Log with one method per level. Tags come from the class's simple name.
 */
package util;

import android.util.Log;

/**
 * Logging over android.util.Log, with tags made from class names.
 */
public final class AppLogger {

    private AppLogger() {
    }

    public static String makeLogTag(Class<?> cls) {
        // Returns the simple name without its package, so Analytics.class gives "Analytics". Tests
        // that read logs by a tag such as "DropoffsFragment" depend on this.
        return cls.getSimpleName();
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
