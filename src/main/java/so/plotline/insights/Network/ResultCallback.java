package so.plotline.insights.Network;

import org.json.JSONObject;

/**
 * Receives a parsed reply of a call that succeeded; failures do not call back.
 */
public interface ResultCallback {
    /**
     * PageImageUpload passes the reply's data object here, not the whole reply.
     */
    void onSuccess(JSONObject response);
}
