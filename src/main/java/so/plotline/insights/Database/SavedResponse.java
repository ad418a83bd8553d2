package so.plotline.insights.Database;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The last init reply (a row of init_data): its body as text, how long it stays usable (ttl, in
 * seconds) and when it was received (lastInitTime, in milliseconds).
 */
@Entity(tableName = "init_data")
public class SavedResponse {
    @PrimaryKey(autoGenerate = true)
    public int id;
    @ColumnInfo(name = "initData")
    public String responseBody;
    public Long ttl;
    public Long lastInitTime;
}
