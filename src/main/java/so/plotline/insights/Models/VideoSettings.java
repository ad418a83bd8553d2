package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * Settings of a layout's media: for a VIDEO node its thumbnail (url) and playback, and the
 * measured video size the prefetch fills in; for a full-page step's root the close icon (icon URL,
 * size and margin in dp).
 */
public class VideoSettings {
    public String url = "";
    public boolean loop = false;
    public boolean muted = false;
    public String icon = "";
    /**
     * Defaults in dp: a 24 dp close icon with a 16 dp margin.
     */
    public float size = 24;
    public float margin = 16;
    /**
     * Filled in by the video prefetch: the downloaded video's size in pixels, and whether it is
     * larger than the screen.
     */
    public int width = 0, height = 0;
    /**
     * width and height stay 0 and needsScaling stays true until the prefetch measures the video.
     */
    public Boolean needsScaling = true;

    public VideoSettings() {}

    /**
     * Only the JSON keys are read here. The measured fields are never taken from the JSON.
     */
    public VideoSettings(JSONObject settingsObj) {
        url = settingsObj.optString("url", url);
        loop = settingsObj.optBoolean("loop", loop);
        muted = settingsObj.optBoolean("muted", muted);
        icon = settingsObj.optString("icon", icon);
        size = (float) settingsObj.optDouble("size", size);
        margin = (float) settingsObj.optDouble("margin", margin);
    }
}
