package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Track;

/**
 * Runs DECISION flows: whether such a flow shows is decided by the backend, not by an event. Once
 * the session's task has started, each DECISION flow that arrives (from init or as a next flow)
 * goes through the user filters and is sent to the backend as a trigger without an event; what
 * the backend returns is launched at once.
 */
public class DecisionTask {
    /**
     * Flows that arrive before start wait here. stopTasks clears them.
     */
    private static final List<Flow> pendingFlows = new ArrayList<>();
    private static final List<ScheduledTask> scheduledTasks = new ArrayList<>();
    private static boolean running = false;

    public static synchronized void addFlow(Flow flow) {
        if (running) {
            schedule(flow);
        } else {
            pendingFlows.add(flow);
        }
    }

    /**
     * This is an instance method but locks the class, so it excludes the static synchronized
     * methods.
     */
    public void start() {
        synchronized (DecisionTask.class) {
            running = true;
            for (Flow flow : pendingFlows) {
                schedule(flow);
            }
            pendingFlows.clear();
        }
    }

    /**
     * Cancels the decisions not yet made and forgets the waiting flows (logout, new init).
     */
    public static synchronized void stopTasks() {
        // From now on addFlow queues flows again until the next start.
        running = false;
        for (ScheduledTask scheduledTask : scheduledTasks) {
            scheduledTask.cancel(true);
        }
        scheduledTasks.clear();
        pendingFlows.clear();
    }

    private static void schedule(Flow flow) {
        ScheduledTask scheduledTask = new ScheduledTask(() -> {
            List<Campaign> campaigns = new ArrayList<>();
            campaigns.add(flow);
            Campaign.checkEligibility(campaigns, (eligibleCampaigns, eligibleIds) -> {
                // When the filters reject the flow, nothing is sent to the backend.
                if (eligibleCampaigns.isEmpty()) return;
                Track.triggerCampaigns(eligibleCampaigns, null, null, null, null, true);
            });
        }, 0);
        // Kept so that stopTasks can cancel it.
        scheduledTasks.add(scheduledTask);
        TaskRunner.execute(scheduledTask);
    }
}
