package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface WidgetDataDao {
    @Query("SELECT * FROM widget_data WHERE clientElementId = :clientElementId")
    WidgetData getWidgetData(String clientElementId);

    @Query("SELECT * FROM widget_data")
    List<WidgetData> getAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<WidgetData> widgetsData);

    @Query("DELETE FROM widget_data")
    void deleteAll();
}
