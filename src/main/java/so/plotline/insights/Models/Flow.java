/*
 * Builds a trigger-driven flow campaign from backend JSON on top of Campaign's own parsing,
 * filling trigger events, ids, type, user filters and an optional element target.
 * FlowStore.loadFlows builds these and drops any whose required fields stayed null. A
 * JSONException stops parsing at that point and is only printed, so later fields keep their
 * defaults.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.ButtonStyler;

public class Flow extends Campaign {
    /**
     * clientFragmentId starts as "", while the other three stay null unless parsed.
     */
    public String clientElementId, clientFragmentId = "", journeyId, flowType;
    public Boolean shouldSendOnlyTrue = false, repeatTrigger = false;
    public ClientElementSelector clientElementSelector;
    public JSONArray marginFilter;

    public Flow(JSONObject flowObj) {
        super(flowObj);

        try {
            // Set after the super constructor runs, so it overrides any type Campaign assigned.
            type = "FLOW";

            JSONArray triggerEventsArr = flowObj.getJSONArray("triggerEvents");
            this.triggerEvents = ButtonStyler.toStringList(triggerEventsArr);

            // The id comes from flowId and replaces any id Campaign set.
            id = flowObj.getString("flowId");
            flowType = flowObj.getString("flowType");
            clientElementId = flowObj.getString("clientElementId");
            // The literal text "null" becomes "" rather than null. Because "" is non-null,
            // loadFlows keeps the flow even without a valid selector.
            if(clientElementId.equals("null")) {
                clientElementId = "";
            }

            if (flowObj.has("clientFragmentId")) {
                clientFragmentId = flowObj.getString("clientFragmentId");
            }

            if (flowObj.has("journeyId")) {
                journeyId = flowObj.getString("journeyId");
            }

            if (flowObj.has("shouldSendOnlyTrue")) {
                shouldSendOnlyTrue = flowObj.getBoolean("shouldSendOnlyTrue");
            }
            repeatTrigger = flowObj.optBoolean("repeatTrigger", false);
            // userFilters is required. If it is missing, parsing stops here, and marginFilter and
            // clientElementSelector stay unset.
            JSONArray userFiltersArr = flowObj.getJSONArray("userFilters");
            this.userFilters = UserFilters.parse(userFiltersArr);

            if (flowObj.has("marginFilter")) {
                marginFilter = flowObj.getJSONArray("marginFilter");
            }

            if (flowObj.has("clientElementSelector")) {
                clientElementSelector = new ClientElementSelector(flowObj.getJSONObject("clientElementSelector"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
