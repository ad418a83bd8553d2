package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface UserAttributeDao {
    @Query("SELECT * FROM user_attributes WHERE `key` IN (:keys)")
    List<UserAttribute> getAttributes(List<String> keys);

    // A key already stored takes the new value.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<UserAttribute> attributes);
}
