package so.plotline.insights.Models;

import android.graphics.RectF;

/**
 * Screen position of a Compose element as reported by the host (Plotline.addComposeCoordinates),
 * with the fragment it belongs to and when it was reported (epoch millis).
 */
public class ComposeCoordinate {
    public String fragmentId;
    public RectF rect;
    public long timestamp;

    /**
     * The rect is kept as the same object, so later changes by the caller show here.
     */
    public ComposeCoordinate(String fragmentId, RectF rect, long timestamp) {
        this.fragmentId = fragmentId;
        this.rect = rect;
        this.timestamp = timestamp;
    }
}
