package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * One stored user attribute (a row of user_attributes): its key and its value as text.
 */
@Entity(tableName = "user_attributes")
public class UserAttribute {
    @PrimaryKey
    @NonNull
    public String key = "";
    public String value;

    public UserAttribute() {
    }

    @Ignore
    public UserAttribute(@NonNull String key, String value) {
        this.key = key;
        this.value = value;
    }
}
