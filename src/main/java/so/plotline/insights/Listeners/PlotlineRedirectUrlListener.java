package so.plotline.insights.Listeners;

/**
 * Receives the URL of a REDIRECT action in place of the default ACTION_VIEW intent.
 */
public interface PlotlineRedirectUrlListener {
    /**
     * While set, this is called for REDIRECT actions in place of the intent.
     */
    void onPlotlineRedirectUrl(String url);
}
