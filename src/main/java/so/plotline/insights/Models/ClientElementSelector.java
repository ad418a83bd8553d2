/*
 * Holds a rule for finding an on-screen element by its text, read from JSON and written back to
 * JSON. Flow and Step each hold one. FlowStore calls isValid to decide whether a flow or step has
 * a usable target when it has no element id.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientElementSelector {
    public String query;
    public String text;
    public String type;
    public int nthParent = 0;

    public static final String TYPE_EQUALS = "EQUALS";
    public static final String TYPE_CONTAINS = "CONTAINS";
    public static final String TYPE_REGEX = "REGEX";

    public ClientElementSelector() {}

    /**
     * A selector is usable only when it is non-null and both text and type are non-empty; query
     * and nthParent are not checked. So {"text":"Buy","type":"EQUALS"} passes, while {"query":"x"}
     * alone fails.
     */
    public static boolean isValid(ClientElementSelector clientElementSelector) {
        return clientElementSelector != null &&
                clientElementSelector.text != null &&
                clientElementSelector.type != null &&
                !clientElementSelector.text.isEmpty() &&
                !clientElementSelector.type.isEmpty();
    }

    /**
     * Missing keys leave the defaults in place: null strings and nthParent 0. A JSONException
     * stops parsing where it is thrown and is only printed, so fields read before it keep their
     * values.
     */
    public ClientElementSelector(JSONObject data) {
        try {
            if (data.has("query")) {
                query = data.getString("query");
            }

            if (data.has("text")) {
                text = data.getString("text");
            }

            if (data.has("type")) {
                type = data.getString("type");
            }

            nthParent = data.optInt("nthParent", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * In org.json, putting a null value removes the key, so an unset query, text or type is left
     * out of the result. nthParent is always written.
     */
    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("query", query);
            obj.put("text", text);
            obj.put("type", type);
            obj.put("nthParent", nthParent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }
}
