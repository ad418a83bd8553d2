package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.ButtonStyler;

/**
 * A journey as listed by init: the events that enter the user into it and its user filters. The
 * journey's flows come from the backend once the user has entered it.
 */
public class JourneyCampaign extends Campaign {

    public JourneyCampaign(JSONObject journeyObj) {
        super(journeyObj);

        try {
            // type is set before the required keys are read. A missing journeyId or triggerEvents
            // only prints the exception, and the fields after it stay unset.
            type = "JOURNEY";
            id = journeyObj.getString("journeyId");
            JSONArray triggerEventsArr = journeyObj.getJSONArray("triggerEvents");
            this.triggerEvents = ButtonStyler.toStringList(triggerEventsArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
