package so.plotline.insights.Listeners;

import org.json.JSONObject;

/**
 * Told on the main thread of every event the SDK tracks, with its properties.
 */
public interface PlotlineEventsListener {
    /**
     * Runs on the main thread for every event, so keep it short.
     */
    void onEvent(String eventName, JSONObject properties);
}
