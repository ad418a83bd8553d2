package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Set;

import so.plotline.insights.Plotline;

/**
 * Stores one tracked event locally: each of the given names (the event and the composite events it
 * matched) gets its count raised and the current time added to its timestamps; the event itself
 * also keeps the properties it was tracked with. Run it through TaskRunner.
 */
public class EventData implements Runnable {
    public String eventName;
    public Set<String> eventNames;
    public JSONObject properties;

    /**
     * A tracked event name (a row of events): how often it happened, the times it happened (a JSON
     * array of milliseconds) and the properties of its last occurrence (JSON text).
     */
    @Entity(tableName = "events")
    public static class Event {
        @PrimaryKey
        @NonNull
        public String eventName = "";
        public int count;
        public String timestamps;
        public String properties;
    }

    public EventData(String eventName, Set<String> eventNames, JSONObject properties) {
        this.eventName = eventName;
        this.eventNames = eventNames;
        this.properties = properties;
    }

    @Override
    public void run() {
        try {
            UserDatabase db = Plotline.getInstance().getDb();
            if (db == null) return;
            final long now = System.currentTimeMillis();
            db.runInTransaction(() -> {
                for (String name : eventNames) {
                    try {
                        Event event = db.eventDao().getEvent(name);
                        if (event == null) {
                            event = new Event();
                            event.eventName = name;
                        }
                        event.count += 1;
                        JSONArray timestamps = event.timestamps != null ? new JSONArray(event.timestamps) : new JSONArray();
                        timestamps.put(now);
                        event.timestamps = timestamps.toString();
                        // Composite events share the occurrence but not the properties.
                        if (properties != null && name.equals(eventName)) {
                            event.properties = properties.toString();
                        }
                        db.eventDao().insert(event);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
