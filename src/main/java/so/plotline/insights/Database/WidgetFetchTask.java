package so.plotline.insights.Database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Models.WidgetConfig;
import so.plotline.insights.Plotline;

/**
 * Looks up the widget configured for an elementId in the stored configuration (the widgets of the
 * last init held in Plotline.widgetsData, else the widget_data table) and hands it, or null when
 * there is none, to the listener on the main thread. Run it through TaskRunner.
 */
public class WidgetFetchTask implements Runnable {
    public Context context;
    public String elementId;
    public WidgetFetchListener listener;

    public interface WidgetFetchListener {
        void onWidgetFetched(WidgetConfig widgetConfig);
    }

    public WidgetFetchTask(Context context, String elementId, WidgetFetchListener listener) {
        this.context = context;
        this.elementId = elementId;
        this.listener = listener;
    }

    @Override
    public void run() {
        WidgetConfig widgetConfig = null;
        try {
            WidgetData widgetData = getWidgetData(context, elementId);
            if (widgetData != null && widgetData.widgetData != null) {
                widgetConfig = new WidgetConfig(new JSONObject(widgetData.widgetData));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final WidgetConfig result = widgetConfig;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onWidgetFetched(result);
        });
    }

    /**
     * The stored widget for one clientElementId, or null. Call off the main thread.
     */
    public static WidgetData getWidgetData(Context context, String elementId) {
        if (elementId == null) return null;
        List<WidgetData> widgets = Plotline.getInstance().getWidgetsData();
        if (widgets != null) {
            for (WidgetData widgetData : new ArrayList<>(widgets)) {
                if (widgetData != null && elementId.equals(widgetData.clientElementId)) {
                    return widgetData;
                }
            }
        }
        // Before this session's init has filled Plotline.widgetsData, the table still holds the
        // widgets of the last one.
        try {
            Plotline.getInstance().initializeDb(context);
            return Plotline.getInstance().getDb().widgetDataDao().getWidgetData(elementId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Every stored widget: Plotline.widgetsData when filled, else the widget_data table. Call off
     * the main thread.
     */
    public static List<WidgetData> getAllWidgetData(Context context) {
        List<WidgetData> widgets = Plotline.getInstance().getWidgetsData();
        if (widgets != null && !widgets.isEmpty()) {
            return new ArrayList<>(widgets);
        }
        try {
            Plotline.getInstance().initializeDb(context);
            List<WidgetData> stored = Plotline.getInstance().getDb().widgetDataDao().getAll();
            if (stored != null) return stored;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }
}
