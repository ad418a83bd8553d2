package so.plotline.insights.FlowViews.Stories;

/**
 * What a StoryFragment tells the story viewer: its slide's media loaded or failed, and the taps
 * and holds of its TouchListener.
 */
public interface StoryDialogListener {
    /**
     * Calls from a slide that is no longer shown are dropped by the viewer.
     */
    void onSlideLoaded();

    void onSlideFailed();

    void onNextSlide();

    void onPreviousSlide();

    void onPauseSlide();

    void onResumeSlide();
}
