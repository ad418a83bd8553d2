package so.plotline.insights.FlowViews;

import java.util.List;

/**
 * Receives the subset of the searched elements that are present on the current screen.
 */
public interface PlotlineViewsPresenceListener {
    /**
     * Searched elements that are not on screen are left out.
     */
    void onViewsPresent(List<ElementSearchObject> elementSearchObjects);
}
