package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * Settings shared by the slides of a stories widget: loaderUrl is the image shown while a slide
 * loads.
 */
public class StorySettings {
    public String loaderUrl = "";

    public StorySettings() {}

    public StorySettings(JSONObject settingsObj) {
        try {
            // A missing key keeps the empty default. Other keys in the object are ignored.
            loaderUrl = settingsObj.optString("loaderUrl", loaderUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
