package so.plotline.insights;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.Database.UserAttribute;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Network.PlotlineApiCalls;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * Sets user attributes: before init they wait as pre-init attributes; after init they are stored
 * on the device (for user filters and attribute monitors) and sent to the backend.
 */
public class Identify {

    /**
     * Each attribute goes to the backend as {"key", "value", "isNew"}; isNew marks a key the
     * workspace does not know yet, so the backend registers it.
     */
    public static void identifyUser(JSONObject attributes) {
        Plotline plotline = Plotline.getInstance();
        // Nothing is stored or sent now. applyConfig passes these attributes back through here
        // once initialized.
        if (!plotline.getInitialized()) {
            plotline.addPreInitAttributes(attributes);
            return;
        }

        JSONArray attributesData = new JSONArray();
        final List<UserAttribute> userAttributes = new ArrayList<>();
        Iterator<String> keys = attributes.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                Object value = attributes.get(key);
                boolean isNew = false;
                // Only when registration is on. The key joins the known set, so later identify
                // calls in this session send isNew false for it.
                if (plotline.shouldRegisterAttributesEvents() && !plotline.getAttributes().contains(key)) {
                    isNew = true;
                    plotline.getAttributes().add(key);
                }
                JSONObject attributeData = new JSONObject();
                attributeData.put("key", key);
                attributeData.put("value", value);
                attributeData.put("isNew", isNew);
                attributesData.put(attributeData);
                // JSON null is stored as a null value and anything else as its string form, so 42
                // becomes "42".
                userAttributes.add(new UserAttribute(key, value == JSONObject.NULL ? null : value.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Nothing is stored or sent when the object is empty or every key failed.
        if (userAttributes.isEmpty()) {
            return;
        }

        TaskRunner.execute(() -> {
            try {
                UserDatabase db = plotline.getDb();
                if (db != null) {
                    db.userAttributeDao().insertAll(userAttributes);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Monitors read the stored values, so they are told once the values are stored
            AttributeMonitor.notifyMonitors();
        });
        // Sent without waiting for the database write or the monitors.
        PlotlineApiCalls.sendUserAttributes(attributesData);
    }
}
