/*
 * Captures a page for a test user in two halves that meet only through the constructor's elements
 * array. The static collectElementPositions and collectViewPositions read the view tree on the
 * main thread, filling one shared JSONArray by recursion while a map from fragment root views to
 * fragment class names carries the fragment id down the tree. The task instance then saves the
 * bitmap on an AsyncTask worker and hands the file path to onPostExecute on the main thread. There
 * the upload and the page registration run in that order, and runComplete ends both the no-file
 * path and the upload reply.
 */
package so.plotline.insights.Tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener;
import so.plotline.insights.Helpers.ButtonStyler;
import so.plotline.insights.Network.PlotlineApiCalls;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;

/**
 * A test user's page capture: saves the screenshot to a file off the main thread, uploads it, then
 * registers the current page with its size, orientation and element positions, and runs the
 * completion. Without a screenshot, or when it can't be saved, only the completion runs.
 */
public class ElementPositionsTask extends AsyncTask<Void, Void, String> {
    /**
     * A fixed name in the cache directory, so each capture overwrites the file of the one before.
     */
    public static final String CAPTURE_FILE_NAME = "plotlinePageCapture.png";

    public Activity activity;
    public Runnable onComplete;
    /**
     * Read again in onPostExecute for the page size, so it must stay set between the background
     * and main-thread steps.
     */
    public Bitmap bitmap;
    public JSONArray elements;

    public ElementPositionsTask(Activity activity, Runnable onComplete, Bitmap bitmap, JSONArray elements) {
        this.activity = activity;
        this.onComplete = onComplete;
        this.bitmap = bitmap;
        this.elements = elements;
    }

    @Override
    public String doInBackground(Void... voids) {
        // Returning null sends onPostExecute straight to runComplete, with no upload or
        // registration.
        if (bitmap == null || activity == null) return null;
        try {
            File file = new File(activity.getCacheDir(), CAPTURE_FILE_NAME);
            FileOutputStream outputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when opening, compressing or writing the file threw.
        return null;
    }

    @Override
    public void onPostExecute(String imgFile) {
        super.onPostExecute(imgFile);
        if (imgFile == null) {
            runComplete();
            return;
        }
        // The page id, size and orientation are read now, on the main thread, and captured for the
        // reply; a 1080 by 2400 pixel bitmap registers as width 1080 and height 2400.
        final String clientPageId = Plotline.getInstance().getCurrentPage();
        final int pageHeight = bitmap.getHeight();
        final int pageWidth = bitmap.getWidth();
        final String pageOrientation = ButtonStyler.getOrientationName();
        // The reply names the stored image, which the page registration points at.
        PlotlineApiCalls.uploadPageImage(clientPageId, imgFile, response -> {
            try {
                // A reply without pageImage still registers the page, with an empty image name.
                String pageImage = response.optString("pageImage", "");
                PlotlineApiCalls.registerPage(pageImage, clientPageId, pageHeight, pageWidth, elements, pageOrientation);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Placed after the catch, so the completion runs even when registerPage throws.
            runComplete();
        });
    }

    /**
     * A null completion is skipped, and an exception from it is printed rather than thrown, so it
     * cannot break the main-thread step or the reply handling that call it.
     */
    public void runComplete() {
        if (onComplete == null) return;
        try {
            onComplete.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the activity's views (and a native dialog fragment's, when one shows) on the main
     * thread and hands the listener one object per named view lying on screen: clientElementId
     * (the name getElementName gives, or a PlotlineWidget's elementId), clientFragmentId (the
     * innermost visible fragment holding it, else ""), isWidget and position (x, y, width, height
     * in screen pixels).
     */
    public static void collectElementPositions(Activity activity, PlotlineScreenshotPositionsCompleteListener listener) {
        // Without an activity the listener is called at once on the calling thread with an empty
        // array.
        if (activity == null) {
            listener.onPositionsReady(new JSONArray());
            return;
        }
        // View reads must happen on the main thread; runOnUiThread runs the block at once when
        // already on it and posts it otherwise, so the listener may be called after this method
        // returns.
        activity.runOnUiThread(() -> {
            JSONArray positions = new JSONArray();
            try {
                // View does not override equals, so the keys are matched by identity to the exact
                // root views of visible fragments.
                Map<View, String> fragmentRoots = new HashMap<>();
                List<Fragment> fragments = ButtonStyler.getOverlappingFragments();
                if (fragments != null) {
                    for (Fragment fragment : fragments) {
                        if (fragment != null && fragment.isVisible() && fragment.getView() != null) {
                            fragmentRoots.put(fragment.getView(), fragment.getClass().getSimpleName());
                        }
                    }
                }
                // The walk starts with an empty fragment id, so views under no fragment root
                // report "".
                collectViewPositions(activity, activity.findViewById(android.R.id.content), "", fragmentRoots, positions);

                DialogFragment dialogFragment = PlotlineInternal.findNativeDialogFragment();
                // A dialog fragment drawn in the activity's own window was already reached through
                // the content view; only one in a separate window is walked, which keeps its views
                // from being listed twice.
                if (dialogFragment != null && dialogFragment.getView() != null
                        && dialogFragment.getView().getRootView() != activity.getWindow().getDecorView()) {
                    collectViewPositions(activity, dialogFragment.getView(), dialogFragment.getClass().getSimpleName(), fragmentRoots, positions);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Called even after an exception, with whatever entries were collected before it.
            listener.onPositionsReady(positions);
        });
    }

    public static void collectViewPositions(Activity activity, View view, String fragmentId, Map<View, String> fragmentRoots, JSONArray positions) {
        // An invisible or gone view prunes its whole subtree, since its children are never
        // visited.
        if (view == null || view.getVisibility() != View.VISIBLE) return;

        // Entering a fragment root switches the id for that subtree: a button named "buy" inside
        // the root view of HomeFragment reports clientFragmentId "HomeFragment".
        String currentFragmentId = fragmentRoots.containsKey(view) ? fragmentRoots.get(view) : fragmentId;
        try {
            String elementId;
            boolean isWidget = view instanceof PlotlineWidget;
            if (isWidget) {
                elementId = ((PlotlineWidget) view).elementId;
            } else {
                elementId = ButtonStyler.getElementName(view);
            }

            // isShown also checks the ancestors; an unnamed or zero-size view gets no entry, but
            // its children are still walked.
            if (elementId != null && !elementId.isEmpty() && view.isShown()
                    && view.getWidth() > 0 && view.getHeight() > 0) {
                RectF rect = DimensionUtils.getViewRect(view);
                if (DimensionUtils.isWithinScreen(activity, rect, null)) {
                    JSONObject element = new JSONObject();
                    element.put("clientElementId", elementId);
                    element.put("clientFragmentId", currentFragmentId);
                    element.put("isWidget", isWidget);

                    JSONObject position = new JSONObject();
                    // The casts truncate toward zero, so a rect left of 12.7 and width of 100.5
                    // become 12 and 100.
                    position.put("x", (int) rect.left);
                    position.put("y", (int) rect.top);
                    position.put("width", (int) rect.width());
                    position.put("height", (int) rect.height());
                    element.put("position", position);

                    positions.put(element);
                }
            }
        } catch (Exception e) {
            // A failure on one view skips only its entry; the walk into its children still runs.
            e.printStackTrace();
        }

        // A widget's own content is the SDK's, not the host's.
        if (view instanceof ViewGroup && !(view instanceof PlotlineWidget)) {
            ViewGroup viewGroup = (ViewGroup) view;
            // Children are visited in index order, so entries come out in tree pre-order, parents
            // before their children.
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                collectViewPositions(activity, viewGroup.getChildAt(i), currentFragmentId, fragmentRoots, positions);
            }
        }
    }
}
