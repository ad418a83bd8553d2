/*
 * Checks the rules that decide which campaigns run: journeys and their control group, DECISION
 * flows, user and event filters, composite events, the session limit and how metric events are
 * uploaded. Each test edits the workspace through start and an Edit, usually adding flows with
 * flow, and initialises for a user of its own. It then tracks events through the public Plotline
 * calls and waits on trigger requests, flow actions, shown text or events-data batches received by
 * the stub backend. triggers and batchWith read those bodies in arrival order, so indexes such as
 * triggers().get(1) follow the order in which events were tracked. UserFilters is also checked
 * directly, without the SDK, before the end-to-end part of its test.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.StubBackend;
import so.plotline.insights.Models.UserFilters;
import so.plotline.insights.Tasks.EventsBatchUploader;

/** Journeys, DECISION flows and the rules campaigns and metric events rest on. */
@RunWith(RobolectricTestRunner.class)
public class CampaignRulesTest {
    private Harness h;

    @After
    public void tearDown() {
        if (h != null) h.stop();
    }

    /**
     * A workspace edit that may throw JSON's checked exceptions; start rethrows them unchecked.
     */
    interface Edit {
        void apply(JSONObject ws) throws Exception;
    }

    static Harness start(Edit edit) throws Exception {
        return Harness.start(ws -> {
            try {
                edit.apply(ws);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** A copy of the example flow under id, triggered by event, whose step shows "Step of id". */
    private static JSONObject flow(JSONObject ws, String id, String event) throws Exception {
        // The first flow is deep-copied through a toString round trip, so edits to the copy leave
        // it untouched; the copy is appended, so the original stays at index 0.
        JSONObject f = new JSONObject(ws.getJSONArray("flows").getJSONObject(0).toString());
        JSONArray events = new JSONArray().put(event);
        f.put("flowId", id).put("triggerEvents", events);
        // The step shares the same events array, so flow and step both list only event.
        JSONObject step = f.getJSONArray("steps").getJSONObject(0).put("triggerEvents", events);
        step.getJSONObject("layout").getJSONArray("layouts").getJSONObject(0).put("value", "Step of " + id);
        ws.getJSONArray("flows").put(f);
        return f;
    }

    /**
     * Builds one attribute filter; values may be empty, as for EXISTS and NOT_EXISTS.
     */
    private static JSONObject filter(String attribute, String operator, String... values) throws Exception {
        return new JSONObject().put("attribute", attribute).put("operator", operator).put("values", new JSONArray(values));
    }

    private List<JSONObject> triggers() {
        return h.backend.received(StubBackend.TRIGGER);
    }

    /** The events of the first events-data batch that holds an event named name, or null. */
    private JSONArray batchWith(String name) {
        for (JSONObject body : h.backend.received(StubBackend.EVENTS_DATA)) {
            // Matches the compact text that org.json's toString produces, and returns the events
            // of the first batch that contains it.
            if (body.toString().contains("\"eventName\":\"" + name + "\"")) return body.optJSONArray("eventsData");
        }
        return null;
    }

    private boolean eventSent(String name) {
        return batchWith(name) != null;
    }

    @Test
    public void journeyReplyEntersTheJourneyAndItsFlowShows() throws Exception {
        h = start(ws -> {
            flow(ws, "flow-j1", "Cart Viewed");
            // j-onb is entered on Signed Up; j-ctrl uses the same flow but is marked as a control
            // group.
            ws.getJSONArray("journeys")
                    .put(new JSONObject("{journeyId:'j-onb',triggerEvents:['Signed Up'],userFilters:[],flowIds:['flow-j1']}"))
                    .put(new JSONObject("{journeyId:'j-ctrl',triggerEvents:['Promo Seen'],userFilters:[],flowIds:['flow-j1'],controlGroup:true}"));
        }).init("user-j");
        Plotline.track("Signed Up", null, h.host);
        Harness.waitFor("journey entered", () -> Plotline.getInstance().getJourneyStore().enteredJourneyIds.contains("j-onb"));
        // The first trigger request lists the journey just entered.
        assertEquals("j-onb", triggers().get(0).getJSONArray("journeyIds").getString(0));
        // Entering the journey also records its id on the flow held in the flow store.
        assertEquals("j-onb", Plotline.getInstance().getFlowStore().flows.get("flow-j1").journeyId);

        Plotline.track("Cart Viewed", null, h.host);
        Harness.waitFor("journey flow step", () -> h.findText("Step of flow-j1") != null);
        // The second trigger, from Cart Viewed, pairs the flow with its journey in journeyFlowIds.
        JSONObject pair = triggers().get(1).getJSONArray("journeyFlowIds").getJSONObject(0);
        assertEquals("j-onb", pair.getString("journeyId"));
        assertEquals("flow-j1", pair.getString("flowId"));
        Harness.waitFor("show reported", () -> h.backend.received(StubBackend.FLOW_ACTION).size() > 0);
        // The show action carries the journey id too.
        assertEquals("j-onb", h.backend.received(StubBackend.FLOW_ACTION).get(0).getString("journeyId"));

        // The step is closed before Promo Seen is tracked.
        h.click("Got it");
        Plotline.track("Promo Seen", null, h.host);
        // A control-group journey is not entered; the SDK registers a Plotline Control Group
        // Assigned event instead.
        Harness.waitFor("control group event", () -> h.backend.registeredEvents().contains("Plotline Control Group Assigned"));
        assertFalse(Plotline.getInstance().getJourneyStore().enteredJourneyIds.contains("j-ctrl"));
    }

    @Test
    public void decisionFlowIsTriggeredWithoutAnEventAndShown() throws Exception {
        // The copy is made a DECISION flow with empty trigger lists on both flow and step, so no
        // tracked event can start it.
        h = start(ws -> flow(ws, "flow-decide", "Unused").put("flowType", "DECISION")
                .put("triggerEvents", new JSONArray()).getJSONArray("steps").getJSONObject(0).put("triggerEvents", new JSONArray()))
                .init("user-d");
        // The step appears after init alone, with no event tracked.
        Harness.waitFor("decision step", () -> h.findText("Step of flow-decide") != null);
        JSONObject trigger = triggers().get(0);
        assertEquals("[\"flow-decide\"]", trigger.getJSONArray("flowIds").toString());
        // The trigger request for a DECISION flow carries no triggerEvent key.
        assertFalse(trigger.has("triggerEvent"));
    }

    @Test
    public void userFiltersDecideWhichCampaignsTrigger() throws Exception {
        // The last filter uses an operator the code does not know; since the matching user below
        // passes, that filter does not block a match.
        UserFilters filters = UserFilters.parse(new JSONArray()
                .put(filter("plan", "EQUALS", "pro", "GOLD")).put(filter("city", "NOT_EQUALS", "Paris"))
                .put(filter("email", "CONTAINS", "@acme")).put(filter("age", "GREATER_THAN", "17"))
                .put(filter("age", "LESS_THAN", "65")).put(filter("phone", "EXISTS")).put(filter("banned", "NOT_EXISTS"))
                .put(filter("tag", "NOT_CONTAINS", "test")).put(filter("x", "SOME_NEW_OPERATOR", "1")));
        Map<String, String> user = new HashMap<>();
        user.put("plan", "gold");
        user.put("email", "ann@acme.com");
        user.put("age", "30");
        user.put("phone", "1");
        // plan gold matches EQUALS pro or GOLD (any listed value, case ignored); an absent city
        // passes NOT_EQUALS; age 30 lies between 17 and 65; phone exists; banned and tag are
        // absent.
        assertTrue(filters.matches(user));
        // Each row breaks exactly one filter: paris fails NOT_EQUALS Paris, so case is ignored
        // there too; ages 17 and 65 show both bounds are strict; thirty is not a number; a null
        // phone does not count as existing.
        String[][] failing = {{"plan", "silver"}, {"city", "paris"}, {"email", "ann@b.com"}, {"age", "17"}, {"age", "65"},
                {"age", "thirty"}, {"phone", null}, {"banned", "yes"}, {"tag", "a-test"}};
        for (String[] change : failing) {
            Map<String, String> other = new HashMap<>(user);
            other.put(change[0], change[1]);
            // Each change goes into a fresh copy of the matching user, so each row fails on its
            // own; the message names the attribute and value.
            assertFalse(change[0] + "=" + change[1], filters.matches(other));
        }

        h = start(ws -> {
            // flow-gold also needs an EVENT filter on Order Paid that keeps its amount property;
            // flow-free needs plan free.
            flow(ws, "flow-gold", "Plans Viewed").put("userFilters", new JSONArray().put(filter("plan", "EQUALS", "gold"))
                    .put(new JSONObject("{filterType:'EVENT',eventName:'Order Paid',properties:['amount']}")));
            flow(ws, "flow-free", "Plans Viewed").put("userFilters", new JSONArray().put(filter("plan", "EQUALS", "free")));
        }).init("user-f");
        // identify sets plan gold before the events that follow.
        Plotline.identify(new JSONObject().put("plan", "gold"));
        // Order Paid is tracked without an activity and carries an unlisted property, note.
        Plotline.track("Order Paid", new JSONObject().put("amount", 70).put("note", "x"));
        Plotline.track("Plans Viewed", null, h.host);
        Harness.waitFor("trigger", () -> triggers().size() > 0);
        // Only flow-gold passes its filters, so it alone is in flowIds.
        assertEquals("[\"flow-gold\"]", triggers().get(0).getJSONArray("flowIds").toString());
        // The trigger carries the user attributes used by the filters.
        assertEquals("gold", triggers().get(0).getJSONObject("userAttributes").getString("plan"));
        // eventAttributes maps each event to a JSON string of only the listed properties: amount
        // is kept and note is dropped.
        assertEquals("{\"amount\":70}", triggers().get(0).getJSONObject("eventAttributes").getString("Order Paid"));
    }

    @Test
    public void compositeEventsAreMatchedFromTheEventsProperties() throws Exception {
        h = start(ws -> {
            flow(ws, "flow-big", "Big Order");
            ws.put("metricEvents", new JSONArray().put("Big Order").put("Order Paid"));
            // Big Order is derived from Order Paid when amount is above 100 and a coupon exists;
            // both conditions must hold.
            ws.put("compositeCodeEvents", new JSONArray().put(new JSONObject("{compositeEventName:'Big Order',eventName:'Order Paid',"
                    + "conditions:[{property:'amount',operator:'GREATER_THAN',values:['100']},{property:'coupon',operator:'EXISTS'}]}")));
        }).init("user-c");
        // Of these three orders only the third meets both conditions: 500 has no coupon, and 50 is
        // not above 100.
        Plotline.track("Order Paid", new JSONObject().put("amount", 500), h.host);
        Plotline.track("Order Paid", new JSONObject().put("amount", 50).put("coupon", "A"), h.host);
        Plotline.track("Order Paid", new JSONObject().put("amount", 150).put("coupon", "A"), h.host);
        Harness.waitFor("composite step", () -> h.findText("Step of flow-big") != null);
        // A single trigger, and it names the raw event Order Paid, not the composite.
        assertEquals(1, triggers().size());
        assertEquals("Order Paid", triggers().get(0).getString("triggerEvent"));
        // Waits until exactly three events-data bodies have arrived before counting composites in
        // them.
        Harness.waitFor("metric events", () -> h.backend.received(StubBackend.EVENTS_DATA).size() == 3);
        int composite = 0;
        for (JSONObject body : h.backend.received(StubBackend.EVENTS_DATA)) {
            JSONArray events = body.getJSONArray("eventsData");
            for (int i = 0; i < events.length(); i++) {
                if (!events.getJSONObject(i).getString("eventName").equals("Big Order")) continue;
                composite++;
                // The composite event is sent without properties.
                assertFalse(events.getJSONObject(i).has("properties"));
            }
        }
        assertEquals(1, composite);
        // The local event table records one Big Order as well.
        assertEquals(1, SessionTest.db(() -> Plotline.getInstance().getDb().eventDao().getEvent("Big Order")).count);
    }

    @Test
    public void sessionLimitBlocksFlowsOnceReached() throws Exception {
        h = start(ws -> {
            // sessionLimit 1 allows one flow per session; flow-help is exempt from the limit.
            ws.put("sessionLimit", 1);
            flow(ws, "flow-help", "Help Opened").put("ignoresSessionLimit", true);
        }).init("user-s");
        Plotline.track("Checkout Started", null, h.host);
        // The first Checkout Started shows the workspace's original flow.
        Harness.waitFor("first flow", () -> h.findText("Free delivery on your first order") != null);
        h.click("Got it");
        Harness.waitFor("ended", () -> !Plotline.isPlotlineVisible());
        // Once that flow has ended, the limit counts as reached.
        assertTrue(Plotline.getInstance().hasExceededFlowsLimit());
        Plotline.track("Checkout Started", null, h.host);
        Plotline.track("Help Opened", null, h.host);
        Harness.waitFor("exempt flow", () -> h.findText("Step of flow-help") != null);
        // Two triggers only: the second Checkout Started sent none, and the second trigger lists
        // flow-help alone.
        assertEquals(2, triggers().size());
        assertEquals("[\"flow-help\"]", triggers().get(1).getJSONArray("flowIds").toString());
    }

    @Test
    public void metricEventsGoAtOnceOrThroughTheBatchUploader() throws Exception {
        // Cart Viewed is a stored event, held for the batch uploader.
        h = start(ws -> ws.put("storedEvents", new JSONArray().put("Cart Viewed"))).init("user-m");
        Plotline.track("Checkout Started", new JSONObject().put("step", 1), h.host);
        Plotline.track("Cart Viewed");
        Plotline.track("Page Scrolled");
        Harness.waitFor("metric event", () -> eventSent("Checkout Started"));
        JSONArray first = batchWith("Checkout Started");
        // Checkout Started is sent at once in a batch of one, with its properties.
        assertEquals(1, first.length());
        assertEquals(1, first.getJSONObject(0).getJSONObject("properties").getInt("step"));
        // Cart Viewed reaches the backend only when the batch uploader sends.
        EventsBatchUploader.sendEventsData();
        Harness.waitFor("batched event", () -> eventSent("Cart Viewed"));

        // With metric events type ALL, an event such as Filter Used is batched too.
        Plotline.getInstance().setsMetricEventsType("ALL");
        Plotline.track("Filter Used");
        EventsBatchUploader.sendEventsData();
        Harness.waitFor("ALL event", () -> eventSent("Filter Used"));
        // Page Scrolled, tracked before the switch to ALL, was never sent.
        assertFalse(eventSent("Page Scrolled"));

        // With the backend stopped this send fails, and Sort Used must not be lost.
        h.backend.stop();
        Plotline.track("Sort Used");
        EventsBatchUploader.sendEventsData();
        h.backend.start();
        // Points the SDK at the restarted backend's url.
        Plotline.getInstance().setEndpoint(h.backend.url());
        // Each poll tries the upload again until the batch holding Sort Used gets through.
        Harness.waitFor("batch sent again after a failure", () -> {
            EventsBatchUploader.sendEventsData();
            return eventSent("Sort Used");
        });
    }
}
