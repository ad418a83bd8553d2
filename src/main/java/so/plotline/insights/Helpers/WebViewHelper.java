package so.plotline.insights.Helpers;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.Plotline;

/**
 * Finds step targets inside the host app's WebView (Plotline.setWebView). Elements are looked up
 * by their HTML id through JavaScript; positions come back in CSS pixels relative to the WebView
 * and are handed on in screen pixels, still relative to the WebView.
 */
public class WebViewHelper {
    private static WebViewHelper instance;
    public WebView webView;
    /**
     * Starts as an empty reference, which isWebViewAvailable treats as "any activity" until
     * setWebView is called.
     */
    public WeakReference<Activity> webViewActivity = new WeakReference<>(null);
    public boolean webViewEnabled = false;

    public interface WebViewCallback {
        void onElements(JSONArray visibleElements);

        void onElementPosition(RectF pos);

        void onElementsPresent(List<ElementSearchObject> elements);
    }

    public static synchronized WebViewHelper getInstance() {
        if (instance == null) {
            instance = new WebViewHelper();
        }
        return instance;
    }

    /**
     * @param activity the activity holding the WebView; searches run only while it is the
     *                 current activity. Null means any activity.
     */
    public void setWebView(WebView webView, Activity activity) {
        this.webView = webView;
        this.webViewActivity = new WeakReference<>(activity);
        this.webViewEnabled = true;
        // The element search runs as JavaScript inside the page
        webView.getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Disabling also drops the WebView and its activity, so enabling again finds nothing until
     * setWebView is called once more.
     */
    public void setWebViewEnabled(boolean enabled) {
        this.webViewEnabled = enabled;
        if (!enabled) {
            webView = null;
            webViewActivity = new WeakReference<>(null);
        }
    }

    public static boolean isWebViewAvailable() {
        WebViewHelper helper = getInstance();
        // Unavailable when disabled, when no WebView is set, or when the WebView is not attached
        // to a window.
        if (!helper.webViewEnabled || helper.webView == null || !helper.webView.isAttachedToWindow()) {
            return false;
        }
        Activity activity = helper.webViewActivity.get();
        // A reference that was never given an activity, or whose activity was collected, counts as
        // any activity.
        return activity == null || activity == Plotline.getInstance().getResumedActivity();
    }

    /**
     * Hands the position of the element with this id to onElementPosition, or null when it is
     * not in the page or not visible in the WebView's viewport.
     */
    public static void findElementPosition(String clientFragmentId, String clientElementId, WebViewCallback callback) {
        // JSONObject.quote turns the id into a quoted, escaped string literal before it goes into
        // the script.
        String script = "(function(){"
                + "var e=document.getElementById(" + JSONObject.quote(clientElementId) + ");"
                + "if(!e)return null;"
                + "var r=e.getBoundingClientRect();"
                + "if(r.width<=0||r.height<=0||r.bottom<=0||r.right<=0||r.top>=window.innerHeight||r.left>=window.innerWidth)return null;"
                + "return [r.left,r.top,r.right,r.bottom];"
                + "})()";
        evaluate(script, result -> {
            RectF pos = null;
            try {
                // evaluateJavascript reports a JavaScript null as the text "null". A real null
                // comes from evaluate when there is no WebView.
                if (result != null && !result.equals("null")) {
                    JSONArray rect = new JSONArray(result);
                    // Each CSS value goes through dpToPx. For example, left 10 at density 2.5
                    // becomes 25 px.
                    pos = new RectF(DimensionUtils.dpToPx((float) rect.getDouble(0)),
                            DimensionUtils.dpToPx((float) rect.getDouble(1)),
                            DimensionUtils.dpToPx((float) rect.getDouble(2)),
                            DimensionUtils.dpToPx((float) rect.getDouble(3)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Always called: with null on a missing element, a failed parse or no WebView.
            callback.onElementPosition(pos);
        });
    }

    /**
     * Hands the search objects whose element is in the page and visible in the WebView's
     * viewport to onElementsPresent.
     */
    public static void findPresentElements(List<ElementSearchObject> elementSearchObjects, WebViewCallback callback) {
        JSONArray ids = new JSONArray();
        for (ElementSearchObject elementSearchObject : elementSearchObjects) {
            ids.put(elementSearchObject.clientElementId);
        }
        // The ids go in as JSON array text, which is also a valid JavaScript array literal.
        String script = "(function(ids){"
                + "var found=[];"
                + "for(var i=0;i<ids.length;i++){"
                + "var e=document.getElementById(ids[i]);"
                + "if(!e)continue;"
                + "var r=e.getBoundingClientRect();"
                + "if(r.width>0&&r.height>0&&r.bottom>0&&r.right>0&&r.top<window.innerHeight&&r.left<window.innerWidth)found.push(ids[i]);"
                + "}"
                + "return found;"
                + "})(" + ids.toString() + ")";
        evaluate(script, result -> {
            List<ElementSearchObject> present = new ArrayList<>();
            try {
                if (result != null && !result.equals("null")) {
                    JSONArray foundIds = new JSONArray(result);
                    List<String> found = ButtonStyler.toStringList(foundIds);
                    // Matched back by id, so the callers' order is kept and every search object
                    // sharing a found id is included.
                    for (ElementSearchObject elementSearchObject : elementSearchObjects) {
                        if (found.contains(elementSearchObject.clientElementId)) {
                            present.add(elementSearchObject);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Always called: empty when nothing matched or anything failed.
            callback.onElementsPresent(present);
        });
    }

    /**
     * Runs the script in the WebView on the main thread; the result (JSON text, "null" when
     * nothing) arrives on the main thread.
     */
    private static void evaluate(String script, ValueCallback<String> resultCallback) {
        // WebView methods must run on the main thread. The WebView is read only when the post
        // runs, so a disable in between yields a null result.
        new Handler(Looper.getMainLooper()).post(() -> {
            WebView webView = getInstance().webView;
            if (webView == null) {
                resultCallback.onReceiveValue(null);
                return;
            }
            try {
                webView.evaluateJavascript(script, resultCallback);
            } catch (Exception e) {
                e.printStackTrace();
                resultCallback.onReceiveValue(null);
            }
        });
    }
}
