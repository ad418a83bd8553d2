/*
 * Drives the viewer from two indices, storyIndex and slideIndex, that every navigation method
 * changes before calling showSlide. showSlide builds a StoryFragment bound to a SlideListener and
 * a SlideProgressListener, swaps it into slideContainer, and records it as currentFragment. Both
 * listeners drop calls from any other fragment. Image slides advance through the tick runnable,
 * which onSlideLoaded starts on the main-looper handler. Video slides advance through the progress
 * listener. All state is read and written on the main thread.
 */
package so.plotline.insights.FlowViews.Stories;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.StoryData;
import so.plotline.insights.Models.StorySettings;
import so.plotline.insights.Network.PlotlineApiCalls;
import so.plotline.insights.R;

/**
 * The full-screen story viewer: shows the slides of a list of stories one StoryFragment at a time,
 * with a progress bar per slide of the current story and a close button. An image slide runs for
 * its duration once loaded, a video slide until its video ends; taps go on or back, and past the
 * last slide of a story the next story follows. Each shown slide is reported and remembered as
 * the story's last viewed slide.
 */
public class StoryDialog extends DialogFragment {
    /**
     * The fragment tag StoryLauncher.open uses when showing the viewer.
     */
    public static final String TAG = "PlotlineStoryDialog";
    /**
     * Tick interval in milliseconds; elapsed grows by this much per unpaused tick.
     */
    public static final long TICK_MS = 50;
    /**
     * Every progress bar runs from 0 to this value, whatever the slide length.
     */
    public static final int PROGRESS_MAX = 1000;

    public List<StoryData> stories = new ArrayList<>();
    public StorySettings settings = new StorySettings();
    public int storyIndex = 0;
    public int slideIndex = 0;

    public FrameLayout slideContainer;
    public LinearLayout progressRow;
    public List<ProgressBar> progressBars = new ArrayList<>();
    public StoryFragment currentFragment;
    /**
     * The story whose bars are currently built. Starting at -1 makes the first showSlide always
     * build them.
     */
    public int shownStoryIndex = -1;

    /**
     * Set while the slide is held down. The tick keeps rescheduling but stops adding time.
     */
    public boolean paused = false;
    public boolean imageTimerRunning = false;
    public long elapsed = 0;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * With a duration of 5000, each tick adds 50. Progress is elapsed * 1000 / 5000, so after 100
     * ticks it reaches 1000 and the slide advances. A missing slide or a duration of 0 or less
     * counts as 1, so the first tick ends it.
     */
    public final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!imageTimerRunning) return;
            if (!paused) {
                elapsed += TICK_MS;
                Slide slide = currentSlide();
                long duration = slide != null && slide.duration > 0 ? slide.duration : 1;
                setCurrentProgress((int) Math.min(PROGRESS_MAX, elapsed * PROGRESS_MAX / duration));
                if (elapsed >= duration) {
                    // Returning without reposting ends this chain. The next image slide starts its
                    // own timer only when its onSlideLoaded arrives.
                    imageTimerRunning = false;
                    nextSlide();
                    return;
                }
            }
            // Reposting while paused keeps the chain alive, so counting resumes as soon as paused
            // clears.
            handler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * Null settings become defaults. The indices are not checked here: onViewCreated rejects a bad
     * storyIndex, and showSlide resets an out-of-range slideIndex to 0.
     */
    public static StoryDialog newInstance(List<StoryData> stories, StorySettings settings, int storyIndex, int slideIndex) {
        StoryDialog dialog = new StoryDialog();
        dialog.stories = stories;
        dialog.settings = settings != null ? settings : new StorySettings();
        dialog.storyIndex = storyIndex;
        dialog.slideIndex = slideIndex;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogStyle);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Stretches the window to the full screen; skipped when the dialog has no window.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // FrameLayout draws later children on top, so the progress row and the close button are
        // added after slideContainer to stay above the slide.
        FrameLayout root = new FrameLayout(requireContext());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(Color.BLACK);

        slideContainer = new FrameLayout(requireContext());
        // The child fragment manager replaces slides by container id, so the container needs one.
        slideContainer.setId(View.generateViewId());
        root.addView(slideContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        int margin = (int) DimensionUtils.dpToPx(8);
        progressRow = new LinearLayout(requireContext());
        progressRow.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        progressParams.setMargins(margin, margin, margin, 0);
        root.addView(progressRow, progressParams);

        TextView closeButton = new TextView(requireContext());
        closeButton.setText("\u2715");
        closeButton.setTextColor(Color.WHITE);
        closeButton.setTextSize(22);
        closeButton.setPadding(margin, margin, margin, margin);
        closeButton.setContentDescription("Close");
        // Reports a close action, then dismisses.
        closeButton.setOnClickListener(v -> close());
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        closeParams.setMargins(0, margin * 2, margin, 0);
        root.addView(closeButton, closeParams);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The stories are held in fields only; a viewer recreated without them has nothing to show.
        if (stories == null || stories.isEmpty() || storyIndex < 0 || storyIndex >= stories.size()) {
            dismissAllowingStateLoss();
            return;
        }
        showSlide();
    }

    @Override
    public void onDestroyView() {
        // Stops the tick before the views go away, so no later tick updates removed progress bars.
        stopImageTimer();
        super.onDestroyView();
    }

    /**
     * Returns null for an out-of-range index. The tick and reportClose rely on this instead of
     * checking bounds themselves.
     */
    public StoryData currentStory() {
        if (storyIndex < 0 || storyIndex >= stories.size()) return null;
        return stories.get(storyIndex);
    }

    public Slide currentSlide() {
        StoryData story = currentStory();
        if (story == null || slideIndex < 0 || slideIndex >= story.slides.size()) return null;
        return story.slides.get(slideIndex);
    }

    /**
     * Shows the slide at the current indices. If the view is gone or the story index is invalid,
     * the viewer finishes instead.
     */
    public void showSlide() {
        StoryData story = currentStory();
        if (story == null || getView() == null) {
            finish();
            return;
        }
        // A story without slides is passed over.
        if (story.slides.isEmpty()) {
            nextStory();
            return;
        }
        // An out-of-range slideIndex, such as one saved before the story lost slides, falls back
        // to the first slide.
        if (slideIndex < 0 || slideIndex >= story.slides.size()) slideIndex = 0;
        Slide slide = story.slides.get(slideIndex);

        // Bars are rebuilt only when the story changes; moving within a story reuses them.
        if (shownStoryIndex != storyIndex) {
            buildProgressBars(story.slides.size());
            shownStoryIndex = storyIndex;
        }
        // Slides before the current one show full and the rest show empty. For slideIndex 2 of 4
        // that gives 1000, 1000, 0, 0, which also clears the current bar when going back to it.
        for (int i = 0; i < progressBars.size(); i++) {
            progressBars.get(i).setProgress(i < slideIndex ? PROGRESS_MAX : 0);
        }

        // Stops the previous slide's timer, and clears a hold that was still in progress.
        stopImageTimer();
        paused = false;
        elapsed = 0;

        SlideProgressListener progressListener = new SlideProgressListener();
        StoryFragment fragment = StoryFragment.newInstance(slide, progressListener);
        // The progress listener can only learn its fragment after newInstance returns. Until then
        // its fragment is null, so isCurrent stays false.
        progressListener.fragment = fragment;
        fragment.setDialogListener(new SlideListener(fragment));
        fragment.setSettings(settings);
        // Set before the transaction, so the new fragment's load callbacks pass isCurrent.
        // Callbacks from the replaced fragment no longer do.
        currentFragment = fragment;
        try {
            getChildFragmentManager().beginTransaction()
                    .replace(slideContainer.getId(), fragment)
                    .commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Refers to the last slide of this story, not of the whole list.
        boolean isLastSlide = slideIndex == story.slides.size() - 1;
        PlotlineApiCalls.sendStoryAction(story.id, slide.slideId, "show", "", isLastSlide);
        // Saves the index as shown; StoryLauncher.getResumeSlideIndex later resumes at the slide
        // after it.
        StoryLauncher.saveLastViewedSlide(requireContext().getApplicationContext(), story.id, slideIndex);
    }

    /**
     * Every bar gets weight 1 and zero width, so count bars split the row equally, each 3dp tall
     * with 2dp on both sides.
     */
    public void buildProgressBars(int count) {
        progressRow.removeAllViews();
        progressBars.clear();
        int gap = (int) DimensionUtils.dpToPx(2);
        for (int i = 0; i < count; i++) {
            ProgressBar bar = new ProgressBar(requireContext(), null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(PROGRESS_MAX);
            bar.setProgress(0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, (int) DimensionUtils.dpToPx(3), 1f);
            params.setMargins(gap, 0, gap, 0);
            progressRow.addView(bar, params);
            progressBars.add(bar);
        }
    }

    /**
     * Ignores indices outside the built bars.
     */
    public void setCurrentProgress(int progress) {
        if (slideIndex >= 0 && slideIndex < progressBars.size()) {
            progressBars.get(slideIndex).setProgress(progress);
        }
    }

    public void startImageTimer() {
        // Stopping first ensures only one tick chain is ever posted.
        stopImageTimer();
        imageTimerRunning = true;
        handler.postDelayed(tick, TICK_MS);
    }

    public void stopImageTimer() {
        imageTimerRunning = false;
        handler.removeCallbacks(tick);
    }

    /**
     * After the last slide of a story this moves to the next story. A null story also takes that
     * path.
     */
    public void nextSlide() {
        StoryData story = currentStory();
        if (story != null && slideIndex + 1 < story.slides.size()) {
            slideIndex++;
            showSlide();
        } else {
            nextStory();
        }
    }

    /**
     * Also reached for a story without slides, so runs of empty stories are passed over one after
     * another through showSlide. If only empty stories remain, the viewer finishes.
     */
    public void nextStory() {
        if (storyIndex + 1 < stories.size()) {
            storyIndex++;
            slideIndex = 0;
            showSlide();
        } else {
            finish();
        }
    }

    /**
     * Going back from a story's first slide opens the previous story at its first slide, not its
     * last. For example, story 2 slide 0 goes to story 1 slide 0. If story 1 has no slides,
     * showSlide moves forward again to story 2 slide 0.
     */
    public void previousSlide() {
        if (slideIndex > 0) {
            slideIndex--;
        } else if (storyIndex > 0) {
            storyIndex--;
            slideIndex = 0;
        }
        // On the first slide of the first story the slide starts over.
        showSlide();
    }

    /**
     * Closed by the user (close button or back): reported as a close action.
     */
    public void close() {
        // Dismissing does not cancel the dialog, so onCancel does not report this close a second
        // time.
        reportClose();
        finish();
    }

    /**
     * Dismisses without a report, as after the last slide of the last story.
     */
    public void finish() {
        // Stops the timer before dismissing, so no tick advances a slide of a closing viewer.
        stopImageTimer();
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // The back button closes the viewer like the close button.
        super.onCancel(dialog);
        // Reports the slide shown at the moment the back press arrives.
        reportClose();
    }

    public void reportClose() {
        stopImageTimer();
        StoryData story = currentStory();
        Slide slide = currentSlide();
        // No report is sent when either index is out of range.
        if (story != null && slide != null) {
            PlotlineApiCalls.sendStoryAction(story.id, slide.slideId, "close", "close", false);
        }
    }

    /**
     * Bound to one StoryFragment; calls from a fragment that is no longer the current one (a late
     * load of a slide already left) are ignored.
     */
    public class SlideListener implements StoryDialogListener {
        public final StoryFragment fragment;

        public SlideListener(StoryFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * isAdded becomes false once the viewer is dismissed, which also mutes callbacks from the
         * current fragment.
         */
        public boolean isCurrent() {
            return fragment == currentFragment && isAdded();
        }

        @Override
        public void onSlideLoaded() {
            if (!isCurrent()) return;
            Slide slide = currentSlide();
            // Video slides are timed by their video's progress instead.
            if (slide != null && !"VIDEO".equals(slide.type)) {
                startImageTimer();
            }
        }

        @Override
        public void onSlideFailed() {
            // A slide whose media fails to load is skipped, just as a tap forward would.
            if (!isCurrent()) return;
            nextSlide();
        }

        @Override
        public void onNextSlide() {
            if (!isCurrent()) return;
            nextSlide();
        }

        @Override
        public void onPreviousSlide() {
            if (!isCurrent()) return;
            previousSlide();
        }

        @Override
        public void onPauseSlide() {
            if (!isCurrent()) return;
            // Only stops the image timer from counting. TouchListener pauses a video itself.
            paused = true;
        }

        @Override
        public void onResumeSlide() {
            if (!isCurrent()) return;
            paused = false;
        }
    }

    public class SlideProgressListener implements VideoProgressListener {
        public StoryFragment fragment;

        public boolean isCurrent() {
            return fragment == currentFragment && isAdded();
        }

        @Override
        public void onVideoProgress(int currentPosition, int duration) {
            // A duration of 0 or less is ignored, which avoids dividing by zero. The long cast
            // keeps position * 1000 from overflowing an int beyond 2,147,483 ms. For example, 3000
            // of 12000 gives 250.
            if (!isCurrent() || duration <= 0) return;
            setCurrentProgress((int) Math.min(PROGRESS_MAX, (long) currentPosition * PROGRESS_MAX / duration));
        }

        @Override
        public void onVideoCompleted() {
            if (!isCurrent()) return;
            // The end of the video advances the viewer the same way an image timer running out
            // does.
            nextSlide();
        }
    }
}
