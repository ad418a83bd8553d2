package so.plotline.insights.Models;

/**
 * Host app settings for Plotline notifications; smallIcon is a drawable resource id, 0 meaning
 * the bundled Plotline logo.
 */
public class PlotlineNotificationConfig {
    public int smallIcon = 0;

    /**
     * Pass 0 to keep the bundled Plotline logo.
     */
    public PlotlineNotificationConfig(int smallIcon) {
        this.smallIcon = smallIcon;
    }
}
