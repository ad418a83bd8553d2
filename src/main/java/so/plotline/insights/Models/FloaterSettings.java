package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * Placement of a FLOATER step: the screen corner or edge it sits at (TOP_LEFT, TOP_RIGHT,
 * BOTTOM_LEFT, BOTTOM_RIGHT, ...) and whether the user can drag it.
 */
public class FloaterSettings {
    public String position = "BOTTOM_RIGHT";
    public boolean draggable = false;

    public FloaterSettings() {}

    /**
     * Missing keys keep the defaults: BOTTOM_RIGHT and not draggable.
     */
    public FloaterSettings(JSONObject settingsObj) {
        position = settingsObj.optString("position", position);
        draggable = settingsObj.optBoolean("draggable", draggable);
    }
}
