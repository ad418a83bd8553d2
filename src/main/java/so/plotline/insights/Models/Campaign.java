package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Database.UserAttribute;
import so.plotline.insights.Tasks.AttributeTask;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * What flows, studies and journeys share: the campaign id and type ("FLOW", "STUDY", "JOURNEY"),
 * trigger events, user filters and the labels sent with the campaign's events.
 */
public class Campaign {
    public String id;
    public String type;
    public List<String> triggerEvents;
    public UserFilters userFilters;
    // User attribute keys and event properties ({eventName: [propertyName]}) the user filters need
    public Set<String> userAttributeKeys = new HashSet<>();
    public JSONObject eventConditions = new JSONObject();
    public JSONObject labels;
    public boolean ignoresSessionLimit = false;

    /**
     * Only ignoresSessionLimit and the user filters are read here; id, type, triggerEvents and
     * labels stay null until assigned.
     */
    public Campaign(JSONObject campaignObj) {
        ignoresSessionLimit = campaignObj.optBoolean("ignoresSessionLimit", false);
        JSONArray userFiltersArr = campaignObj.optJSONArray("userFilters");
        if (userFiltersArr != null) {
            userFilters = UserFilters.parse(userFiltersArr);
            // These are the filter's own set and object, not copies. Without userFilters the empty
            // defaults mean nothing needs to be looked up.
            userAttributeKeys = userFilters.userAttributeKeys;
            eventConditions = userFilters.eventConditions;
        }
    }

    public interface EligibilityCallback {
        void onEligible(List<Campaign> campaigns, Set<String> campaignIds);
    }

    /**
     * Reads the stored values of every user attribute the campaigns' filters name, then calls back
     * (off the main thread) with the campaigns whose user filters hold, in the given order.
     */
    public static void checkEligibility(List<Campaign> campaigns, EligibilityCallback callback) {
        // One lookup serves every campaign, so the keys are merged into a set and duplicates are
        // dropped.
        Set<String> keys = new HashSet<>();
        for (Campaign campaign : campaigns) {
            keys.addAll(campaign.userAttributeKeys);
        }
        // The empty map asks for no event properties.
        TaskRunner.execute(new AttributeTask(new ArrayList<>(keys), new HashMap<>(), (userAttributes, eventsAttributes) -> {
            Map<String, String> attributeValues = new HashMap<>();
            for (UserAttribute userAttribute : userAttributes) {
                // If a key comes back twice, the later value wins.
                attributeValues.put(userAttribute.key, userAttribute.value);
            }
            List<Campaign> eligibleCampaigns = new ArrayList<>();
            Set<String> eligibleIds = new HashSet<>();
            for (Campaign campaign : campaigns) {
                // A filter that throws skips only that campaign; the rest are still checked.
                try {
                    // A campaign without user filters is always eligible.
                    if (campaign.userFilters == null || campaign.userFilters.matches(attributeValues)) {
                        eligibleCampaigns.add(campaign);
                        eligibleIds.add(campaign.id);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // With no campaigns the callback still runs, with an empty list and an empty set.
            callback.onEligible(eligibleCampaigns, eligibleIds);
        }));
    }
}
