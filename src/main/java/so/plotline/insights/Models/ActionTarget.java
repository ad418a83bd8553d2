package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What an element does when tapped (or, on the root layout, when the step is dismissed): the
 * effect (REDIRECT, END, SKIP, TRACK_EVENT, ...), its target (a URL, a step id, or a JSON object
 * given as a string) and the platform the target is for.
 */
public class ActionTarget {
    public String effect = null;
    public String target = null;
    public String platform = "ANDROID";
    /**
     * Whether the step closes when the action runs.
     */
    public boolean requireDismiss = true;

    public ActionTarget() {}

    public ActionTarget(JSONObject actionObj) throws JSONException {
        // getString throws when "effect" is missing, so an action without an effect fails the
        // whole constructor.
        effect = actionObj.getString("effect");
        if (actionObj.has("target") && !actionObj.isNull("target")) {
            // An object target (event data, copy text, ...) is kept as its JSON string.
            target = actionObj.get("target").toString();
        }
        // A missing platform or requireDismiss keeps the defaults "ANDROID" and true.
        platform = actionObj.optString("platform", platform);
        requireDismiss = actionObj.optBoolean("requireDismiss", requireDismiss);
    }
}
