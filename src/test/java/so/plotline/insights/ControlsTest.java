/*
 * Covers the SDK's host-facing controls: registerApplication with a track call that passes no
 * activity, colour tokens, the framework and debug switches, redirect listeners, the host WebView
 * as a place to find an anchor, and push's token and notification icon. Most tests reuse Harness
 * and AnchoredStepTest's start, button and waitShown, then assert on shown text, the stub backend,
 * the Plotline log or Robolectric shadows. tearDown clears the WebView and the ColorManager
 * statics before stopping the harness.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import so.plotline.insights.Helpers.ColorManager;
import so.plotline.insights.Models.PlotlineNotificationConfig;

/** The host controls, and push's Huawei token and notification icon. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * Text of the workspace's first flow step, which Checkout Started shows.
     */
    private static final String WELCOME = "Free delivery on your first order";
    private Harness h;

    @After
    public void tearDown() {
        // These controls keep process-wide state that outlives the session.
        Plotline.setWebView(null);
        ColorManager.backgroundColor = ColorManager.buttonTextColor = ColorManager.disabledButtonTextColor = null;
        ColorManager.buttonTextStyles = null;
        if (h != null) h.stop();
    }

    @Test
    public void registeredApplicationTracksActivitiesForTrackWithoutContext() throws Exception {
        // The harness starts with the workspace unchanged and without init, so registration can
        // happen before the host activity exists.
        h = Harness.start(null);
        Application app = Harness.app();
        Plotline.registerApplication(app);
        // The host is built only after registerApplication, and init then gets the application
        // rather than an activity.
        h.host = Robolectric.buildActivity(TestHost.class).setup().get();
        Plotline.init(app, "test-key", "user-1", h.backend.url());
        Harness.waitFor("init", () -> Plotline.getInstance().getInitialized());
        // The resumed activity is the host, which is what lets a track call without an activity
        // show the step.
        assertSame(h.host, Plotline.getInstance().getResumedActivity());
        Plotline.track("Checkout Started");
        Harness.waitFor("flow step", () -> h.findText(WELCOME) != null);
    }

    @Test
    public void colorTokensReachTheStudySheet() throws Exception {
        h = Harness.start(null).init("user-1");
        Plotline.setColor(new JSONObject().put("backgroundColor", "#112233")
                .put("buttonTextColor", "#00FF00").put("disabledButtonTextColor", "#FF0000")
                .put("buttonTextStyles", new JSONObject().put("fontFamily", "serif").put("fontSize", 22)));
        Plotline.track("Order Placed", null, h.host);
        Harness.waitFor("study", () -> h.findText("Next") != null);
        // Next is disabled before an answer, so it uses disabledButtonTextColor at full alpha.
        assertEquals(0xFFFF0000, h.findText("Next").getCurrentTextColor());
        // 22 sp converted to pixels with the host's display metrics, within 0.5 px.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, h.host.getResources().getDisplayMetrics()), h.findText("Next").getTextSize(), 0.5);
        h.click("Easy");
        // Choosing Easy enables Next, which then takes buttonTextColor.
        assertEquals(0xFF00FF00, h.findText("Next").getCurrentTextColor());
        // The sheet's root layout, ll_dialog_layout, has backgroundColor as its background.
        ColorDrawable sheet = (ColorDrawable) h.findText("Next").getRootView().findViewById(R.id.ll_dialog_layout).getBackground();
        assertEquals(0xFF112233, sheet.getColor());
    }

    /**
     * True if any DEBUG entry under the tag Plotline starts with the prefix; ShadowLog keeps the
     * whole test's logs.
     */
    private static boolean logged(String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Plotline")) {
            if (item.type == Log.DEBUG && item.msg.startsWith(prefix)) return true;
        }
        return false;
    }

    @Test
    public void frameworkWidensTheFragmentSearchAndDebugLogsIt() throws Exception {
        // The step also names a fragment, CheckoutFragment, through extra.
        h = AnchoredStepTest.start("TOOLTIP", "buy", new JSONObject().put("clientFragmentId", "CheckoutFragment"));
        AnchoredStepTest.button(h, "Buy", "buy");
        Plotline.trackPage("Home", h.host);
        // 1200 ms pass without the tip and without a search log.
        Harness.settle(1200);
        // Native: only the named fragment is searched, and there is none.
        assertNull(h.findText("Tip TOOLTIP"));
        assertFalse(logged("Finding Element Id"));
        // Once debug is on, the ongoing search logs the element id it looks for.
        Plotline.debug(true);
        Harness.waitFor("search logged", () -> logged("Finding Element Id: buy"));
        // Other frameworks have no native fragments: the whole screen is searched.
        Plotline.setFramework("REACT_NATIVE");
        AnchoredStepTest.waitShown(h, "TOOLTIP");
    }

    @Test
    public void redirectListenersTakeCallbackAndRedirectActions() throws Exception {
        h = Harness.start(ws -> {
            try {
                JSONArray layouts = ws.getJSONArray("flows").getJSONObject(0).getJSONArray("steps").getJSONObject(0)
                        .getJSONObject("layout").getJSONArray("layouts");
                // The first layout, the step text, gets a CALLBACK action with a map target that
                // does not dismiss; the second, Got it, redirects to a URL.
                layouts.getJSONObject(0).put("onAction", new JSONObject().put("effect", "CALLBACK")
                        .put("target", new JSONObject().put("screen", "offers")).put("requireDismiss", false));
                layouts.getJSONObject(1).put("onAction", new JSONObject().put("effect", "REDIRECT").put("target", "https://example.com/offer"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).init("user-1");
        List<Object> told = new CopyOnWriteArrayList<>();
        // One list receives both listeners' values in the order they are called.
        Plotline.setPlotlineRedirectListener(told::add);
        Plotline.setPlotlineRedirectUrlListener(told::add);
        Plotline.track("Checkout Started", null, h.host);
        Harness.waitFor("flow step", () -> h.findText(WELCOME) != null);
        h.click(WELCOME);
        // The CALLBACK target's JSON reaches the listener as a Map.
        assertEquals("offers", ((Map<?, ?>) told.get(0)).get("screen"));
        // With requireDismiss false the step stays on screen.
        assertNotNull(h.findText(WELCOME));
        h.click("Got it");
        assertEquals("https://example.com/offer", told.get(1));
        assertNull("the listener opens the URL, not the SDK", shadowOf(Harness.app()).getNextStartedActivity());
        // The redirect then closes the step.
        Harness.waitFor("step closed", () -> h.findText(WELCOME) == null);
    }

    @Test
    public void anchorIsFoundInsideTheHostWebView() throws Exception {
        h = AnchoredStepTest.start("TOOLTIP", "buy", null);
        WebView web = new WebView(h.host);
        h.host.column.addView(web, new ViewGroup.LayoutParams(300, 400));
        Plotline.setWebView(web, h.host);
        // setWebView turns JavaScript on in the given WebView.
        assertTrue(web.getSettings().getJavaScriptEnabled());
        Plotline.trackPage("Home", h.host);
        // Robolectric's WebView runs no script: each new search script is answered as the page would,
        // the presence search with the element's id and the position search with its rect.
        ShadowWebView page = shadowOf(web);
        // Holds the last callback answered, so each script is answered only once; an array lets
        // the lambda change it.
        Object[] answered = new Object[1];
        Harness.waitFor("tooltip", () -> {
            ValueCallback<String> script = page.getLastEvaluatedJavascriptCallback();
            if (script != null && script != answered[0]) {
                answered[0] = script;
                script.onReceiveValue(page.getLastEvaluatedJavascript().contains("found.push") ? "[\"buy\"]" : "[10,20,110,60]");
            }
            return h.findText("Tip TOOLTIP") != null;
        });
        AnchoredStepTest.waitShown(h, "TOOLTIP");
        // The position search asked the page for the element with id buy.
        assertTrue(page.getLastEvaluatedJavascript().contains("getElementById(\"buy\")"));
    }

    @Test
    public void huaweiTokenIsRegisteredAndTheNotificationUsesTheConfiguredIcon() throws Exception {
        // Clears the static push instance, so this test starts without one.
        PlotlinePush.instance = null;
        h = Harness.start(null).init("user-1");
        Application app = Harness.app();
        PlotlinePush.setHuaweiToken(app, "hms-1");
        String device = Plotline.getInstance().getIdentityManager().getDeviceId();
        // The token is registered for this device under its own push type; no fcm token is stored.
        Harness.waitFor("token", () -> "hms-1".equals(h.backend.pushToken(device, "huawei")));
        assertNull(h.backend.pushToken(device, "fcm"));

        // The config names the small icon that later notifications use.
        PlotlinePush.setPlotlineNotificationMetaData(app, new PlotlineNotificationConfig(android.R.drawable.stat_notify_chat));
        Map<String, String> data = new HashMap<>();
        // A minimal payload: the isPlotline flag, an id and a title.
        data.put("isPlotline", "true");
        data.put("notificationId", "n-1");
        data.put("title", "Sale today");
        PlotlinePush.showNotification(app, data);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Harness.waitFor("posted", () -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The posted notification's small icon is the configured resource.
        assertEquals(android.R.drawable.stat_notify_chat, n.getSmallIcon().getResId());
    }
}
