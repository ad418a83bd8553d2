/*
 * Keeps the loaded flows, an index from trigger event to flow ids, and the steps of the single
 * running flow with a cursor into them. loadFlows fills the two maps. startFlow replaces the step
 * list. showStepIfReady checks the current step's trigger conditions and calls showStep. The
 * listener passed by showStep later moves the cursor, reports a "show" action, clears the steps or
 * jumps to another step, and reads currentFlowId and currentJourneyId when it fires. Only flows is
 * a concurrent map; the event index and the step list are not.
 */
package so.plotline.insights.Models;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

import so.plotline.insights.FlowManager;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Network.PlotlineApiCalls;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.DecisionTask;
import so.plotline.insights.Track;

public class FlowStore {
    public Map<String, Flow> flows = new ConcurrentHashMap<>();
    /**
     * Maps an event name to the ids of flows it triggers. Sets are created on first use in
     * loadFlows; removeFlow empties them but never deletes the keys.
     */
    public Map<String, Set<String>> flowIdsByEvent = new HashMap<>();
    public ArrayList<Step> steps = new ArrayList<>();
    /**
     * Index of the next step to show; it equals steps.size() once every step has been shown.
     */
    public Integer currentStepIndex = 0;
    public String currentFlowId = "", currentJourneyId = "";

    /**
     * Returns null once the cursor passes the end, e.g. two steps with the index at 2.
     */
    public Step getCurrentStep() {
        if (steps == null || currentStepIndex == null || steps.size() <= currentStepIndex) {
            return null;
        } else {
            return steps.get(currentStepIndex);
        }
    }

    /**
     * Returns the step at the cursor and then moves the cursor forward by one; when there is no
     * step, it returns null and leaves the cursor where it is.
     */
    public Step nextStep() {
        Step currentStep = getCurrentStep();
        if(currentStep == null) {
            return null;
        }

        currentStepIndex += 1;
        return currentStep;
    }

    public void clearSteps() {
        steps.clear();
        currentStepIndex = 0;
    }

    public void clearFlows() {
        if (flows == null) {
            return;
        }
        if (flows.size() > 0) {
            flows.clear();
        }
    }

    /**
     * Compares against the first parsed step, whatever the cursor position; an empty list gives
     * false.
     */
    public boolean isFirstStep(String stepId) {
        if (steps == null || steps.isEmpty()) {
            return false;
        }

        return steps.get(0).stepId.equals(stepId);
    }

    public Flow getFlow(String flowId) {
        return flows.get(flowId);
    }

    /**
     * Takes the flow's id out of the id set of each of its trigger events. The flow leaves flows
     * only when it has no trigger events.
     */
    public void removeFlow(String flowId) {
        if (flowId == null || !flows.containsKey(flowId)) {
            return;
        }

        Flow flow = flows.get(flowId);
        if(flow == null || flow.triggerEvents == null) {
            return;
        }
        for(String event : flow.triggerEvents) {
            // The key check avoids a NullPointerException for events that have no set.
            if(flowIdsByEvent.containsKey(event) && flowIdsByEvent.get(event).contains(flow.id)) {
                flowIdsByEvent.get(event).remove(flow.id);
            }
        }
        if(flow.triggerEvents.size() == 0) {
            flows.remove(flowId);
        }
    }

    /**
     * A journey's flow is shown once per entry: once the backend has returned it for a trigger it
     * leaves the trigger index, and the journey moves on through the next flow of a flow action
     * reply. The flow itself stays reachable through getFlow.
     */
    public void markJourneyFlow(String flowId) {
        removeFlow(flowId);
    }

    public void loadFlows(JSONArray flowsObj) {
        for (int i = 0; i < flowsObj.length(); i++) {
            try {
                Flow flow = new Flow(flowsObj.getJSONObject(i));
                // Skips, without any message, flows that have no id, triggers, filters or type, or
                // an empty id, or neither an element id nor a valid selector. A later flow with
                // the same id replaces the earlier one in flows and adds its id to the index sets.
                if (flow.id == null || flow.triggerEvents == null || flow.userFilters == null
                        || flow.flowType == null
                        || (flow.clientElementId == null
                            && !ClientElementSelector.isValid(flow.clientElementSelector))
                        || flow.id.equals("")) {
                    continue;
                }

                flows.put(flow.id, flow);
                for(String event : flow.triggerEvents) {
                    if(!flowIdsByEvent.containsKey(event)) {
                        flowIdsByEvent.put(event, new HashSet<>());
                    }
                    flowIdsByEvent.get(event).add(flow.id);
                }

                // DECISION flows are also registered with DecisionTask.
                if(flow.flowType.equals("DECISION")) {
                    DecisionTask.addFlow(flow);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing while a study is shown, or while the same flow still has unshown steps. For
     * example, flow "f1" with three steps and the cursor at 1 ignores a second startFlow("f1",
     * ...). Once the cursor reaches the end, the same flow can start again.
     */
    public void startFlow(String flowId, String journeyId, JSONArray stepsObj) {
        Plotline plotline = Plotline.getInstance();
        if(plotline.getStudyShown()) {
            return;
        }

        if (steps.size() > currentStepIndex && currentFlowId.equals(flowId)) {
            return;
        }

        // Resets before parsing so the new flow starts at index 0.
        clearSteps();
        currentFlowId = flowId;
        currentJourneyId = journeyId;

        for (int i = 0; i < stepsObj.length(); i++) {
            try {
                Step step = new Step(stepsObj.getJSONObject(i));
                // Invalid steps are dropped, so indices in steps can differ from positions in
                // stepsObj.
                if(step.valid) {
                    steps.add(step);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void showStepIfReady(Context context, Set<String> compositeTriggerEvents, boolean shouldLaunchManually) {
        final Activity activity = Track.getVisibleActivity(context);
        if(activity == null) {
            return;
        }

        Plotline plotline = Plotline.getInstance();
        if(plotline.getStudyShown()) {
            return;
        }

        Step step = getCurrentStep();
        // A step with no trigger events and no element target is shown at once, but only when no
        // composite events were passed.
        if (step != null && step.triggerEvents.size() == 0 && step.clientElementId.isEmpty() && !ClientElementSelector.isValid(step.clientElementSelector) && compositeTriggerEvents == null) {
            showStep(activity);
        } else if (step == null || step.triggerEvents.size() == 0) {
            return;
        } else if (shouldLaunchManually) {
            showStep(activity);
        } else if(compositeTriggerEvents != null) {
            // Composite events only apply to steps without an element target. The step shows when
            // it shares at least one event with the set, e.g. triggers {a,b} and composite {b,c}
            // share b.
            if(!step.clientElementId.isEmpty() || ClientElementSelector.isValid(step.clientElementSelector)) {
                return;
            }

            Set<String> commonElems = new HashSet<>(step.triggerEvents);
            commonElems.retainAll(compositeTriggerEvents);
            if(commonElems.isEmpty()) {
                return;
            }
            showStep(activity);
        } else if (compositeTriggerEvents == null) {
            if(step.clientElementId.isEmpty() && !ClientElementSelector.isValid(step.clientElementSelector)) {
                return;
            }

            // A step with an element target needs the current page name among its trigger events.
            if (!step.triggerEvents.contains(plotline.getCurrentPage())) {
                return;
            }

            // Show the step only once its target view has been located
            PlotlineInternal internal = PlotlineInternal.getInstance();
            // The lookup runs asynchronously. showStep reads the current step when the listener
            // fires, which can differ from the step checked here.
            internal.getViewPositionCallback().getViewPosition(activity, step.clientFragmentId, step.clientElementId, step.clientElementSelector, new PlotlineViewPositionCompleteListener() {
                @Override
                public void onViewReady(ViewPosition viewPosition) {
                    // A null position means the target view was not found, so nothing is shown.
                    if (viewPosition != null) {
                        showStep(activity);
                    }
                }
            });
        }
    }

    public void showStep(Activity activity) {
        // Passes the current step to FlowManager; the listener callbacks below update this store.
        Step currentStep = getCurrentStep();
        if(currentStep == null) {
            return;
        }

        DebugHelper.log("Showing Flow Step " + currentStep.stepId);
        FlowManager.showStudyIfNeeded(activity, currentStep, new FlowManager.StepListener() {
            @Override
            public void onStepCallback(String stepId) {
                // This callback ends the flow by clearing every step.
                clearSteps();
            }

            @Override
            public void onStepEnd(String stepId) {
                // The session count goes up only for the flow's first step.
                if (isFirstStep(stepId)) {
                    Plotline.getInstance().incrementSessionCount();
                }

                // Moving the cursor before reporting makes the last argument mark the final step:
                // with three steps, after the third the index is 3 and the flag is true.
                nextStep();
                DebugHelper.log("Shown Flow Step " + stepId);
                PlotlineApiCalls.sendFlowActionWithoutReward(currentFlowId, stepId, currentJourneyId, "show", "", steps.size() == currentStepIndex, null);
            }

            @Override
            public void onStepCallbackWithData(String stepId, String data) {
                // data is matched as a step id, and the cursor jumps to the first step with that
                // id; with no match the cursor stays put.
                for (int i = 0; i < steps.size(); i++) {
                    if (steps.get(i).stepId.equals(data)) {
                        currentStepIndex = i;
                        return;
                    }
                }
            }
        });
    }
}
