package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface StoryViewDao {
    @Query("SELECT * FROM storyview WHERE storyId = :storyId")
    StoryView getStoryView(String storyId);

    // A story already stored takes the new slide.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(StoryView storyView);
}
