package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface StoredEventDao {
    // Oldest first, at most limit rows.
    @Query("SELECT * FROM stored_events ORDER BY eventId LIMIT :limit")
    List<StoredEvent> getOldest(int limit);

    @Insert
    void insertAll(List<StoredEvent> storedEvents);

    @Query("DELETE FROM stored_events WHERE eventId IN (:eventIds)")
    void delete(List<Long> eventIds);
}
