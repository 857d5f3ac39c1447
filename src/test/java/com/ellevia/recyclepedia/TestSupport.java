package com.ellevia.recyclepedia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.mapview.LocationFinder;
import backend.BackendServer;

/** Shared by the tests: the backend stand-in, waiting on Volley, and reading rows as shown. */
public final class TestSupport {
    private static BackendServer backend;

    private TestSupport() {
    }

    /** Starts the backend stand-in on the port the app's strings name, once per test run. */
    public static synchronized BackendServer backend() throws Exception {
        if (backend == null) {
            backend = new BackendServer(BackendServer.PORT, BackendServer.DATA);
            backend.start();
        }
        return backend;
    }

    public static synchronized void stopBackend() {
        if (backend != null) backend.stop();
        backend = null;
    }

    /** Robolectric keeps statics between tests: forgets LocationFinder's cached fix and resolution flag. */
    public static void resetLocationFinder() throws Exception {
        for (String name : new String[]{"lastLocation", "resolutionInProgress"}) {
            Field field = LocationFinder.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("lastLocation") ? null : false);
        }
    }

    /** A GPS fix taken the given milliseconds ago. */
    public static Location fix(double lat, double lng, long age) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis() - age);
        return fix;
    }

    /** Runs the main looper, where Volley delivers, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Lays the screen out at 480x800 and returns the texts of the list's rows, a row per entry. */
    public static List<String> rows(Activity activity, int listId) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        ViewGroup list = activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i)));
        }
        return rows;
    }

    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (!(view instanceof ViewGroup)) return "";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            String part = text(((ViewGroup) view).getChildAt(i));
            if (!part.isEmpty()) text.append(text.length() > 0 ? " | " : "").append(part);
        }
        return text.toString();
    }
}
