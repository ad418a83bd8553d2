/*
 * StubBackend: a small working stand-in for the SDK's backend, which can't be had here. It is an
 * HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver, JSON through org.json) that serves the
 * paths of so.plotline.insights.Network.PlotlineApi. It holds a workspace configuration read from a
 * JSON file the caller gives (see stubs/workspace.json), answers every request from that
 * configuration and from what it has received, and records every request (path, headers, JSON
 * body) so a test or the example can show what arrived. Point the SDK at it with
 * Plotline.init(context, apiKey, userId, backend.url()).
 *
 * Workspace file (every key optional):
 *   ttl, metricEventsType, metricEvents, storedEvents, sessionLimit, studyLandscapeWidth,
 *   testUserToken, preloadedHeights, events, attributes, compositeCodeEvents - sent in the init
 *   reply as they are;
 *   pageCaptureUsers: [userId] - sent as {userId: true};
 *   flows: [flow as in the init reply + "steps": [step], "nextFlowId", "labels", "controlGroup"];
 *   studies: [study as in the init reply + "questions", "showThankYouScreen", "thankYouScreenText",
 *            "delay", "hidePlotline", "labels", "controlGroup"];
 *   journeys: [journey as in the init reply + "flowIds": [flowId in journey order], "controlGroup"];
 *   stories: [story group as in WidgetConfig's storyConfig.storyGroups];
 *   widgets: [DEFAULT widget as in WidgetConfig, or STORIES widget with "stories": [story id],
 *            "style", "settings" instead of storyConfig].
 * Flows that belong to a journey or follow another flow (nextFlowId) are not in the init reply:
 * they reach the SDK through a JOURNEY trigger reply or a flow action reply.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubBackend {

    // The paths PlotlineApi declares, all POST.
    public static final String INIT = "init", REGISTER_EVENT = "register-event", ATTRIBUTES = "attributes",
            STUDY_ANSWER = "study-answer", PAGE_IMAGE = "page-image", PAGE = "page", TRIGGER = "trigger",
            FLOW_ACTION = "flow-action", EVENTS_DATA = "events-data", PUSH_TOKEN = "push-token",
            PUSH_PERMISSION = "push-permission", NOTIFICATION_ACTION = "notification-action",
            REMOVE_PAGE_CAPTURE_USER = "remove-page-capture-user";
    public static final List<String> API_PATHS = Collections.unmodifiableList(Arrays.asList(INIT,
            REGISTER_EVENT, ATTRIBUTES, STUDY_ANSWER, PAGE_IMAGE, PAGE, TRIGGER, FLOW_ACTION, EVENTS_DATA,
            PUSH_TOKEN, PUSH_PERMISSION, NOTIFICATION_ACTION, REMOVE_PAGE_CAPTURE_USER));
    // Where the page images go: PUT uploads/<name>, handed out by page-image.
    public static final String UPLOADS = "uploads/";

    // Keys of the workspace that only the backend uses; they are left out of the init reply.
    private static final Set<String> FLOW_SERVER_KEYS = new HashSet<>(Arrays.asList("steps", "nextFlowId", "labels", "controlGroup"));
    private static final Set<String> STUDY_SERVER_KEYS = new HashSet<>(Arrays.asList("questions", "showThankYouScreen",
            "thankYouScreenText", "delay", "hidePlotline", "labels", "controlGroup"));
    private static final Set<String> JOURNEY_SERVER_KEYS = new HashSet<>(Arrays.asList("flowIds", "controlGroup"));
    private static final List<String> SETTINGS_KEYS = Arrays.asList("ttl", "metricEventsType", "metricEvents",
            "storedEvents", "sessionLimit", "studyLandscapeWidth", "testUserToken", "preloadedHeights", "compositeCodeEvents");

    /** One request as it arrived. Header names are lower case. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> headers;
        public final String body;
        /** The body parsed, or null when it is not a JSON object. */
        public final JSONObject json;

        Request(String method, String path, Map<String, String> headers, String body, JSONObject json) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
            this.json = json;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        @Override
        public String toString() {
            return method + " /" + path + " " + body;
        }
    }

    private final JSONObject workspace;
    private final Map<String, JSONObject> flows = new LinkedHashMap<>();
    private final Map<String, JSONObject> studies = new LinkedHashMap<>();
    private final Map<String, JSONObject> journeys = new LinkedHashMap<>();
    private final Map<String, JSONObject> stories = new LinkedHashMap<>();
    // State built from what arrives
    private final Set<String> events = new LinkedHashSet<>();
    private final Set<String> attributes = new LinkedHashSet<>();
    private final Set<String> pageCaptureUsers = new LinkedHashSet<>();
    private final Map<String, JSONObject> userAttributes = new ConcurrentHashMap<>();
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private final Set<String> handedOutUploads = new HashSet<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private int uploadCount = 0;

    private HttpServer server;
    private ExecutorService executor;

    public StubBackend(JSONObject workspace) throws JSONException {
        this.workspace = workspace;
        index(workspace.optJSONArray("flows"), "flowId", flows);
        index(workspace.optJSONArray("studies"), "studyId", studies);
        index(workspace.optJSONArray("journeys"), "journeyId", journeys);
        index(workspace.optJSONArray("stories"), "id", stories);
        addAll(events, workspace.optJSONArray("events"));
        addAll(attributes, workspace.optJSONArray("attributes"));
        addAll(pageCaptureUsers, workspace.optJSONArray("pageCaptureUsers"));
    }

    /** Reads the workspace file and starts serving it on a free port of 127.0.0.1. */
    public static StubBackend start(File workspaceJson) throws IOException, JSONException {
        String text = new String(Files.readAllBytes(workspaceJson.toPath()), StandardCharsets.UTF_8);
        StubBackend backend = new StubBackend(new JSONObject(text));
        backend.start();
        return backend;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-backend");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The endpoint to give Plotline.init, with the trailing slash Retrofit wants. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public JSONObject workspace() {
        return workspace;
    }

    /** Every request received, in order of arrival. */
    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public List<Request> requests(String path) {
        List<Request> result = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.equals(path)) result.add(request);
        }
        return result;
    }

    /** The JSON bodies received on a path, in order of arrival. */
    public List<JSONObject> received(String path) {
        List<JSONObject> result = new ArrayList<>();
        for (Request request : requests(path)) {
            if (request.json != null) result.add(request.json);
        }
        return result;
    }

    public void clearReceived() {
        requests.clear();
    }

    /** The bytes of an uploaded page image, by the pageImage name page-image handed out. */
    public byte[] uploaded(String pageImage) {
        return uploads.get(pageImage);
    }

    /** The attributes last received for a user (ref-id header, else device-id). */
    public JSONObject userAttributes(String userId) {
        return userAttributes.get(userId);
    }

    /** The push token last registered for a device and platform ("fcm", "huawei"). */
    public String pushToken(String deviceId, String platform) {
        return pushTokens.get(deviceId + "/" + platform);
    }

    public synchronized Set<String> registeredEvents() {
        return new LinkedHashSet<>(events);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : exchange.getRequestHeaders().entrySet()) {
            if (!entry.getValue().isEmpty()) {
                headers.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue().get(0));
            }
        }
        byte[] bytes = readAll(exchange.getRequestBody());
        String method = exchange.getRequestMethod();
        int status;
        JSONObject reply;
        try {
            if (path.startsWith(UPLOADS) && method.equals("PUT")) {
                requests.add(new Request(method, path, headers, "<" + bytes.length + " bytes>", null));
                reply = upload(path, bytes);
            } else {
                String body = new String(bytes, StandardCharsets.UTF_8);
                JSONObject json = parse(body);
                Request request = new Request(method, path, headers, body, json);
                requests.add(request);
                if (!method.equals("POST") || !API_PATHS.contains(path)) {
                    reply = error("no such path: " + method + " /" + path);
                    send(exchange, 404, reply);
                    return;
                }
                if (json == null) {
                    reply = error("body is not a JSON object");
                } else {
                    reply = answer(request);
                }
            }
            status = reply.optString("status").equals("success") ? 200 : 400;
        } catch (Exception e) {
            status = 500;
            reply = error(e.toString());
        }
        send(exchange, status, reply);
    }

    private synchronized JSONObject answer(Request request) throws JSONException {
        JSONObject body = request.json;
        switch (request.path) {
            case INIT:
                return init(body);
            case TRIGGER:
                return trigger(body);
            case FLOW_ACTION:
                return flowAction(body);
            case EVENTS_DATA:
                return eventsData(body);
            case REGISTER_EVENT:
                if (body.optString("eventName").isEmpty()) return error("eventName missing");
                events.add(body.getString("eventName"));
                return success(new JSONObject());
            case ATTRIBUTES:
                return userAttributes(request);
            case STUDY_ANSWER:
                if (!studies.containsKey(body.optString("studyId"))) return error("unknown study");
                if (!hasQuestion(studies.get(body.optString("studyId")), body.optString("questionId"))) {
                    return error("unknown question");
                }
                return success(new JSONObject());
            case PAGE_IMAGE:
                return pageImage(request);
            case PAGE:
                if (uploads.get(body.optString("pageImage")) == null) return error("page image not uploaded");
                return success(new JSONObject().put("clientPageId", body.optString("clientPageId")));
            case PUSH_TOKEN:
                if (body.optString("token").isEmpty()) return error("token missing");
                pushTokens.put(request.header("device-id") + "/" + body.optString("platform"), body.getString("token"));
                return success(new JSONObject());
            case PUSH_PERMISSION:
                if (!body.has("granted")) return error("granted missing");
                return success(new JSONObject());
            case NOTIFICATION_ACTION:
                if (body.optString("notificationId").isEmpty()) return error("notificationId missing");
                return success(new JSONObject());
            case REMOVE_PAGE_CAPTURE_USER:
                pageCaptureUsers.remove(userId(request));
                return success(new JSONObject());
        }
        return error("no such path");
    }

    /**
     * The configuration for the SDK. When the body's oldResponseBody is this very reply, the reply
     * carries no data: the SDK keeps using the one it saved.
     */
    private JSONObject init(JSONObject body) throws JSONException {
        JSONObject data = new JSONObject();
        for (String key : SETTINGS_KEYS) {
            if (workspace.has(key)) data.put(key, workspace.get(key));
        }
        data.put("events", new JSONArray(events));
        data.put("attributes", new JSONArray(attributes));
        JSONObject captureUsers = new JSONObject();
        for (String user : pageCaptureUsers) captureUsers.put(user, true);
        data.put("pageCaptureUsers", captureUsers);

        Set<String> deliveredLater = new HashSet<>();
        for (JSONObject journey : journeys.values()) {
            addAll(deliveredLater, journey.optJSONArray("flowIds"));
        }
        for (JSONObject flow : flows.values()) {
            if (flow.has("nextFlowId")) deliveredLater.add(flow.getString("nextFlowId"));
        }
        JSONArray flowsArr = new JSONArray();
        for (JSONObject flow : flows.values()) {
            if (!deliveredLater.contains(flow.getString("flowId"))) flowsArr.put(without(flow, FLOW_SERVER_KEYS));
        }
        data.put("flows", flowsArr);
        JSONArray studiesArr = new JSONArray();
        for (JSONObject study : studies.values()) studiesArr.put(without(study, STUDY_SERVER_KEYS));
        data.put("studies", studiesArr);
        JSONArray journeysArr = new JSONArray();
        for (JSONObject journey : journeys.values()) journeysArr.put(without(journey, JOURNEY_SERVER_KEYS));
        data.put("journeys", journeysArr);
        data.put("widgets", widgets());

        JSONObject reply = success(data);
        String oldResponseBody = body.optString("oldResponseBody", null);
        if (oldResponseBody != null) {
            JSONObject old = parse(oldResponseBody);
            if (old != null && old.toString().equals(reply.toString())) {
                return new JSONObject().put("status", "success");
            }
        }
        return reply;
    }

    private JSONArray widgets() throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray widgets = workspace.optJSONArray("widgets");
        if (widgets == null) return result;
        for (int i = 0; i < widgets.length(); i++) {
            JSONObject widget = widgets.getJSONObject(i);
            if (!widget.optString("widgetType", "DEFAULT").equals("STORIES")) {
                result.put(widget);
                continue;
            }
            JSONArray storyGroups = new JSONArray();
            JSONArray storyIds = widget.optJSONArray("stories");
            if (storyIds != null) {
                for (int j = 0; j < storyIds.length(); j++) {
                    JSONObject story = stories.get(storyIds.getString(j));
                    if (story != null) storyGroups.put(story);
                }
            }
            JSONObject storyConfig = new JSONObject()
                    .put("enabled", storyGroups.length() > 0)
                    .put("storyGroups", storyGroups);
            if (widget.has("style")) storyConfig.put("style", widget.get("style"));
            if (widget.has("settings")) storyConfig.put("settings", widget.get("settings"));
            JSONObject built = without(widget, new HashSet<>(Arrays.asList("stories", "style", "settings")));
            built.put("storyConfig", storyConfig);
            result.put(built);
        }
        return result;
    }

    /**
     * Chooses, in the order flowIds, journeyFlowIds, studyIds, journeyIds, the first campaign the
     * workspace holds. Campaigns marked controlGroup are not shown: flows are listed in
     * newFlowsNotShown, journeys in newJourneysNotEntered, and the choice goes on.
     */
    private JSONObject trigger(JSONObject body) throws JSONException {
        JSONObject data = new JSONObject();
        JSONArray flowsNotShown = new JSONArray();
        JSONArray journeysNotEntered = new JSONArray();
        JSONObject chosen = null;

        JSONArray flowIds = body.optJSONArray("flowIds");
        for (int i = 0; chosen == null && flowIds != null && i < flowIds.length(); i++) {
            JSONObject flow = flows.get(flowIds.getString(i));
            if (flow == null) continue;
            if (flow.optBoolean("controlGroup", false)) {
                flowsNotShown.put(flow.getString("flowId"));
                continue;
            }
            chosen = flowData(flow, null);
        }
        JSONArray journeyFlowIds = body.optJSONArray("journeyFlowIds");
        for (int i = 0; chosen == null && journeyFlowIds != null && i < journeyFlowIds.length(); i++) {
            JSONObject pair = journeyFlowIds.getJSONObject(i);
            JSONObject flow = flows.get(pair.optString("flowId"));
            JSONObject journey = journeys.get(pair.optString("journeyId"));
            if (flow == null || journey == null || !contains(journey.optJSONArray("flowIds"), pair.optString("flowId"))) {
                continue;
            }
            if (flow.optBoolean("controlGroup", false)) {
                flowsNotShown.put(flow.getString("flowId"));
                continue;
            }
            chosen = flowData(flow, journey.getString("journeyId"));
        }
        JSONArray studyIds = body.optJSONArray("studyIds");
        for (int i = 0; chosen == null && studyIds != null && i < studyIds.length(); i++) {
            JSONObject study = studies.get(studyIds.getString(i));
            if (study == null || study.optBoolean("controlGroup", false)) continue;
            chosen = new JSONObject().put("campaignType", "STUDY").put("studyData", studyData(study));
        }
        JSONArray journeyIds = body.optJSONArray("journeyIds");
        for (int i = 0; chosen == null && journeyIds != null && i < journeyIds.length(); i++) {
            JSONObject journey = journeys.get(journeyIds.getString(i));
            if (journey == null) continue;
            if (journey.optBoolean("controlGroup", false)) {
                journeysNotEntered.put(journey.getString("journeyId"));
                continue;
            }
            JSONArray journeyFlows = journey.optJSONArray("flowIds");
            JSONObject firstFlow = journeyFlows != null && journeyFlows.length() > 0 ? flows.get(journeyFlows.getString(0)) : null;
            if (firstFlow == null) continue;
            chosen = new JSONObject().put("campaignType", "JOURNEY").put("journeyData",
                    new JSONObject().put("nextFlow", deliveredFlow(firstFlow, journey.getString("journeyId"))));
        }

        if (chosen == null) {
            data.put("campaignType", "NONE");
        } else {
            Iterator<String> keys = chosen.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                data.put(key, chosen.get(key));
            }
        }
        if (flowsNotShown.length() > 0) data.put("newFlowsNotShown", flowsNotShown);
        if (journeysNotEntered.length() > 0) data.put("newJourneysNotEntered", journeysNotEntered);
        return success(data);
    }

    private JSONObject flowData(JSONObject flow, String journeyId) throws JSONException {
        JSONObject flowData = new JSONObject()
                .put("flowId", flow.getString("flowId"))
                .put("flowSteps", flow.optJSONArray("steps") != null ? flow.getJSONArray("steps") : new JSONArray());
        if (journeyId != null) flowData.put("journeyId", journeyId);
        if (flow.has("labels")) flowData.put("labels", flow.get("labels"));
        return new JSONObject().put("campaignType", "FLOW").put("flowData", flowData);
    }

    private JSONObject studyData(JSONObject study) throws JSONException {
        JSONObject studyData = new JSONObject()
                .put("studyId", study.getString("studyId"))
                .put("showThankYouScreen", study.optBoolean("showThankYouScreen", false))
                .put("questions", study.optJSONArray("questions") != null ? study.getJSONArray("questions") : new JSONArray())
                .put("delay", study.optInt("delay", 0));
        if (study.has("thankYouScreenText")) studyData.put("thankYouScreenText", study.get("thankYouScreenText"));
        if (study.has("hidePlotline")) studyData.put("hidePlotline", study.get("hidePlotline"));
        if (study.has("labels")) studyData.put("labels", study.get("labels"));
        return studyData;
    }

    /** A flow as the init reply lists it, with the journey it is delivered for. */
    private JSONObject deliveredFlow(JSONObject flow, String journeyId) throws JSONException {
        JSONObject delivered = without(flow, FLOW_SERVER_KEYS);
        if (journeyId != null) delivered.put("journeyId", journeyId);
        return delivered;
    }

    /**
     * A flow action on a flow that has a next one - its nextFlowId, or the following flow of its
     * journey - answers with that flow in data.nextFlow. Story actions carry storyId instead.
     */
    private JSONObject flowAction(JSONObject body) throws JSONException {
        if (body.has("storyId")) {
            if (!storyExists(body.getString("storyId"))) return error("unknown story");
            return success(new JSONObject());
        }
        String flowId = body.optString("flowId");
        if (flowId.isEmpty() || body.optString("actionType").isEmpty()) return error("flowId or actionType missing");
        JSONObject data = new JSONObject();
        JSONObject flow = flows.get(flowId);
        if (flow != null && flow.has("nextFlowId") && flows.containsKey(flow.getString("nextFlowId"))) {
            data.put("nextFlow", deliveredFlow(flows.get(flow.getString("nextFlowId")), body.optString("journeyId", null)));
        } else {
            for (JSONObject journey : journeys.values()) {
                JSONArray journeyFlows = journey.optJSONArray("flowIds");
                if (journeyFlows == null) continue;
                for (int i = 0; i + 1 < journeyFlows.length(); i++) {
                    if (journeyFlows.getString(i).equals(flowId) && flows.containsKey(journeyFlows.getString(i + 1))) {
                        data.put("nextFlow", deliveredFlow(flows.get(journeyFlows.getString(i + 1)), journey.getString("journeyId")));
                    }
                }
            }
        }
        return success(data);
    }

    /** Accepts {"eventsData": [{"eventName", "properties"?}, ...]}; anything else is an error. */
    private JSONObject eventsData(JSONObject body) throws JSONException {
        JSONArray eventsData = body.optJSONArray("eventsData");
        if (eventsData == null) return error("eventsData missing");
        for (int i = 0; i < eventsData.length(); i++) {
            JSONObject event = eventsData.optJSONObject(i);
            if (event == null || event.optString("eventName").isEmpty()) return error("event " + i + " has no eventName");
        }
        return new JSONObject().put("status", "success");
    }

    /**
     * Accepts {"attributes": [...]} where each entry is either {"key"/"name", "value"} or an
     * object of attribute name to value; the values are kept per user and the names registered.
     */
    private JSONObject userAttributes(Request request) throws JSONException {
        JSONArray attributesArr = request.json.optJSONArray("attributes");
        if (attributesArr == null) return error("attributes missing");
        String user = userId(request);
        JSONObject values = userAttributes.containsKey(user) ? userAttributes.get(user) : new JSONObject();
        for (int i = 0; i < attributesArr.length(); i++) {
            JSONObject attribute = attributesArr.optJSONObject(i);
            if (attribute == null) return error("attribute " + i + " is not an object");
            String name = attribute.optString("key", attribute.optString("name", ""));
            if (!name.isEmpty() && attribute.has("value")) {
                values.put(name, attribute.get("value"));
                attributes.add(name);
            } else {
                Iterator<String> keys = attribute.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    values.put(key, attribute.get(key));
                    attributes.add(key);
                }
            }
        }
        userAttributes.put(user, values);
        return success(new JSONObject());
    }

    /** Hands a page capture user the place to PUT the screenshot to. */
    private JSONObject pageImage(Request request) throws JSONException {
        String token = workspace.optString("testUserToken", "");
        if (token.isEmpty() || !token.equals(request.header("test-user-token"))) return error("not a test user");
        if (!pageCaptureUsers.contains(userId(request))) return error("not a page capture user");
        String clientPageId = request.json.optString("clientPageId");
        if (clientPageId.isEmpty()) return error("clientPageId missing");
        uploadCount++;
        String pageImage = UPLOADS + clientPageId.replaceAll("[^A-Za-z0-9_.-]", "_") + "-" + uploadCount;
        handedOutUploads.add(pageImage);
        return success(new JSONObject()
                .put("uploadUrl", url() + pageImage)
                .put("pageImage", pageImage));
    }

    private synchronized JSONObject upload(String path, byte[] bytes) throws JSONException {
        if (!handedOutUploads.contains(path) || bytes.length == 0) return error("no such upload");
        uploads.put(path, bytes);
        return new JSONObject().put("status", "success");
    }

    private String userId(Request request) {
        String refId = request.header("ref-id");
        return refId != null && !refId.isEmpty() ? refId : request.header("device-id");
    }

    private boolean storyExists(String storyId) {
        return stories.containsKey(storyId);
    }

    private static boolean hasQuestion(JSONObject study, String questionId) {
        JSONArray questions = study.optJSONArray("questions");
        for (int i = 0; questions != null && i < questions.length(); i++) {
            JSONObject question = questions.optJSONObject(i);
            if (question != null && question.optString("questionId").equals(questionId)) return true;
        }
        return false;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optString(i))) return true;
        }
        return false;
    }

    private static JSONObject without(JSONObject object, Set<String> keys) throws JSONException {
        JSONObject copy = new JSONObject();
        Iterator<String> it = object.keys();
        while (it.hasNext()) {
            String key = it.next();
            if (!keys.contains(key)) copy.put(key, object.get(key));
        }
        return copy;
    }

    private static void index(JSONArray array, String idKey, Map<String, JSONObject> into) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            into.put(object.getString(idKey), object);
        }
    }

    private static void addAll(Set<String> into, JSONArray array) {
        for (int i = 0; array != null && i < array.length(); i++) {
            into.add(array.optString(i));
        }
    }

    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject success(JSONObject data) throws JSONException {
        return new JSONObject().put("status", "success").put("data", data);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("status", "error").put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, JSONObject reply) throws IOException {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
