/*
 * Tests of the Plotline session lifecycle against the stub backend. Init applies the workspace
 * (events, flows, studies, journeys, limits) and runs init callbacks. A failed init reports the
 * error, and the saved reply is sent back on the next init. Events and attributes from before init
 * are replayed after it. Tracking reaches triggers and shows flows; identify stores and sends
 * attributes and informs monitors; logout clears the user; disabling hides content. Helpers read
 * the Room database on a separate thread, since Room refuses main-thread queries.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import backend.StubBackend;
import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.Database.NotificationIdStore;
import so.plotline.insights.Database.UserAttribute;
import so.plotline.insights.Listeners.InitCallback;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * The step text of flow-welcome; finding or not finding it on screen tells whether the flow is
     * showing.
     */
    private static final String WELCOME = "Free delivery on your first order";
    private Harness h;

    @After
    public void tearDown() {
        if (h != null) h.stop();
    }

    /** Reads the local database off the main thread, as Room requires. */
    static <T> T db(Callable<T> query) {
        // The task runs on a new thread, and get blocks without a timeout until the result or the
        // failure is ready.
        FutureTask<T> task = new FutureTask<>(query);
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            // Checked and execution exceptions are rethrown unchecked, so calls from lambdas need
            // not declare them.
            throw new RuntimeException(e);
        }
    }

    static String stored(String key) {
        List<UserAttribute> rows = db(() -> Plotline.getInstance().getDb().userAttributeDao().getAttributes(Arrays.asList(key)));
        // Returns null when no row exists for the key; the logout test relies on this to see the
        // attribute cleared.
        return rows.isEmpty() ? null : rows.get(0).value;
    }

    @Test
    public void initAppliesTheWorkspaceAndRunsInitCallbacks() throws Exception {
        // The workspace edit sets sessionLimit to 2 and adds journey j-1, triggered by "Signed
        // Up"; the unquoted keys are accepted by org.json.
        h = CampaignRulesTest.start(ws -> ws.put("sessionLimit", 2).getJSONArray("journeys")
                .put(new JSONObject("{journeyId:'j-1',triggerEvents:['Signed Up'],userFilters:[]}")));
        AtomicBoolean called = new AtomicBoolean();
        // Registered before init so the callback is in place when init finishes.
        Plotline.getInstance().registerInitCallback(new InitCallback() {
            @Override public void onSuccess() { called.set(true); }
            @Override public void onFailure(String error) { }
        });
        h.init("user-1");
        Harness.waitFor("init callback", called::get);
        Plotline p = Plotline.getInstance();
        assertTrue(p.getEvents().contains("Checkout Started"));
        assertEquals("SELECTED", p.getMetricEventsType());
        assertEquals(2, p.sessionLimit);
        // Flows, studies and journeys are indexed by the event that triggers them.
        assertTrue(p.getFlowStore().flowIdsByEvent.get("Checkout Started").contains("flow-welcome"));
        assertTrue(p.getStudyStore().eventStudyIds.get("Order Placed").contains("study-checkout"));
        assertTrue(p.getJourneyStore().eventJourneyIds.get("Signed Up").contains("j-1"));
        // The resumed activity follows the most recent onResume.
        assertEquals(h.host, p.getResumedActivity());
        org.robolectric.android.controller.ActivityController<TestHost> second = org.robolectric.Robolectric.buildActivity(TestHost.class).setup();
        assertEquals(second.get(), p.getResumedActivity());
        second.pause().stop().destroy();
        // The host was paused when the second activity resumed, so once the second is destroyed
        // nothing is resumed and the getter returns null rather than the host.
        assertNull(p.getResumedActivity());
        assertEquals("test-key", h.backend.requests(StubBackend.INIT).get(0).header("api-key"));
        assertEquals("user-1", h.backend.requests(StubBackend.INIT).get(0).header("ref-id"));
    }

    @Test
    public void initFailureReachesTheCallbackAndASavedReplyIsReused() throws Exception {
        h = Harness.start(null);
        // The URL is kept so init can be pointed at a backend that has just been stopped, which
        // makes it fail.
        String url = h.backend.url();
        h.backend.stop();
        AtomicReference<String> error = new AtomicReference<>();
        Plotline.getInstance().registerInitCallback(new InitCallback() {
            @Override public void onSuccess() { }
            @Override public void onFailure(String e) { error.set(e); }
        });
        Plotline.init(h.host, "test-key", "user-0", url);
        Harness.waitFor("failure", () -> error.get() != null);
        assertFalse(Plotline.getInstance().getInitialized());

        // A fresh harness is initialised once, which stores a reply; flows are then cleared so the
        // second init must restore them.
        h = Harness.start(null).init("user-0");
        Plotline.getInstance().getFlowStore().flows.clear();
        Plotline.init(h.host, "test-key", "user-0", h.backend.url());
        Harness.waitFor("second init", () -> Plotline.getInstance().getFlowStore().flows.containsKey("flow-welcome"));
        // get(1) is the second init on this backend, and it carries the saved reply as
        // oldResponseBody.
        assertTrue(h.backend.received(StubBackend.INIT).get(1).has("oldResponseBody"));
    }

    @Test
    public void eventsAndAttributesBeforeInitAreReplayedAfterIt() throws Exception {
        h = Harness.start(null);
        Plotline.identify(new JSONObject().put("plan", "gold"));
        Plotline.track("App Opened", new JSONObject().put("source", "push"));
        // Before init nothing reaches the backend; the identify and track calls are held in
        // memory.
        assertTrue(h.backend.requests().isEmpty());
        h.init("user-2");
        Harness.waitFor("replayed event", () -> h.backend.registeredEvents().contains("App Opened"));
        Harness.waitFor("replayed attributes", () -> h.backend.userAttributes("user-2") != null);
        assertEquals("gold", h.backend.userAttributes("user-2").getString("plan"));
        // Property names go out as propertyKeys when the event is registered.
        assertEquals("source", h.backend.received(StubBackend.REGISTER_EVENT).get(0).getJSONArray("propertyKeys").getString(0));
        // The pre-init queue is empty once it has been replayed.
        assertTrue(Plotline.getInstance().getPreInitEvents().isEmpty());
    }

    @Test
    public void trackedEventReachesTheTriggerAndShowsTheFlowStep() throws Exception {
        h = Harness.start(null).init("user-3");
        List<String> told = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The listener gets each event name with its properties; the flowId is kept so the flow
        // shown can be checked.
        Plotline.setPlotlineEventsListener((name, props) -> told.add(name + " " + props.optString("flowId")));
        // The 201-character note is left out of the trigger's properties while the number stays,
        // so the trigger carries {"amount":120}.
        Plotline.track("Checkout Started", new JSONObject().put("amount", 120).put("note", "x".repeat(201)), h.host);
        Harness.waitFor("flow step", () -> h.findText(WELCOME) != null);
        JSONObject trigger = h.backend.received(StubBackend.TRIGGER).get(0);
        assertEquals("[\"flow-welcome\"]", trigger.getJSONArray("flowIds").toString());
        assertEquals("Checkout Started", trigger.getString("triggerEvent"));
        assertEquals("{\"amount\":120}", trigger.getJSONObject("properties").toString());
        assertTrue(Plotline.isPlotlineVisible());
        Harness.waitFor("events listener", () -> told.contains("Plotline Flow Shown flow-welcome"));
    }

    @Test
    public void identifyStoresAndSendsAttributesAndTellsMonitors() throws Exception {
        h = Harness.start(null).init("user-4");
        AtomicReference<Map<String, String>> seen = new AtomicReference<>();
        // The monitor watches "plan" and receives attribute values as strings.
        AttributeMonitor.start(new AttributeMonitor(Arrays.asList("plan"), seen::set));
        Plotline.identify(new JSONObject().put("plan", "gold").put("visits", 3));
        Harness.waitFor("monitor", () -> seen.get() != null && "gold".equals(seen.get().get("plan")));
        // visits is stored locally as the string "3", while the backend keeps the number 3.
        assertEquals("3", stored("visits"));
        Harness.waitFor("sent", () -> h.backend.userAttributes("user-4") != null);
        JSONArray sent = h.backend.received(StubBackend.ATTRIBUTES).get(0).getJSONArray("attributes");
        for (int i = 0; i < sent.length(); i++) {
            JSONObject a = sent.getJSONObject(i);
            // isNew is expected true only for visits and false for plan.
            assertEquals(a.getString("key").equals("visits"), a.getBoolean("isNew"));
        }
        assertEquals(3, h.backend.userAttributes("user-4").getInt("visits"));

        // setLocale sends a locale attribute, adds a locale header to later requests and saves the
        // "locale" preference.
        Plotline.setLocale(h.host, "fr");
        Harness.waitFor("locale attribute", () -> "fr".equals(h.backend.userAttributes("user-4").optString("locale")));
        // get(1) is the attributes request after the identify one.
        assertEquals("fr", h.backend.requests(StubBackend.ATTRIBUTES).get(1).header("locale"));
        assertEquals("fr", NotificationIdStore.getPreference(h.host, "locale", ""));
    }

    @Test
    public void logoutClearsIdentityAndStoredUserData() throws Exception {
        // storedEvents lists "Cart Viewed", so that event is queued, and the queue still goes out
        // under user-5 after logout.
        h = CampaignRulesTest.start(ws -> ws.put("storedEvents", new JSONArray().put("Cart Viewed"))).init("user-5");
        Plotline.identify(new JSONObject().put("plan", "gold"));
        Plotline.track("Cart Viewed");
        Plotline.track("Order Placed", null, h.host);
        // "Okay" is text of the study that "Order Placed" shows.
        Harness.waitFor("study", () -> h.findText("Okay") != null);
        Harness.waitFor("stored", () -> "gold".equals(stored("plan")));
        Plotline.logout(h.host);
        Harness.waitFor("study dismissed", () -> h.findText("Okay") == null);
        Plotline p = Plotline.getInstance();
        assertFalse(p.getInitialized());
        // After logout the user id falls back to the device id.
        assertEquals(p.getIdentityManager().getDeviceId(), p.getIdentityManager().getUserId());
        // The default "x" shows the refId preference holds an empty string rather than being
        // absent.
        assertEquals("", NotificationIdStore.getPreference(h.host, "refId", "x"));
        Harness.waitFor("queued event sent", () -> h.backend.received(StubBackend.EVENTS_DATA).size() > 0);
        assertEquals("user-5", h.backend.requests(StubBackend.EVENTS_DATA).get(0).header("ref-id"));
        Harness.waitFor("user data cleared", () -> stored("plan") == null);
        Plotline.track("Checkout Started");
        // After logout the SDK is uninitialised, so a tracked event waits in the pre-init queue.
        assertEquals(1, p.getPreInitEvents().size());
        h.init("user-7");
        Harness.waitFor("next user's replayed event", () -> h.findText(WELCOME) != null);
        // get(1) is the replayed trigger, and it carries the new user's ref-id.
        assertEquals("user-7", h.backend.requests(StubBackend.TRIGGER).get(1).header("ref-id"));
    }

    @Test
    public void disablingPlotlineDismissesAndBlocksContent() throws Exception {
        h = Harness.start(null).init("user-6");
        Plotline.track("Checkout Started", null, h.host);
        Harness.waitFor("flow step", () -> h.findText(WELCOME) != null);
        Plotline.setShouldDisablePlotline(true);
        Harness.waitFor("dismissed", () -> h.findText(WELCOME) == null);
        Plotline.track("Checkout Started", null, h.host);
        // While disabled, a track still sends its metric event (two in total) but starts no
        // trigger, so the trigger count stays at 1.
        Harness.waitFor("metric event", () -> h.backend.received(StubBackend.EVENTS_DATA).size() == 2);
        Harness.settle(300);
        assertEquals(1, h.backend.received(StubBackend.TRIGGER).size());
        assertNull(h.findText(WELCOME));

        // Enabling again lets the same event show the flow.
        Plotline.setShouldDisablePlotline(false);
        Plotline.track("Checkout Started", null, h.host);
        Harness.waitFor("shown again", () -> h.findText(WELCOME) != null);
    }
}
