package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * A REWARD node shows a reward code; tapping it copies the code and shows copyToast.
 */
public class RewardSettings {
    public String code = "";
    public String copyToast = "";

    public RewardSettings() {}

    public RewardSettings(JSONObject settingsObj) {
        // Missing keys keep the empty defaults, the same values as the no-argument constructor.
        code = settingsObj.optString("code", code);
        copyToast = settingsObj.optString("copyToast", copyToast);
    }
}
