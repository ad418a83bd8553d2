package so.plotline.insights.Listeners;

/**
 * Answers PlotlineWidget.checkForWidgetChange: true when the configured widget differs from the
 * one shown.
 */
public interface PlotlineWidgetChangeListener {
    /**
     * False means the widget shown is current and needs no reload.
     */
    void didWidgetChange(boolean didChange);
}
