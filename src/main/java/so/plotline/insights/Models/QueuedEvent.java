package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * One metric event ({"eventName", optional "properties"}) waiting in the EventsBatchUploader
 * queue.
 */
public class QueuedEvent {
    public JSONObject eventData;

    public QueuedEvent(JSONObject eventData) {
        // The object is kept as given, not copied. Changing it afterwards changes the queued
        // event.
        this.eventData = eventData;
    }
}
