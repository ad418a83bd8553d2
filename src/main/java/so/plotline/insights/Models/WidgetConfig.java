package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The widget configured for one clientElementId: a DEFAULT widget holds one flow step, a STORIES
 * widget a storyConfig. storyConfig is always present (disabled when the JSON has none), and step
 * is null when the JSON has none or it does not parse. The JSON (the widgetData text of a
 * widget_data row):
 * {"widgetId", "widgetType", "clientElementId", "step": {a flow step},
 *  "storyConfig": {"enabled", "style": {"padding": [top, right, bottom, left]},
 *                  "settings": {"loaderUrl"}, "storyGroups": [{"id", "title", "thumbnail",
 *                  "slides": [{"slideId", "type", "url", "backgroundColor", "duration"}]}]}}
 */
public class WidgetConfig {
    public String widgetId = "";
    public String widgetType = "DEFAULT";
    public String clientElementId = "";
    public Step step = null;
    public StoryConfig storyConfig = new StoryConfig();

    public WidgetConfig(JSONObject widgetObj) {
        try {
            // widgetId and clientElementId are required. If either is missing, step and
            // storyConfig are not read, so step stays null and the story config stays disabled.
            widgetId = widgetObj.getString("widgetId");
            // A missing widgetType means a DEFAULT widget.
            widgetType = widgetObj.optString("widgetType", widgetType);
            clientElementId = widgetObj.getString("clientElementId");
            JSONObject stepObj = widgetObj.optJSONObject("step");
            if (stepObj != null) {
                Step parsedStep = new Step(stepObj);
                // An invalid step is dropped rather than kept, so a non-null step is always one
                // that parsed.
                if (parsedStep.valid) step = parsedStep;
            }
            JSONObject storyConfigObj = widgetObj.optJSONObject("storyConfig");
            if (storyConfigObj != null) {
                // Replaced only when the object is present, so a STORIES widget without one keeps
                // a disabled empty config.
                storyConfig = new StoryConfig(storyConfigObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class StoryConfig {
        public Boolean enabled = false;
        public StoryStyle style = new StoryStyle();
        public List<StoryData> storyGroups = new ArrayList<>();
        public StorySettings settings = new StorySettings();

        public StoryConfig() {}

        public StoryConfig(JSONObject storyConfigObj) {
            try {
                // Disabled unless the JSON sets enabled to true, even when story groups are given.
                enabled = storyConfigObj.optBoolean("enabled", false);
                JSONObject styleObj = storyConfigObj.optJSONObject("style");
                if (styleObj != null) {
                    style = new StoryStyle(styleObj);
                }
                JSONObject settingsObj = storyConfigObj.optJSONObject("settings");
                if (settingsObj != null) {
                    settings = new StorySettings(settingsObj);
                }
                JSONArray groups = storyConfigObj.optJSONArray("storyGroups");
                if (groups != null) {
                    for (int i = 0; i < groups.length(); i++) {
                        // An entry that is not an object throws and ends the loop. Groups before
                        // it are kept and those after it are dropped.
                        storyGroups.add(new StoryData(groups.getJSONObject(i)));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The story group with this id, or null.
         */
        public StoryData getStory(String storyId) {
            for (StoryData storyData : storyGroups) {
                // Ids are compared exactly. Groups that failed to parse have the id "".
                if (storyData.id.equals(storyId)) return storyData;
            }
            return null;
        }
    }

    public static class StoryStyle {
        /**
         * In dp, ordered top, right, bottom, left.
         */
        public int[] padding = new int[]{0, 0, 0, 0};

        public StoryStyle() {}

        public StoryStyle(JSONObject styleObj) {
            try {
                JSONArray paddingArr = styleObj.optJSONArray("padding");
                // Applied only when exactly four entries are given, for example [8, 16, 8, 16] for
                // top 8, right 16, bottom 8 and left 16. Any other length keeps all zeros.
                if (paddingArr != null && paddingArr.length() == 4) {
                    for (int i = 0; i < 4; i++) {
                        // A fractional entry is truncated, so 12.7 gives 12. A non-numeric entry
                        // throws midway: entries already written stay, and the rest remain 0.
                        padding[i] = paddingArr.getInt(i);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
