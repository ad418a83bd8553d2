package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.ButtonStyler;

/**
 * A study (survey) campaign as listed by init: its id, trigger events and user filters. The
 * questions arrive with the trigger reply.
 */
public class Study extends Campaign {

    public Study(JSONObject studyObj) {
        super(studyObj);

        try {
            // type is set before the required keys are read. A missing studyId or triggerEvents
            // only prints the exception, and the fields after it stay unset.
            type = "STUDY";
            id = studyObj.getString("studyId");
            JSONArray triggerEventsArr = studyObj.getJSONArray("triggerEvents");
            this.triggerEvents = ButtonStyler.toStringList(triggerEventsArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
