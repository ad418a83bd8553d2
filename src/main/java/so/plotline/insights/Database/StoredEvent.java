package so.plotline.insights.Database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One event kept for a later upload (a row of stored_events): its name, its properties as JSON
 * text and the time it happened in milliseconds.
 */
@Entity(tableName = "stored_events")
public class StoredEvent {
    @PrimaryKey(autoGenerate = true)
    public long eventId;
    public String eventName;
    public String eventProperties;
    public Long timestamp;
}
