package so.plotline.insights.Activities;

import org.json.JSONObject;

/**
 * Told when the user taps a Plotline notification; receives the notification's customData.
 */
public interface PlotlineNotificationListener {
    void onNotificationClickedPayloadReceived(JSONObject customData);
}
