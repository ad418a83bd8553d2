package so.plotline.insights.FlowViews;

/**
 * Told the size of a PlotlineWidget's content in dp once it is laid out; 0, 0 when nothing is shown.
 */
public interface PlotlineWidgetListener {
    /**
     * Both values are dp, not pixels; convert them before using them as view sizes.
     */
    void onWidgetReady(int width, int height);
}
