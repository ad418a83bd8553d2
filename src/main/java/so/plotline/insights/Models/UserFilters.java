package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.ButtonStyler;

/**
 * A campaign's user filters: a list of conditions that must all hold.
 * <p>
 * A USER_ATTRIBUTE condition ({"filterType": "USER_ATTRIBUTE", "attribute", "operator", "values"})
 * is checked on the device against the user's stored attribute values. An EVENT condition
 * ({"filterType": "EVENT", "eventName", "properties"}) is checked by the backend at trigger time;
 * on the device it only names the event properties to send along.
 */
public class UserFilters {
    public List<Condition> conditions = new ArrayList<>();
    /**
     * The attribute names the device-side conditions read, which are the values a caller must
     * supply to matches.
     */
    public Set<String> userAttributeKeys = new HashSet<>();
    /**
     * Maps an event name to its property array. A second filter for the same event replaces the
     * first.
     */
    public JSONObject eventConditions = new JSONObject();

    public static class Condition {
        public String attribute;
        public String operator;
        public List<String> values;

        public Condition(String attribute, String operator, List<String> values) {
            this.attribute = attribute;
            this.operator = operator;
            this.values = values;
        }

        /**
         * Equality and containment hold when any of the values matches (case-insensitive); the
         * negated operators hold when none does. GREATER_THAN and LESS_THAN compare numbers against
         * the first value. A missing attribute only satisfies NOT_EXISTS and the negated operators.
         */
        public boolean matches(String actual) {
            switch (operator) {
                case "EXISTS":
                    return actual != null;
                case "NOT_EXISTS":
                    return actual == null;
                case "EQUALS":
                    // Example: with values ["gold", "silver"], the actual value "Gold" matches.
                    // With an empty values list, EQUALS and CONTAINS fail while their negations
                    // hold.
                    return actual != null && anyValue(actual, false);
                case "NOT_EQUALS":
                    return actual == null || !anyValue(actual, false);
                case "CONTAINS":
                    // This is a substring test: "premium_gold" contains "gold". An empty value
                    // string matches any actual value.
                    return actual != null && anyValue(actual, true);
                case "NOT_CONTAINS":
                    return actual == null || !anyValue(actual, true);
                case "GREATER_THAN":
                case "LESS_THAN":
                    // Only the first value counts. Example: "10" is GREATER_THAN ["9.5"]. A
                    // non-numeric actual or expected value fails both operators.
                    if (actual == null || values.isEmpty()) return false;
                    try {
                        double actualNumber = Double.parseDouble(actual);
                        double expectedNumber = Double.parseDouble(values.get(0));
                        return operator.equals("GREATER_THAN") ? actualNumber > expectedNumber : actualNumber < expectedNumber;
                    } catch (NumberFormatException e) {
                        return false;
                    }
                default:
                    // An operator this SDK does not know is left to the backend
                    return true;
            }
        }

        private boolean anyValue(String actual, boolean contains) {
            String actualLower = actual.toLowerCase();
            for (String value : values) {
                String valueLower = value.toLowerCase();
                if (contains ? actualLower.contains(valueLower) : actualLower.equals(valueLower)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static UserFilters parse(JSONArray filtersArr) {
        UserFilters userFilters = new UserFilters();
        if (filtersArr == null) {
            return userFilters;
        }
        for (int i = 0; i < filtersArr.length(); i++) {
            try {
                JSONObject filterObj = filtersArr.getJSONObject(i);
                // A missing filterType is treated as USER_ATTRIBUTE, and so is any type other than
                // EVENT.
                String filterType = filterObj.optString("filterType", "USER_ATTRIBUTE");
                if (filterType.equals("EVENT")) {
                    String eventName = filterObj.getString("eventName");
                    JSONArray properties = filterObj.optJSONArray("properties");
                    // An EVENT filter without properties still names the event, with an empty
                    // array.
                    userFilters.eventConditions.put(eventName, properties != null ? properties : new JSONArray());
                } else {
                    // A missing attribute or operator throws. Only that filter is skipped, so it
                    // no longer restricts matching and the rest still parse.
                    String attribute = filterObj.getString("attribute");
                    List<String> values = ButtonStyler.toStringList(filterObj.optJSONArray("values"));
                    userFilters.conditions.add(new Condition(attribute, filterObj.getString("operator"), values));
                    userFilters.userAttributeKeys.add(attribute);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return userFilters;
    }

    /**
     * Whether every device-side condition holds for the given attribute values (key to value).
     */
    public boolean matches(Map<String, String> attributeValues) {
        // With no conditions this returns true. An attribute absent from the map reaches
        // Condition.matches as null.
        for (Condition condition : conditions) {
            if (!condition.matches(attributeValues.get(condition.attribute))) {
                return false;
            }
        }
        return true;
    }
}
