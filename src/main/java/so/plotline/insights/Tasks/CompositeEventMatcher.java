package so.plotline.insights.Tasks;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.ButtonStyler;
import so.plotline.insights.Models.UserFilters;

/**
 * Matches an event's properties against the composite events defined on that event
 * ({"compositeEventName", "eventName", "conditions": [{"property", "operator", "values"}]}).
 */
public class CompositeEventMatcher {

    /**
     * The names of the composite events whose conditions all hold for the properties. Conditions
     * use the user filter operators; a property that is absent or JSON null counts as missing.
     */
    public static Set<String> matchCompositeEvents(List<JSONObject> compositeEvents, JSONObject properties) {
        Set<String> matched = new HashSet<>();
        for (JSONObject compositeEvent : compositeEvents) {
            try {
                String compositeEventName = compositeEvent.getString("compositeEventName");
                // An empty conditions array leaves allHold true, so that composite event matches
                // any properties.
                JSONArray conditions = compositeEvent.optJSONArray("conditions");
                boolean allHold = true;
                for (JSONObject conditionObj : ButtonStyler.toJsonObjectList(conditions)) {
                    String property = conditionObj.getString("property");
                    UserFilters.Condition condition = new UserFilters.Condition(property,
                            conditionObj.getString("operator"),
                            ButtonStyler.toStringList(conditionObj.optJSONArray("values")));
                    // Present values are compared as text, so 5 becomes "5" and true becomes
                    // "true".
                    String actual = properties.isNull(property) ? null : properties.get(property).toString();
                    if (!condition.matches(actual)) {
                        allHold = false;
                        break;
                    }
                }
                if (allHold) {
                    matched.add(compositeEventName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return matched;
    }
}
