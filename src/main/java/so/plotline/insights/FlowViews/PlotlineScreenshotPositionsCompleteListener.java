package so.plotline.insights.FlowViews;

import org.json.JSONArray;

/**
 * Receives the positions of all elements found on the current screen, one JSON object each.
 */
public interface PlotlineScreenshotPositionsCompleteListener {
    /**
     * Each array entry is a JSON object; read entries with getJSONObject.
     */
    void onPositionsReady(JSONArray elements);
}
