package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * A GRID node lays its children out row by row in equal-width columns.
 */
public class GridSettings {
    public int columns = 2;
    /**
     * Gap between cells in dp.
     */
    public float spacing = 8;

    public GridSettings() {}

    public GridSettings(JSONObject settingsObj) {
        // Zero or negative column counts become 1, so there is always at least one column.
        columns = Math.max(1, settingsObj.optInt("columns", columns));
        spacing = (float) settingsObj.optDouble("spacing", spacing);
    }
}
