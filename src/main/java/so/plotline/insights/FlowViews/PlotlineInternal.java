/*
 * Holds the process-wide, replaceable callbacks the SDK uses to locate elements on screen and to
 * capture screenshots, reached through the singleton that getInstance creates lazily. The default
 * position callback looks up native views through FlowManager first. When that finds nothing, it
 * falls back to a WebView query through WebViewHelper or to the Compose coordinates Plotline
 * records per page and element id. The default screenshot callback copies the window of a visible
 * native DialogFragment when one is found, and otherwise the activity window. Static helpers
 * search fragment trees for dialogs and read the navigation bar height, and the static setters
 * swap either callback on the singleton.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.FlowManager;
import so.plotline.insights.Helpers.ButtonStyler;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.WebViewHelper;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.ComposeCoordinate;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.ElementPositionsTask;

public class PlotlineInternal {

    public static PlotlineInternal instance = null;

    public static PlotlineInternal getInstance() {
        if (instance == null) {
            instance = new PlotlineInternal();
        }
        return instance;
    }

    /**
     * Default implementation, which setPositionCallback can replace. Only getView returns a result
     * directly; the other methods answer through their listeners.
     */
    public PlotlineViewPositionCallback viewPositionCallback =
            new PlotlineViewPositionCallback() {
                @Override
                public View getView(Activity activity, String clientFragmentId,
                                    String clientElementId, ClientElementSelector clientElementSelector) {
                    return FlowManager.findElementInActivity(activity, clientFragmentId, clientElementId, clientElementSelector);
                }

                @Override
                public void getViewPosition(Activity activity, String clientFragmentId,
                                            String clientElementId, ClientElementSelector clientElementSelector,
                                            PlotlineViewPositionCompleteListener plotlineViewPositionCompleteListener) {
                    // The native view lookup always comes first; the WebView and Compose fallbacks
                    // run only when it returns null.
                    View v = FlowManager.findElementInActivity(activity, clientFragmentId, clientElementId, clientElementSelector);
                    if (v == null) {
                        // When a WebView is available, the Compose coordinates are not consulted
                        // for this lookup.
                        if (WebViewHelper.isWebViewAvailable()) {
                            DebugHelper.log("Search all elements in WebView");
                            WebViewHelper.findElementPosition(clientFragmentId, clientElementId, new WebViewHelper.WebViewCallback() {
                                @Override
                                public void onElements(JSONArray visibleElements) {
                                }

                                @Override
                                public void onElementPosition(RectF pos) {
                                    if (pos == null) {
                                        plotlineViewPositionCompleteListener.onViewReady(null);
                                    } else {
                                        // Offset the position inside the WebView by the WebView's own position
                                        RectF webViewRect = DimensionUtils.getViewRect(WebViewHelper.getInstance().webView);
                                        // Example: an element at (10, 20)-(110, 60) inside a
                                        // WebView whose rect starts at (0, 300) becomes (10,
                                        // 320)-(110, 360). The same rect is passed as both
                                        // ViewPosition arguments.
                                        RectF absolutePos = new RectF(pos.left + webViewRect.left,
                                                pos.top + webViewRect.top,
                                                pos.right + webViewRect.left,
                                                pos.bottom + webViewRect.top);
                                        ViewPosition vp = new ViewPosition(absolutePos, absolutePos);
                                        plotlineViewPositionCompleteListener.onViewReady(vp);
                                    }
                                }

                                @Override
                                public void onElementsPresent(List<ElementSearchObject> elements) {

                                }
                            });
                        } else {
                            // Compose coordinates are keyed by the pair (current page, element
                            // id); the fragment id is checked separately below.
                            if (Plotline.getInstance().getComposeCoordinates().containsKey(new
                                    Pair<>(Plotline.getInstance().getCurrentPage(), clientElementId))) {
                                ComposeCoordinate composeCoordinate = Plotline.getInstance().getComposeCoordinates().get(new
                                        Pair<>(Plotline.getInstance().getCurrentPage(), clientElementId));

                                // The coordinate is used only if it was recorded more than 500 ms
                                // ago and its fragment id matches. Example: a timestamp 200 ms old
                                // fails the check, so the listener gets null.
                                if (composeCoordinate.timestamp < System.currentTimeMillis() - 500 && ButtonStyler.objectEquals(clientFragmentId, composeCoordinate.fragmentId)) {
                                    ViewPosition vp = new ViewPosition(composeCoordinate.rect, composeCoordinate.rect);
                                    plotlineViewPositionCompleteListener.onViewReady(vp);
                                    return;
                                }
                            }

                            plotlineViewPositionCompleteListener.onViewReady(null);
                        }
                    } else {
                        // The visibility check and the listener call run later from the view's
                        // message queue, so this branch never answers before getViewPosition
                        // returns.
                        v.post(() -> {
                            boolean isVisibleToUser = false;
                            try {
                                AccessibilityNodeInfo accessibilityNodeInfo = AccessibilityNodeInfo.obtain();
                                v.onInitializeAccessibilityNodeInfo(accessibilityNodeInfo);
                                // The flag comes from the view's own accessibility state. Any
                                // exception leaves it false, and the listener then gets null.
                                isVisibleToUser = accessibilityNodeInfo.isVisibleToUser();
                                accessibilityNodeInfo.recycle();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (isVisibleToUser) {
                                ViewPosition vp = new ViewPosition(DimensionUtils.getViewBounds(v),
                                        DimensionUtils.getViewRect(v));
                                plotlineViewPositionCompleteListener.onViewReady(vp);
                            } else {
                                plotlineViewPositionCompleteListener.onViewReady(null);
                            }
                        });
                    }
                }

                @Override
                public void areViewsPresent(Activity activity, List<ElementSearchObject>
                        elementSearchObjectList, PlotlineViewsPresenceListener
                                                    plotlineViewsPresenceListener) {
                    List<ElementSearchObject> presentElements = new ArrayList<>();

                    // An empty request is answered at once with an empty list, without querying
                    // the WebView.
                    if (elementSearchObjectList.size() == 0) {
                        plotlineViewsPresenceListener.onViewsPresent(presentElements);
                        return;
                    }

                    for (ElementSearchObject es : elementSearchObjectList) {
                        // Native and Compose checks run synchronously here; WebView matches are
                        // appended afterwards.
                        if (isElementPresent(activity, es.clientFragmentId, es.clientElementId, es.marginFilter, es.clientElementSelector)) {
                            presentElements.add(es);
                        }
                    }

                    if (WebViewHelper.isWebViewAvailable()) {
                        DebugHelper.log("Checking for elements in WebView");
                        // In this branch the listener fires only from this WebView callback, so
                        // the answer waits on the WebView's reply.
                        WebViewHelper.findPresentElements(elementSearchObjectList, new WebViewHelper.WebViewCallback() {
                            @Override
                            public void onElements(JSONArray visibleElements) {

                            }

                            @Override
                            public void onElementPosition(RectF pos) {

                            }

                            @Override
                            public void onElementsPresent(List<ElementSearchObject> webviewObjects) {
                                DebugHelper.log("Found elements in Webview:" + webviewObjects.size());
                                presentElements.addAll(webviewObjects);
                                plotlineViewsPresenceListener.onViewsPresent(presentElements);
                            }
                        });
                    } else {
                        plotlineViewsPresenceListener.onViewsPresent(presentElements);
                    }
                }

                // Returns true for a visible native view with non-zero size that passes the
                // optional margin filter. Without a native view, it returns true only for a
                // Compose coordinate older than 500 ms that lies within the screen and matches the
                // fragment id.
                public boolean isElementPresent(Activity activity, String clientFragmentId, String clientElementId,
                                 JSONArray marginFilter, ClientElementSelector clientElementSelector) {
                    View v = FlowManager.findElementInActivity(activity, clientFragmentId, clientElementId, clientElementSelector);

                    if (v == null) {
                        if (Plotline.getInstance().getComposeCoordinates().containsKey(new Pair<>(Plotline.getInstance().getCurrentPage(),
                                clientElementId))) {
                            ComposeCoordinate composeCoordinate = Plotline.getInstance().getComposeCoordinates().get(new Pair<>(Plotline.getInstance().getCurrentPage(),
                                    clientElementId));
                            // Unlike getViewPosition, this also requires the Compose rect to pass
                            // isWithinScreen with the margin filter.
                            if (composeCoordinate.timestamp < System.currentTimeMillis() - 500 &&
                                    DimensionUtils.isWithinScreen(activity, composeCoordinate.rect, marginFilter) && ButtonStyler.objectEquals(clientFragmentId, composeCoordinate.fragmentId)) {
                                return true;
                            }
                        }
                        return false;
                    }

                    boolean isVisibleToUser = false;
                    boolean isVisible = false;
                    try {
                        AccessibilityNodeInfo accessibilityNodeInfo = AccessibilityNodeInfo.obtain();
                        v.onInitializeAccessibilityNodeInfo(accessibilityNodeInfo);
                        isVisibleToUser = accessibilityNodeInfo.isVisibleToUser();
                        accessibilityNodeInfo.recycle();
                        isVisible = isVisibleToUser;

                        DebugHelper.log("Element Visibility for elementID " + clientElementId + " is " + isVisible);

                        // The margin filter is applied only when one is given and the view is
                        // visible; the rect tested comes from vp.toRect(0, 0).
                        if (isVisibleToUser && marginFilter != null) {
                            ViewPosition vp = new ViewPosition(DimensionUtils.getViewBounds(v),
                                    DimensionUtils.getViewRect(v));
                            boolean isElementInRange = DimensionUtils.isWithinScreen(activity, vp.toRect(
                                    0, 0), marginFilter);
                            if (!isElementInRange) {
                                DebugHelper.log("Element going out of screen with elementID " + clientElementId);
                                return false;
                            }
                        }

                        // A view with zero width or height counts as absent even when
                        // accessibility reports it as visible.
                        if(v.getWidth() == 0 || v.getHeight() == 0) {
                            return false;
                        }
                        return isVisible;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }

                @Override
                public void getAllElements(Activity activity, PlotlineScreenshotPositionsCompleteListener plotlineScreenshotPositionsCompleteListener) {
                    // ElementPositionsTask delivers the native positions asynchronously. The
                    // Compose elements of the current page are then added to the same JSONArray
                    // before the listener is called.
                    ElementPositionsTask.collectElementPositions(activity, positions -> {
                        try {
                            for (Pair<String, String> platformPageElement : Plotline.getInstance().getComposeCoordinates().keySet()) {
                                ComposeCoordinate composeCoordinate = Plotline.getInstance().getComposeCoordinates().get(platformPageElement);
                                // Null coordinates and entries from other pages are skipped, and
                                // no 500 ms age check applies here.
                                if (composeCoordinate != null &&
                                        platformPageElement.first.equals(Plotline.getInstance().getCurrentPage())) {
                                    // Filter out elements that are not on the current screen
                                    if (!DimensionUtils.isWithinScreen(activity, composeCoordinate.rect, null)) {
                                        continue;
                                    }

                                    JSONObject element = new JSONObject();
                                    element.put("clientElementId", platformPageElement.second);
                                    element.put("clientFragmentId", composeCoordinate.fragmentId);
                                    // isWidget is true when the element id is in Plotline's set of
                                    // Compose widgets.
                                    element.put("isWidget", Plotline.getInstance().getComposeWidgets().contains(platformPageElement.second));

                                    JSONObject position = new JSONObject();
                                    // The int casts truncate the float values, so left 12.9
                                    // becomes x 12 and a width of 40.6 becomes 40.
                                    position.put("x", (int) composeCoordinate.rect.left);
                                    position.put("y", (int) composeCoordinate.rect.top);
                                    position.put("width", (int) composeCoordinate.rect.width());
                                    position.put("height", (int) composeCoordinate.rect.height());

                                    element.put("position", position);

                                    positions.put(element);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Runs even if building a Compose entry threw, and then passes on whatever
                        // entries were added before the exception.
                        plotlineScreenshotPositionsCompleteListener.onPositionsReady(positions);
                    });
                }
            };

    /**
     * Default screenshot implementation; each branch calls the bitmap callback exactly once.
     */
    public PlotlineScreenshotCallback screenshotCallback =
            new PlotlineScreenshotCallback() {
                @Override
                public void onScreenshot(Activity activity, PlotlineScreenshotBitmapCallback bitmapCallbackListener) {
                    // Capture the dialog's window instead of the activity's when a native dialog fragment is shown
                    DialogFragment dialogFragment = PlotlineInternal.findNativeDialogFragment();
                    View decorView = activity.getWindow().getDecorView();
                    // rootView is used only by the drawing-cache branch for devices below Android
                    // 8.0.
                    View rootView = decorView.findViewById(android.R.id.content).getRootView();
                    // PixelCopy needs API 26 (Android O), so older devices fall back to the view
                    // drawing cache.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Window currentActivityWindow = activity.getWindow();
                        Window dialogWindow = null;

                        if (dialogFragment != null
                                && dialogFragment.getDialog() != null
                                && dialogFragment.getDialog().getWindow() != null)
                            dialogWindow = dialogFragment.getDialog().getWindow();

                        Window window = dialogWindow != null ? dialogWindow : currentActivityWindow;
                        // The bitmap and copy rect are measured on the root view of the window that
                        // is copied, so a smaller dialog window is not asked for the activity's size.
                        View sourceView = window.getDecorView();
                        // Example: a 1080x1920 decor view gives an ARGB_8888 bitmap of 1080x1920
                        // pixels, about 8.3 MB. A decor view with width or height 0 makes
                        // createBitmap throw.
                        Bitmap bitmap = Bitmap.createBitmap(sourceView.getWidth(), sourceView.getHeight(), Bitmap.Config.ARGB_8888);
                        int[] loc = new int[2];
                        sourceView.getLocationInWindow(loc);
                        // The copy rect is that root view's location in its window, so the captured
                        // region matches its size even when the window has offsets.
                        PixelCopy.request(window, new Rect(loc[0], loc[1], loc[0] + sourceView.getWidth(), loc[1] + sourceView.getHeight()), bitmap, copyResult -> {
                            // Any other PixelCopy result reports null, so the caller never
                            // receives the unfilled bitmap.
                            if (copyResult == PixelCopy.SUCCESS) {
                                bitmapCallbackListener.onBitmap(bitmap);
                            } else {
                                bitmapCallbackListener.onBitmap(null);
                            }
                        }, new Handler(Looper.getMainLooper()));
                    } else {
                        rootView.setDrawingCacheEnabled(true);
                        // This capture is synchronous, so the callback runs before onScreenshot
                        // returns. The bitmap is copied before the cache is disabled, because
                        // disabling the cache discards the cached bitmap.
                        Bitmap bmp = Bitmap.createBitmap(rootView.getDrawingCache());
                        rootView.setDrawingCacheEnabled(false);
                        bitmapCallbackListener.onBitmap(bmp);
                    }
                }
            };

    /**
     * Returns the system navigation_bar_height dimension converted from pixels to dp and truncated
     * to an int. For example, 126 px at density 3.0 gives 42. Returns 0 when the resource is not
     * found.
     */
    public static int getNavigationBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier(
                "navigation_bar_height",
                "dimen", "android");

        if (resourceId > 0) {
            return (int) (resources.getDimensionPixelSize(resourceId) / resources.getDisplayMetrics().density);
        }
        return 0;
    }

    /**
     * Depth-first search for the first visible DialogFragment that has a view, starting at root
     * itself. An invisible or view-less fragment ends its branch, so its children are not
     * searched.
     */
    public static DialogFragment findDialogFragment(Fragment root) {
        if (root == null || !root.isVisible() || root.getView() == null)
            return null;
        if (root instanceof DialogFragment)
            return (DialogFragment) root;

        if (root.getChildFragmentManager() == null) return null;
        for (Fragment child : root.getChildFragmentManager().getFragments()) {
            DialogFragment dialogFragment = findDialogFragment(child);
            if (dialogFragment != null) return dialogFragment;
        }
        return null;
    }

    /**
     * Searches only when the framework is "NATIVE". Returns the first dialog among the current
     * fragments whose view is a ViewGroup; otherwise, or on an exception, which is logged, it
     * returns null.
     */
    public static DialogFragment findNativeDialogFragment() {
        try {
            if (Plotline.getInstance().getFramework() != null &&
                    Plotline.getInstance().getFramework().equals("NATIVE")) {
                for (Fragment f : Plotline.getInstance().getCurrentFragments()) {
                    DialogFragment nativeDialogFragment = findDialogFragment(f);
                    if (nativeDialogFragment != null &&
                            nativeDialogFragment.getView() instanceof ViewGroup) {
                        return nativeDialogFragment;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Static shortcut that replaces the singleton's position callback; later calls to
     * getViewPositionCallback return the new one.
     */
    public static void setPositionCallback(PlotlineViewPositionCallback positionCallback) {
        getInstance().setViewPositionCallback(positionCallback);
    }

    public static void setScreenshotCallback(PlotlineScreenshotCallback screenshotCallback) {
        getInstance().setScreenshotCallback2(screenshotCallback);
    }

    public PlotlineViewPositionCallback getViewPositionCallback() {
        return viewPositionCallback;
    }

    public void setViewPositionCallback(PlotlineViewPositionCallback viewPositionCallback) {
        this.viewPositionCallback = viewPositionCallback;
    }

    public PlotlineScreenshotCallback getScreenshotCallback() {
        return screenshotCallback;
    }

    public void setScreenshotCallback2(PlotlineScreenshotCallback screenshotCallback) {
        this.screenshotCallback = screenshotCallback;
    }

    /**
     * Replaceable through setScreenshotCallback; implementations must call the supplied bitmap
     * callback exactly once per request, with null when no screenshot could be taken.
     */
    public interface PlotlineScreenshotCallback {
        void onScreenshot(Activity activity, PlotlineScreenshotBitmapCallback bitmapCallbackListener);
    }

    public interface PlotlineScreenshotBitmapCallback {
        void onBitmap(Bitmap bitmap);
    }
}
