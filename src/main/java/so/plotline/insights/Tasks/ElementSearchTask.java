package so.plotline.insights.Tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.FlowStore;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Plotline;
import so.plotline.insights.Track;

/**
 * Searches the screen of one tracked page for the elements its anchored flows wait for. Every
 * searchIntervalMillis, and once scrolling has rested for scrollIntervalMillis, the current page's
 * anchored flows are checked through the position callback's areViewsPresent; the first one whose
 * element is present is shown: the step of the flow already in progress directly, any other flow by
 * triggering it for the page.
 */
public class ElementSearchTask {
    public final String page;
    public Activity activity;
    public boolean cancelled = false;
    public boolean running = false;
    // Uptime of the last reported scroll; -1 until the first one.
    public long lastScrollTime = -1;
    public final Handler handler = new Handler(Looper.getMainLooper());
    // Search ids of the flows this task already triggered; a flow is triggered once per page visit
    // unless it repeats, in which case it may trigger again after its element has left the screen.
    public final Set<String> triggeredSearchIds = new HashSet<>();

    /**
     * Reposts itself every interval until stopped. The check below ends the chain.
     */
    public final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running || cancelled) return;
            // While the user scrolls, searching waits for the scroll runnable.
            if (lastScrollTime < 0 || SystemClock.uptimeMillis() - lastScrollTime >= Plotline.getInstance().getScrollIntervalMillis()) {
                search();
            }
            // Rescheduled even when skipped. The interval is read on each tick, so a change
            // applies from the next one.
            handler.postDelayed(this, Plotline.getInstance().getSearchIntervalMillis());
        }
    };

    public final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running || cancelled) return;
            search();
        }
    };

    public ElementSearchTask(String page) {
        this.page = page;
    }

    /**
     * Starts searching on the main thread. A null activity means the resumed activity is searched.
     */
    public void start(Activity activity) {
        this.activity = activity;
        // After cancellation, start only stores the activity.
        if (cancelled || Plotline.getInstance().getShouldDisablePlotline()) return;
        running = true;
        // Removed first so that a repeated start does not run two chains.
        handler.removeCallbacks(searchRunnable);
        handler.post(searchRunnable);
    }

    public void stop() {
        running = false;
        // Unlike cancelling, stopping lets start resume. triggeredSearchIds is kept across a
        // restart.
        handler.removeCallbacks(searchRunnable);
        handler.removeCallbacks(scrollRunnable);
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
        if (cancelled) {
            stop();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Called while the host screen scrolls: the periodic search pauses, and one search runs once no
     * scroll has been reported for scrollIntervalMillis.
     */
    public void onScroll() {
        if (!running || cancelled) return;
        lastScrollTime = SystemClock.uptimeMillis();
        // Every scroll pushes the search back. Scrolling every 100 ms with a 500 ms interval gives
        // one search 500 ms after the last scroll.
        handler.removeCallbacks(scrollRunnable);
        handler.postDelayed(scrollRunnable, Plotline.getInstance().getScrollIntervalMillis());
    }

    public void search() {
        try {
            Plotline plotline = Plotline.getInstance();
            // A page that is no longer current is not searched any more.
            if (!page.equals(plotline.getCurrentPage()) || plotline.getShouldDisablePlotline()) {
                stop();
                return;
            }
            // Nothing can be shown while a study or step is on screen.
            if (plotline.getStudyShown()) return;

            final Activity currentActivity = Track.getVisibleActivity(activity);
            if (currentActivity == null) return;

            final List<ElementSearchObject> searchObjects = getSearchObjects();
            if (searchObjects.isEmpty()) return;

            // The answer may come later. onViewsPresent checks the state again when it does.
            PlotlineInternal.getInstance().getViewPositionCallback().areViewsPresent(currentActivity,
                    searchObjects, presentObjects -> onViewsPresent(currentActivity, searchObjects, presentObjects));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The step of the flow in progress comes first, then every stored flow triggered by this page
     * and anchored to an element.
     */
    public List<ElementSearchObject> getSearchObjects() {
        List<ElementSearchObject> searchObjects = new ArrayList<>();
        FlowStore flowStore = Plotline.getInstance().getFlowStore();

        Step currentStep = flowStore.getCurrentStep();
        String activeFlowId = null;
        if (currentStep != null && currentStep.triggerEvents.contains(page)
                && (!currentStep.clientElementId.isEmpty() || ClientElementSelector.isValid(currentStep.clientElementSelector))) {
            activeFlowId = flowStore.currentFlowId;
            ElementSearchObject activeObject = new ElementSearchObject(activeFlowId, page,
                    currentStep.clientFragmentId, currentStep.clientElementId,
                    currentStep.marginFilter, currentStep.clientElementSelector);
            activeObject.setActiveFlow(true);
            searchObjects.add(activeObject);
        }

        for (Flow flow : flowStore.flows.values()) {
            // The flow in progress is skipped so that it is not triggered again as a new flow.
            if (flow.id == null || flow.id.equals(activeFlowId)) continue;
            if (flow.triggerEvents == null || !flow.triggerEvents.contains(page)) continue;
            if ((flow.clientElementId == null || flow.clientElementId.isEmpty())
                    && !ClientElementSelector.isValid(flow.clientElementSelector)) continue;

            ElementSearchObject searchObject = new ElementSearchObject(flow.id, page,
                    flow.clientFragmentId, flow.clientElementId == null ? "" : flow.clientElementId,
                    flow.marginFilter, flow.clientElementSelector);
            searchObject.setRepeatTrigger(flow.repeatTrigger);
            searchObjects.add(searchObject);
        }
        return searchObjects;
    }

    public void onViewsPresent(Activity currentActivity, List<ElementSearchObject> searchObjects,
                               List<ElementSearchObject> presentObjects) {
        try {
            // Any of these may have changed between search and this answer.
            if (!running || cancelled || Plotline.getInstance().getStudyShown()) return;

            Set<String> presentIds = new HashSet<>();
            for (ElementSearchObject present : presentObjects) {
                presentIds.add(present.getSearchId());
            }
            // A repeating flow whose element has left the screen may be triggered again when it
            // comes back.
            for (ElementSearchObject searchObject : searchObjects) {
                // Only repeating flows are forgotten. Others stay triggered for the life of this
                // task.
                if (searchObject.getRepeatTrigger() && !presentIds.contains(searchObject.getSearchId())) {
                    triggeredSearchIds.remove(searchObject.getSearchId());
                }
            }

            for (ElementSearchObject present : presentObjects) {
                if (present.getActiveFlow()) {
                    DebugHelper.log("Element present for active flow " + present.flowId);
                    // Shown through the page path of the flow store, which places the step on
                    // its element.
                    Plotline.getInstance().getFlowStore().showStepIfReady(currentActivity, null, false);
                    // At most one thing is shown per search.
                    return;
                }
                // Already triggered on this visit.
                if (triggeredSearchIds.contains(present.getSearchId())) continue;

                Flow flow = Plotline.getInstance().getFlowStore().flows.get(present.flowId);
                if (flow == null) continue;

                DebugHelper.log("Element present for flow " + present.flowId + ", triggering");
                // Marked before triggering, so a search that runs before the trigger reply arrives
                // does not trigger the flow again.
                triggeredSearchIds.add(present.getSearchId());
                List<Campaign> campaigns = new ArrayList<>();
                campaigns.add(flow);
                // The trigger reply stores the flow's steps; the next search finds its first step
                // as the active flow and shows it on its element.
                Track.triggerEligibleCampaigns(campaigns, page,
                        new HashSet<>(Collections.singletonList(page)), null, currentActivity);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
