package so.plotline.insights;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.EventData;
import so.plotline.insights.Helpers.ButtonStyler;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.FlowStepPresenter;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.JourneyCampaign;
import so.plotline.insights.Models.QueuedEvent;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.Study;
import so.plotline.insights.Modal.StudyBottomSheet;
import so.plotline.insights.Network.PlotlineApiCalls;
import so.plotline.insights.Tasks.CompositeEventMatcher;
import so.plotline.insights.Tasks.EventsBatchUploader;
import so.plotline.insights.Tasks.ScheduledTask;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * Entry point for custom events. It reports the event, stores it locally and triggers flows,
 * studies and journeys. Composite events are matched from its properties and handled like extra
 * event names.
 */
public class Track {
    public static void track(String event, JSONObject properties, Context context) {

        // Sanitizing comes before the init check, so events queued before init already hold
        // sanitized properties.
        properties = ButtonStyler.sanitizeProperties(properties);

        // If SDK is not initialized, we store the events for later processing
        if (!Plotline.getInstance().getInitialized()) {
            // Before init, events are only queued. No registration, metrics, storage or campaign
            // trigger happens for them here.
            Plotline.getInstance().addPreInitEvent(event, properties);
            return;
        }
        Plotline plotline = Plotline.getInstance();

        // Holds the primary event plus any matched composite event names. Being a set, a composite
        // name equal to the event itself is counted once.
        Set<String> setOfPrimaryEventAndAnyCompositeEvents = new HashSet<>();
        setOfPrimaryEventAndAnyCompositeEvents.add(event);

        // If event is not registered with Plotline, register it now
        if (plotline.shouldRegisterAttributesEvents() &&
                ! plotline.getEvents().contains(event)) {
            // Only property keys are registered, never their values. A null properties object
            // registers the event with an empty name list.
            ArrayList<String> eventPropertyNames = new ArrayList<>();
            if (properties != null) {
                Iterator iterator = properties.keys();
                while (iterator.hasNext())
                    eventPropertyNames.add((String) (iterator.next()));
            }
            PlotlineApiCalls.trackEvent(event, eventPropertyNames, null, null);
        }
        // If there are composite events, find out which ones have been satisfied
        if (properties != null &&
                plotline.getCompositeCodeEventsMap().size() > 0) {
            // Composite events are looked up by the primary event name. They are only matched when
            // properties exist, so an event sent without properties never yields composite events.
            ArrayList<JSONObject> compositeCodeEventsWithEvent =
                    plotline.getCompositeCodeEventsMap().get(event);
            if (compositeCodeEventsWithEvent != null &&
                    compositeCodeEventsWithEvent.size() > 0) {
                setOfPrimaryEventAndAnyCompositeEvents.addAll(
                        CompositeEventMatcher.matchCompositeEvents(compositeCodeEventsWithEvent, properties));
            }
        }
        // Let the flow store react to the triggered events
        Plotline.getInstance().getFlowStore().
                showStepIfReady(context, setOfPrimaryEventAndAnyCompositeEvents, false);

        // Track event with Plotline if set by user in project SDK config
        String metricEventsType = Plotline.getInstance().getMetricEventsType();
        // Only report events when the metric events config asks for it
        if (metricEventsType.equals("ALL") ||
                metricEventsType.equals("SELECTED") ||
                Plotline.getInstance().getMetricEvents().size() > 0) {
            // The block is also entered when the type is neither "ALL" nor "SELECTED" but some
            // metric events are configured. In that case only explicitly configured names are
            // sent.
            JSONArray array = new JSONArray();
            try {
                // For each event needed, set requisite properties.
                // Properties are only set for actual event, not for composite events.
                for (String runningEvent : setOfPrimaryEventAndAnyCompositeEvents) {
                    // Only the primary event carries properties. Composite entries hold just
                    // "eventName".
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("eventName", runningEvent);
                    if (properties != null && event.equals(runningEvent))
                        jsonObj.put("properties", properties);

                    // Check if event is present in list of events set-up by user in project SDK config
                    if (Plotline.getInstance().getMetricEvents().contains(runningEvent))
                        array.put(jsonObj);
                    // Else, if checked "All" in project SDK config, then send all events to Plotline
                    else if (metricEventsType.equals("ALL")) {
                        // Names in the configured metric list go into the immediate batch below.
                        // Names reported only because of "ALL" or "SELECTED" go through the batch
                        // uploader queue instead.
                        EventsBatchUploader.enqueue(new QueuedEvent(jsonObj));

                        // Else, if checked "Selected" in project SDK config, then send selected events
                         // to Plotline
                    } else if (metricEventsType.equals("SELECTED") &&
                            Plotline.getInstance().getStoredEvents().contains(runningEvent))
                        EventsBatchUploader.enqueue(new QueuedEvent(jsonObj));
                }
            } catch (JSONException e) {
                // A JSON failure ends the loop early. Entries already added to the array are still
                // sent below.
                e.printStackTrace();
            }
            // Send the metric events batch to Plotline
            if (array.length() > 0)
                PlotlineApiCalls.sendEventsData(array, null);
        }
        // Store the events locally
        TaskRunner.execute(new EventData(event, setOfPrimaryEventAndAnyCompositeEvents, properties));

        // Collect study IDs triggered by the event or its composite events
        Set<String> studyIdsOfEventAndAnyCompositeEvents = new HashSet<>();
        // Study IDs are unioned across the primary and composite events, so a study linked to
        // several of them appears once.
        for (String eventOrCompositeEvent : setOfPrimaryEventAndAnyCompositeEvents) {
            if(plotline.getStudyStore().eventStudyIds.containsKey(eventOrCompositeEvent)) {
                Set<String> ids = plotline.getStudyStore().eventStudyIds.get(eventOrCompositeEvent);
                if (ids != null) studyIdsOfEventAndAnyCompositeEvents.addAll(ids);
            }
        }
        // Collect flow IDs triggered by the event or its composite events
        Set<String> flowIdsOfEventAndAnyCompositeEvents = new HashSet<>();
        // Flow IDs are unioned the same way as study IDs.
        for (String eventOrCompositeEvent : setOfPrimaryEventAndAnyCompositeEvents) {
            if(plotline.getFlowStore().flowIdsByEvent.containsKey(eventOrCompositeEvent)) {
                Set<String> ids = plotline.getFlowStore().flowIdsByEvent.get(eventOrCompositeEvent);
                if (ids != null) flowIdsOfEventAndAnyCompositeEvents.addAll(ids);
            }
        }
        // Collect journey IDs triggered by the event or its composite events
        Set<String> journeyIdsOfEventAndAnyCompositeEvents = new HashSet<>();
        // Journey IDs are unioned the same way as study IDs.
        for (String eventOrCompositeEvent : setOfPrimaryEventAndAnyCompositeEvents) {
            if(plotline.getJourneyStore().eventJourneyIds.containsKey(eventOrCompositeEvent)) {
                Set<String> ids = plotline.getJourneyStore().eventJourneyIds.get(eventOrCompositeEvent);
                if (ids != null) journeyIdsOfEventAndAnyCompositeEvents.addAll(ids);
            }
        }
        // Populate candidate campaigns from flows (only those not tied to a client element),
        // studies and journeys whose IDs were collected above
        List<Campaign> eligibleCampaigns = new ArrayList<>();
        // Flows tied to a client element ID or a valid element selector are never added here, even
        // when their trigger event matches.
        if(flowIdsOfEventAndAnyCompositeEvents.size() > 0) {
            // Find eligible flows to add to campaigns list
            for (String flowId : flowIdsOfEventAndAnyCompositeEvents) {
                Flow flow = plotline.getFlowStore().flows.get(flowId);
                // An ID that has no stored flow is skipped.
                if(flow == null) continue;
                // Only flows that are not attached to a client element
                if(flow.clientElementId.isEmpty() &&
                    ! ClientElementSelector.isValid(flow.clientElementSelector)) {
                    eligibleCampaigns.add(flow);
                }
            }
        }
        if(studyIdsOfEventAndAnyCompositeEvents.size() > 0) {
            for (String studyId : studyIdsOfEventAndAnyCompositeEvents) {
                Study study = plotline.getStudyStore().studies.get(studyId);
                if(study == null) continue;
                eligibleCampaigns.add(study);
            }
        }
        // Populate journey campaigns as eligible if they are matched by present journey IDs
        if(journeyIdsOfEventAndAnyCompositeEvents.size() > 0) {
            for (String journeyCampaignId : journeyIdsOfEventAndAnyCompositeEvents) {
                JourneyCampaign journeyCampaign = plotline.getJourneyStore().journeys.get(journeyCampaignId);
                if(journeyCampaign == null) continue;
                eligibleCampaigns.add(journeyCampaign);
            }
        }
        // The list holds flows first, then studies, then journeys. Order inside each group follows
        // HashSet iteration and is unspecified.
        triggerEligibleCampaigns(eligibleCampaigns, event,
                setOfPrimaryEventAndAnyCompositeEvents, properties, context);
    }

    // Runs the eligibility check and triggers the eligible campaigns
    public static void triggerEligibleCampaigns(List<Campaign> eligibleCampaigns,
                                                String event,
                                                Set<String> setOfPrimaryEventAndAnyCompositeEvents,
                                                JSONObject properties,
                                                Context context) {
        // An empty list skips the eligibility check entirely, so the callback never runs.
        if (eligibleCampaigns.size() > 0) {
            DebugHelper.log("Eligibility check start with " +
                    eligibleCampaigns.size() + " campaigns");
            // Triggering happens only in the callback. Exceptions there are printed and swallowed
            // rather than passed back through checkEligibility.
            Campaign.checkEligibility(eligibleCampaigns ,
                    (campaignsSet, campaignIdsSet) -> {
                        // Trigger the eligible flows
                        if (campaignsSet.size() == 0) return;
                        try {
                            DebugHelper.log("Campaign Trigger start with " +
                                    campaignsSet.size() + " campaigns");
                            triggerCampaigns(
                                    campaignsSet, event, setOfPrimaryEventAndAnyCompositeEvents,
                                    properties, context, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
        }

    }
    // Requests the campaign to show from the server and presents it
    public static void triggerCampaigns(List<Campaign> eligibleCampaigns,
                                            String event,
                                            Set<String> setOfPrimaryEventAndAnyCompositeEvents,
                                            JSONObject properties, Context context,
                                            boolean shouldLaunchManually) {
        // Skip the API call if there is nothing to trigger or a study is already shown
        if (eligibleCampaigns.isEmpty() || Plotline.getInstance().getStudyShown()) return;
        // Keep only campaigns that ignore the session limit once the limit has been reached
        if(Plotline.getInstance().hasExceededFlowsLimit()) {
            // Once the session limit is hit, this list keeps only campaigns whose
            // ignoresSessionLimit is set.
            List<Campaign> limitExemptCampaigns = new ArrayList<>();
            DebugHelper.log("Exceeded Session Campaign Limit");
            for(Campaign campaign : eligibleCampaigns) {
                if(campaign.ignoresSessionLimit)
                    limitExemptCampaigns.add(campaign);
            }
            eligibleCampaigns = limitExemptCampaigns;
        }
        // The filtering above can leave nothing to send, so this check is repeated.
        if(eligibleCampaigns.isEmpty()) return;
        // Ask the server which campaign to display for this trigger

        // Mark load start for campaigns
        ButtonStyler.markCampaignsLoadStart(eligibleCampaigns);
        // The load start is marked before the request, so the recorded times include the API round
        // trip. Load end is marked only in the FLOW and STUDY branches.
        PlotlineApiCalls.sendTriggerEvent(eligibleCampaigns, event, properties,
                response -> {
                    try {
                        // Read the campaign type from the trigger response
                        JSONObject data = response.getJSONObject("data");
                        String campaignType = data.getString("campaignType");
                        DebugHelper.log("Campaign trigger response received with " + campaignType);

                        // Track that these journey campaigns has been entered as control group
                        // And therefore NOT entered
                        if(data.has("newJourneysNotEntered")) {
                            // Each journey ID listed here produces its own "Plotline Control Group
                            // Assigned" event carrying "journeyId".
                            JSONArray array = data.getJSONArray("newJourneysNotEntered");
                            for(int i = 0; i < array.length(); i++) {
                                JSONObject props = new JSONObject();
                                props.put("journeyId", array.getString(i));
                                ButtonStyler.trackEvent("Plotline Control Group Assigned",
                                        props, null);
                            }
                        }
                        // Track that these flows have not been shown as control group
                        if(data.has("newFlowsNotShown")) {
                            // Each flow ID listed here produces its own "Plotline Control Group
                            // Assigned" event carrying "flowId".
                            JSONArray array = data.getJSONArray("newFlowsNotShown");
                            for(int i = 0; i < array.length(); i++) {
                                JSONObject props = new JSONObject();
                                props.put("flowId", array.getString(i));
                                ButtonStyler.trackEvent("Plotline Control Group Assigned",
                                        props, null);
                            }
                        }

                        // Any other campaign type does nothing beyond the control group events
                        // above.
                        switch (campaignType) {
                            // JOURNEY (with an inner flow campaign)
                            case "JOURNEY":
                                // This branch enters the journey and stores its next flow. Nothing
                                // is shown from here.
                                JSONObject journeyData = data.getJSONObject("journeyData");
                                JSONObject innerFlowCampaignData =
                                        journeyData.getJSONObject("nextFlow");
                                // Register the journey with the journey store
                                String journeyId = innerFlowCampaignData.getString("journeyId");
                                Plotline.getInstance().
                                        getJourneyStore().enterJourney(journeyId);
                                // Store the journey's next flow in the flow store
                                JSONArray innerFlowCampaignSingleJourneyData = new JSONArray();
                                innerFlowCampaignSingleJourneyData.put(innerFlowCampaignData);
                                Plotline.getInstance().getFlowStore().
                                        loadFlows(innerFlowCampaignSingleJourneyData);
                                break;
                            // FLOW (optionally part of a journey)
                            case "FLOW":
                                JSONObject flowData = data.getJSONObject("flowData");
                                String campaignId = flowData.getString("flowId");
                                // Mark that the load has completed for the campaign by API response
                                ButtonStyler.markCampaignLoadEnd(campaignId);
                                // Check if the flow has a host journeyId
                                journeyId = null;
                                // journeyId is reused from the JOURNEY case's declaration and was
                                // set to null just above. A flow counts as part of a journey only
                                // when the response says so.
                                if (flowData.has("journeyId")) {
                                    journeyId = flowData.getString("journeyId");
                                    // Record that the flow belongs to a journey
                                    Plotline.getInstance().getFlowStore().markJourneyFlow(campaignId);
                                }
                                // Store the flow steps
                                JSONArray stepsData = flowData.getJSONArray("flowSteps");
                                // Steps must be stored before showStepIfReady runs, so the flow
                                // store has steps to present for this flow.
                                Plotline.getInstance().getFlowStore().
                                        startFlow(campaignId, journeyId, stepsData);
                                // Let the flow store attempt to show the flow
                                Plotline.getInstance().getFlowStore().
                                        showStepIfReady(context, setOfPrimaryEventAndAnyCompositeEvents, shouldLaunchManually);
                                // Store campaign labels to send with events
                                if(flowData.has("labels")) {
                                    Flow fl = Plotline.getInstance().getFlowStore().flows.get(campaignId);
                                    if(fl != null) fl.labels = flowData.getJSONObject("labels");
                                }
                                break;
                            // STUDY (modal)
                            case "STUDY":
                                JSONObject studyData = data.getJSONObject("studyData");
                                campaignId = studyData.getString("studyId");
                                // Mark that the load has completed for the campaign by API response
                                ButtonStyler.markCampaignLoadEnd(campaignId);
                                // A missing "showThankYouScreen" key throws here and aborts the
                                // whole response. Without the flag, the default thank-you text is
                                // kept.
                                Boolean isThankYouPresent = studyData.getBoolean("showThankYouScreen");
                                String thankYouText = "Thanks for your input!";
                                if (isThankYouPresent) {
                                    thankYouText = studyData.getString("thankYouScreenText");
                                }

                                JSONArray questionsJson = studyData.getJSONArray("questions");
                                final List<Question> questions = Question.fromJsonArray(questionsJson);
                                // If there are no valid questions present, return (don't proceed further)
                                if (questions.size() == 0)
                                    return;
                                Boolean hidePlotline = false;
                                if (studyData.has("hidePlotline"))
                                    hidePlotline = studyData.getBoolean("hidePlotline");

                                // A missing "delay" key throws. The value is used as the
                                // ScheduledTask delay.
                                final Integer delayMillis = studyData.getInt("delay");

                                // Store campaign labels to send with events
                                if(studyData.has("labels")) {
                                    Study st = Plotline.getInstance().getStudyStore().studies.get(campaignId);
                                    if (st != null)
                                        st.labels = studyData.getJSONObject("labels");
                                }

                                // Final copies are needed because the values are captured by the
                                // lambdas below.
                                final String finalThankYouText = thankYouText;
                                final String finalStudyId = campaignId;
                                final Boolean finalHidePlotline = hidePlotline;
                                TaskRunner.execute(new ScheduledTask(() -> {
                                    // The activity and the shown flag are checked again when the
                                    // task runs, since either may change during the delay.
                                    Activity activity = getVisibleActivity(context);
                                    if (activity == null || Plotline.getInstance().getStudyShown())
                                        return;
                                    // The session count rises before the sheet is built, so it
                                    // still counts if building throws.
                                    Plotline.getInstance().incrementSessionCount();
                                    try {
                                        StudyBottomSheet bottomSheet = StudyBottomSheet.newInstance(activity,
                                                finalStudyId,
                                                questions,
                                                isThankYouPresent,
                                                finalThankYouText,
                                                finalHidePlotline);
                                        // The flag is set before modal data loads. Other triggers
                                        // arriving in the meantime therefore stop at the check at
                                        // the top of triggerCampaigns.
                                        Plotline.getInstance().setStudyShown(true);
                                        FlowStepPresenter.loadModalData(activity, questions, () -> {
                                            try {
                                                bottomSheet.show();
                                                ActivityCallback.setShownStudy(bottomSheet);
                                                JSONObject studyLabels = null;
                                                Study st = Plotline.getInstance().getStudyStore().
                                                        studies.get(finalStudyId);
                                                if (st != null)
                                                    studyLabels = st.labels;
                                                JSONObject studyShownProps = new JSONObject();
                                                studyShownProps.put("studyId", finalStudyId);
                                                // apiTime and loadTime are added only when measured,
                                                // so each may be absent from the event.
                                                Pair<Long, Long> loadTimes = ButtonStyler.
                                                        getCampaignLoadTimes(finalStudyId);
                                                if(loadTimes != null) {
                                                    if(loadTimes.first != null)
                                                        studyShownProps.put("apiTime", loadTimes.first);
                                                    if(loadTimes.second != null)
                                                        studyShownProps.put("loadTime", loadTimes.second);
                                                }
                                                ButtonStyler.trackEvent("Plotline Study Shown",
                                                        studyShownProps, studyLabels);

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }, delayMillis));
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
    }

    public static void track(String event) {
        // A null context makes getVisibleActivity fall back to the resumed activity.
        track(event, null, null);
    }

    public static void track(String event, JSONObject properties) {
        // A null context makes getVisibleActivity fall back to the resumed activity.
        track(event, properties, null);
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found. It returns null for a null context
     * or for a chain that ends without one.
     */
    public static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Returns the activity for the given context, or the resumed one when the context is null. It
     * returns null when none is found or when a FragmentActivity is below STARTED.
     */
    public static Activity getVisibleActivity(Context context) {
        Activity currentActivity = null;
        if (context != null) {
            currentActivity = findActivity(context);
        } else {
            currentActivity = findActivity(Plotline.getInstance().getResumedActivity());
        }

        // If activity is neither resumed nor started then return null
        if (currentActivity != null && currentActivity instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) currentActivity;
            if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED &&
                    activity.getLifecycle().getCurrentState() != Lifecycle.State.STARTED) {
                return null;
            }
        }
        return currentActivity;
    }
}
