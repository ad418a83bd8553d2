package so.plotline.insights.FlowViews.Stories;

/**
 * Told on the main thread when a story video has been fetched to a local file (with its size in
 * pixels) or could not be.
 */
public interface VideoLoadCallback {
    /**
     * Height comes before width in this signature.
     */
    void onVideoReady(String localFilePath, int height, int width);

    void onVideoError(Exception e);
}
