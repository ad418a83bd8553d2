package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * The configuration of the widget shown for one clientElementId (a row of widget_data):
 * widgetData is the widget's JSON text, lastUpdated the time it was stored in milliseconds.
 */
@Entity(tableName = "widget_data")
public class WidgetData {
    @PrimaryKey
    @NonNull
    public String clientElementId = "";
    public String widgetData;
    public Long lastUpdated;

    public WidgetData() {
    }

    @Ignore
    public WidgetData(@NonNull String clientElementId, String widgetData, Long lastUpdated) {
        this.clientElementId = clientElementId;
        this.widgetData = widgetData;
        this.lastUpdated = lastUpdated;
    }
}
