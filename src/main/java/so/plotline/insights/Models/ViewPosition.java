package so.plotline.insights.Models;

import android.graphics.RectF;

import so.plotline.insights.FlowViews.DimensionUtils;

/**
 * Where a step's target sits on screen: its visible bounds and its full rect, both in screen
 * pixels.
 */
public class ViewPosition {
    public RectF bounds;
    /**
     * Only rect is moved by toRect. bounds is returned unchanged.
     */
    public RectF rect;

    public ViewPosition(RectF bounds, RectF rect) {
        this.bounds = bounds;
        this.rect = rect;
    }

    /**
     * The target rect moved by the step's offsets (dp); a new rect each call, so callers may
     * change it freely.
     */
    public RectF toRect(Integer offsetX, Integer offsetY) {
        // A null rect gives null, so callers must check the result.
        if (rect == null) {
            return null;
        }
        RectF offsetRect = new RectF(rect);
        // Null offsets count as 0. The dp offsets are converted to pixels, and positive values
        // move the rect right and down.
        offsetRect.offset(DimensionUtils.dpToPx(offsetX == null ? 0 : offsetX),
                DimensionUtils.dpToPx(offsetY == null ? 0 : offsetY));
        return offsetRect;
    }
}
