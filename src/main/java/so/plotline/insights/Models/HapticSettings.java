package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vibration played when a step shows: a pattern of alternating off/on durations in ms (as for
 * Vibrator.vibrate(long[], int)), optionally repeated until the step is dismissed.
 */
public class HapticSettings {
    /**
     * Off by default: the pattern is kept but not played unless the step's JSON sets enabled to
     * true.
     */
    public boolean enabled = false;
    public long[] pattern = new long[]{0, 100};
    public boolean repeat = false;

    public HapticSettings() {}

    public HapticSettings(JSONObject settingsObj) {
        enabled = settingsObj.optBoolean("enabled", enabled);
        JSONArray patternArr = settingsObj.optJSONArray("pattern");
        // An absent or empty array keeps the default {0, 100}, meaning no delay and then 100 ms
        // on. Entries that are not numbers become 0.
        if (patternArr != null && patternArr.length() > 0) {
            pattern = new long[patternArr.length()];
            for (int i = 0; i < patternArr.length(); i++) {
                pattern[i] = patternArr.optLong(i, 0);
            }
        }
        repeat = settingsObj.optBoolean("repeat", repeat);
    }
}
