package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Models.FontRequest;

/**
 * Loads the typeface a FontRequest names: a font file is downloaded once to the media cache, a
 * family name is taken from the platform. Loaded typefaces are kept, so a font prefetched with a
 * step applies at once when the step is built.
 */
public class FontLoader {

    public interface FontCallback {
        void onFontLoaded(Typeface typeface);
    }

    /**
     * Keyed by the request's key. Shared between the caller's thread and the download callback, so
     * every access is synchronized.
     */
    private static final Map<String, Typeface> typefaces = new HashMap<>();

    /**
     * The callback gets the typeface, or null when it cannot be loaded. It runs at once for a
     * loaded or platform font, else on the main thread after the download.
     */
    public static void loadFont(Context context, FontRequest request, FontCallback callback) {
        // The callback is always called, with null when the request is missing or invalid.
        if (request == null || !request.isValid()) {
            callback.onFontLoaded(null);
            return;
        }
        final String key = request.getKey();
        Typeface cached;
        synchronized (typefaces) {
            cached = typefaces.get(key);
        }
        if (cached != null) {
            callback.onFontLoaded(cached);
            return;
        }

        final int style = request.isBold() ? Typeface.BOLD : Typeface.NORMAL;
        if (request.fontUrl.isEmpty()) {
            // With no URL the family name is resolved by the platform and cached like a file font.
            Typeface typeface = Typeface.create(request.fontFamily, style);
            store(key, typeface);
            callback.onFontLoaded(typeface);
            return;
        }

        DimensionUtils.cacheResource(request.fontUrl, context, new DimensionUtils.CacheCallback() {
            @Override
            public void onCached() {
                Typeface typeface = null;
                try {
                    String path = DimensionUtils.getLocalFilePath(context, request.fontUrl);
                    // The bold or normal style is applied on top of the typeface loaded from the
                    // file.
                    typeface = Typeface.create(Typeface.createFromFile(new File(path)), style);
                    store(key, typeface);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Called even when reading the file fails, with null. Nothing is cached then, so a
                // later request tries again.
                callback.onFontLoaded(typeface);
            }

            @Override
            public void onFailed() {
                callback.onFontLoaded(null);
            }
        });
    }

    private static void store(String key, Typeface typeface) {
        // Null is never stored, so a failed load is retried on the next request.
        if (typeface == null) return;
        synchronized (typefaces) {
            typefaces.put(key, typeface);
        }
    }
}
