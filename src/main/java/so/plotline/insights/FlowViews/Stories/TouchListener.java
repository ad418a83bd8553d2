package so.plotline.insights.FlowViews.Stories;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touches on a story slide: holding pauses the slide (and its video) until release; a short tap on
 * the left third goes back a slide, anywhere else goes on.
 */
public class TouchListener implements View.OnTouchListener {
    public StoryFragment fragment;
    public String type;
    public long downTime = 0;

    public TouchListener(StoryFragment fragment, String type) {
        this.fragment = fragment;
        this.type = type;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        StoryDialogListener listener = fragment.dialogListener;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // downTime is event time, the same clock as the ACTION_UP event it is compared
                // with.
                downTime = event.getEventTime();
                if (listener != null) listener.onPauseSlide();
                if ("VIDEO".equals(type) && fragment.videoView != null) fragment.videoView.pause();
                // Returning true on down is what brings the up and cancel events to this listener.
                return true;
            case MotionEvent.ACTION_UP:
                if ("VIDEO".equals(type) && fragment.videoView != null) fragment.videoView.start();
                if (listener != null) {
                    listener.onResumeSlide();
                    // A press held past the long-press timeout was a hold, not a tap.
                    if (event.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout()) {
                        // On a 1080px-wide view, an x below 360 goes back.
                        if (event.getX() < v.getWidth() / 3f) {
                            listener.onPreviousSlide();
                        } else {
                            listener.onNextSlide();
                        }
                    }
                }
                return true;
            // A cancelled touch resumes without going on or back.
            case MotionEvent.ACTION_CANCEL:
                if ("VIDEO".equals(type) && fragment.videoView != null) fragment.videoView.start();
                if (listener != null) listener.onResumeSlide();
                return true;
        }
        // Other actions, such as moves, are consumed as well.
        return true;
    }
}
