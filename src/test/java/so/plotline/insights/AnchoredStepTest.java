/*
 * Drives one anchored step of each type end to end under Robolectric. start rewrites the stub
 * workspace so that its single flow and step fire on page Home and point at an element. A test
 * then adds a tagged button to the host's column, calls Plotline.trackPage and waits until the
 * step's text is on screen and the stub backend has received a show action. Each test then checks
 * the step's position against the button's screen rect, and checks how the step ends. The static
 * helpers start, button, actions and waitShown are also used by ControlsTest and
 * ElementFindingTest.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

import backend.StubBackend;
import so.plotline.insights.FlowViews.BadgeView.BadgeView;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkBuilder;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.TooltipViews.TooltipView;

/** Anchored steps and page tracking: one test per anchored step type, from trackPage to the action. */
@RunWith(RobolectricTestRunner.class)
public class AnchoredStepTest {
    /**
     * Set through showOn so that tearDown can stop it; it stays null if a test fails before a
     * harness is started.
     */
    private Harness h;

    @After
    public void tearDown() {
        if (h != null) h.stop();
    }

    /** The workspace's flow becomes a one-step flow of type, anchored to elementId on page Home; extra goes into both. */
    static Harness start(String type, String elementId, JSONObject extra) throws Exception {
        // The callback edits the workspace JSON before the harness starts; JSON calls throw
        // checked exceptions, so they are rethrown as RuntimeException.
        Harness h = Harness.start(ws -> {
            try {
                JSONObject flow = ws.getJSONArray("flows").getJSONObject(0);
                JSONObject step = flow.getJSONArray("steps").getJSONObject(0);
                // The same trigger event a:Home, anchor id and extra keys are written to both the
                // flow and its first step.
                for (JSONObject o : new JSONObject[]{flow, step}) {
                    // A null elementId is stored as JSONObject.NULL, so the key exists with a JSON
                    // null instead of being dropped, as put(key, null) would do.
                    o.put("triggerEvents", new JSONArray().put("a:Home"))
                            .put("clientElementId", elementId == null ? JSONObject.NULL : elementId);
                    // With extra null the loop starts with a null iterator and adds nothing;
                    // otherwise each key of extra, such as isSticky or repeatTrigger, overwrites
                    // any field of the same name.
                    for (java.util.Iterator<String> k = extra == null ? null : extra.keys(); k != null && k.hasNext(); ) {
                        String key = k.next();
                        o.put(key, extra.get(key));
                    }
                }
                // Only the step gets the type under test, and its backdrop is switched off for
                // every type.
                step.put("stepType", type).put("showBackdrop", false);
                JSONArray layouts = step.getJSONObject("layout").getJSONArray("layouts");
                // The first layout's text becomes "Tip " plus the type, the string that every test
                // searches for; the second becomes the OK button that assertClickReported taps.
                layouts.getJSONObject(0).put("value", "Tip " + type);
                layouts.getJSONObject(1).put("value", "OK");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Robolectric leaves the host's window reported as not visible to the app (View.GONE),
        // so no view would count as visible to the user.
        ReflectionHelpers.callInstanceMethod(h.host.getWindow().getDecorView().getViewRootImpl(),
                "dispatchAppVisibility", ClassParameter.from(boolean.class, true));
        // init for user-1 runs last, after the window has been made visible.
        return h.init("user-1");
    }

    /**
     * Adds a 200 by 60 px button to the host's column; its tag is what an element id such as buy
     * matches.
     */
    static Button button(Harness h, String text, String tag) {
        Button b = new Button(h.host);
        b.setText(text);
        b.setTag(tag);
        h.host.column.addView(b, new ViewGroup.LayoutParams(200, 60));
        return b;
    }

    /**
     * Keeps, in arrival order, each flow-action body from the stub backend whose actionType equals
     * the one asked for.
     */
    static List<JSONObject> actions(Harness h, String actionType) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : h.backend.received(StubBackend.FLOW_ACTION)) {
            if (actionType.equals(a.optString("actionType"))) out.add(a);
        }
        return out;
    }

    /**
     * Waits for both the tip text on screen and a reported show action, then checks that the first
     * show names step-welcome.
     */
    static void waitShown(Harness h, String type) {
        Harness.waitFor(type + " shown", () -> h.findText("Tip " + type) != null && !actions(h, "show").isEmpty());
        assertEquals("step-welcome", actions(h, "show").get(0).optString("stepId"));
    }

    /** Shows the step of type anchored to a button tagged buy on page Home; returns the button's screen rect. */
    private RectF showOn(String type, JSONObject extra) throws Exception {
        // When extra carries a clientElementSelector, the element id is left null, so the step can
        // only be anchored through the selector.
        h = start(type, extra != null && extra.has("clientElementSelector") ? null : "buy", extra);
        Button target = button(h, "Buy", "buy");
        // The button is added before trackPage, so it is already in the column when the page is
        // tracked.
        Plotline.trackPage("Home", h.host);
        waitShown(h, type);
        // The rect is in screen coordinates, the same frame the tests use for the shown views.
        return DimensionUtils.getViewRect(target);
    }

    /**
     * Only direct children of the decor view are checked, not deeper descendants.
     */
    private <T> T onDecor(Class<T> type) {
        ViewGroup decor = (ViewGroup) h.host.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (type.isInstance(decor.getChildAt(i))) return type.cast(decor.getChildAt(i));
        }
        return null;
    }

    private void clickClose() {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches content descriptions that contain close, ignoring case; the
        // first match is clicked, and get(0) throws if the step has no close view.
        h.host.getWindow().getDecorView().findViewsWithText(found, "close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        // Gives the dismissal 100 ms to run before the caller checks for it.
        Harness.settle(100);
    }

    private RectF textRect(String text) {
        return DimensionUtils.getViewRect(h.findText(text));
    }

    /**
     * Taps OK, then checks that the click action belongs to flow-welcome and is marked completed,
     * that the tip text is gone and that no study is reported as shown.
     */
    private void assertClickReported(String text) {
        h.click("OK");
        Harness.waitFor("click reported", () -> !actions(h, "click").isEmpty());
        JSONObject click = actions(h, "click").get(0);
        assertEquals("flow-welcome", click.optString("flowId"));
        assertTrue(click.optBoolean("isCompleted"));
        assertNull(h.findText(text));
        assertFalse(Plotline.getInstance().getStudyShown());
    }

    @Test
    public void tooltipShowsBelowItsTargetAndReportsItsButton() throws Exception {
        RectF target = showOn("TOOLTIP", null);
        // The workspace step's position is BOTTOM.
        assertTrue(textRect("Tip TOOLTIP").top >= target.bottom);
        assertClickReported("Tip TOOLTIP");
    }

    @Test
    public void spotlightLeavesItsTargetUncoveredAndABackdropTapDismissesIt() throws Exception {
        RectF target = showOn("SPOTLIGHT", null);
        TooltipView view = onDecor(TooltipView.class);
        // holeRect, the spotlight's cut-out, must equal the button's screen rect exactly.
        assertEquals(target, view.holeRect);
        long now = SystemClock.uptimeMillis();
        // A touch on the target passes through; one elsewhere on the backdrop dismisses the step.
        assertFalse(view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, target.centerX(), target.centerY(), 0)));
        // A point 300 px below the target's bottom lies outside the hole; a return of true means
        // the backdrop took the tap.
        assertTrue(view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, target.centerX(), target.bottom + 300, 0)));
        Harness.settle(100);
        assertNull(h.findText("Tip SPOTLIGHT"));
        assertFalse(Plotline.getInstance().getStudyShown());
        // Dismissing through the backdrop reports no click action, unlike tapping OK.
        assertTrue(actions(h, "click").isEmpty());
    }

    @Test
    public void bannerSpansTheWidthAndItsCloseButtonDismissesIt() throws Exception {
        showOn("BANNER", null);
        TooltipView view = onDecor(TooltipView.class);
        // The bubble is as wide as the decor view, that is, the whole window.
        assertEquals(h.host.getWindow().getDecorView().getWidth(), view.bubble.getWidth());
        clickClose();
        // Close removes the TooltipView from the decor view rather than only hiding it.
        assertNull(onDecor(TooltipView.class));
        assertNull(h.findText("Tip BANNER"));
    }

    @Test
    public void badgeSitsOnItsTargetsCornerAndReportsItsButton() throws Exception {
        RectF target = showOn("BADGE", null);
        RectF badge = DimensionUtils.getViewRect(onDecor(BadgeView.class).badge);
        // Centred on the bottom right corner (position BOTTOM).
        assertEquals(target.right, badge.centerX(), 1);
        // A 1 px tolerance covers rounding of the badge's centre.
        assertEquals(target.bottom, badge.centerY(), 1);
        assertClickReported("Tip BADGE");
    }

    @Test
    public void coachmarkCirclesItsTargetAndItsCloseButtonDismissesIt() throws Exception {
        RectF target = showOn("COACHMARK", null);
        CoachmarkView view = onDecor(CoachmarkView.class);
        // circleX and circleY, the circle's centre, match the target's centre within 1 px.
        assertEquals(target.centerX(), view.circleX, 1);
        assertEquals(target.centerY(), view.circleY, 1);
        // Its title (the step's first text) sits below the circle.
        assertTrue(textRect("Tip COACHMARK").top >= view.circleY + view.circleRadius - 1);
        clickClose();
        assertNull(onDecor(CoachmarkView.class));
        assertFalse(Plotline.getInstance().getStudyShown());
        // A builder given no step keeps its defaults.
        assertEquals("", CoachmarkBuilder.create(new Rect(), "", "").applyFlowStep(null, h.host).title);
    }

    @Test
    public void aStickyTooltipFollowsItsTargetAndHidesWithIt() throws Exception {
        // isSticky reaches both the flow and the step through extra.
        showOn("TOOLTIP", new JSONObject().put("isSticky", true));
        View target = h.host.column.findViewWithTag("buy");
        // Translation moves the button 150 px down on screen without a layout pass; 200 ms later
        // the tooltip must still sit below the button's new bottom.
        target.setTranslationY(150);
        Harness.settle(200);
        assertTrue(textRect("Tip TOOLTIP").top >= DimensionUtils.getViewRect(target).bottom);
        // Hiding the target leaves the TooltipView attached but INVISIBLE, which is why onDecor
        // still finds it.
        target.setVisibility(View.INVISIBLE);
        Harness.settle(200);
        assertEquals(View.INVISIBLE, onDecor(TooltipView.class).getVisibility());
    }

    @Test
    public void changingThePageDismissesTheStepAndStopsTheSearch() throws Exception {
        // Anchored by a selector rather than an element id.
        showOn("TOOLTIP", new JSONObject().put("clientElementSelector", new JSONObject().put("type", "EQUALS").put("text", "Buy")));
        // The search task running for Home is captured before the page changes.
        Object homeSearch = Plotline.getInstance().getElementSearchTask();
        Plotline.trackPage("Cart", h.host);
        Harness.settle(200);
        assertNull(h.findText("Tip TOOLTIP"));
        assertFalse(Plotline.getInstance().getStudyShown());
        // Cart must have a different search task, and the Home task must be cancelled.
        assertTrue(Plotline.getInstance().getElementSearchTask() != homeSearch
                && ((so.plotline.insights.Tasks.ElementSearchTask) homeSearch).isCancelled());
    }
}
