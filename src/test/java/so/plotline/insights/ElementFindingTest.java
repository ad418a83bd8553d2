/*
 * Tests the element lookup behind anchored steps, both directly and through pages. The direct
 * checks go through FlowManager.findElementInActivity and areViewsPresent of the view-position
 * callback. The page-level checks cover fragments, overlapping fragments, Compose coordinates,
 * searches started by a scroll and repeat triggers. find builds an optional ClientElementSelector
 * and queries the host activity, and present collects the flow ids of the search objects reported
 * present. Each test starts from AnchoredStepTest.start, so the workspace has one TOOLTIP step on
 * page Home anchored to the id that the test names.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.StubBackend;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Models.ClientElementSelector;

/** The rules anchored steps rest on: finding the element, its presence, Compose coordinates, scrolling. */
@RunWith(RobolectricTestRunner.class)
public class ElementFindingTest {
    private Harness h;

    @After
    public void tearDown() {
        if (h != null) h.stop();
    }

    /**
     * A null type means no selector, so only fragmentId and elementId are used; nthParent counts
     * how many levels above the matched view the result is taken.
     */
    private View find(String fragmentId, String elementId, String type, String text, int nthParent) {
        ClientElementSelector selector = null;
        if (type != null) {
            selector = new ClientElementSelector();
            selector.type = type;
            selector.text = text;
            selector.nthParent = nthParent;
        }
        return FlowManager.findElementInActivity(h.host, fragmentId, elementId, selector);
    }

    /**
     * ids is read right after the call, so a flow counts only if the callback has run by the time
     * areViewsPresent returns.
     */
    private List<String> present(ElementSearchObject... objects) {
        List<String> ids = new ArrayList<>();
        PlotlineInternal.getInstance().getViewPositionCallback().areViewsPresent(h.host, Arrays.asList(objects),
                found -> { for (ElementSearchObject o : found) ids.add(o.flowId); });
        return ids;
    }

    /**
     * A search object for flowId on page a:Home and elementId, with an optional margin filter.
     */
    private static ElementSearchObject search(String flowId, String elementId, JSONArray marginFilter) {
        return new ElementSearchObject(flowId, "a:Home", "", elementId, marginFilter, null);
    }

    @Test
    public void elementsAreFoundByTagIdTabContentDescriptionAndSelector() throws Exception {
        h = AnchoredStepTest.start("TOOLTIP", "buy", null);
        Button buy = AnchoredStepTest.button(h, "Buy Now", "buy");
        Button later = AnchoredStepTest.button(h, "Buy Now Later", null);
        LinearLayout row = new LinearLayout(h.host);
        TextView save = new TextView(h.host);
        save.setText("Save");
        // save's resource id has the entry name plotline_scrollview, which is searched for below.
        save.setId(R.id.plotline_scrollview);
        row.addView(save);
        h.host.column.addView(row);
        Button gone = AnchoredStepTest.button(h, "Gone", null);
        gone.setId(R.id.story_image);
        // story_image is on a GONE button, so the lookup by id fails and present does not report
        // it.
        gone.setVisibility(View.GONE);
        TabLayout tabs = new TabLayout(h.host);
        tabs.addTab(tabs.newTab().setText("Cart").setContentDescription("Cart tab"));
        h.host.column.addView(tabs);
        Button help = AnchoredStepTest.button(h, "Help", null);
        help.setContentDescription("Help");
        View empty = new View(h.host);
        empty.setTag("empty");
        // A 0 by 0 view tagged empty: it is found by tag, but is not present because it has no
        // size.
        h.host.column.addView(empty, new ViewGroup.LayoutParams(0, 0));
        // Lets the new views be laid out before they are searched.
        Harness.settle(200);

        assertSame(buy, find("", "buy", null, null, 0));
        // A resource id by its entry name, only while visible.
        assertSame(save, find("", "plotline_scrollview", null, null, 0));
        assertNull(find("", "story_image", null, null, 0));
        // "CD_" + content description finds tab and bottom-navigation items only.
        assertSame(tabs.getTabAt(0).view, find("", "CD_Cart tab", null, null, 0));
        assertNull(find("", "CD_Help", null, null, 0));
        // An id that matches nothing gives null.
        assertNull(find("", "missing", null, null, 0));

        // A valid selector wins over the element id; EQUALS is whole-text and ignores case.
        assertSame(buy, find("", "plotline_scrollview", "EQUALS", "buy now", 0));
        // now occurs in both Buy Now and Buy Now Later; the earlier one in the column is returned.
        assertSame(buy, find("", null, "CONTAINS", "now", 0));
        // The REGEX L.ter$ matches only the text ending in Later.
        assertSame(later, find("", null, "REGEX", "L.ter$", 0));
        // nthParent 1 returns the row that holds save, not save itself.
        assertSame(row, find("", null, "EQUALS", "Save", 1));
        // Whole-text EQUALS: Buy does not match Buy Now.
        assertNull(find("", null, "EQUALS", "Buy", 0));
        // A selector without a type is not valid: the id is used.
        assertSame(save, find("", "plotline_scrollview", "", "Buy Now", 0));

        // Present: shown, with a size, inside the margin filter ([top, right, bottom, left] dp).
        assertEquals(Arrays.asList("shown"), present(search("shown", "buy", null),
                search("belowMargin", "buy", new JSONArray("[400,0,0,0]")),
                search("empty", "empty", null), search("gone", "story_image", null)));
    }

    /**
     * A fragment whose view is a frame holding the button tagged inPage.
     */
    public static class Page extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            Button b = new Button(getContext());
            b.setText("In page");
            b.setTag("inPage");
            FrameLayout frame = new FrameLayout(getContext());
            frame.addView(b);
            return frame;
        }
    }

    /**
     * An empty frame fragment, placed over Page in the same container.
     */
    public static class Cover extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new FrameLayout(getContext());
        }
    }

    @Test
    public void anElementUnderAnotherFragmentIsNotFoundWhenOverlapIsDetected() throws Exception {
        h = AnchoredStepTest.start("TOOLTIP", "inPage", null);
        FrameLayout container = new FrameLayout(h.host);
        // A generated id lets the fragment manager place fragments into this container.
        container.setId(View.generateViewId());
        h.host.column.addView(container, new ViewGroup.LayoutParams(300, 300));
        Cover cover = new Cover();
        h.host.getSupportFragmentManager().beginTransaction()
                .add(container.getId(), new Page()).add(container.getId(), cover).commitNow();
        Harness.settle(200);

        // A fragment id limits the search to that fragment's view.
        assertEquals("In page", ((Button) find("Page", "inPage", null, null, 0)).getText().toString());
        // Cover's view does not contain the button.
        assertNull(find("Cover", "inPage", null, null, 0));
        // With overlap detection on, Page's button counts as covered by Cover.
        Plotline.setShouldDetectOverlappingFragments(true);
        assertNull(find("Page", "inPage", null, null, 0));
        h.host.getSupportFragmentManager().beginTransaction().remove(cover).commitNow();
        Harness.settle(200);
        // Once Cover is removed, Page's button is found again.
        assertEquals("In page", ((Button) find("Page", "inPage", null, null, 0)).getText().toString());
    }

    @Test
    public void composeCoordinatesOfTheCurrentPageAnchorTheStep() throws Exception {
        h = AnchoredStepTest.start("TOOLTIP", "composeBuy", null);
        Plotline.trackPage("Cart", h.host);
        // Reported while the page is Cart.
        Plotline.addComposeCoordinates("composeBuy", new RectF(10, 100, 110, 140));
        Plotline.trackPage("Home", h.host);
        Harness.settle(1500);
        // Coordinates are kept per page: the ones reported on Cart do not count on Home.
        assertNull(h.findText("Tip TOOLTIP"));
        // Reported again, now while the page is Home.
        Plotline.addComposeCoordinates("composeBuy", new RectF(10, 100, 110, 140));
        // Fresh coordinates (under 500 ms old) are not used yet.
        assertTrue(present(search("f", "composeBuy", null)).isEmpty());
        // waitShown waits until these coordinates are old enough to be used.
        AnchoredStepTest.waitShown(h, "TOOLTIP");
        // The tooltip sits below the reported bottom edge, 140.
        assertTrue(DimensionUtils.getViewRect(h.findText("Tip TOOLTIP")).top >= 140);
    }

    @Test
    public void aScrollThatComesToRestSearchesThePage() throws Exception {
        h = AnchoredStepTest.start("TOOLTIP", "buy", null);
        // An hour-long interval keeps the periodic search from running again during the test.
        Plotline.getInstance().setSearchIntervalMillis(3600000);
        Plotline.trackPage("Home", h.host);
        Harness.settle(300);
        // The button appears only after the first search has run.
        AnchoredStepTest.button(h, "Buy", "buy");
        Harness.settle(1500);
        // The periodic search ran before the element was there and not again since.
        assertTrue(h.backend.requests(StubBackend.TRIGGER).isEmpty());
        // notifyScroll starts a fresh search, which finds the button and sends a trigger.
        Plotline.notifyScroll();
        Harness.waitFor("trigger", () -> !h.backend.requests(StubBackend.TRIGGER).isEmpty());
        // The trigger stored the flow's step; the next search after a scroll shows it on its element.
        Harness.settle(300);
        Plotline.notifyScroll();
        AnchoredStepTest.waitShown(h, "TOOLTIP");
    }

    @Test
    public void aFlowTriggersOncePerPageVisitOrAgainWhenItRepeatsAndItsElementReturns() throws Exception {
        // repeatTrigger reaches both the flow and the step through extra.
        h = AnchoredStepTest.start("TOOLTIP", "buy", new org.json.JSONObject().put("repeatTrigger", true));
        Button target = AnchoredStepTest.button(h, "Buy", "buy");
        Plotline.trackPage("Home", h.host);
        AnchoredStepTest.waitShown(h, "TOOLTIP");
        h.click("OK");
        Harness.settle(1500);
        // After the step is closed, 1.5 s pass with still one trigger for this page visit.
        assertEquals(1, h.backend.requests(StubBackend.TRIGGER).size());
        // Hiding the element and showing it again lets a repeating flow trigger a second time.
        target.setVisibility(View.GONE);
        Harness.settle(1500);
        target.setVisibility(View.VISIBLE);
        Harness.waitFor("second trigger", () -> h.backend.requests(StubBackend.TRIGGER).size() == 2);
        Harness.waitFor("shown again", () -> h.findText("Tip TOOLTIP") != null);
    }
}
