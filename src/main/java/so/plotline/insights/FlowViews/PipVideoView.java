/*
 * Builds and places a floating video window for a step. `create` takes the first VIDEO node of the
 * step's layout tree, fills a black frame with that node's video view, and adds a white close
 * glyph at the top end. `show` attaches the frame to the activity's content view at the bottom
 * right, sized from the screen and the video's aspect ratio. `dismiss` detaches it. Taps are
 * reported to the listener: a video tap sends the node's own action, and the close tap sends a
 * dismiss.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import so.plotline.insights.FlowManager;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Step;

/**
 * Shows a PIPVIDEO step: the step's video playing in a small window floating over the host
 * activity's content at the bottom right, with a close icon. A tap on the video runs the video
 * node's action.
 */
public class PipVideoView extends FrameLayout implements FlowManager.FlowView {
    /**
     * The window's width as a share of the screen width; its height follows the video's aspect
     * ratio, or 16:9 while the video size is unknown.
     */
    public static final float WIDTH_RATIO = 0.4f;

    public Activity activity;
    public Step flowStep;
    public FlowManager.FlowActionListener actionListener;
    public Layout videoLayout;

    public PipVideoView(Activity activity, FlowManager.FlowActionListener actionListener, Step flowStep, Layout videoLayout) {
        super(activity);
        this.activity = activity;
        this.actionListener = actionListener;
        this.flowStep = flowStep;
        this.videoLayout = videoLayout;
    }

    /**
     * Returns null when the step's layout has no VIDEO node.
     */
    public static PipVideoView create(Activity activity, FlowManager.FlowActionListener actionListener, Step flowStep) {
        try {
            // The search visits each node before its children, in child order, so the first VIDEO
            // met in that walk is the one shown and any later ones are ignored.
            List<Layout> videos = StepViewBuilder.collectVideoLayouts(flowStep.layout);
            if (videos.isEmpty()) {
                return null;
            }
            Layout videoLayout = videos.get(0);
            PipVideoView pipVideoView = new PipVideoView(activity, actionListener, flowStep, videoLayout);
            pipVideoView.setBackgroundColor(Color.BLACK);

            View videoView = StepViewBuilder.buildVideoView(activity, videoLayout);
            // The label sent with the action is the video URL. dispatchAction does nothing when
            // there is no listener or the node has no effect.
            videoView.setOnClickListener(v -> StepViewBuilder.dispatchAction(videoLayout, flowStep, actionListener, videoLayout.value));
            pipVideoView.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            TextView closeButton = new TextView(activity);
            closeButton.setText("\u2715");
            closeButton.setTextColor(Color.WHITE);
            int padding = (int) DimensionUtils.dpToPx(6);
            closeButton.setPadding(padding, padding, padding, padding);
            // The close tap reports requireDismiss and isDismissed as true, with no action fields.
            // It does not remove the view; only dismiss does that.
            closeButton.setOnClickListener(v -> pipVideoView.onAction(flowStep.stepId, null, null, null, null, true, true));
            pipVideoView.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            return pipVideoView;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void show() {
        // Showing is tied to having a parent. A second call returns here instead of adding the
        // view again, which addView would reject for a view that already has a parent.
        if (isShowing()) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        // The width uses the shorter screen side. Example: on a 1080 by 2340 screen, width is 1080
        // × 0.4 = 432.
        int width = (int) (Math.min(DimensionUtils.getScreenSize().first, DimensionUtils.getScreenSize().second) * WIDTH_RATIO);
        // Both video dimensions must be positive, otherwise the 16:9 fallback applies. Integer
        // maths truncates: for a 1920×1080 video, 432 × 1080 / 1920 = 243.
        int height = videoLayout.videoSettings.width > 0 && videoLayout.videoSettings.height > 0
                ? width * videoLayout.videoSettings.height / videoLayout.videoSettings.width
                : width * 9 / 16;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.BOTTOM | Gravity.RIGHT);
        int margin = (int) DimensionUtils.dpToPx(16);
        params.setMargins(margin, margin, margin, margin);
        // bringToFront puts the window above siblings already in the content view.
        content.addView(this, params);
        bringToFront();
    }

    /**
     * Detaching clears the parent, so isShowing turns false and a later show can attach the view
     * again.
     */
    @Override
    public void dismiss() {
        // Leaving the window stops the video's playback.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public boolean isShowing() {
        return getParent() != null;
    }

    @Override
    public void onAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed) {
        // With no listener, taps are dropped silently.
        if (actionListener != null) {
            actionListener.onAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
        }
    }
}
