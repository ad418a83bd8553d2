/*
 * Sends the SDK's network requests: each static method builds a JSON body, attaches the shared
 * header map from buildHeaders, creates a PlotlineApi service from ApiClient's primary or
 * secondary Retrofit instance, and enqueues the call so nothing here blocks on the network.
 * Replies come back through a few paths: the init reply goes to a ResponseStore task,
 * trigger-event and events-data replies go to the caller's callback, and flow-action replies can
 * load a follow-up flow into the flow store. Several action senders also record a local analytics
 * event through ButtonStyler.trackEvent right after enqueueing. Header values are read from the
 * shared Plotline instance each time a request is built.
 */
package so.plotline.insights.Network;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import so.plotline.insights.Database.NotificationIdStore;
import so.plotline.insights.Database.ResponseStore;
import so.plotline.insights.Database.SavedResponse;
import so.plotline.insights.Database.UserAttribute;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.ButtonStyler;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.AttributeTask;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * Holds only static helpers and no fields, so every call rebuilds its headers and service proxy
 * from the current global state.
 */
public class PlotlineApiCalls {

    /**
     * Logs at error level under the tag "Plotline", with a label for the calling API so init and
     * page-capture-removal failures can be told apart in logcat.
     */
    public static void logError(String methodName, String errorString) {
        Log.e("Plotline", "Error in " + methodName + ": " + errorString);
    }

    /**
     * Builds the header map used by every request from the Plotline singleton's identity and
     * default attributes, plus the device's screen metrics. The context is only a fallback: when
     * the in-memory API key or app version is empty and a context is given, the value is read from
     * NotificationIdStore preferences instead. With a null context that fallback is skipped and
     * the empty value is sent as is.
     */
    public static Map<String, String> buildHeaders(final Context context) {
        Map<String, String> headers = new HashMap<>();

        Plotline plotline = Plotline.getInstance();
        String apiKey = plotline.getApiKey();
        if (apiKey.isEmpty() && context != null) {
            apiKey = NotificationIdStore.getPreference(context, "apiKey", "");
        }
        headers.put("api-key", apiKey);
        String refId = plotline.getIdentityManager().getRefId();
        // An empty ref id leaves the header out entirely instead of sending an empty value, while
        // device-id on the next line is put unconditionally.
        if (!refId.isEmpty()) {
            headers.put("ref-id", refId);
        }
        headers.put("device-id", plotline.getIdentityManager().getDeviceId());
        // The timezone lookup has its own guard, so a failure there only drops this one header and
        // the remaining headers are still added.
        try {
            String timezone = TimeZone.getDefault().getID();
            headers.put("timezone", timezone);
        } catch (Exception ignored) {}
        headers.put("locale", Plotline.getInstance().getsLocale());
        headers.put("sdk", plotline.getDefaultAttributes().getSdkVersion());
        headers.put("platform", plotline.getDefaultAttributes().getPlatform());
        String appVersion = plotline.getDefaultAttributes().getAppVersion();
        if (appVersion.isEmpty() && context != null) {
            appVersion = NotificationIdStore.getPreference(context, "appVersion", "");
        }
        headers.put("app-version", appVersion);
        headers.put("test-user", plotline.getIsTestUserHeader());
        // Screen metrics and orientation are converted to strings when each request is built, so
        // they reflect the device state at send time rather than at startup.
        headers.put("screen-height-dp", String.valueOf(DimensionUtils.getScreenHeightDp()));
        headers.put("screen-width-dp", String.valueOf(DimensionUtils.getScreenWidthDp()));
        headers.put("screen-orientation", ButtonStyler.getOrientationName());
        headers.put("is-tablet", String.valueOf(ButtonStyler.isTabletLayout()));
        headers.put("screen-density", String.valueOf(ButtonStyler.getScreenDensity()));
        return headers;
    }

    /**
     * Fetches the initial configuration. The previously saved response body, if one exists, is
     * sent as oldResponseBody, and both that old body and the new parsed result are handed to a
     * ResponseStore task run through TaskRunner. The caller's callback is passed to that task and
     * is not invoked directly in this method.
     */
    public static void callInit(final ResultCallback callback) {
        PlotlineApi apiService = ApiClient.getRetrofit().create(PlotlineApi.class);
        final JSONObject reqData = new JSONObject();

        // A null context means a missing in-memory API key or app version is sent empty here
        // rather than filled from stored preferences.
        Map<String, String> headers = buildHeaders(null);
        
        String oldResponseBody = null;
        SavedResponse oldResponse = ResponseStore.getSavedResponse();
        if (oldResponse != null) {
            oldResponseBody = oldResponse.responseBody;
        }
        // With no saved response the request body is just an empty JSON object.
        if (oldResponseBody != null) {
            try {
                reqData.put("oldResponseBody", oldResponseBody);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Copied into a final local so the anonymous callback below can capture it.
        final String finalOldResponseBody = oldResponseBody;
        final Call<ResponseBody> call = apiService.init(headers, reqData.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // When the body is null, as on an error status, the error body text is logged
                    // and passed to notifyInitFailure; if the error body is also null, the reply
                    // ends with no report at all.
                    if (response.body() != null) {
                        String result = response.body().string();
                        JSONObject jsonResult = new JSONObject(result);
                        // Parsing happens in the Retrofit callback, but handling of the new result
                        // against the old body is handed off to TaskRunner.
                        TaskRunner.execute(new ResponseStore(finalOldResponseBody, jsonResult, callback));
                    } else {
                        if (response.errorBody() != null) {
                            String errorString = response.errorBody().string();
                            PlotlineApiCalls.logError("Init API", errorString);
                            ButtonStyler.notifyInitFailure(errorString);
                        }
                    }
                } catch (IOException | JSONException e) {
                    PlotlineApiCalls.logError("Init API", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure is both logged and reported through notifyInitFailure,
                // matching the error-body path above.
                if (t != null) {
                    PlotlineApiCalls.logError("Init API", t.toString());
                    ButtonStyler.notifyInitFailure(t.toString());
                }
            }
        });
    }

    /**
     * Reports that an event occurred, sending only the names of its property keys, not their
     * values. Each optional argument is left out of the body when null, so an event with no
     * property list sends no propertyKeys field at all, while an empty list sends an empty array.
     * The same holds for androidIds.
     */
    public static void trackEvent(final String eventName, final List<String> propertyKeys, final String activityName, final List<String> androidIds) {
        PlotlineApi apiService = ApiClient.getRetrofit().create(PlotlineApi.class);
        final JSONObject reqData = new JSONObject();

        Map<String, String> headers = buildHeaders(null);
        try {
            reqData.put("eventName", eventName);
            if (propertyKeys != null) {
                JSONArray propertyKeysJ = new JSONArray();
                for (String s: propertyKeys) propertyKeysJ.put(s);
                reqData.put("propertyKeys", propertyKeysJ);
            }
            if (activityName != null) {
                reqData.put("activityName", activityName);
            }
            if (androidIds != null) {
                JSONArray androidIdsJ = new JSONArray();
                for (String s: androidIds) androidIdsJ.put(s);
                reqData.put("androidIds", androidIdsJ);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both callbacks are empty, so the reply is discarded and a failed send is neither retried
        // nor logged.
        final Call<ResponseBody> call = apiService.trackEvent(headers, reqData.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Wraps the caller's attribute array under "attributes" and sends it without reading the
     * reply. A null array makes JSONObject.put remove the key, so the body becomes an empty
     * object.
     */
    public static void sendUserAttributes(final JSONArray data) {
        PlotlineApi apiService = ApiClient.getRetrofit().create(PlotlineApi.class);
        final JSONObject reqData = new JSONObject();

        Map<String, String> headers = buildHeaders(null);

        try {
            reqData.put("attributes", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call<ResponseBody> call = apiService.sendUserAttributes(headers, reqData.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    // ================ SEND SURVEY ANSWERS DATA ================
    public static void sendStudyAnswer(final String studyId, final String questionId, final JSONArray answersValue, final Boolean isCompleted) {
        PlotlineApi apiService = ApiClient.getRetrofit().create(PlotlineApi.class);
        final JSONObject reqData = new JSONObject();

        Map<String, String> headers = buildHeaders(null);
        try {
            reqData.put("studyId", studyId);
            reqData.put("questionId", questionId);
            reqData.put("answer", answersValue);
            reqData.put("isCompleted", isCompleted);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The reply is ignored in both outcomes.
        final Call<ResponseBody> call = apiService.sendStudyAnswer(headers, reqData.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /* PAGE CAPTURE */
    public static void uploadPageImage(final String clientPageId, final String imgFile, final ResultCallback callback) {
        PlotlineApi apiService = ApiClient.getSecondaryRetrofit().create(PlotlineApi.class);
        Plotline plotline = Plotline.getInstance();
        Map<String, String> headers = buildHeaders(null);
        final JSONObject reqData = new JSONObject();

        try {
            reqData.put("clientPageId", clientPageId);
            reqData.put("operation", "putObject");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final Call<ResponseBody> call;
        String testUserToken = plotline.getTestUserToken();
        call = apiService.requestPageImageUpload(headers, testUserToken, reqData.toString());
        call.enqueue(new PageImageUpload(imgFile, callback));
    }

    /**
     * Registers a captured page on the secondary API with its image path, pixel size, element
     * array and orientation. Only a transport failure is logged, at debug level; an error reply
     * passes without notice.
     */
    public static void registerPage(final String imgPath, final String clientPageId, final int pageHeight, final int pageWidth, JSONArray pageElements, final String pageOrientation) {
        PlotlineApi apiService = ApiClient.getSecondaryRetrofit().create(PlotlineApi.class);
        Map<String, String> headers = buildHeaders(null);
        final JSONObject reqData = new JSONObject();

        try {
            reqData.put("clientPageId", clientPageId);
            reqData.put("pageImage", imgPath);
            reqData.put("pageHeight", pageHeight);
            reqData.put("pageWidth", pageWidth);
            reqData.put("pageElements", pageElements);
            reqData.put("pageOrientation", pageOrientation);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final Call<ResponseBody> call;
        call = apiService.registerPage(headers, reqData.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The message is concatenated without a separator before the throwable text.
                Log.d("Plotline", "Error in Page Register" + t.toString());
            }
        });
    }

    /**
     * Asks the server which of the locally eligible campaigns to show for a trigger event. It
     * first unions every campaign's user-attribute keys and event conditions, then lets
     * AttributeTask look up stored values for just those keys; the request is built and sent only
     * inside that task's callback, so nothing goes out until the lookup delivers its results. A
     * parsed reply goes to callback.onSuccess, while a null body, bad JSON or a transport failure
     * ends without calling it.
     */
    public static void sendTriggerEvent(final List<Campaign> eligibleCamps, final String triggerEvent, final JSONObject eventProperties, final ResultCallback callback) {
        PlotlineApi apiService = ApiClient.getRetrofit().create(PlotlineApi.class);

        Set<String> userAttributeKeys = new HashSet<>();
        // Event conditions from all campaigns are merged into one map of string sets, so a key
        // wanted by several campaigns is looked up once and the lookup covers every campaign's
        // conditions together.
        Map<String, Set<String>> eventsToProperties = new HashMap<>();
        // The HashSet keeps each attribute key once even when several campaigns use it; an empty
        // campaign list gives empty key sets.
        for (Campaign c: eligibleCamps) {
            userAttributeKeys.addAll(c.userAttributeKeys);  // Collect together all the user attributes
            ButtonStyler.mergeStringSetMaps(eventsToProperties, ButtonStyler.toAttributeSetMap(c.eventConditions));
        }

        AttributeTask.AttributeCallback extractAttributesCallback = (userAttributes, eventsAttributes) -> {
            final JSONObject reqData = new JSONObject();
            JSONArray flowIds = new JSONArray();
            JSONArray journeyFlowIds = new JSONArray();
            JSONArray studyIds = new JSONArray();
            JSONArray journeyIds = new JSONArray();
            JSONObject userAttrVals = new JSONObject();

            // Headers are built inside the callback, so they reflect the state when the lookup
            // finishes rather than when this method was called.
            Map<String, String> headers = buildHeaders(null);
            try {
                // Process eligibleCamps into multiple JSON arrays
                for (Campaign c : eligibleCamps) {
                    // A type string other than the three cases here leaves that campaign out of
                    // every array. A FLOW entry is cast to Flow, so it must be a Flow instance.
                    switch (c.type) {
                        case "JOURNEY":
                            journeyIds.put(c.id);
                            break;
                        case "STUDY":
                            studyIds.put(c.id);
                            break;
                        case "FLOW":
                            Flow f = (Flow) c;
                            if (f.journeyId != null) {  // If Journey Flow
                                // A journey flow goes into journeyFlowIds as a journeyId and
                                // flowId pair instead of into flowIds, so each flow id lands in
                                // exactly one of the two arrays.
                                JSONObject journeyFlow = new JSONObject();
                                journeyFlow.put("journeyId", f.journeyId);
                                journeyFlow.put("flowId", f.id);
                                journeyFlowIds.put(journeyFlow);
                            } else {
                                flowIds.put(f.id);
                            }
                            break;
                    }
                }
                // If the same key appears twice, the later value replaces the earlier one, since
                // JSONObject.put overwrites.
                for (UserAttribute ua: userAttributes) {
                    userAttrVals.put(ua.key, ua.value);
                }

                // The event-attribute map from AttributeTask is converted into a JSON object as
                // delivered.
                JSONObject attrVals = new JSONObject(eventsAttributes);

                reqData.put("flowIds", flowIds);
                reqData.put("studyIds", studyIds);
                reqData.put("journeyIds", journeyIds);
                reqData.put("journeyFlowIds", journeyFlowIds);
                reqData.put("triggerEvent", triggerEvent);
                // Missing event properties are sent as an empty object rather than omitted, unlike
                // most optional fields in this class.
                if (eventProperties != null) {
                    reqData.put("properties", eventProperties);
                } else {
                    reqData.put("properties", new JSONObject());
                }
                reqData.put("userAttributes", userAttrVals);
                reqData.put("eventAttributes", attrVals);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            final Call<ResponseBody> call = apiService.sendTriggerEvent(headers, reqData.toString());
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.body() == null) return;
                    try {
                        String result = response.body().string();
                        JSONObject jsonResult = new JSONObject(result);
                        callback.onSuccess(jsonResult);
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {}
            });
        };
        // AttributeTask receives a list copy of the key set and the merged event map; the lambda
        // above runs with the attributes it delivers.
        TaskRunner.execute(new AttributeTask(new ArrayList<>(userAttributeKeys), eventsToProperties, extractAttributesCallback));
    }

    /**
     * Delegates with a null reward id, so the userRewardId field is left out of the body.
     */
    public static void sendFlowActionWithoutReward(final String flowId, final String stepId, String journeyId, final String actionType, final String action, final Boolean isCompleted, final String actionProperties) {
        sendFlowActionWithReward(flowId, stepId, journeyId, actionType, action, isCompleted, actionProperties, null);
    }

    /**
     * Reports an impression or action on one step of a flow. For "show" actions it attaches the
     * API and load timings that ButtonStyler holds for the flow. The reply may carry
     * data.nextFlow, which is wrapped in a one-element array and loaded into the flow store. After
     * enqueueing it also records a local analytics event named "Plotline Flow Shown" for show and
     * "Plotline Flow Action" otherwise, using the flow's labels as filters when the flow is known.
     */
    public static void sendFlowActionWithReward(final String flowId, final String stepId, String journeyId, final String actionType, final String action, final Boolean isCompleted, final String actionProperties, final String userRewardId) {
        PlotlineApi apiService = ApiClient.getRetrofit().create(PlotlineApi.class);
        Long apiTime = null;
        Long loadTime = null;
        // The timing lookup has its own guard, so a failure there only leaves apiTime and loadTime
        // null and the action is still sent.
        try {
            if (actionType != null && actionType.equals("show")) {
                Pair<Long, Long> apiLoadTimes = ButtonStyler.getCampaignLoadTimes(flowId);
                if (apiLoadTimes != null) {
                    apiTime = apiLoadTimes.first;
                    loadTime = apiLoadTimes.second;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final JSONObject reqData = new JSONObject();

        Map<String, String> headers = buildHeaders(null);
        try {
            reqData.put("flowId", flowId);
            reqData.put("stepId", stepId);
            reqData.put("actionType", actionType);
            reqData.put("action", action);
            reqData.put("isCompleted", isCompleted);
            // These optional fields are skipped when null or empty; for example, a journeyId of ""
            // sends no journeyId key at all.
            if (actionProperties != null && !actionProperties.isEmpty()) {
                reqData.put("actionProperties", actionProperties);
            }
            if (userRewardId != null && !userRewardId.isEmpty()) {
                reqData.put("userRewardId", userRewardId);
            }
            if (journeyId != null && !journeyId.isEmpty()) {
                reqData.put("journeyId", journeyId);
            }
            // Timings are only present for show actions whose flow had recorded load times.
            if (apiTime != null) {
                reqData.put("apiTime", apiTime);
            }
            if (loadTime != null) {
                reqData.put("loadTime", loadTime);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final Call<ResponseBody> call = apiService.sendFlowAction(headers, reqData.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() == null) return;
                try {
                    String result = response.body().string();
                    // A reply with no data object or no nextFlow throws JSONException here and is
                    // swallowed by the catch, so such a reply loads nothing.
                    JSONObject nextFlowObj = new JSONObject(result)
                            .getJSONObject("data").getJSONObject("nextFlow");
                    JSONArray nextFlow = new JSONArray();
                    nextFlow.put(nextFlowObj);
                    Plotline.getInstance().getFlowStore().loadFlows(nextFlow);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {}
        });

        // The local event is recorded whether or not the network call later succeeds, since at
        // this point the request has only been enqueued.
        try {
            Flow f = Plotline.getInstance().getFlowStore().flows.get(flowId);
            // An unknown flowId gives null filters rather than an error.
            JSONObject filters = f != null ? f.labels : null;
            String eventName = "Plotline Flow Shown";
            JSONObject props = new JSONObject();
            props.put("flowId", flowId);
            props.put("stepId", stepId);
            if (!actionType.equals("show")) {
                eventName = "Plotline Flow Action";
                props.put("actionType", actionType);
                props.put("actionId", action);
            } else {
                if (apiTime != null) props.put("apiTime", apiTime);
                if (loadTime != null) props.put("loadTime", loadTime);
            }
            // actionProperties must be a JSON object string; each value is fetched with getString
            // and copied into props, so a key named flowId, stepId or apiTime there overwrites the
            // value set above.
            if (actionProperties != null && !actionProperties.isEmpty()) {
                JSONObject actionPropsJ = new JSONObject(actionProperties);
                Iterator<String> keys = actionPropsJ.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = actionPropsJ.getString(key);
                    props.put(key, value);
                }
            }
            ButtonStyler.trackEvent(eventName, props, filters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a synthetic "show" flow action whose flowId and stepId are both the widget id, with an
     * empty action and isCompleted false. It reuses the flow-action endpoint and the same
     * next-flow loading, then tracks "Plotline Control Group Assigned" with the widget's labels as
     * filters when the flow store knows that id.
     */
    public static void sendControlGroupAssigned(final String widgetId) {
        PlotlineApi apiService = ApiClient.getRetrofit().create(PlotlineApi.class);
        final JSONObject reqData = new JSONObject();

        Map<String, String> headers = buildHeaders(null);
        try {
            reqData.put("flowId", widgetId);
            reqData.put("stepId", widgetId);
            reqData.put("actionType", "show");
            reqData.put("action", "");
            reqData.put("isCompleted", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final Call<ResponseBody> call = apiService.sendFlowAction(headers, reqData.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() == null) return;
                try {
                    String result = response.body().string();
                    JSONObject nextFlowObj = new JSONObject(result)
                            .getJSONObject("data").getJSONObject("nextFlow");
                    JSONArray nextFlow = new JSONArray();
                    nextFlow.put(nextFlowObj);
                    Plotline.getInstance().getFlowStore().loadFlows(nextFlow);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {}
        });

        try {
            Flow f = Plotline.getInstance().getFlowStore().flows.get(widgetId);
            JSONObject filters = f != null ? f.labels : null;
            String eventName = "Plotline Control Group Assigned";
            JSONObject props = new JSONObject();
            props.put("flowId", widgetId);
            ButtonStyler.trackEvent(eventName, props, filters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a story slide action to the flow-action endpoint with storyId and slideId in place of
     * the flow fields, ignoring the reply. The local event is "Plotline Story Shown" for show and
     * "Plotline Story Action" otherwise, and is tracked with null filters.
     */
    public static void sendStoryAction(final String storyId, final String slideId, final String actionType, final String action, final Boolean isCompleted) {
        PlotlineApi apiService = ApiClient.getRetrofit().create(PlotlineApi.class);
        final JSONObject reqData = new JSONObject();

        Map<String, String> headers = buildHeaders(null);
        try {
            reqData.put("storyId", storyId);
            reqData.put("slideId", slideId);
            reqData.put("actionType", actionType);
            reqData.put("action", action);
            reqData.put("isCompleted", isCompleted);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final Call<ResponseBody> call = apiService.sendFlowAction(headers, reqData.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {}

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {}
        });

        try {
            String eventName = "Plotline Story Shown";
            JSONObject props = new JSONObject();
            props.put("storyId", storyId);
            props.put("slideId", slideId);
            if (!actionType.equals("show")) {
                eventName = "Plotline Story Action";
                props.put("actionType", actionType);
                props.put("actionId", action);
            }
            ButtonStyler.trackEvent(eventName, props, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads a batch of events and reports the outcome to an optional callback. Success needs the
     * reply's status field to equal "success"; a missing status defaults to "error", so a reply
     * without it counts as an error. Read or parse failures, including a reply with no body, also
     * lead to onError, and onSuccess gets a fresh empty object rather than the reply.
     */
    public static void sendEventsData(final JSONArray eventsData, final EventCallback callback) {
        PlotlineApi apiService = ApiClient.getRetrofit().create(PlotlineApi.class);
        final JSONObject reqData = new JSONObject();

        Map<String, String> headers = buildHeaders(null);

        try {
            reqData.put("eventsData", eventsData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final Call<ResponseBody> call = apiService.sendEventsData(headers, reqData.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // With no callback the reply is never read.
                if (callback != null) {
                    try {
                        String stResult = response.body().string();
                        JSONObject jsonResult = new JSONObject(stResult);
                        String status = jsonResult.optString("status", "error");
                        if (status.equals("success")) {
                            callback.onSuccess(new JSONObject());
                        } else {
                            callback.onError();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onError();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure maps straight to onError, the same as an error status in the
                // reply.
                if (callback != null) callback.onError();
            }
        });
    }

    /**
     * Registers a push token, but only when it differs from the token saved for this platform or
     * the current user is not the one stored after the last successful registration. It needs the
     * endpoint saved in preferences; when that is empty it returns without sending. A successful
     * reply saves the token and the current user id per platform, so a repeat call with the same
     * token and user sends nothing, and tracks "Default: Push Token Registered".
     */
    public static void registerPushToken(final Context context, final String token, final String platform) {
        Plotline plotline = Plotline.getInstance();
        // Identity is initialised from the context before its ids are read here and in
        // buildHeaders.
        plotline.getIdentityManager().init(context);
        String endpoint = NotificationIdStore.getPreference(context, "endpoint", "");
        String lastKnownUserId = NotificationIdStore.getPreference(context, "lastKnownUserId" + platform, "");

        if (endpoint.isEmpty()) {
            return;
        }
        Plotline.getInstance().setEndpoint(endpoint);
        String savedToken = "";

        // Only "fcm" and "huawei" have a saved token; for any other platform savedToken stays
        // empty, so a non-empty token is resent on every call and is never saved.
        switch (platform) {
            case "fcm":
                savedToken = NotificationIdStore.getPreference(context, "fcmToken", "");
                break;
            case "huawei":
                savedToken = NotificationIdStore.getPreference(context, "huaweiToken", "");
                break;
        }
        // Example: saved fcm token "a", new token "a", same user: no request. New token "b", or a
        // different current user: the request is sent.
        if (!savedToken.equals(token) || !plotline.getIdentityManager().isCurrentUser(lastKnownUserId)) {
            final JSONObject reqData = new JSONObject();
            try {
                reqData.put("token", token);
                reqData.put("platform", platform);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            PlotlineApi apiService = ApiClient.getRetrofit().create(PlotlineApi.class);
            // The context is passed so a missing in-memory API key or app version falls back to
            // stored preferences.
            Map<String, String> headers = buildHeaders(context);
            final Call<ResponseBody> call = apiService.registerPushToken(headers, reqData.toString());
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Only a successful status updates the saved token and user, so a failed
                    // registration is retried on the next call.
                    if (response.isSuccessful()) {
                        switch (platform) {
                            case "fcm":
                                NotificationIdStore.savePreference(context, "fcmToken", token);
                                break;
                            case "huawei":
                                NotificationIdStore.savePreference(context, "huaweiToken", token);
                                break;
                        }
                        JSONObject props = new JSONObject();
                        try {
                            props.put("platform", platform);
                            props.put("token", token);
                        } catch (JSONException e) {}
                        Plotline.track("Default: Push Token Registered", props);
                        // Save last known User Id
                        NotificationIdStore.savePreference(context, "lastKnownUserId" + platform, plotline.getIdentityManager().getUserId());
                    }
                }

                @Override public void onFailure(Call<ResponseBody> call, Throwable t) {}
            });
        }
    }

    /**
     * Reports whether push is enabled through the secondary API and ignores the reply. A null
     * Boolean removes the granted key, leaving an empty body.
     */
    public static void sendPushPermission(final Boolean pushEnabled) {
        PlotlineApi apiService = ApiClient.getSecondaryRetrofit().create(PlotlineApi.class);
        final JSONObject reqData = new JSONObject();

        Map<String, String> headers = buildHeaders(null);
        try {
            reqData.put("granted", pushEnabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final Call<ResponseBody> call = apiService.sendPushPermission(headers, reqData.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {}

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {}
        });
    }

    /**
     * Reports a show or click on a push notification. It restores identity and the endpoint from
     * preferences and returns without sending anything, including the local event, when either the
     * stored endpoint or the stored app version is empty. The local event is "Plotline Push
     * Notification Shown" for show and "Plotline Push Notification Clicked" otherwise, with
     * actionType added only in the second case.
     */
    public static void sendNotificationAction(Context context, final String notificationId, final String campaignId, final String actionType) {
        Plotline plotline = Plotline.getInstance();
        plotline.getIdentityManager().init(context);
        String endpoint = NotificationIdStore.getPreference(context, "endpoint", "");
        String appVersion = NotificationIdStore.getPreference(context, "appVersion", "");

        if (endpoint.isEmpty() || appVersion.isEmpty()) return;

        // The stored endpoint is set on the singleton before the Retrofit instance is fetched
        // below.
        Plotline.getInstance().setEndpoint(endpoint);
        final JSONObject reqData = new JSONObject();

        Map<String, String> headers = buildHeaders(context);
        try {
            reqData.put("campaignId", campaignId);
            reqData.put("notificationId", notificationId);
            reqData.put("actionType", actionType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PlotlineApi apiService = ApiClient.getRetrofit().create(PlotlineApi.class);
        final Call<ResponseBody> call = apiService.sendNotificationAction(headers, reqData.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {}

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {}
        });

        // The local event is tracked with null filters, regardless of how the enqueued request
        // ends.
        try {
            String eventName = "Plotline Push Notification Shown";
            JSONObject props = new JSONObject();
            props.put("campaignId", campaignId);
            props.put("notificationId", notificationId);
            if (!actionType.equals("show")) {
                eventName = "Plotline Push Notification Clicked";
                props.put("actionType", actionType);
            }
            ButtonStyler.trackEvent(eventName, props, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the remove-page-capture-user endpoint with an empty JSON body. Only problems are
     * logged: the error body text, a failure while reading it, or a transport error; a successful
     * reply is not read.
     */
    public static void removePageCaptureUser() {
        PlotlineApi apiService = ApiClient.getRetrofit().create(PlotlineApi.class);
        final JSONObject reqData = new JSONObject();

        Map<String, String> headers = buildHeaders(null);

        final Call<ResponseBody> call = apiService.removePageCaptureUser(headers, reqData.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.body() == null) {
                        if (response.errorBody() != null) {
                            String errorString = response.errorBody().string();
                            PlotlineApiCalls.logError("Remove Page Capture User API", errorString);
                        }
                    }
                } catch (Exception e) {
                    PlotlineApiCalls.logError("Remove Page Capture User API", e.toString());
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t != null) {
                    PlotlineApiCalls.logError("Remove Page Capture User API", t.toString());
                }
            }
        });
    }
}
