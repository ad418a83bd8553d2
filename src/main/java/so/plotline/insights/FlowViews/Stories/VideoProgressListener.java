package so.plotline.insights.FlowViews.Stories;

/**
 * Told by a StoryVideoView how far its video has played, in milliseconds, and when it has ended.
 */
public interface VideoProgressListener {
    void onVideoProgress(int currentPosition, int duration);

    /**
     * A looping StoryVideoView never calls this, because its completion handler returns early.
     */
    void onVideoCompleted();
}
