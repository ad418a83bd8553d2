/*
 * Builds one step of a flow from JSON: id, type, trigger events, element target, timing, close
 * button, backdrop, arrow and spotlight settings, the Layout tree, and optional audio, haptics and
 * selector. valid turns true only when every required key parsed and the layout is valid;
 * FlowStore.startFlow keeps only valid steps. A missing required key throws, leaving the step
 * invalid and all later fields at their defaults.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.ButtonStyler;

public class Step {
    /**
     * A fixed-size list; nothing in this constructor checks stepType against it.
     */
    public static final List<String> SUPPORTED_TYPES = Arrays.asList("TOOLTIP", "COACHMARK", "BADGE", "SPOTLIGHT", "BANNER");

    // Step properties
    public Boolean valid = false;
    public String stepId = "", stepType = "";
    public List<String> triggerEvents = new ArrayList<>();
    public Map<String, String> extras = new HashMap<>();
    public String clientElementId = "", clientFragmentId = "";
    /**
     * Both values are required keys in the constructor.
     */
    public Integer delay = 0, dismissAfter = 0;
    public Boolean showBackdrop = false;
    public String backdropColor = "#000000";
    public Boolean showCloseButton = false;
    public String closeButtonColor = "#000000";
    public String position = "TOP";
    public String userRewardId = null;
    public String transitionIn = "", transitionOut = "";
    public Boolean shouldDisableHighlightedButton = false;
    public Integer arrowWidth = 0, arrowHeight = 0;
    public Boolean showAnimation = false;
    public Integer spotlightRadius = 3, spotlightPadding = 0;
    public String audioUrl = "";
    public Boolean audioRepeat = false;
    public Boolean audioPending = true;
    public Integer closeButtonPadding = 8;
    public Layout layout = new Layout();
    public ClientElementSelector clientElementSelector;

    public JSONArray marginFilter;
    public Integer closeButtonSize = 0;
    public Boolean isSticky = false;
    public Long ttl = 86400000L;
    public List<String> liquidAttributes = new ArrayList<>();
    public HapticSettings hapticSettings = new HapticSettings();
    public Boolean isClaimsPageStep = false;

    public Step() {}

    public Step(JSONObject stepObj) {
        try {
            stepId = stepObj.getString("stepId");
            stepType = stepObj.getString("stepType");

            JSONArray triggerEventsArr = stepObj.getJSONArray("triggerEvents");
            this.triggerEvents = ButtonStyler.toStringList(triggerEventsArr);
            clientElementId = stepObj.getString("clientElementId");
            // "null" becomes "", which FlowStore reads as no element id, so the selector or
            // trigger rules decide how the step shows.
            if(clientElementId.equals("null")) {
                clientElementId = "";
            }
            if (stepObj.has("clientFragmentId")) {
                clientFragmentId = stepObj.getString("clientFragmentId");
            }

            // With the fallback, a missing key leaves userRewardId null instead of "".
            userRewardId = stepObj.optString("userRewardId", null);

            delay = stepObj.getInt("delay");
            dismissAfter = stepObj.getInt("dismissAfter");
            showBackdrop = stepObj.getBoolean("showBackdrop");
            backdropColor = stepObj.getString("backdropColor");
            showCloseButton = stepObj.getBoolean("showCloseButton");
            closeButtonColor = stepObj.getString("closeButtonColor");
            // Optional keys use opt* or a has check; every plain get* call below is required.
            closeButtonSize = stepObj.optInt("closeButtonSize", 0);

            if (stepObj.has("closeButtonPadding")) {
                closeButtonPadding = stepObj.getInt("closeButtonPadding");
            }

            position = stepObj.getString("position");
            transitionIn = stepObj.getString("transitionIn");
            transitionOut = stepObj.getString("transitionOut");
            arrowHeight = stepObj.getInt("arrowHeight");
            arrowWidth = stepObj.getInt("arrowWidth");
            showAnimation = stepObj.getBoolean("showAnimation");

            if (stepObj.has("shouldDisableHighlightedButton")) {
                shouldDisableHighlightedButton = stepObj.getBoolean("shouldDisableHighlightedButton");
            }
            if (stepObj.has("spotlightRadius")) {
                spotlightRadius = stepObj.getInt("spotlightRadius");
            }
            if (stepObj.has("spotlightPadding")) {
                spotlightPadding = stepObj.getInt("spotlightPadding");
            }

            // An invalid layout returns before the optional fields are read, so marginFilter,
            // audio, ttl and selector keep their defaults.
            layout = new Layout(stepObj.getJSONObject("layout"));
            if (!layout.valid) {
                valid = false;
                return;
            }

            if (stepObj.has("marginFilter")) {
                marginFilter = stepObj.getJSONArray("marginFilter");
            }

            if (stepObj.has("audioUrl")) {
                audioUrl = stepObj.getString("audioUrl");
            }

            if (stepObj.has("audioRepeat")) {
                audioRepeat = stepObj.getBoolean("audioRepeat");
            }

            if (stepObj.has("ttl")) {
                ttl = stepObj.getLong("ttl");
            }

            isClaimsPageStep = stepObj.optBoolean("isClaimsPageStep", false);

            if (stepObj.has("hapticSettings")) {
                // optJSONObject gives null for a value that is not an object, such as JSON null,
                // so HapticSettings is built only from a real object.
                JSONObject hapticSettingsJson = stepObj.optJSONObject("hapticSettings");
                if (hapticSettingsJson != null) {
                    hapticSettings = new HapticSettings(stepObj.getJSONObject("hapticSettings"));
                }
            }

            if (stepObj.has("clientElementSelector")) {
                // An explicit JSON null leaves the selector null. Without this check getJSONObject
                // would throw and make the whole step invalid.
                if (!stepObj.isNull("clientElementSelector")) {
                    clientElementSelector = new ClientElementSelector(stepObj.getJSONObject("clientElementSelector"));
                }
            }

            isSticky = stepObj.optBoolean("isSticky", false);

            // Reached only when every parse above succeeded.
            valid = true;
        } catch (JSONException e) {
            valid = false;
            e.printStackTrace();
        }
    }
}
