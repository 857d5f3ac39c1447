package app.mapview;

import android.content.Context;

import java.util.regex.Pattern;

import n0.f_2;

import v0.c_2;
import v0.g_2;
import x0.a_2;
import x2.AppLogger;

public class StringCache {
    private static final String TAG = AppLogger.tag(StringCache.class);
    /**
     * Static, so every StringCache and every StringLoader share this one instance, built with 150.
     */
    private static final g_2<String, c_2> cache = new g_2<>(150);
    private final n0.b_2<String> loader;
    private final z0.c_2 store;
    /**
     * Stays -1 unless the widget-slot constructor is used.
     */
    private int index = -1;

    private static class StringLoader extends a_2<String> {
        private static final Pattern keyPattern = Pattern.compile("__w-((?:-?\\d+)+)__");

        public StringLoader(Context context) {
            super(context, cache);
        }
    }

    public StringCache(Context context)  {
        StringLoader fetcher = new StringLoader(context);
        loader = f_2.k(context).k(fetcher).a(String.class).e();
        store = new z0.c_2(f_2.e(context).f());
    }

    /**
     * Runs the full setup first, then records the slot.
     */
    public StringCache(Context context, int widgetSlot) {
        this(context);
        index = widgetSlot;
    }

    /**
     * Exposes a shared StringCache to its users.
     */
    public interface CacheProvider {
        StringCache getCache();
    }

}
