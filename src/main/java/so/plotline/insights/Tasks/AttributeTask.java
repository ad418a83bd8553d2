package so.plotline.insights.Tasks;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import so.plotline.insights.Database.EventData;
import so.plotline.insights.Database.UserAttribute;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Plotline;

/**
 * Reads the stored values of the given user attribute keys and, for each event in
 * eventsToProperties, the named properties of its last stored occurrence; then calls back on the
 * main thread. What cannot be read is left out, so the callback always comes. Run it through
 * TaskRunner.
 */
public class AttributeTask implements Runnable {

    /**
     * Called once, on the main thread, even when nothing could be read.
     */
    public interface AttributeCallback {
        /**
         * @param userAttributes   the stored attributes among the asked keys
         * @param eventsAttributes event name to {property name: value}, for the events and
         *                         properties that are stored
         */
        void onAttributesRead(List<UserAttribute> userAttributes, Map<String, JSONObject> eventsAttributes);
    }

    public List<String> userAttributeKeys;
    public Map<String, Set<String>> eventsToProperties;
    public AttributeCallback callback;

    public AttributeTask(List<String> userAttributeKeys, Map<String, Set<String>> eventsToProperties, AttributeCallback callback) {
        this.userAttributeKeys = userAttributeKeys;
        this.eventsToProperties = eventsToProperties;
        this.callback = callback;
    }

    @Override
    public void run() {
        // These start empty, so a missing database or a failed read still calls back, with empty
        // results.
        List<UserAttribute> userAttributes = new ArrayList<>();
        Map<String, JSONObject> eventsAttributes = new HashMap<>();
        try {
            UserDatabase db = Plotline.getInstance().getDb();
            if (db != null) {
                if (userAttributeKeys != null && !userAttributeKeys.isEmpty()) {
                    // The database is only queried when there are keys to ask for.
                    userAttributes = db.userAttributeDao().getAttributes(userAttributeKeys);
                }
                if (eventsToProperties != null && !eventsToProperties.isEmpty()) {
                    // All asked event names are read in one query.
                    List<EventData.Event> events = db.eventDao().getEvents(new ArrayList<>(eventsToProperties.keySet()));
                    for (EventData.Event event : events) {
                        // An event without stored properties gets no entry at all.
                        if (event.properties == null) continue;
                        try {
                            JSONObject stored = new JSONObject(event.properties);
                            JSONObject values = new JSONObject();
                            // An event name the map lacks gives null here. The loop then throws,
                            // and the catch below skips only that event.
                            for (String property : eventsToProperties.get(event.eventName)) {
                                if (stored.has(property)) {
                                    values.put(property, stored.get(property));
                                }
                            }
                            // An event holding none of the asked properties still gets an empty
                            // object. If a name comes back twice, the later row replaces the
                            // earlier.
                            eventsAttributes.put(event.eventName, values);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // userAttributes is reassigned above, so final copies are needed for the lambda.
        final List<UserAttribute> finalUserAttributes = userAttributes;
        final Map<String, JSONObject> finalEventsAttributes = eventsAttributes;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onAttributesRead(finalUserAttributes, finalEventsAttributes);
            }
        });
    }
}
