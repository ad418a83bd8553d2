package so.plotline.insights.Helpers;

import android.util.Log;

import so.plotline.insights.Plotline;

/**
 * Debug logging for the SDK; messages are written only while debugging is on (Plotline.debug).
 */
public class DebugHelper {
    public static void log(String message) {
        if (Plotline.getInstance().getShouldEnableDebug()) {
            // String.valueOf logs a null message as "null".
            Log.d("Plotline", String.valueOf(message));
        }
    }
}
