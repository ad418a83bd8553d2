/*
 * Describes one element that a flow waits for: the flow, page and fragment it belongs to, and
 * either an element id or a selector, plus a margin filter and active and repeat flags. It can be
 * built from fields or from a JSONObject, and toJSON serializes it back. getSearchId builds a
 * colon-joined key that identifies the search.
 */
package so.plotline.insights.FlowViews;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Models.ClientElementSelector;

public class ElementSearchObject {
    public String flowId;
    public String clientPageId;
    public String clientFragmentId;
    public String clientElementId;

    /**
     * Only the field constructor sets this; the JSON constructor and toJSON leave it out, so after
     * a JSON round trip getSearchId falls back to clientElementId.
     */
    public ClientElementSelector clientElementSelector;

    public boolean isActiveFlow = false;
    /**
     * Optional, and kept as the raw JSONArray; PlotlineInternal's presence checks pass it to
     * DimensionUtils.isWithinScreen.
     */
    public JSONArray marginFilter;
    /**
     * Neither read from nor written to JSON; only setRepeatTrigger changes it.
     */
    public boolean repeatTrigger = false;

    public ElementSearchObject(String flowId, String clientPageId, String clientFragmentId,
                               String clientElementId, JSONArray marginFilter,
                               ClientElementSelector clientElementSelector) {
        this.flowId = flowId;
        this.clientPageId = clientPageId;
        this.clientFragmentId = clientFragmentId;
        this.clientElementId  = clientElementId;
        this.marginFilter = marginFilter;
        this.clientElementSelector = clientElementSelector;
    }

    public ElementSearchObject(JSONObject elementSearchObj) {
        // The four ids and isActiveFlow are required. A missing key throws and the stack trace is
        // printed; the fields after it are never assigned, so they stay null or false.
        try {
            this.flowId = elementSearchObj.getString("flowId");
            this.clientPageId = elementSearchObj.getString("clientPageId");
            this.clientFragmentId = elementSearchObj.getString("clientFragmentId");
            this.clientElementId = elementSearchObj.getString("clientElementId");
            this.isActiveFlow = elementSearchObj.getBoolean("isActiveFlow");
            if (elementSearchObj.has("marginFilter"))
                this.marginFilter = elementSearchObj.getJSONArray("marginFilter");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getSearchId() {
        // The selector form wins whenever ClientElementSelector.isValid accepts the selector.
        // Example: flow f1, page p, fragment null and id btn give "f1:p:null:btn", because string
        // concatenation prints null as "null".
        if (ClientElementSelector.isValid(clientElementSelector)) {
            return flowId + ":" + clientPageId
                    + ":" + clientFragmentId + ":" +
                    clientElementSelector.text + ":" +
                    clientElementSelector.type + ":" +
                    clientElementSelector.query;
        } else {
            return flowId + ":" + clientPageId + ":" + clientFragmentId + ":" + clientElementId;
        }
    }

    public void setActiveFlow(boolean activeFlow) {
        isActiveFlow = activeFlow;
    }

    public void setRepeatTrigger(boolean repeatTrigger) {
        this.repeatTrigger = repeatTrigger;
    }

    public boolean getRepeatTrigger() {
        return repeatTrigger;
    }

    public boolean getActiveFlow() {
        return isActiveFlow;
    }

    public JSONObject toJSON() {
        JSONObject thisObj = new JSONObject();
        try {
            thisObj.put("flowId", this.flowId);
            thisObj.put("clientPageId", this.clientPageId);
            thisObj.put("clientFragmentId", this.clientFragmentId);
            thisObj.put("clientElementId", this.clientElementId);
            thisObj.put("isActiveFlow", this.isActiveFlow);
            // Putting a null marginFilter removes the key, so when this output is parsed again the
            // has check skips it.
            thisObj.put("marginFilter", this.marginFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return thisObj;
    }
}
