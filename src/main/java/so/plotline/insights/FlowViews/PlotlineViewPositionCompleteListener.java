package so.plotline.insights.FlowViews;

import so.plotline.insights.Models.ViewPosition;

/**
 * Receives the result of one position lookup: the target's position, or null when no visible
 * target was found.
 */
public interface PlotlineViewPositionCompleteListener {
    /**
     * Null here means no visible target was found, not an error.
     */
    void onViewReady(ViewPosition viewPosition);
}
