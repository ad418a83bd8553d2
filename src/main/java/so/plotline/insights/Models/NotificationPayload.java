package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * A push payload read from the message's data map (every value is a string there). Missing keys
 * fall back to values that still let a text notification be built and shown: no images, a black
 * small-icon background and the default channel.
 */
public class NotificationPayload {
    /**
     * Used when the payload has no channelId or an empty one.
     */
    public static final String DEFAULT_CHANNEL_ID = "plotline_notifications";
    public static final String DEFAULT_CHANNEL_NAME = "Notifications";

    public Boolean isPlotline = false;
    public String notificationId = "";
    public String campaignId = "";
    public String title = "";
    public String message = "";
    public String subtitle = null;
    public String summary = "";
    public String channelId = DEFAULT_CHANNEL_ID;
    public String channelName = DEFAULT_CHANNEL_NAME;
    public String channelDescription = "";
    public String image = "";
    public String iconImage = "";
    public String smallIconBackgroundColour = "#000000";
    public String deepLink = "";
    public String androidPriority = "DEFAULT";
    public JSONObject customData = new JSONObject();

    public NotificationPayload(JSONObject data) {
        try {
            // optBoolean also accepts the strings "true" and "false", ignoring case, which is the
            // form the data map carries.
            isPlotline = data.optBoolean("isPlotline", false);
            notificationId = readString(data, "notificationId", notificationId);
            campaignId = readString(data, "campaignId", campaignId);
            title = readString(data, "title", title);
            message = readString(data, "message", message);
            // subtitle alone falls back to null rather than "". An empty subtitle value also gives
            // null.
            subtitle = readString(data, "subtitle", subtitle);
            // The expanded notification shows the summary in place of the message, so without a
            // summary the message is used.
            summary = readString(data, "summary", message);
            channelId = readString(data, "channelId", channelId);
            channelName = readString(data, "channelName", channelName);
            channelDescription = readString(data, "channelDescription", channelDescription);
            image = readString(data, "image", image);
            iconImage = readString(data, "iconImage", iconImage);
            smallIconBackgroundColour = readString(data, "smallIconBackgroundColour", smallIconBackgroundColour);
            deepLink = readString(data, "deepLink", deepLink);
            // The payload key is androidNotificationPriority, which differs from the field name.
            androidPriority = readString(data, "androidNotificationPriority", androidPriority);

            // customData arrives as a JSON string; one that does not parse is left empty.
            String customDataString = readString(data, "customData", null);
            // Parsing replaces the empty default only on success. Any parse error leaves the empty
            // object in place.
            if (customDataString != null) {
                try {
                    customData = new JSONObject(customDataString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing or empty value gives the fallback.
     */
    public static String readString(JSONObject data, String key, String fallback) {
        // A non-string value is turned into text. A whitespace-only value is not empty, so it is
        // returned as is.
        String value = data.optString(key, "");
        if (value.isEmpty()) return fallback;
        return value;
    }
}
