/*
 * Batches queued metric events and posts them on a timer thread. The queue is static, so enqueue
 * callers on any thread and every instance share it, while an instance owns only the scheduler.
 * sendEventsData drains everything queued into one JSON array and posts it; on error the same
 * events go back onto the queue for the next run.
 */
package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Models.QueuedEvent;
import so.plotline.insights.Network.EventCallback;
import so.plotline.insights.Network.PlotlineApiCalls;
import so.plotline.insights.Plotline;

/**
 * Collects metric events that need not go out at once and sends them in one batch every
 * uploadIntervalMillis while a session runs. A batch the backend did not accept is queued again.
 */
public class EventsBatchUploader {
    /**
     * With the fixed delay, the first send comes 5 seconds after start and each later one 5
     * seconds after the previous run ends.
     */
    public static final long uploadIntervalMillis = 5000;
    private static final ConcurrentLinkedQueue<QueuedEvent> queue = new ConcurrentLinkedQueue<>();
    /**
     * Null before start and after stop.
     */
    private ScheduledExecutorService scheduler;

    public static void enqueue(QueuedEvent queuedEvent) {
        queue.add(queuedEvent);
    }

    public void start() {
        // Shutting down the previous scheduler first means calling start twice leaves a single
        // timer running.
        stop();
        scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "plotline-events-upload");
            thread.setDaemon(true);
            return thread;
        });
        // Fixed delay waits after each run finishes, so a slow run never overlaps the next one.
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                sendEventsData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, uploadIntervalMillis, uploadIntervalMillis, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    /**
     * Sends every queued event in one batch.
     */
    public static void sendEventsData() {
        final List<QueuedEvent> batch = new ArrayList<>();
        QueuedEvent queuedEvent;
        // Polling until empty also takes events enqueued while draining.
        while ((queuedEvent = queue.poll()) != null) {
            batch.add(queuedEvent);
        }
        if (batch.isEmpty()) {
            return;
        }
        JSONArray eventsData = new JSONArray();
        for (QueuedEvent event : batch) {
            eventsData.put(event.eventData);
        }
        PlotlineApiCalls.sendEventsData(eventsData, new EventCallback() {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onError() {
                // The batch goes to the back of the queue, behind events added meanwhile, so send
                // order can change.
                queue.addAll(batch);
            }
        });
    }

    /**
     * Sends what is queued, under the current identity, and stops the periodic uploads.
     */
    public static void stopUploads() {
        // Runs on the caller's thread before the scheduler stops, so queued events still go out.
        sendEventsData();
        EventsBatchUploader eventsBatchUploader = Plotline.getInstance().getEventsBatchUploader();
        if (eventsBatchUploader != null) {
            eventsBatchUploader.stop();
        }
    }
}
