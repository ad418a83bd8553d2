/*
 * Turns the measured position of a step's target element into a view for that step and hands it to
 * a FlowViewReadyListener, passing the audio player and haptics through unchanged. onViewReady
 * applies the step layout's offsets and skips the step when the target is not visible. It then
 * builds a tooltip-style view, a badge or a coachmark depending on stepType. Each early exit and
 * each unknown step type hands the listener a null view instead. The two inner classes route a
 * coachmark's backdrop taps and FlowView calls back to the step's action listener.
 */
package so.plotline.insights;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import so.plotline.insights.FlowViews.BadgeView.BadgeView;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkBuilder;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.Haptics;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineViewPositionCallback;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.FlowViews.StepAudioPlayer;
import so.plotline.insights.FlowViews.TooltipViews.TooltipView;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Models.ViewPosition;

public class ViewPlacementHandler implements PlotlineViewPositionCompleteListener {
    public final FlowManager.FlowViewReadyListener viewReadyListener;
    public final StepAudioPlayer audioPlayer;
    public final Haptics haptics;
    public final Step step;
    public final Activity activity;
    public final FlowManager.FlowActionListener actionListener;
    public final FlowManager.StepListener stepListener;

    public ViewPlacementHandler(FlowManager.FlowViewReadyListener viewReadyListener,
                                StepAudioPlayer audioPlayer, Haptics haptics, Step step,
                                Activity activity, FlowManager.StepListener stepListener,
                                FlowManager.FlowActionListener actionListener) {
        this.viewReadyListener = viewReadyListener;
        this.audioPlayer = audioPlayer;
        this.haptics = haptics;
        this.step = step;
        this.activity = activity;
        this.stepListener = stepListener;
        this.actionListener = actionListener;
    }

    @Override
    public void onViewReady(ViewPosition viewPosition) {
        // Without a position nothing can be placed, but the listener is still called with null so
        // it can clear its shown state.
        if(viewPosition == null) {
            viewReadyListener.onFlowViewReady(null, audioPlayer, haptics);
            return;
        }
        // Both rectangles come from the same offsets. For a coachmark, the pulse rectangle gives
        // the highlight bounds and the target rectangle gives the radius.
        RectF rect = viewPosition.toRect(step.layout.offsetX, step.layout.offsetY);
        RectF pulseRect = viewPosition.toRect(step.layout.offsetX, step.layout.offsetY);
        // An off-screen target, judged against the step's margin filter, is reported to the step
        // listener with the step id before the null view is passed on.
        if (!DimensionUtils.isRectVisible(activity, rect, step.marginFilter)) {
            if(stepListener != null) stepListener.onStepCallback(step.stepId);
            viewReadyListener.onFlowViewReady(null, audioPlayer, haptics);
            return;
        }
        if ( pulseRect == null || rect == null) {
            viewReadyListener.onFlowViewReady(null, audioPlayer, haptics);
            return;
        }
        // The rectangle is recorded on FlowManager before the type switch, so it is stored even
        // when an unsupported stepType ends with a null view.
        FlowManager.getInstance().lastRect = rect;
        switch (step.stepType) {
            case "TOOLTIP":
            case "SPOTLIGHT":
            case "BANNER": {
                // Three step types share one TooltipView builder, which is fed the step, both
                // rectangles and the action listener.
                TooltipView view = new TooltipView.TooltipViewBuilder(activity)
                        .setStep(step)
                        .setPulseRect(pulseRect)
                        .setTargetRect(rect)
                        .setActionListener(actionListener)
                        .build();

                // A sticky step without a backdrop is also bound to the live target view, looked
                // up again through the view position callback. If that lookup returns null, the
                // view keeps only the target rectangle set above.
                if (step.isSticky && !step.showBackdrop) {
                    PlotlineViewPositionCallback plotlineViewPositionCallback =
                            PlotlineInternal.getInstance().getViewPositionCallback();
                    View targetView = plotlineViewPositionCallback.getView(activity,
                            step.clientFragmentId, step.clientElementId, step.clientElementSelector);
                    if(targetView != null) view.setTargetView(targetView);
                }
                viewReadyListener.onFlowViewReady(view, audioPlayer, haptics);
                break;
            }
            case "BADGE": {
                // A badge is attached to the target view itself rather than to a rectangle. The
                // view passed to BadgeView is whatever the lookup returns, including null.
                PlotlineViewPositionCallback plotlineViewPositionCallback = PlotlineInternal.getInstance().getViewPositionCallback();
                View targetView = plotlineViewPositionCallback.getView(activity,
                        step.clientFragmentId, step.clientElementId, step.clientElementSelector);
                BadgeView view = new BadgeView(activity, targetView, step, actionListener);
                viewReadyListener.onFlowViewReady(view, audioPlayer, haptics);
                break;
            }
            case "COACHMARK": {
                // The radius is half the target width, scaled. A target from x=40 to x=240 gives
                // 100 before scaling, and the scaled value is then truncated by the int cast.
                float targetRadius = DimensionUtils.scaleDimension((rect.right - rect.left) / 2);
                // The float pulse bounds are truncated by the casts, so a left edge of 12.7
                // becomes 12.
                CoachmarkBuilder builder = CoachmarkBuilder. create(new Rect((int) pulseRect.left, (int) pulseRect.top, (int) pulseRect.right, (int) pulseRect.bottom), "", "")
                        .setTargetRadius((int) targetRadius)
                        .applyFlowStep(step, activity)
                        .setActionListener(actionListener);

                // The coachmark is built against the window's decor view, with the content frame
                // passed separately. It is wrapped in CoachmarkFlowView so the ready listener can
                // drive it through the FlowView interface.
                ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ViewGroup contentParent = root.findViewById(android.R.id.content);
                CoachmarkView coachmarkView = new CoachmarkView(activity, root, contentParent, builder, new BackdropTapHandler());
                CoachmarkFlowView coachmarkFlowView = new CoachmarkFlowView(root, coachmarkView, layoutParams);
                viewReadyListener.onFlowViewReady(coachmarkFlowView, audioPlayer, haptics);
                break;
            }
            default:
                viewReadyListener.onFlowViewReady(null, audioPlayer, haptics);
        }
    }

    /**
     * A tap that asks for removal dismisses the current step through the shared view's onAction
     * with both dismiss flags true. Taps that don't ask for removal, or that arrive after the view
     * was cleared, do nothing.
     */
    private class BackdropTapHandler implements CoachmarkTapListener {
        public void onBackdropTapped(boolean shouldRemoveCoachmark) {
            if (!shouldRemoveCoachmark) return;
            if(FlowManager.getInstance().flowView == null) return;
            FlowManager.getInstance().flowView.onAction(step.stepId, null,
                    null, null, null,
                    true, true);
        }
    }

    /**
     * Adapts a CoachmarkView to FlowView. show attaches it to the activity's decor view, dismiss
     * and isShowing delegate directly, and onAction forwards to the handler's action listener when
     * one was given.
     */
    private class CoachmarkFlowView implements FlowManager.FlowView {
        private View view;
        private CoachmarkView coachmarkView;
        private ViewGroup.LayoutParams layoutParams;

        public CoachmarkFlowView(View view, CoachmarkView coachmarkView, ViewGroup.LayoutParams layoutParams) {
            this.view = view;
            this.coachmarkView = coachmarkView;
            this.layoutParams = layoutParams;
        }

        @Override
        public void show() {
            coachmarkView.show(view, (ViewGroup) activity.getWindow().getDecorView());
        }

        @Override
        public void dismiss() {
            coachmarkView.dismiss();
        }

        @Override
        public boolean isShowing() {
            return coachmarkView.isShowing();
        }

        @Override
        public void onAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed) {
            if (actionListener != null) {
                actionListener.onAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
            }
        }
    }
}
