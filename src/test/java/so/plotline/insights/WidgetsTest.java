/*
 * Robolectric tests of PlotlineWidget views added to the host's column and of the story viewer
 * that these widgets and Plotline.showStory open. Each widget gets a callback that appends its
 * [width, height] reports to sizes, and tests wait on that list's length, so report n is
 * sizes.get(n - 1), counted across all widgets. Workspace edits through addStories add two story
 * groups and a STORIES widget, and story actions are read back from flow-action bodies that carry
 * a storyId.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.StubBackend;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.Stories.StoryDialog;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Harness h;
    /**
     * Every size report of every widget in the test, in report order; a copy-on-write list lets
     * waitFor poll it while reports are being added.
     */
    private final List<int[]> sizes = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // shownWidgetIds is static and outlives a test, so it is emptied before each one to keep
        // shown widgets from carrying over.
        PlotlineWidget.shownWidgetIds.clear();
    }

    @After
    public void tearDown() {
        if (h != null) h.stop();
    }

    private PlotlineWidget widget(String elementId) {
        PlotlineWidget w = new PlotlineWidget(h.host, elementId, (width, height) -> sizes.add(new int[]{width, height}));
        h.host.column.addView(w);
        return w;
    }

    private void waitForSize(int count) {
        // Counts reports from all widgets together, so with two widgets the first two reports are
        // not guaranteed to be in widget order.
        Harness.waitFor("onWidgetReady #" + count, () -> sizes.size() >= count);
    }

    /** An image that loads: the placeholder art. */
    private static final String IMAGE = new File("src/main/res/drawable/ic_plotline_logo.png").toURI().toString();

    /** Two story groups, "Deals" (d1, d2) and "News" (n1 of type n1Type, n2), in a STORIES widget on "stories_row". */
    private static void addStories(JSONObject ws, String n1Type) {
        try {
            JSONArray stories = new JSONArray();
            for (String[] s : new String[][]{{"story-deals", "Deals", "d"}, {"story-news", "News", "n"}}) {
                JSONArray slides = new JSONArray();
                for (int i = 1; i <= 2; i++) {
                    String type = (s[2] + i).equals("n1") ? n1Type : "IMAGE";
                    slides.put(new JSONObject().put("slideId", s[2] + i).put("type", type).put("url", type.equals("IMAGE") ? IMAGE : "file:///missing/" + s[2] + i).put("duration", 60000));
                }
                stories.put(new JSONObject().put("id", s[0]).put("title", s[1]).put("thumbnail", "").put("slides", slides));
            }
            ws.put("stories", stories);
            // The STORIES widget lists its groups by id; its padding [1,2,3,4] is checked as top 1
            // and left 4 in the stories test below.
            ws.getJSONArray("widgets").put(new JSONObject().put("widgetId", "widget-stories").put("widgetType", "STORIES")
                    .put("clientElementId", "stories_row").put("stories", new JSONArray().put("story-deals").put("story-news"))
                    .put("style", new JSONObject().put("padding", new JSONArray("[1,2,3,4]"))));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private StoryDialog viewer() {
        return (StoryDialog) h.host.getSupportFragmentManager().findFragmentByTag(StoryDialog.TAG);
    }

    /** The story actions received, as "storyId/slideId/actionType". */
    private List<String> storyActions() {
        List<String> actions = new CopyOnWriteArrayList<>();
        for (JSONObject a : h.backend.received(StubBackend.FLOW_ACTION)) {
            if (a.has("storyId")) actions.add(a.optString("storyId") + "/" + a.optString("slideId") + "/" + a.optString("actionType"));
        }
        return actions;
    }

    @Test
    public void defaultWidgetShowsItsStepAndReportsItsSize() throws Exception {
        h = Harness.start(null).init("user-1");
        widget("home_banner");
        waitForSize(1);
        assertNotNull(h.findText("Your plan: free"));
        assertNotNull(h.findText("See offers"));
        assertTrue(sizes.get(0)[0] > 0 && sizes.get(0)[1] > 0);
        Harness.waitFor("show reported", () -> !h.backend.received(StubBackend.FLOW_ACTION).isEmpty());
        JSONObject show = h.backend.received(StubBackend.FLOW_ACTION).get(0);
        assertEquals("widget-home", show.getString("flowId"));
        assertEquals("step-banner", show.getString("stepId"));
        assertEquals("show", show.getString("actionType"));
        h.click("See offers"); // TRACK_EVENT: the event is tracked and the click reported
        Harness.waitFor("event registered", () -> h.backend.registeredEvents().contains("Offers Opened"));
        Harness.waitFor("click reported", () -> h.backend.received(StubBackend.FLOW_ACTION).size() == 2);
        assertEquals("click", h.backend.received(StubBackend.FLOW_ACTION).get(1).getString("actionType"));

        // No widget is expected for the element nowhere, so this second report in total should be
        // 0 by 0.
        widget("nowhere");
        waitForSize(2);
        assertEquals(0, sizes.get(1)[0]);
        assertEquals(0, sizes.get(1)[1]);
    }

    @Test
    public void widgetTextFollowsTheUsersAttributes() throws Exception {
        h = Harness.start(null).init("user-1");
        widget("home_banner");
        waitForSize(1);
        // The step text shows the plan attribute, so identifying the user with a new value is
        // expected to re-render it.
        Plotline.identify(new JSONObject().put("plan", "gold"));
        Harness.waitFor("text with the new plan", () -> h.findText("Your plan: gold") != null);
    }

    @Test
    public void widgetsMadeBeforeInitReloadWithTheNewConfiguration() throws Exception {
        h = Harness.start(ws -> addStories(ws, "IMAGE"));
        widget("home_banner");
        widget("stories_row");
        waitForSize(2);
        // Before init both widgets report height 0; summing the two avoids depending on which one
        // reported first.
        assertEquals(0, sizes.get(0)[1] + sizes.get(1)[1]);
        h.init("user-1");
        // init makes each widget load again and report a second time, giving reports three and
        // four, both now with positive heights.
        waitForSize(4);
        assertTrue(sizes.get(2)[1] > 0 && sizes.get(3)[1] > 0);
        assertNotNull(h.findText("Your plan: free"));
        assertNotNull(h.findText("News"));
    }

    @Test
    public void clearWidgetDataEmptiesTheStoredWidgets() throws Exception {
        h = Harness.start(null).init("user-1");
        Harness.waitFor("widgets stored", () -> !Plotline.getInstance().getWidgetsData().isEmpty());
        Plotline.clearWidgetData(h.host);
        Harness.waitFor("widgets cleared", () -> Plotline.getInstance().getWidgetsData().isEmpty());
        int[] rows = {-1};
        // rows starts at -1 so an unread count cannot pass as 0; join makes sure the thread has
        // written it before the assert.
        Thread read = new Thread(() -> rows[0] = Plotline.getInstance().getDb().widgetDataDao().getAll().size());
        read.start();
        read.join();
        assertEquals(0, rows[0]);
        widget("home_banner");
        waitForSize(1);
        assertEquals(0, sizes.get(0)[0]);
    }

    @Test
    public void storiesWidgetShowsItsGroupsAndATapOpensTheViewer() throws Exception {
        h = Harness.start(ws -> addStories(ws, "IMAGE")).init("user-1");
        PlotlineWidget w = widget("stories_row");
        waitForSize(1);
        View row = w.getChildAt(0);
        assertTrue(sizes.get(0)[1] > 0);
        // padding is [top, right, bottom, left] in dp
        assertEquals((int) DimensionUtils.dpToPx(1), row.getPaddingTop());
        assertEquals((int) DimensionUtils.dpToPx(4), row.getPaddingLeft());
        assertNotNull(h.findText("Deals"));
        assertNotNull(h.findText("News"));
        h.click("News");
        // Tapping News opens the viewer at that group's first slide, n1, with one progress bar per
        // slide: two.
        Harness.waitFor("viewer", () -> viewer() != null && viewer().currentFragment != null);
        assertEquals("n1", viewer().currentSlide().slideId);
        assertEquals(2, viewer().progressBars.size());
        Harness.waitFor("story show reported", () -> storyActions().contains("story-news/n1/show"));
    }

    /** Waits until exactly these story actions arrived, in any order (requests travel in parallel). */
    private void waitForActions(String... expected) {
        // Equal size plus containsAll: with distinct expected entries this means exactly these
        // actions, none extra, in any order.
        Harness.waitFor("story actions " + Arrays.toString(expected), () -> storyActions().size() == expected.length
                && storyActions().containsAll(Arrays.asList(expected)));
    }

    /** A short tap on the current slide at xFraction of its width. */
    private void tap(float xFraction) {
        // Waits for a laid-out slide; with width 0 every xFraction would tap at x = 0.
        Harness.waitFor("slide laid out", () -> viewer().currentFragment.getView() != null && viewer().currentFragment.getView().getWidth() > 0);
        View v = viewer().currentFragment.getView();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, at y 10: 0.9 taps near the right edge
        // to go forward, 0.1 near the left to go back.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * xFraction, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() * xFraction, 10, 0));
    }

    @Test
    public void showStoryOpensTheGivenSlideAndTapsPageThroughTheStories() throws Exception {
        h = Harness.start(ws -> addStories(ws, "IMAGE")).init("user-1");
        Plotline.showStory(h.host, "story-deals", "d2");
        Harness.waitFor("viewer", () -> viewer() != null && viewer().currentFragment != null);
        assertEquals("d2", viewer().currentSlide().slideId);
        Harness.waitFor("story show reported", () -> storyActions().contains("story-deals/d2/show"));
        assertTrue(h.backend.received(StubBackend.FLOW_ACTION).get(0).getBoolean("isCompleted"));

        tap(0.9f); // on past the story's last slide: the next story
        assertEquals("n1", viewer().currentSlide().slideId);
        tap(0.1f); // back from a story's first slide: the previous story, from its start
        assertEquals("d1", viewer().currentSlide().slideId);
        h.click("\u2715");
        Harness.waitFor("close reported", () -> storyActions().contains("story-deals/d1/close"));
        Harness.waitFor("viewer closed", () -> viewer() == null);
        // Exactly four story actions: the opening show, one show per slide reached by a tap, and
        // the close, with none repeated.
        waitForActions("story-deals/d2/show", "story-news/n1/show", "story-deals/d1/show", "story-deals/d1/close");

        Plotline.showStory(h.host, "story-deals", null); // resumes after the slide last viewed
        Harness.waitFor("viewer again", () -> viewer() != null && viewer().currentFragment != null);
        // d1 was the last slide viewed, so with no slide given the viewer resumes at the next one,
        // d2.
        assertEquals("d2", viewer().currentSlide().slideId);
    }

    @Test
    public void testUserSeesAPlaceholderNamedAfterTheElement() throws Exception {
        h = Harness.start(null);
        widget("home_banner");
        // init comes after the widget exists: for the user qa-user the widget is expected to turn
        // into a placeholder named after its element id.
        h.init("qa-user");
        Harness.waitFor("placeholder", () -> h.findText("Plotline Widget: home_banner") != null);
        Harness.waitFor("placeholder size", () -> !sizes.isEmpty() && sizes.get(sizes.size() - 1)[1] > 0);
    }

    @Test
    public void aVideoSlideThatCannotLoadIsPassedOverAndTheLastSlideEndsTheViewer() throws Exception {
        h = Harness.start(ws -> addStories(ws, "VIDEO")).init("user-1");
        Plotline.showStory(h.host, "story-news", "n1");
        // n1 is a VIDEO whose file is missing, so the viewer is expected to move on to n2 without
        // a tap.
        Harness.waitFor("n2", () -> viewer() != null && "n2".equals(viewer().currentSlide().slideId));
        tap(0.9f);
        Harness.waitFor("viewer closed", () -> viewer() == null);
        waitForActions("story-news/n1/show", "story-news/n2/show");
        Harness.settle(200);
        assertEquals(2, storyActions().size());
    }

    @Test
    public void aVideoSlideNotFoundLeavesNothingInTheCache() throws Exception {
        // A local media server is given a path the test expects it not to find, so the video
        // download fails with a not-found reply.
        HttpServer media = Harness.media();
        String url = Harness.url(media, "missing/n1.mp4");
        h = Harness.start(ws -> {
            addStories(ws, "VIDEO");
            try {
                ws.getJSONArray("stories").getJSONObject(1).getJSONArray("slides").getJSONObject(0).put("url", url);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).init("user-1");
        Plotline.showStory(h.host, "story-news", "n1");
        Harness.waitFor("n2", () -> viewer() != null && "n2".equals(viewer().currentSlide().slideId));
        media.stop(0);
        // The cache path derived from the URL must not exist after the failed download.
        assertFalse(new File(DimensionUtils.getStoryVideoFilePath(h.host, url)).exists());
    }

    @Test
    public void preloadedHeightIsHeldOnlyWhileTheWidgetLoads() throws Exception {
        h = Harness.start(ws -> {
            try {
                ws.put("preloadedHeights", new JSONObject().put("home_banner", 300));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).init("user-1");
        PlotlineWidget w = widget("home_banner");
        // Right after construction, before any report, the widget holds the preloaded 300,
        // converted to pixels, as its minimum height.
        assertEquals((int) DimensionUtils.dpToPx(300), w.getMinimumHeight());
        waitForSize(1);
        // After the first report the minimum height drops back to 0, and the reported height is
        // below 300.
        assertEquals(0, w.getMinimumHeight());
        assertTrue(sizes.get(0)[1] < 300);
    }
}
