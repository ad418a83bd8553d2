/*
 * Keeps a newest-first list of notification ids, capped at 15, and arbitrary string preferences in
 * one private SharedPreferences file named "PlotlineSharedPrefs". saveNotificationId reads the
 * current list through getNotificationIds, puts the new id at the front, trims the list and writes
 * it back as Gson JSON under "notificationIds". The read path parses that key with the shared
 * listType. Every method returns quietly on a null Context and swallows exceptions, so callers get
 * an empty list or their default value instead of an error.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class NotificationIdStore {

    public static final Gson gson = new Gson();
    /**
     * Gson needs a captured generic type to turn the stored JSON array back into List<String>. The
     * anonymous TypeToken subclass keeps the element type that erasure would otherwise lose.
     */
    public static final Type listType = new TypeToken<List<String>>() {}.getType();

    public static void saveNotificationId(Context context, String notificationId) {
        if (context == null)
            return;


        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("PlotlineSharedPrefs",
                    Context.MODE_PRIVATE);

            // Starts from the stored list, or an empty one when nothing is stored, so the new id
            // is added on top of the earlier ones.
            List<String> notificationIds= getNotificationIds(context);
            // Index 0 keeps the list newest-first, so trimming from the end drops the oldest ids.
            // Duplicates are not checked, so saving the same id twice stores it twice.
            notificationIds.add(0, notificationId);

            // Keep only the 15 most recent notification ids
            while (notificationIds.size() > 15) {
                // Example: with 15 ids stored, adding one makes 16, and one pass removes index 15,
                // which is the oldest id.
                int lastIndex = notificationIds.size() - 1;
                notificationIds.remove(lastIndex);
            }
            String notificationIdsJson = gson.toJson(notificationIds);

            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so an immediate getNotificationIds already sees the new list.
            sharedPreferences
                    .edit()
                    .putString("notificationIds", notificationIdsJson)
                    .apply();

        } catch (Exception e) {

        }
    }

    public static List<String> getNotificationIds(Context context) {

        if (context == null)
            return new ArrayList<>();

        try {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("PlotlineSharedPrefs", Context.MODE_PRIVATE);

            String notificationIdsJson = sharedPreferences.getString("notificationIds", null);

            // A stored value that is not a JSON array of strings throws during parsing and falls
            // through to the empty list at the end.
            if(notificationIdsJson != null)
                return gson.fromJson(notificationIdsJson, listType);
            else
                return new ArrayList<>();

        } catch (Exception e) {

        }
        return new ArrayList<>();
    }

    public static void savePreference(Context context, String key, String value) {


        // A null key or null value is ignored rather than stored, so this method cannot clear a
        // key.
        if (context == null || key == null || value == null)
            return;

        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("PlotlineSharedPrefs",
                    Context.MODE_PRIVATE);

            sharedPreferences
                    .edit()
                    .putString(key, value)
                    .apply();

        } catch (Exception e) {

        }
    }

    /**
     * Returns defaultValue when the context or key is null, when the key is absent, or when
     * reading throws, for example because the key holds a non-string value.
     */
    public static String getPreference(Context context, String key, String defaultValue) {

        if (context == null || key == null)
            return defaultValue;

        try{
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("PlotlineSharedPrefs", Context.MODE_PRIVATE);

            return sharedPreferences.getString(key, defaultValue);

        }catch (Exception e){

        }
        return defaultValue;
    }


}
