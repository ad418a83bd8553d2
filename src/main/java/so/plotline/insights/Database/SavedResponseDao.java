package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface SavedResponseDao {
    @Query("SELECT * FROM init_data ORDER BY id DESC LIMIT 1")
    SavedResponse getLatest();

    @Insert
    void insert(SavedResponse savedResponse);

    @Query("DELETE FROM init_data")
    void deleteAll();
}
