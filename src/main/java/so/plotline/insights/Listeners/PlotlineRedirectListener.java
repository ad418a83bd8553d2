package so.plotline.insights.Listeners;

import java.util.HashMap;

/**
 * Receives the key/value pairs of a CALLBACK action so the host app can redirect the user itself.
 */
public interface PlotlineRedirectListener {
    /**
     * Holds the action's configured pairs; the host app decides where to go.
     */
    void onPlotlineRedirect(HashMap<String, String> keyValues);
}
