package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * A CAROUSEL node shows its children side by side in a horizontal scroller.
 */
public class CarouselSettings {
    /**
     * Gap between items in dp.
     */
    public float spacing = 8;
    /**
     * Width of each item in dp; 0 keeps each child's own width.
     */
    public float itemWidth = 0;

    public CarouselSettings() {}

    /**
     * optDouble returns the default when a key is missing or not a number, so spacing stays 8 and
     * itemWidth stays 0.
     */
    public CarouselSettings(JSONObject settingsObj) {
        spacing = (float) settingsObj.optDouble("spacing", spacing);
        itemWidth = (float) settingsObj.optDouble("itemWidth", itemWidth);
    }
}
