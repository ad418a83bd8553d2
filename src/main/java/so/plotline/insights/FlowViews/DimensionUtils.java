package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import org.json.JSONArray;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

import so.plotline.insights.Helpers.ButtonStyler;
import so.plotline.insights.Helpers.FlowStepPresenter;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * Unit conversions (dp, px, sp), screen and view geometry, and the local files that hold the
 * media a step needs (images, audio, videos, story videos).
 */
public class DimensionUtils {

    public interface CacheCallback {
        void onCached();

        void onFailed();
    }

    public static float dpToPx(float dp) {
        // Uses the system's display metrics, not a context's: 16 dp at density 3 is 48 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float pxToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    public static int spToPx(Context context, float sp) {
        // Truncated: 14 sp at a scaled density of 2.75 is 38.5, giving 38.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Converts a layout size to pixels: positive values are dp, 0 means wrap content and -1 match
     * parent, as for every layout width and height.
     */
    public static float toPixels(Float value) {
        // A null size is taken as 0, wrap content.
        if (value == null) return ButtonStyler.toViewSize(0);
        return ButtonStyler.toViewSize(value);
    }

    /**
     * Scales a pixel measure to the density-independent unit the anchored views are configured in.
     */
    public static float scaleDimension(float px) {
        return pxToDp(px);
    }

    /**
     * Screen width and height in pixels.
     */
    public static Pair<Integer, Integer> getScreenSize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new Pair<>(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getScreenWidthDp() {
        // The dp value is truncated toward zero.
        return (int) pxToDp(Resources.getSystem().getDisplayMetrics().widthPixels);
    }

    public static int getScreenHeightDp() {
        return (int) pxToDp(Resources.getSystem().getDisplayMetrics().heightPixels);
    }

    /**
     * The view's full rect in screen coordinates.
     */
    public static RectF getViewRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The full size whatever clipping or scrolling hides; getViewBounds gives only the visible
        // part.
        return new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * The part of the view that is visible on screen, in screen coordinates; empty when none of
     * it is.
     */
    public static RectF getViewBounds(View view) {
        Rect visible = new Rect();
        // False means no part of the view is visible.
        if (!view.getGlobalVisibleRect(visible)) {
            return new RectF();
        }
        return new RectF(visible);
    }

    /**
     * The screen area, less the margin filter: an array [top, right, bottom, left] in dp.
     */
    public static RectF getScreenArea(Activity activity, JSONArray marginFilter) {
        // The activity's metrics when given, else the system's.
        DisplayMetrics metrics = activity != null ? activity.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
        RectF area = new RectF(0, 0, metrics.widthPixels, metrics.heightPixels);
        if (marginFilter != null) {
            // Missing or non-numeric entries count as 0: [24, 0, 16, 0] on a 1080 x 2400 screen at
            // density 3 gives top 72 and bottom 2352.
            area.top += dpToPx((float) marginFilter.optDouble(0, 0));
            area.right -= dpToPx((float) marginFilter.optDouble(1, 0));
            area.bottom -= dpToPx((float) marginFilter.optDouble(2, 0));
            area.left += dpToPx((float) marginFilter.optDouble(3, 0));
        }
        return area;
    }

    /**
     * True when the rect lies wholly inside the screen area left by the margin filter.
     */
    public static boolean isWithinScreen(Activity activity, RectF rect, JSONArray marginFilter) {
        if (rect == null) return false;
        // Edges touching the area's edges count as inside.
        return getScreenArea(activity, marginFilter).contains(rect);
    }

    public static boolean isWithinMargins(Activity activity, RectF rect, JSONArray marginFilter) {
        return isWithinScreen(activity, rect, marginFilter);
    }

    /**
     * True when at least part of the rect shows inside the screen area left by the margin filter.
     */
    public static boolean isRectVisible(Activity activity, RectF rect, JSONArray marginFilter) {
        if (rect == null) return false;
        // Overlap must be strict: a rect that only touches the area's edge is not visible.
        return RectF.intersects(getScreenArea(activity, marginFilter), rect);
    }

    /**
     * An icon of size x size pixels for a FrameLayout, placed by gravity with margins given as
     * top, right, bottom, left in pixels. Null when there is no icon.
     */
    public static ImageView createImageView(Context context, String icon, int size, int gravity, int marginTop, int marginRight, int marginBottom, int marginLeft) {
        if (icon == null || icon.isEmpty()) return null;
        ImageView imageView = new ImageView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, gravity);
        // setMargins takes left, top, right, bottom, so the arguments are reordered.
        params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        loadImage(context, icon, imageView);
        return imageView;
    }

    /**
     * Shows an image from its cached local copy when there is one, else from its URL.
     */
    public static void loadImage(Context context, String url, ImageView imageView) {
        try {
            String localPath = getLocalFilePath(context, url);
            if (localPath != null && new File(localPath).exists()) {
                Glide.with(context).load(new File(localPath)).into(imageView);
            } else {
                Glide.with(context).load(url).into(imageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the resource to its local file unless it is already there. The callback runs on
     * the main thread.
     */
    public static void cacheResource(String url, Context context, CacheCallback callback) {
        // Every outcome, immediate or after download, reaches the callback through the main
        // thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        String localPath = getLocalFilePath(context, url);
        if (localPath == null) {
            mainHandler.post(callback::onFailed);
            return;
        }
        if (new File(localPath).exists()) {
            mainHandler.post(callback::onCached);
            return;
        }
        // The download runs off the main thread.
        TaskRunner.execute(() -> {
            try {
                // Downloaded under a temporary name so a half-written file is never taken as cached.
                String partPath = localPath + ".part";
                FlowStepPresenter.downloadFile(url, partPath);
                // A failed rename counts as a failure even when the download finished.
                if (new File(partPath).renameTo(new File(localPath))) {
                    mainHandler.post(callback::onCached);
                } else {
                    mainHandler.post(callback::onFailed);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mainHandler.post(callback::onFailed);
            }
        });
    }

    public static String getLocalFilePath(Context context, String url) {
        return getFilePath(context, "plotlineMedia", url);
    }

    /**
     * Audio is kept with the other cached media, so the step's player finds it by its URL.
     */
    public static String getAudioFilePath(Context context, String url) {
        return getLocalFilePath(context, url);
    }

    public static String getVideoFilePath(Context context, String url) {
        return getFilePath(context, "plotlineVideos", url);
    }

    /**
     * Story videos have their own folder, which the story download trims.
     */
    public static String getStoryVideoFilePath(Context context, String url) {
        return getFilePath(context, "storyVideos", url);
    }

    /**
     * A file in the given folder of the app's files directory, named by the URL's hash and keeping
     * its extension. Null for an empty URL or a folder that cannot be made.
     */
    public static String getFilePath(Context context, String folder, String url) {
        if (context == null || url == null || url.isEmpty()) return null;
        try {
            File dir = new File(context.getFilesDir(), folder);
            // A folder that neither exists nor can be made gives null.
            if (!dir.exists() && !dir.mkdirs()) return null;

            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The MD5 as 32 hex digits, zero-padded; the positive sign keeps the top bit from
            // giving a minus. The same URL always maps to the same file, which is how a cached
            // copy is found.
            String name = String.format("%032x", new BigInteger(1, digest.digest(url.getBytes("UTF-8"))));

            String path = url;
            int query = path.indexOf('?');
            // The query is dropped before looking for an extension.
            if (query >= 0) path = path.substring(0, query);
            int slash = path.lastIndexOf('/');
            int dot = path.lastIndexOf('.');
            // Kept only when the dot follows the last slash and the extension with its dot is at
            // most 5 characters: ".jpeg" stays, ".mpeg4" is dropped, and "v1.2/file" has none.
            if (dot > slash && path.length() - dot <= 5) {
                name += path.substring(dot);
            }
            return new File(dir, name).getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
