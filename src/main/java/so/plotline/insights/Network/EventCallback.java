package so.plotline.insights.Network;

import org.json.JSONObject;

/**
 * Outcome of an events upload: onSuccess when the backend accepted the events, onError otherwise.
 */
public interface EventCallback {
    void onSuccess(JSONObject response);

    /**
     * No detail of the failure is passed.
     */
    void onError();
}
