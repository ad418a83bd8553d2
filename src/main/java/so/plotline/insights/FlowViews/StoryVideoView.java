/*
 * Plays a story slide's video and measures itself to fit the video's aspect ratio once its size is
 * known. The loop and mute flags are applied when the player is prepared. startPlayback starts the
 * video and a main-thread loop that sends position and duration to the listener. When a video that
 * does not loop completes, that loop stops and a final full-length progress is sent, then
 * completion. Detaching from the window stops the loop and playback.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.VideoView;

import so.plotline.insights.FlowViews.Stories.VideoProgressListener;

/**
 * A VideoView for story slides. It keeps the video's aspect ratio inside the space it is given
 * (using the size set through setWidthVideo/setHeightVideo), and reports playback progress and
 * completion to its VideoProgressListener.
 */
public class StoryVideoView extends VideoView {
    public static final long PROGRESS_INTERVAL_MS = 100;

    /**
     * Zero or less in either size means the size is unknown, and onMeasure falls back to the
     * default VideoView measurement.
     */
    public int widthVideo = 0;
    public int heightVideo = 0;
    public boolean loop;
    public boolean muted;
    public VideoProgressListener progressListener;
    public final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Posts itself again after each run, whether or not the video is playing, so the loop lasts
     * until its callbacks are removed.
     */
    public final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (progressListener != null && isPlaying()) {
                    progressListener.onVideoProgress(getCurrentPosition(), getDuration());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            progressHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public StoryVideoView(Context context, AttributeSet attrs, boolean loop, boolean muted, VideoProgressListener progressListener) {
        super(context, attrs);
        this.loop = loop;
        this.muted = muted;
        this.progressListener = progressListener;

        setOnPreparedListener(mediaPlayer -> {
            mediaPlayer.setLooping(this.loop);
            if (this.muted) {
                mediaPlayer.setVolume(0f, 0f);
            }
        });
        // Reports the full duration as the position before completion, so a listener's bar reaches
        // its end even if the last tick fell short of it.
        setOnCompletionListener(mediaPlayer -> {
            if (this.loop) return;
            progressHandler.removeCallbacks(progressRunnable);
            if (this.progressListener != null) {
                this.progressListener.onVideoProgress(getDuration(), getDuration());
                this.progressListener.onVideoCompleted();
            }
        });
    }

    public void setWidthVideo(int widthVideo) {
        this.widthVideo = widthVideo;
    }

    public void setHeightVideo(int heightVideo) {
        this.heightVideo = heightVideo;
    }

    /**
     * Starts the video (VideoView starts it once prepared) and the progress reports.
     */
    public void startPlayback() {
        start();
        // Removing before posting keeps a single report loop when playback is started again.
        progressHandler.removeCallbacks(progressRunnable);
        progressHandler.post(progressRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        progressHandler.removeCallbacks(progressRunnable);
        try {
            stopPlayback();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Fits the video's known size into the available space, keeping its aspect ratio.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (widthVideo <= 0 || heightVideo <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
        int width = availableWidth;
        // Fits the width first. The long product keeps large sizes from overflowing. Example: 1080
        // by 1920 available and a 1080 by 2400 video give a height of 2400, which is too tall, so
        // the height becomes 1920 and the width 1920 * 1080 / 2400 = 864.
        int height = (int) ((long) availableWidth * heightVideo / widthVideo);
        // A zero available height, as an unspecified spec gives, leaves the fitted height
        // uncapped.
        if (availableHeight > 0 && height > availableHeight) {
            height = availableHeight;
            width = (int) ((long) availableHeight * widthVideo / heightVideo);
        }
        setMeasuredDimension(width, height);
    }
}
