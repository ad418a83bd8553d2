package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface EventDao {
    @Query("SELECT * FROM events WHERE eventName = :eventName")
    EventData.Event getEvent(String eventName);

    @Query("SELECT * FROM events WHERE eventName IN (:eventNames)")
    List<EventData.Event> getEvents(List<String> eventNames);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(EventData.Event event);
}
