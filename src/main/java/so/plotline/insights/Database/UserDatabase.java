package so.plotline.insights.Database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * The SDK's local database. Version 1 held events and user_attributes; the migrations in
 * Plotline.initializeDb add the rest up to version 6.
 */
@Database(entities = {
        EventData.Event.class,
        UserAttribute.class,
        WidgetData.class,
        SavedResponse.class,
        StoryView.class,
        StoredEvent.class
}, version = 6, exportSchema = false)
public abstract class UserDatabase extends RoomDatabase {
    public abstract EventDao eventDao();

    public abstract UserAttributeDao userAttributeDao();

    public abstract WidgetDataDao widgetDataDao();

    public abstract SavedResponseDao savedResponseDao();

    public abstract StoryViewDao storyViewDao();

    public abstract StoredEventDao storedEventDao();
}
