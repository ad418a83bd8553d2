package so.plotline.insights.Models;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The journeys from init, an index from trigger event to journey ids, and the journeys the user
 * has entered in this session.
 */
public class JourneyStore {
    public Map<String, JourneyCampaign> journeys = new ConcurrentHashMap<>();
    public Map<String, Set<String>> eventJourneyIds = new ConcurrentHashMap<>();
    public Set<String> enteredJourneyIds = ConcurrentHashMap.newKeySet();

    /**
     * Replaces the stored journeys (a new session); a journey without an id or trigger events is
     * skipped.
     */
    public void loadJourneys(JSONArray journeysObj) {
        // All three are cleared together, so a journey entered in an earlier session is offered
        // again by its trigger events.
        journeys.clear();
        eventJourneyIds.clear();
        enteredJourneyIds.clear();
        for (int i = 0; i < journeysObj.length(); i++) {
            try {
                JourneyCampaign journey = new JourneyCampaign(journeysObj.getJSONObject(i));
                // These checks catch journeys whose constructor swallowed a JSON error. With a
                // duplicate id, the later journey replaces the earlier one, but the index keeps
                // both journeys' events.
                if (journey.id == null || journey.id.isEmpty() || journey.triggerEvents == null) {
                    continue;
                }
                journeys.put(journey.id, journey);
                for (String event : journey.triggerEvents) {
                    // The sets are concurrent, so removals in enterJourney do not break a loop
                    // over the same set.
                    if (!eventJourneyIds.containsKey(event)) {
                        eventJourneyIds.put(event, ConcurrentHashMap.newKeySet());
                    }
                    eventJourneyIds.get(event).add(journey.id);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records that the user entered the journey; its trigger events no longer offer it, since
     * from here on its flows come from the backend.
     */
    public void enterJourney(String journeyId) {
        // Entering the same journey twice is harmless, because the set ignores the duplicate.
        enteredJourneyIds.add(journeyId);
        // Events whose sets become empty stay in the map with an empty set.
        for (Set<String> journeyIds : eventJourneyIds.values()) {
            journeyIds.remove(journeyId);
        }
    }
}
