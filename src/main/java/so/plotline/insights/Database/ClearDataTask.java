package so.plotline.insights.Database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Plotline;

/**
 * Replaces the stored widget data, in widget_data and in Plotline.widgetsData, with the given
 * widgets (each a widget JSON object keyed by its clientElementId); an empty array clears it. The
 * listener set on Plotline then gets the new list on the main thread. Run it through TaskRunner.
 */
public class ClearDataTask implements Runnable {

    public interface WidgetDataListener {
        void onWidgetDataStored(List<WidgetData> widgetsData);
    }

    public JSONArray widgets;

    public ClearDataTask(JSONArray widgets) {
        this.widgets = widgets;
    }

    @Override
    public void run() {
        final List<WidgetData> widgetsData = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int i = 0; i < widgets.length(); i++) {
            try {
                JSONObject widget = widgets.getJSONObject(i);
                widgetsData.add(new WidgetData(widget.getString("clientElementId"), widget.toString(), now));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            UserDatabase db = Plotline.getInstance().getDb();
            if (db != null) {
                db.runInTransaction(() -> {
                    db.widgetDataDao().deleteAll();
                    db.widgetDataDao().insertAll(widgetsData);
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Plotline.getInstance().setWidgetsData(widgetsData);
        new Handler(Looper.getMainLooper()).post(() -> {
            WidgetDataListener listener = Plotline.getInstance().getWidgetsDataListener();
            if (listener != null) {
                listener.onWidgetDataStored(widgetsData);
            }
        });
    }
}
