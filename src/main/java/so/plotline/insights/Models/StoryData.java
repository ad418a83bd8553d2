package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A story group as shown in a stories row: its id, title, thumbnail and slides in order.
 */
public class StoryData {
    public String id = "";
    public String title = "";
    public String thumbnail = "";
    public List<Slide> slides = new ArrayList<>();

    public StoryData(JSONObject storyObj) {
        try {
            // id is required. Without it nothing else is read, so the story keeps an empty title,
            // an empty thumbnail and no slides.
            id = storyObj.getString("id");
            title = storyObj.optString("title", title);
            thumbnail = storyObj.optString("thumbnail", thumbnail);
            JSONArray slidesArr = storyObj.optJSONArray("slides");
            if (slidesArr != null) {
                for (int i = 0; i < slidesArr.length(); i++) {
                    // An entry that is not an object throws and ends the loop. Slides before it
                    // are kept and those after it are dropped.
                    slides.add(new Slide(slidesArr.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The index of the slide with this id, or -1 when the story has none.
     */
    public int indexOfSlide(String slideId) {
        for (int i = 0; i < slides.size(); i++) {
            // Slides that failed to parse may have an empty slideId, so searching for "" finds the
            // first of them. A null argument gives -1.
            if (slides.get(i).slideId.equals(slideId)) return i;
        }
        return -1;
    }
}
