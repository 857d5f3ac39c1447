/*
 * Sets up a Glide bitmap request for String models whose URLs can carry a width marker. Each
 * marker is resolved against the width Glide asks for, and the resulting GlideUrl is cached in a
 * static ModelCache of 150 entries shared by every loader.
 */
package app.mapview;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import util.AppLogger;

public class StringCache {
    private static final String TAG = AppLogger.makeLogTag(StringCache.class);
    private static final ModelCache<String, GlideUrl> cache = new ModelCache<>(150);
    private final BitmapTypeRequest<String> loader;
    private final CenterCrop centerCrop;
    /**
     * Stays -1 unless the placeholder constructor is used.
     */
    private int placeholderId = -1;

    private static class StringLoader extends BaseGlideUrlLoader<String> {
        private static final Pattern widthsPattern = Pattern.compile("__w-((?:-?\\d+)+)__");

        public StringLoader(Context context) {
            super(context, cache);
        }

        /**
         * Replaces a "__w-<widths>__" marker with the smallest listed width that covers the
         * requested one, or the largest listed width when none does.
         */
        @Override
        protected String getUrl(String model, int width, int height) {
            Matcher matcher = widthsPattern.matcher(model);
            if (!matcher.find()) {
                return model;
            }
            int fit = -1;
            int largest = -1;
            // Example: for ".../img__w-100-200-400__.jpg" at width 150, 100 is too small, 200
            // becomes fit, and 400 only raises largest, giving ".../img200.jpg". At width 500
            // nothing fits, so 400 is used.
            for (String listed : matcher.group(1).split("-")) {
                // Doubled hyphens split into empty pieces, which are skipped. A digit run beyond
                // int range makes parseInt throw NumberFormatException.
                if (listed.isEmpty()) continue;
                int candidate = Integer.parseInt(listed);
                largest = Math.max(largest, candidate);
                if (candidate >= width && (fit < 0 || candidate < fit)) {
                    fit = candidate;
                }
            }
            // String.replace swaps every occurrence of the matched marker text, not only the
            // first.
            return model.replace(matcher.group(), Integer.toString(fit >= 0 ? fit : largest));
        }
    }

    public StringCache(Context context)  {
        StringLoader urlLoader = new StringLoader(context);
        loader = Glide.with(context).using(urlLoader).from(String.class).asBitmap();
        // Built on Glide's shared bitmap pool, so cropping can reuse pooled bitmaps.
        centerCrop = new CenterCrop(Glide.get(context).getBitmapPool());
    }

    /**
     * Runs the full setup first, then records the placeholder drawable.
     */
    public StringCache(Context context, int placeholderId) {
        this(context);
        this.placeholderId = placeholderId;
    }

    /**
     * Exposes a shared StringCache to its users.
     */
    public interface CacheProvider {
        StringCache getCache();
    }

}
