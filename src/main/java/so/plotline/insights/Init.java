/*
 * Starts a session in two halves. init runs on the caller's thread: it saves the key, endpoint and
 * app version to preferences, restores a stored locale, gathers device defaults, opens the
 * database, and then hands the backend call to a background task. The reply's data object goes to
 * applyConfig. That method replaces the event lists, flows, studies, journeys and widgets, marks
 * the SDK initialized, and runs the waiting init and widget callbacks. It then replays attributes
 * and events queued before init, and restarts the batch uploader and the decision task. An
 * exception while applying the reply is reported through ButtonStyler.notifyInitFailure and does
 * not reach the caller.
 */
package so.plotline.insights;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.ClearDataTask;
import so.plotline.insights.Database.NotificationIdStore;
import so.plotline.insights.Helpers.ButtonStyler;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Listeners.InitCallback;
import so.plotline.insights.Network.PlotlineApiCalls;
import so.plotline.insights.Tasks.DecisionTask;
import so.plotline.insights.Tasks.EventsBatchUploader;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * Starts a session: stores the key and endpoint, opens the database, asks the backend for the
 * workspace configuration and applies it (see the init reply keys read in applyConfig).
 */
public class Init {

    public static void init(Context callerContext, String apiKey, String userId) {
        // The application context outlives any single activity, so preferences and the database
        // receive it; the caller's context is used only when no application context is available.
        Context context = callerContext.getApplicationContext() != null ? callerContext.getApplicationContext() : callerContext;
        Plotline plotline = Plotline.getInstance();
        plotline.setApiKey(apiKey);
        // Stored so that calls made outside a session (push token, notification actions) can
        // still reach the backend.
        NotificationIdStore.savePreference(context, "apiKey", apiKey);
        NotificationIdStore.savePreference(context, "endpoint", plotline.getEndpoint());
        // A locale set with setLocale(context, ..) in an earlier session applies again
        String storedLocale = NotificationIdStore.getPreference(context, "locale", "");
        // An empty stored value means no locale was saved, so sLocale keeps whatever it already
        // held.
        if (!storedLocale.isEmpty()) {
            plotline.sLocale = storedLocale;
        }

        String appVersionName = "";
        // These defaults stay if the package lookup throws: an empty version name and a version
        // code of "0".
        String appVersionCode = "0";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo.versionName != null) {
                appVersionName = packageInfo.versionName;
            }
            // getLongVersionCode exists only from API 28; older devices read the int versionCode
            // field instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                appVersionCode = String.valueOf(packageInfo.getLongVersionCode());
            } else {
                appVersionCode = String.valueOf(packageInfo.versionCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        plotline.setDefaultAttributes(appVersionName, Build.VERSION.RELEASE, appVersionCode, Build.MODEL, Build.MANUFACTURER);
        NotificationIdStore.savePreference(context, "appVersion", appVersionName);

        plotline.initializeDb(context);

        DebugHelper.log("Init started for user " + userId);
        // callInit reads the saved reply from the database, which Room does not allow on the main
        // thread.
        TaskRunner.execute(() -> PlotlineApiCalls.callInit(response -> {
            try {
                // An exception thrown before setInitialized is reached leaves the SDK
                // uninitialized and is reported as an init failure. A reply without a data object
                // is one such case.
                applyConfig(response.getJSONObject("data"), userId);
            } catch (Exception e) {
                e.printStackTrace();
                ButtonStyler.notifyInitFailure(e.toString());
            }
        }));
    }

    /**
     * Applies the configuration of an init reply's "data" object. Runs on the main thread.
     */
    public static void applyConfig(JSONObject data, String userId) throws JSONException {
        Plotline plotline = Plotline.getInstance();

        plotline.setEvents(ButtonStyler.toStringSet(data.optJSONArray("events")));
        plotline.setAttributes(ButtonStyler.toStringSet(data.optJSONArray("attributes")));

        // Composite events are kept under the event whose properties they are matched on
        HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap = new HashMap<>();
        // Entries without an eventName are grouped under the empty string; for example, two
        // entries for "purchase" end up in one list under that key.
        for (JSONObject compositeEvent : ButtonStyler.toJsonObjectList(data.optJSONArray("compositeCodeEvents"))) {
            String eventName = compositeEvent.optString("eventName", "");
            if (!compositeCodeEventsMap.containsKey(eventName)) {
                compositeCodeEventsMap.put(eventName, new ArrayList<>());
            }
            compositeCodeEventsMap.get(eventName).add(compositeEvent);
        }
        plotline.setCompositeCodeEventsMap(compositeCodeEventsMap);

        plotline.setsMetricEventsType(data.optString("metricEventsType", "NONE"));
        plotline.setsMetricEvents(ButtonStyler.toStringSet(data.optJSONArray("metricEvents")));
        plotline.setStoredEvents(ButtonStyler.toStringSet(data.optJSONArray("storedEvents")));

        // A missing sessionLimit reads as 0, and the session count restarts with every applied
        // configuration.
        plotline.setSessionLimit(data.optInt("sessionLimit", 0));
        plotline.resetSessionCount();

        plotline.setPageCaptureUsers(data.optJSONObject("pageCaptureUsers"));
        plotline.setTestUserToken(data.optString("testUserToken", ""));
        plotline.setStudyLandscapeWidth(data.optInt("studyLandscapeWidth", -1));
        JSONObject preloadedHeights = data.optJSONObject("preloadedHeights");
        if (preloadedHeights != null) {
            Iterator<String> elementIds = preloadedHeights.keys();
            while (elementIds.hasNext()) {
                String elementId = elementIds.next();
                // Values that are not numbers are stored as 0. Ids already in the map are
                // overwritten, and ids from an earlier reply that are absent now stay in it.
                plotline.getPreloadedHeights().put(elementId, preloadedHeights.optDouble(elementId, 0));
            }
        }

        // A new configuration replaces the flows, studies and journeys of an earlier init
        DecisionTask.stopTasks();
        plotline.getFlowStore().clearFlows();
        plotline.getFlowStore().flowIdsByEvent.clear();
        // A missing key, or one that is not an array, loads an empty JSONArray instead of making
        // getJSONArray throw.
        plotline.getFlowStore().loadFlows(data.optJSONArray("flows") != null ? data.getJSONArray("flows") : new JSONArray());
        plotline.getStudyStore().loadStudies(data.optJSONArray("studies") != null ? data.getJSONArray("studies") : new JSONArray());
        plotline.getJourneyStore().loadJourneys(data.optJSONArray("journeys") != null ? data.getJSONArray("journeys") : new JSONArray());

        // Set before the callbacks and replays below, so identifyUser sees the SDK as initialized
        // and stores the queued attributes instead of queueing them again.
        plotline.setInitialized(true);
        DebugHelper.log("Init completed");

        // Iterates a copy, so a callback that registers or clears callbacks cannot disturb the
        // loop, and one callback throwing does not stop the rest.
        for (InitCallback callback : new ArrayList<>(plotline.getInitCallbacks())) {
            try {
                callback.onSuccess();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        plotline.clearCallBacks();

        // Widgets registered before init reload (if their configuration changed) once the new
        // widgets are stored.
        final List<PlotlineWidget.ReadyCallback> readyCallbacks = new ArrayList<>(plotline.getWidgetsReadyCallbacks());
        // The waiting callbacks are moved into a local list before the listener is set, so
        // callbacks registered from now on stay apart from these. The listener runs each of them
        // at most once, since it empties the list after its first call.
        plotline.clearWidgetReadyCallBacks();
        plotline.setWidgetsDataListener(widgetsData -> {
            for (PlotlineWidget.ReadyCallback readyCallback : readyCallbacks) {
                try {
                    readyCallback.onReady();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            readyCallbacks.clear();
        });
        TaskRunner.execute(new ClearDataTask(data.optJSONArray("widgets") != null ? data.getJSONArray("widgets") : new JSONArray()));

        // Attributes first, so that the replayed events see them in eligibility checks
        JSONObject preInitAttributes = plotline.getPreInitAttributes();
        // Each queue is read and emptied before its replay, so each entry is replayed only once.
        plotline.clearPreInitAttributes();
        if (preInitAttributes.length() > 0) {
            Identify.identifyUser(preInitAttributes);
        }
        List<Pair<String, JSONObject>> preInitEvents = plotline.getPreInitEvents();
        plotline.clearPreInitEvents();
        for (Pair<String, JSONObject> event : preInitEvents) {
            Track.track(event.first, event.second, null);
        }

        // Stopping the previous uploader keeps a repeated init from leaving two uploaders running.
        if (plotline.getEventsBatchUploader() != null) {
            plotline.getEventsBatchUploader().stop();
        }
        EventsBatchUploader eventsBatchUploader = new EventsBatchUploader();
        plotline.setEventsBatchUploader(eventsBatchUploader);
        eventsBatchUploader.start();

        // Started only after the stores are reloaded; the earlier decision tasks were stopped
        // before the flows were cleared.
        DecisionTask decisionTask = new DecisionTask();
        plotline.setDecisionScheduler(decisionTask);
        decisionTask.start();

        FlowManager.enableTestUser(userId);
    }
}
