/*
 * The tests check that event-triggered flow steps of each full-screen type show, and that their
 * actions do what they should. Each test edits a copy of the stubs workspace, starts the stub
 * backend and host through Harness, inits the SDK for user-1 and tracks "Checkout Started". It
 * then clicks or runs the looper and checks several things: what is on screen, what the clipboard,
 * vibrator and started activities record, and which flow actions, events, triggers and user
 * attributes the stub backend got. Steps are built by copying the example workspace's first step
 * and overwriting its first two layouts.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaMetadataRetriever;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import backend.StubBackend;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FullPageDialog.FlowActivity;
import so.plotline.insights.FlowViews.WebView.WebFlowView;
import so.plotline.insights.Models.Layout;

/** Event-triggered flow steps of every full-screen type, their actions and rules. */
@RunWith(RobolectricTestRunner.class)
public class FlowStepsTest {
    /**
     * Set by trigger and null before it, so tearDown has a backend to stop only after trigger ran.
     */
    private Harness h;

    @After
    public void tearDown() {
        // A test that fails before trigger leaves h null, hence the check.
        if (h != null) h.stop();
    }

    /** A copy of the example step: its type, id, text and button label and action set. */
    private static JSONObject step(JSONObject ws, String type, String id, String text, String button, JSONObject action) throws JSONException {
        // The round trip through toString makes a deep copy, so edits never reach the example step
        // still in ws. The example flow needs at least one step with at least two layouts: the
        // text at index 0 and the button at index 1.
        JSONObject step = new JSONObject(ws.getJSONArray("flows").getJSONObject(0).getJSONArray("steps").getJSONObject(0).toString());
        step.put("stepType", type).put("stepId", id);
        JSONArray layouts = step.getJSONObject("layout").getJSONArray("layouts");
        layouts.getJSONObject(0).put("value", text);
        // The button layout gets both its label and its action, so a click on it reports the label
        // as the action name.
        layouts.getJSONObject(1).put("value", button).put("onAction", action);
        return step;
    }

    /** The step with rounded corners and no background colour to paint them in. */
    private static JSONObject rounded(JSONObject step) throws JSONException {
        // Replaces the whole styles object, so only cornerRadius 16 is left and any colours it
        // held are dropped.
        step.getJSONObject("layout").put("styles", new JSONObject().put("cornerRadius", 16));
        return step;
    }

    private static JSONObject action(String effect, Object target) throws JSONException {
        // With a null target, as the END actions pass, org.json removes the key instead of storing
        // null.
        return new JSONObject().put("effect", effect).put("target", target);
    }

    /** The example flow with these steps; steps after the first show once the previous one closes. */
    private static void steps(JSONObject ws, JSONObject... steps) throws JSONException {
        // Starts at index 1, so the first step keeps the example's trigger events. Later steps get
        // an empty list and show when the one before closes; with three steps, s2 and s3 are
        // emptied.
        for (int i = 1; i < steps.length; i++) steps[i].put("triggerEvents", new JSONArray());
        // Replaces the first flow's steps outright, so none of the example steps stay.
        ws.getJSONArray("flows").getJSONObject(0).put("steps", new JSONArray(steps));
    }

    /** Adds a one-step flow triggered by event; the step waits for that event too. */
    private static JSONArray addFlow(JSONObject ws, String flowId, String event, JSONObject step) throws JSONException {
        // The same array object is shared by the flow and its step, so both wait on the same
        // single event.
        JSONArray events = new JSONArray().put(event);
        // Copied from the first flow, so every other field of the example flow carries over. Note
        // that step.put changes the caller's step object too.
        JSONObject flow = new JSONObject(ws.getJSONArray("flows").getJSONObject(0).toString()).put("flowId", flowId)
                .put("triggerEvents", events).put("steps", new JSONArray().put(step.put("triggerEvents", events)));
        // Returns the flows array so the caller can chain on it, for example setting nextFlowId on
        // the flow at index 0.
        return ws.getJSONArray("flows").put(flow);
    }

    /**
     * Unlike Consumer, this may throw JSONException, so the workspace edits can use org.json calls
     * directly.
     */
    private interface Edit {
        void apply(JSONObject ws) throws JSONException;
    }

    /** Starts with the workspace so edited and tracks the trigger event in the host. */
    private void trigger(Edit edit) throws Exception {
        // The edit runs inside Harness.start on the workspace JSON before the stub backend is
        // built from it.
        h = Harness.start(ws -> {
            try {
                if (edit != null) edit.apply(ws);
            } catch (JSONException e) {
                // Wrapped as unchecked so it can leave the Consumer, which fails the test at
                // start.
                throw new RuntimeException(e);
            }
        }).init("user-1");
        // Tracked only after init has finished; each test's first step waits for this event, and
        // h.host is passed as the activity.
        Plotline.track("Checkout Started", new JSONObject().put("total", 12), h.host);
    }

    private void waitShown(String text) {
        // Harness.findText matches only views that are shown, in the host window or in a showing
        // dialog.
        Harness.waitFor(text + " shown", () -> h.findText(text) != null);
    }

    /** Flow actions received of the type ("show", "click"). */
    private List<JSONObject> flowActions(String type, int atLeast) {
        // Flow actions reach the backend asynchronously, so the wait comes before the list is
        // read. For example, flowActions("show", 2) returns both show actions in the order
        // received.
        Harness.waitFor(atLeast + " " + type + " actions", () -> count(type) >= atLeast);
        List<JSONObject> all = h.backend.received(StubBackend.FLOW_ACTION);
        // optString gives "" for a missing actionType, so such entries are always removed.
        all.removeIf(a -> !type.equals(a.optString("actionType")));
        return all;
    }

    /**
     * Counts without waiting, which lets a test assert that a number stays at zero.
     */
    private int count(String type) {
        int n = 0;
        for (JSONObject a : h.backend.received(StubBackend.FLOW_ACTION)) if (type.equals(a.optString("actionType"))) n++;
        return n;
    }

    @Test
    public void bottomSheetEndsTheFlowAndStoresItsNextFlow() throws Exception {
        trigger(ws -> {
            // The appended flow is at index 1; nextFlowId on the first flow, at index 0, points to
            // it.
            addFlow(ws, "flow-next", "Order Shipped", step(ws, "BOTTOMSHEET", "n1", "Track your order", "OK", action("END", null)))
                    .getJSONObject(0).put("nextFlowId", "flow-next");
        });
        waitShown("Free delivery on your first order");
        JSONObject shown = flowActions("show", 1).get(0);
        assertEquals("flow-welcome", shown.getString("flowId"));
        assertEquals("step-welcome", shown.getString("stepId"));
        h.click("Got it");
        JSONObject click = flowActions("click", 1).get(0);
        assertEquals("step-welcome", click.getString("stepId"));
        assertEquals("Got it", click.getString("action"));
        // A one-step flow, so clicking its only step completes it.
        assertTrue(click.getBoolean("isCompleted"));
        Harness.waitFor("sheet closed", () -> h.findText("Got it") == null);
        assertFalse(Plotline.getInstance().getStudyShown());
        // The reply to the flow action carries the next flow, which its own event then shows.
        Harness.waitFor("next flow stored", () -> Plotline.getInstance().getFlowStore().getFlow("flow-next") != null);
        // No properties; this event alone should show the stored next flow.
        Plotline.track("Order Shipped", null, h.host);
        waitShown("Track your order");
    }

    @Test
    public void floaterVibratesAndTracksAnEvent() throws Exception {
        trigger(ws -> {
            // Haptics with a pattern of 0 and 40 and repeat on, so the vibrator is still running
            // when checked.
            steps(ws, step(ws, "FLOATER", "s1", "Need help?", "Chat", action("TRACK_EVENT", new JSONObject().put("eventName", "Chat Opened")))
                    .put("hapticSettings", new JSONObject().put("enabled", true).put("pattern", new JSONArray().put(0).put(40)).put("repeat", true)));
        });
        waitShown("Need help?");
        Vibrator vibrator = (Vibrator) Harness.app().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue("the step's haptics play while it shows", shadowOf(vibrator).isVibrating());
        h.click("Chat");
        // The click stops the step's haptics.
        assertFalse(shadowOf(vibrator).isVibrating());
        Harness.waitFor("event registered", () -> h.backend.registeredEvents().contains("Chat Opened"));
        assertEquals("Chat", flowActions("click", 1).get(0).getString("action"));
        Harness.waitFor("floater closed", () -> h.findText("Need help?") == null);
    }

    @Test
    public void modalCopiesTextAndAdvancesToTheSecondStep() throws Exception {
        trigger(ws -> {
            // The second step has empty trigger events (see steps), so it follows as soon as the
            // first closes.
            steps(ws, step(ws, "MODAL", "s1", "Your code", "Copy", action("COPY_TEXT", new JSONObject().put("copyText", "SAVE10").put("copyToast", "Copied"))),
                    step(ws, "MODAL", "s2", "Step two", "Done", action("END", null)));
        });
        waitShown("Your code");
        h.click("Copy");
        waitShown("Step two");
        ClipboardManager cm = (ClipboardManager) Harness.app().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copyText value ends up as the first item of the primary clip.
        assertEquals("SAVE10", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertNull(h.findText("Your code"));
        List<JSONObject> shows = flowActions("show", 2);
        assertEquals("s2", shows.get(1).getString("stepId"));
        assertTrue("last step shown completes the flow", shows.get(1).getBoolean("isCompleted"));
        // Clicking s1 does not complete the flow, because s2 is still to come; only the show of
        // the last step is marked completed.
        assertFalse(flowActions("click", 1).get(0).getBoolean("isCompleted"));
    }

    @Test
    public void fullPageModalIdentifiesTheUser() throws Exception {
        trigger(ws -> {
            steps(ws, rounded(step(ws, "FULLPAGEMODAL", "s1", "Pick a plan", "Gold", action("IDENTIFY_USER", new JSONObject().put("plan", "gold")))));
        });
        waitShown("Pick a plan");
        h.click("Gold");
        // Calls userAttributes twice because it is null until the attributes arrive.
        Harness.waitFor("attribute sent", () -> h.backend.userAttributes("user-1") != null
                && "gold".equals(h.backend.userAttributes("user-1").optString("plan")));
        assertEquals("s1", flowActions("click", 1).get(0).getString("stepId"));
        Harness.waitFor("page closed", () -> h.findText("Pick a plan") == null);
    }

    @Test
    public void activityStepEndsAndFinishes() throws Exception {
        trigger(ws -> {
            steps(ws, rounded(step(ws, "ACTIVITY", "s1", "Welcome aboard", "Start", action("END", null))));
        });
        // A one-element array so the lambda can store the intent it finds.
        Intent[] started = new Intent[1];
        Harness.waitFor("activity started", () -> (started[0] = shadowOf(Harness.app()).getNextStartedActivity()) != null);
        assertEquals(FlowActivity.class.getName(), started[0].getComponent().getClassName());
        // Two activities are built from the same intent, as a repeated launch would do.
        ActivityController<FlowActivity> first = Robolectric.buildActivity(FlowActivity.class, started[0]).setup();
        FlowActivity activity = Robolectric.buildActivity(FlowActivity.class, started[0]).setup().get();
        // The second instance finishes the first, whose later destroy leaves the second in place.
        assertTrue(first.get().isFinishing());
        first.destroy();
        // The first instance's destroy does not clear the showing flag that the second one holds.
        assertTrue(FlowActivity.isShowing());
        assertNotNull(Harness.findText(activity.getWindow().getDecorView(), "Welcome aboard"));
        // The text view may have no listener itself; clickable climbs to the ancestor that has
        // one.
        clickable(Harness.findText(activity.getWindow().getDecorView(), "Start")).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(flowActions("click", 1).get(0).getBoolean("isCompleted"));
        assertEquals("s1", flowActions("show", 1).get(0).getString("stepId"));
    }

    @Test
    public void pipVideoRedirectsOnTapAndCloses() throws Exception {
        trigger(ws -> {
            // "unused" text and button; layout 0 is turned into the video that carries the
            // redirect.
            JSONObject step = step(ws, "PIPVIDEO", "s1", "unused", "unused", action("END", null));
            JSONObject video = step.getJSONObject("layout").getJSONArray("layouts").getJSONObject(0);
            video.put("layoutType", "VIDEO").put("value", "http://127.0.0.1:1/clip.mp4")
                    .put("onAction", action("REDIRECT", "https://example.com/offer"));
            steps(ws, step);
        });
        // The PIP step is found by its close mark's text.
        waitShown("\u2715");
        ((android.view.ViewGroup) h.findText("\u2715").getParent()).getChildAt(0).performClick(); // the video
        Intent redirect = shadowOf(Harness.app()).getNextStartedActivity();
        assertEquals("https://example.com/offer", redirect.getDataString());
        // For a video, the click action reports the video URL as its action.
        assertEquals("http://127.0.0.1:1/clip.mp4", flowActions("click", 1).get(0).getString("action"));
        Harness.waitFor("pip closed", () -> h.findText("\u2715") == null);
    }

    @Test
    public void dismissAfterClosesTheStepAndItsStaleButtonIsIgnored() throws Exception {
        trigger(ws -> {
            // s1 closes itself after dismissAfter 300; s2 then follows because of its empty
            // trigger events.
            steps(ws, step(ws, "BOTTOMSHEET", "s1", "Limited offer", "Claim", action("END", null)).put("dismissAfter", 300),
                    step(ws, "BOTTOMSHEET", "s2", "After the offer", "Close", action("END", null)));
        });
        waitShown("After the offer");
        assertNull(h.findText("Limited offer"));
        assertEquals("s1", flowActions("show", 1).get(0).getString("stepId"));
        // Counted at once, not awaited, since no click may ever arrive.
        assertEquals("an automatic dismissal reports no click", 0, count("click"));
        // Dialog 0 still holds the closed s1 views; find, unlike findText, ignores visibility.
        View staleButton = clickable(find(ShadowDialog.getShownDialogs().get(0).getWindow().getDecorView(), TextView.class, "Claim"));
        staleButton.performClick();
        // Gives the stale click 300 ms to have any effect before the checks.
        Harness.settle(300);
        assertEquals(0, count("click"));
        assertNotNull(h.findText("After the offer"));
        // The stale click neither moves nor ends the flow, so the current step stays s2.
        assertEquals("s2", FlowManager.getCurrentStepId());
    }

    @Test
    public void skipJumpsToTheTargetStep() throws Exception {
        trigger(ws -> {
            // The SKIP target is the stepId of the step to jump to, so s2 is passed over.
            steps(ws, step(ws, "MODAL", "s1", "Question one", "Skip ahead", action("SKIP", "s3")),
                    step(ws, "MODAL", "s2", "Question two", "Next", action("END", null)),
                    step(ws, "MODAL", "s3", "Last question", "Finish", action("END", null)));
        });
        waitShown("Question one");
        h.click("Skip ahead");
        waitShown("Last question");
        List<JSONObject> shows = flowActions("show", 2);
        assertEquals("s3", shows.get(1).getString("stepId"));
        // Exactly two shows: s1 and s3, with s2 never shown.
        assertEquals(2, shows.size());
    }

    @Test
    public void launchCampaignTriggersTheNamedFlow() throws Exception {
        trigger(ws -> {
            steps(ws, step(ws, "BOTTOMSHEET", "s1", "See our promo", "Open promo", action("LAUNCH_CAMPAIGN", new JSONObject().put("flowId", "flow-promo"))));
            // flow-promo gets its own event, which this test never tracks, so only the
            // LAUNCH_CAMPAIGN action can show it.
            addFlow(ws, "flow-promo", "Promo Requested", step(ws, "MODAL", "p1", "Promo: 20% off", "Thanks", action("END", null)));
        });
        waitShown("See our promo");
        h.click("Open promo");
        waitShown("Promo: 20% off");
        List<JSONObject> triggers = h.backend.received(StubBackend.TRIGGER);
        // The last trigger request sent names the launched flow first.
        assertEquals("flow-promo", triggers.get(triggers.size() - 1).getJSONArray("flowIds").getString(0));
        assertEquals("flow-promo", flowActions("show", 2).get(1).getString("flowId"));
    }

    @Test
    public void webContentStepRunsItsBridgeAction() throws Exception {
        trigger(ws -> {
            JSONObject step = step(ws, "BOTTOMSHEET", "s1", "Terms", "unused", action("END", null));
            // Layout 1, the button, becomes a preloaded web view with inline HTML, so no button is
            // shown.
            step.getJSONObject("layout").getJSONArray("layouts").getJSONObject(1).put("layoutType", "WEBVIEW")
                    .put("value", "<html><body>Terms page</body></html>")
                    .put("preloadWebview", true);
            steps(ws, step);
        });
        // The step waits for its preloaded page; Robolectric's WebView loads nothing, so the test reports it finished.
        WebFlowView[] preloaded = new WebFlowView[1];
        // Reads child 1, which matches the layout edited above.
        Harness.waitFor("page preloading", () -> !Plotline.getInstance().getFlowStore().steps.isEmpty()
                && (preloaded[0] = Plotline.getInstance().getFlowStore().steps.get(0).layout.children.get(1).preloadedWebView) != null);
        // Until the page reports finished, the step stays hidden.
        assertNull(h.findText("Terms"));
        shadowOf(preloaded[0]).getWebViewClient().onPageFinished(preloaded[0], null);
        shadowOf(preloaded[0]).getWebViewClient().onPageFinished(preloaded[0], null); // after a redirect
        waitShown("Terms");
        WebFlowView web = find(h.findText("Terms").getRootView(), WebFlowView.class, null);
        // The step shows the preloaded instance itself and does not build a new web view.
        assertSame(preloaded[0], web);
        Object bridge = shadowOf(web).getJavascriptInterface("Plotline");
        // What the page's script calls as Plotline.onClick(action, effect, target, platform, requireDismiss, isDismissed)
        ((WebFlowView.JsBridge) bridge).onClick("Accept", "TRACK_EVENT", "{\"eventName\":\"Terms Accepted\"}", "ANDROID", true, false);
        // The TRACK_EVENT target string is parsed as JSON for eventName.
        Harness.waitFor("event registered", () -> h.backend.registeredEvents().contains("Terms Accepted"));
        assertEquals("Accept", flowActions("click", 1).get(0).getString("action"));
        Harness.waitFor("web step closed", () -> h.findText("Terms") == null);
        // Two onPageFinished calls still lead to a single show.
        assertEquals(1, count("show"));
        // A full-screen video gives the host back the orientation it had.
        h.host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Enters full screen with a plain view and a callback that does nothing.
        web.chromeClient.onShowCustomView(new View(h.host), () -> { });
        web.chromeClient.onHideCustomView();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, h.host.getRequestedOrientation());
    }

    @Test
    public void everyVideoOfAStepIsMeasuredBeforeItShows() throws Exception {
        // Every path without "missing" is served four bytes, so both video downloads succeed.
        HttpServer media = Harness.media();
        String[] urls = {Harness.url(media, "a.mp4"), Harness.url(media, "b.mp4")};
        for (String url : urls) {
            // Metadata of 300 by 200 is keyed by the local path the SDK uses for each URL, and is
            // registered before the flow triggers.
            String path = DimensionUtils.getVideoFilePath(Harness.app(), url);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "300");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "200");
        }
        trigger(ws -> {
            JSONObject step = step(ws, "BOTTOMSHEET", "s1", "Two clips", "OK", action("END", null));
            JSONObject video = step.getJSONObject("layout").getJSONArray("layouts").getJSONObject(0);
            for (String url : urls) {
                // Each copy of layout 0 is appended after the text and button, so the videos sit
                // at indices 2 and 3.
                step.getJSONObject("layout").getJSONArray("layouts").put(new JSONObject(video.toString()).put("layoutType", "VIDEO").put("value", url));
            }
            steps(ws, step);
        });
        waitShown("Two clips");
        // Stopped only after the step shows, because measuring needs the files.
        media.stop(0);
        List<Layout> layouts = Plotline.getInstance().getFlowStore().steps.get(0).layout.children;
        // Indices 2 and 3 are the two appended videos.
        for (int i = 2; i < 4; i++) {
            assertEquals(300, layouts.get(i).videoSettings.width);
            assertFalse(layouts.get(i).videoSettings.needsScaling);
        }
    }

    /** The first view of the type (a TextView showing text, when text is given), shown or not. */
    private static <T extends View> T find(View v, Class<T> type, String text) {
        // The TextView cast happens only when text is given. The walk is depth first with the view
        // before its children, so the outermost, earliest match wins.
        if (type.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText()))) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        // Null when nothing in the subtree matches.
        return null;
    }

    /**
     * Returns the view or its nearest ancestor with a click listener, or null, whereas
     * Harness.click fails the test in that case.
     */
    private static View clickable(View v) {
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v;
    }
}
