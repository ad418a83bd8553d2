package so.plotline.insights.Database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.AttributeTask;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * Watches the stored values of some user attributes. Once started it reads them, and reads them
 * again each time notifyMonitors is called (after user attributes are stored); the listener gets
 * the values, on the main thread, on the first read and whenever they differ from the last read.
 */
public class AttributeMonitor {

    public interface AttributeChangeListener {
        void onChange(Map<String, String> values);
    }

    public List<String> keys;
    public AttributeChangeListener listener;
    private Map<String, String> lastValues = null;

    public AttributeMonitor(List<String> keys, AttributeChangeListener listener) {
        this.keys = keys;
        this.listener = listener;
    }

    public static void start(AttributeMonitor monitor) {
        Plotline.getInstance().getAttributeMonitors().add(monitor);
        monitor.check();
    }

    public static void notifyMonitors() {
        for (AttributeMonitor monitor : new ArrayList<>(Plotline.getInstance().getAttributeMonitors())) {
            monitor.check();
        }
    }

    public void check() {
        TaskRunner.execute(new AttributeTask(keys, null, (userAttributes, eventsAttributes) -> {
            Map<String, String> values = new HashMap<>();
            for (UserAttribute userAttribute : userAttributes) {
                values.put(userAttribute.key, userAttribute.value);
            }
            if (!values.equals(lastValues)) {
                lastValues = values;
                try {
                    listener.onChange(values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));
    }
}
