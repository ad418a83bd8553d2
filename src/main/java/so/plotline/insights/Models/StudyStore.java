package so.plotline.insights.Models;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The studies from init and an index from trigger event to study ids.
 */
public class StudyStore {
    public Map<String, Study> studies = new ConcurrentHashMap<>();
    public Map<String, Set<String>> eventStudyIds = new ConcurrentHashMap<>();

    /**
     * Replaces the stored studies; a study without an id or trigger events is skipped.
     */
    public void loadStudies(JSONArray studiesObj) {
        // Both maps are cleared, so studies left out of the new list no longer match any event.
        studies.clear();
        eventStudyIds.clear();
        for (int i = 0; i < studiesObj.length(); i++) {
            try {
                Study study = new Study(studiesObj.getJSONObject(i));
                // These checks catch studies whose constructor swallowed a JSON error. With a
                // duplicate id, the later study replaces the earlier one, but the index keeps both
                // studies' events.
                if (study.id == null || study.id.isEmpty() || study.triggerEvents == null) {
                    continue;
                }
                studies.put(study.id, study);
                for (String event : study.triggerEvents) {
                    if (!eventStudyIds.containsKey(event)) {
                        eventStudyIds.put(event, new HashSet<>());
                    }
                    eventStudyIds.get(event).add(study.id);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
