package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * One page of a story: an IMAGE or VIDEO at url over an optional background colour. duration is
 * how long an image slide stays, in milliseconds; a video slide lasts as long as its video.
 */
public class Slide {
    public String slideId = "";
    public String type = "IMAGE";
    public String url = "";
    public String backgroundColor = null;
    /**
     * 5000 ms, so an image slide stays five seconds unless duration is given.
     */
    public Integer duration = 5000;

    public Slide(JSONObject slideObj) {
        try {
            // slideId and url are required. When one is missing, parsing stops there, the later
            // keys keep their defaults, and the slide is still added.
            slideId = slideObj.getString("slideId");
            type = slideObj.optString("type", type);
            url = slideObj.getString("url");
            // The null fallback means an absent key gives no background colour rather than an
            // empty string.
            backgroundColor = slideObj.optString("backgroundColor", null);
            duration = slideObj.optInt("duration", duration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
