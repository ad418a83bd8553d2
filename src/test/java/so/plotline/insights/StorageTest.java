/*
 * Tests of the backend client and the Room database. Init sends its headers, stores the reply and
 * sends it back while its ttl runs. A flow-action reply adds the next flow, events-data calls
 * report success or error, and a batch the backend never got is queued and sent once. Push tokens
 * are registered per token and user, tracked events are counted, widgets are cleared, and a
 * version-1 database is migrated. reinit forces a new init of user-1 on the same database and
 * returns that request's body; db and savedReply run Room work on another thread.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import backend.StubBackend;
import so.plotline.insights.Database.EventData;
import so.plotline.insights.Database.NotificationIdStore;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Network.EventCallback;
import so.plotline.insights.Network.PlotlineApi;
import so.plotline.insights.Network.PlotlineApiCalls;
import so.plotline.insights.Tasks.EventsBatchUploader;

/** The backend client against the stubs/ backend, and the Room database on the default SQLite mode. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private Harness h;
    /**
     * A second backend, used only when the first has been stopped; tearDown stops it too.
     */
    private StubBackend other;

    @After
    public void tearDown() {
        if (h != null) h.stop();
        if (other != null) other.stop();
    }

    /**
     * Lets workspace edits throw checked exceptions such as JSONException; start rethrows them
     * unchecked.
     */
    private interface Edit {
        void apply(JSONObject ws) throws Exception;
    }

    /** Harness.start with an edit that may throw JSONException. */
    private static Harness start(Edit edit) throws Exception {
        return Harness.start(ws -> {
            try {
                edit.apply(ws);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Runs a read or write on the database off the main thread, as Room requires. */
    private static <T> T db(Function<UserDatabase, T> work) {
        FutureTask<T> task = new FutureTask<>(() -> work.apply(Plotline.getInstance().getDb()));
        new Thread(task).start();
        try {
            // The 10-second limit makes a hung database call fail the test instead of blocking it.
            return task.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String savedReply() throws Exception {
        // The body of the most recently saved init reply.
        return db(d -> d.savedResponseDao().getLatest().responseBody);
    }

    /** Every event named name in the events-data batches b received (others may share them). */
    private static List<JSONObject> sent(StubBackend b, String name) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject body : b.received(StubBackend.EVENTS_DATA)) {
            JSONArray events = body.optJSONArray("eventsData");
            for (int i = 0; i < events.length(); i++) {
                if (name.equals(events.optJSONObject(i).optString("eventName"))) found.add(events.optJSONObject(i));
            }
        }
        return found;
    }

    /** A new session of the same user on the same device and database. */
    private JSONObject reinit() {
        // Counting the earlier init requests first makes the returned index point at this init's
        // body: after two inits, the body is received(INIT).get(2).
        int sent = h.backend.requests(StubBackend.INIT).size();
        // Clearing the flag lets init run again, and emptying the events shows whether the applied
        // reply puts them back.
        Plotline.getInstance().setInitialized(false);
        Plotline.getInstance().setEvents(new HashSet<>());
        h.init("user-1");
        return h.backend.received(StubBackend.INIT).get(sent);
    }

    @Test
    public void initSendsTheHeadersStoresTheReplyAndSendsItBackWhileItsTtlRuns() throws Exception {
        h = Harness.start(null);
        h.init("user-1");
        StubBackend.Request first = h.backend.requests(StubBackend.INIT).get(0);
        assertEquals("test-key", first.header("api-key"));
        assertEquals("user-1", first.header("ref-id"));
        assertEquals(Plotline.getInstance().getIdentityManager().getDeviceId(), first.header("device-id"));
        assertFalse(first.header("device-id").isEmpty());
        for (String name : new String[]{"timezone", "locale", "sdk", "platform", "app-version", "screen-width-dp", "is-tablet"}) {
            assertNotNull(name, first.header(name));
        }
        // The first init has no saved reply to send back.
        assertFalse(first.json.has("oldResponseBody"));
        String saved = savedReply();
        assertEquals(3600, new JSONObject(saved).getJSONObject("data").getInt("ttl"));

        // Unchanged workspace: the backend answers without data and the SDK applies the saved reply.
        String unchanged = ApiClient.getRetrofit().create(PlotlineApi.class).init(PlotlineApiCalls.buildHeaders(null),
                new JSONObject().put("oldResponseBody", saved).toString()).execute().body().string();
        assertFalse(new JSONObject(unchanged).has("data"));
        // The saved reply is sent back, the events come from it, and it stays stored as is.
        assertEquals(saved, reinit().getString("oldResponseBody"));
        assertTrue(Plotline.getInstance().getEvents().contains("Checkout Started"));
        assertEquals(saved, savedReply());

        // A new event registered changes the reply: the new one is applied and stored.
        Plotline.track("Cart Viewed");
        Harness.waitFor("event registered", () -> h.backend.registeredEvents().contains("Cart Viewed"));
        // ttl 0 is set before the reinit, so the reply stored by that init has already expired.
        h.backend.workspace().put("ttl", 0);
        // The old reply's 3600 s ttl is still running, so it is sent; the workspace has changed,
        // so fresh data with "Cart Viewed" comes back and replaces it.
        assertEquals(saved, reinit().getString("oldResponseBody"));
        assertTrue(Plotline.getInstance().getEvents().contains("Cart Viewed"));
        assertTrue(savedReply().contains("Cart Viewed"));

        // Its ttl (0 s) has run out: the next init asks afresh.
        assertFalse(reinit().has("oldResponseBody"));
    }

    @Test
    public void aFlowActionReplysNextFlowIsStoredInTheFlowStore() throws Exception {
        h = start(ws -> {
            JSONObject welcome = ws.getJSONArray("flows").getJSONObject(0);
            // flow-next is a copy of the welcome flow under a new id, and the welcome flow names
            // it as its next flow.
            JSONObject next = new JSONObject(welcome.toString()).put("flowId", "flow-next");
            welcome.put("nextFlowId", "flow-next");
            ws.getJSONArray("flows").put(next);
        });
        h.init("user-1");
        // Although flow-next is in the workspace, init does not put it in the flow store; it only
        // arrives with the flow-action reply.
        assertFalse(Plotline.getInstance().getFlowStore().flows.containsKey("flow-next"));
        Plotline.track("Checkout Started", h.host);
        Harness.waitFor("flow action", () -> !h.backend.received(StubBackend.FLOW_ACTION).isEmpty());
        assertEquals("flow-welcome", h.backend.received(StubBackend.FLOW_ACTION).get(0).getString("flowId"));
        Harness.waitFor("next flow stored", () -> Plotline.getInstance().getFlowStore().flows.containsKey("flow-next"));
    }

    @Test
    public void eventsDataCallsBackOnSuccessAndOnError() throws Exception {
        h = Harness.start(null);
        h.init("user-1");
        // A metric event goes out at once, with its properties.
        Plotline.track("Checkout Started", new JSONObject().put("total", 42));
        Harness.waitFor("metric event", () -> !sent(h.backend, "Checkout Started").isEmpty());
        assertEquals(42, sent(h.backend, "Checkout Started").get(0).getJSONObject("properties").getInt("total"));

        AtomicReference<String> outcome = new AtomicReference<>();
        EventCallback callback = new EventCallback() {
            @Override public void onSuccess(JSONObject response) { outcome.set("success"); }
            @Override public void onError() { outcome.set("error"); }
        };
        // A direct call with one named event reaches onSuccess.
        PlotlineApiCalls.sendEventsData(new JSONArray().put(new JSONObject().put("eventName", "A")), callback);
        Harness.waitFor("success", () -> outcome.get() != null);
        assertEquals("success", outcome.get());
        outcome.set(null);
        // The backend refuses an event without a name.
        PlotlineApiCalls.sendEventsData(new JSONArray().put(new JSONObject()), callback);
        Harness.waitFor("error", () -> outcome.get() != null);
        assertEquals("error", outcome.get());
    }

    @Test
    public void aBatchTheBackendDidNotGetIsQueuedAgainAndSentOnce() throws Exception {
        // With metricEventsType ALL, "Cart Viewed" goes into an events batch.
        h = start(ws -> ws.put("metricEventsType", "ALL").put("metricEvents", new JSONArray()));
        h.init("user-1");
        // The backend is stopped before the upload, so this batch fails; the settle lets the
        // failure finish.
        h.backend.stop();
        Plotline.track("Cart Viewed");
        EventsBatchUploader.sendEventsData();
        Harness.settle(500);

        // A new backend on the same workspace takes over the endpoint, and the next upload resends
        // the failed batch.
        other = new StubBackend(h.backend.workspace());
        other.start();
        Plotline.getInstance().setEndpoint(other.url());
        EventsBatchUploader.sendEventsData();
        Harness.waitFor("batch sent again", () -> !sent(other, "Cart Viewed").isEmpty());
        // Accepted: not sent again.
        EventsBatchUploader.sendEventsData();
        Harness.settle(300);
        // The third upload sends nothing new, so "Cart Viewed" arrives exactly once.
        assertEquals(1, sent(other, "Cart Viewed").size());
    }

    @Test
    public void aPushTokenIsRegisteredOncePerTokenAndUser() throws Exception {
        h = Harness.start(null);
        h.init("user-1");
        String deviceId = Plotline.getInstance().getIdentityManager().getDeviceId();
        PlotlinePush.setFcmToken(h.host, "tok-1");
        // The preference key holds the user the token was last registered for with the provider
        // fcm.
        Harness.waitFor("token saved", () -> "user-1".equals(NotificationIdStore.getPreference(h.host, "lastKnownUserIdfcm", "")));
        assertEquals("tok-1", h.backend.pushToken(deviceId, "fcm"));
        assertEquals("user-1", h.backend.requests(StubBackend.PUSH_TOKEN).get(0).header("ref-id"));
        // The same token and user again sends no request, as the count of 2 below shows.
        PlotlinePush.setFcmToken(h.host, "tok-1");

        // Another user (anonymous after logout) gets the same token registered again.
        Plotline.logout(h.host);
        PlotlinePush.setFcmToken(h.host, "tok-1");
        Harness.waitFor("saved for the anonymous user", () -> deviceId.equals(NotificationIdStore.getPreference(h.host, "lastKnownUserIdfcm", "")));
        List<StubBackend.Request> sent = h.backend.requests(StubBackend.PUSH_TOKEN);
        assertEquals(2, sent.size());
        // The anonymous user's request has no ref-id header.
        assertNull(sent.get(1).header("ref-id"));

        PlotlinePush.setFcmToken(h.host, "tok-2");
        Harness.waitFor("new token", () -> "tok-2".equals(h.backend.pushToken(deviceId, "fcm")));
        // A new token is registered again, so requests go tok-1 for user-1, tok-1 anonymous, then
        // tok-2, for 3 in all.
        assertEquals(3, h.backend.requests(StubBackend.PUSH_TOKEN).size());
    }

    @Test
    public void aTrackedEventIsStoredWithItsCountTimesAndLastProperties() throws Exception {
        h = Harness.start(null);
        h.init("user-1");
        Plotline.track("Cart Viewed", new JSONObject().put("total", 42));
        Plotline.track("Cart Viewed", new JSONObject().put("total", 50));
        // Both tracks land in one row: the count reaches 2.
        Harness.waitFor("stored twice", () -> {
            EventData.Event stored = db(d -> d.eventDao().getEvent("Cart Viewed"));
            return stored != null && stored.count == 2;
        });
        EventData.Event event = db(d -> d.eventDao().getEvent("Cart Viewed"));
        // Each occurrence adds a timestamp, and the properties are those of the last track (total
        // 50, not 42).
        assertEquals(2, new JSONArray(event.timestamps).length());
        assertEquals(50, new JSONObject(event.properties).getInt("total"));
    }

    @Test
    public void clearWidgetDataEmptiesTheStoredWidgets() throws Exception {
        h = Harness.start(null);
        h.init("user-1");
        // The default workspace holds one widget, home_banner, which init stores.
        Harness.waitFor("widgets stored", () -> db(d -> d.widgetDataDao().getAll()).size() == 1);
        assertEquals("home_banner", db(d -> d.widgetDataDao().getAll()).get(0).clientElementId);
        Plotline.clearWidgetData(h.host);
        Harness.waitFor("widgets cleared", () -> db(d -> d.widgetDataDao().getAll()).isEmpty());
        // Clearing empties the widgets held in memory as well as the table.
        assertTrue(Plotline.getInstance().getWidgetsData().isEmpty());
    }

    @Test
    public void aVersion1DatabaseIsMigratedTo6AndKeepsItsRows() throws Exception {
        Context context = Harness.app();
        // The file is deleted first so the version-1 schema below is created from scratch.
        context.deleteDatabase("event-db-4");
        // The raw helper at version 1 writes the old two-table schema that Room then has to
        // migrate.
        SupportSQLiteOpenHelper v1 = new FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration
                .builder(context).name("event-db-4").callback(new SupportSQLiteOpenHelper.Callback(1) {
                    @Override
                    public void onCreate(SupportSQLiteDatabase db) {
                        db.execSQL("CREATE TABLE `events` (`eventName` TEXT NOT NULL, `count` INTEGER NOT NULL, PRIMARY KEY(`eventName`))");
                        db.execSQL("CREATE TABLE `user_attributes` (`key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`key`))");
                    }

                    @Override
                    public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
                    }
                }).build());
        v1.getWritableDatabase().execSQL("INSERT INTO events (eventName, count) VALUES (?, ?)", new Object[]{"Checkout Started", 3});
        v1.getWritableDatabase().execSQL("INSERT INTO user_attributes (`key`, value) VALUES (?, ?)", new Object[]{"plan", "gold"});
        // Closed before Room opens the same file.
        v1.close();

        // Clearing the instance makes initializeDb open the database through Room and run the
        // migrations.
        Plotline.instance = null;
        Plotline.getInstance().initializeDb(context);
        // Room validates the migrated schema against the entities when it opens the database.
        EventData.Event event = db(d -> d.eventDao().getEvent("Checkout Started"));
        assertEquals(3, event.count);
        // timestamps is a column the migration adds, so the migrated row holds null there.
        assertNull(event.timestamps);
        assertEquals("gold", db(d -> d.userAttributeDao().getAttributes(java.util.Collections.singletonList("plan"))).get(0).value);
        // The migrated database reports version 6, and the tables added on the way exist but are
        // empty.
        assertEquals(6, (int) db(d -> d.getOpenHelper().getReadableDatabase().getVersion()));
        assertNull(db(d -> d.savedResponseDao().getLatest()));
        assertTrue(db(d -> d.storedEventDao().getOldest(1)).isEmpty());
        assertNull(db(d -> d.storyViewDao().getStoryView("s")));
    }
}
