/*
 * Takes the view built for a flow step and puts it on screen. onFlowViewReady stores the view as
 * the shared current view on FlowManager and posts ShowStepRunnable to the main thread, which
 * shows it with audio and haptics. When the step has a positive dismissAfter, it also schedules an
 * automatic dismissal through TaskRunner. A null view or a disabled SDK only clears the
 * study-shown flag.
 */
package so.plotline.insights;

import android.os.Handler;
import android.os.Looper;

import so.plotline.insights.FlowViews.Haptics;
import so.plotline.insights.FlowViews.StepAudioPlayer;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Tasks.ScheduledTask;
import so.plotline.insights.Tasks.TaskRunner;

public class StepRenderer implements FlowManager.FlowViewReadyListener {
    public final FlowManager.StepListener stepListener;
    public final Step step;

    public StepRenderer(FlowManager.StepListener stepListener, Step step) {
        this.stepListener = stepListener;
        this.step = step;
    }

    @Override
    public void onFlowViewReady(FlowManager.FlowView flowView, StepAudioPlayer plotlineAudioPlayer, Haptics plotlineHaptics) {
        // Clearing the shown flag here keeps later triggers from being skipped, since
        // Track.triggerCampaigns returns early while a study is marked as shown.
        if(flowView == null || Plotline.getInstance().getShouldDisablePlotline()) {
            Plotline.getInstance().setStudyShown(false);
            return;
        }
        // The view is published before posting so that both the runnable and the scheduled
        // dismissal read it from FlowManager; each one backs off if it has been reset to null in
        // the meantime.
        FlowManager.getInstance().flowView = flowView;
        new Handler(Looper.getMainLooper()).post(new ShowStepRunnable(plotlineAudioPlayer, plotlineHaptics));
        // Dismiss the step automatically after the configured delay
        if (step.dismissAfter > 0) {
            // The dismissal calls onAction with both dismiss flags true, the same call a coachmark
            // backdrop tap makes in ViewPlacementHandler.
            FlowManager.getInstance().pendingTask = new ScheduledTask(() -> {
                if (FlowManager.getInstance().flowView == null) return;
                FlowManager.getInstance().flowView.onAction(step.stepId, null,
                        null, null, null,
                        true, true);
            }, step.dismissAfter);
            TaskRunner.execute(FlowManager.getInstance().pendingTask);
        }
    }

    private class ShowStepRunnable implements Runnable {
        Haptics plotlineHaptics;
        StepAudioPlayer plotlineAudioPlayer;

        public ShowStepRunnable(StepAudioPlayer plotlineAudioPlayer, Haptics plotlineHaptics) {
            this.plotlineAudioPlayer = plotlineAudioPlayer;
            this.plotlineHaptics = plotlineHaptics;
        }

        public void run() {
            // The flag reflects whether a view is still current when the runnable actually runs,
            // not when it was posted.
            Plotline.getInstance().setStudyShown(FlowManager.getInstance().flowView != null);
            FlowManager.FlowView flowView = FlowManager.getInstance().flowView;
            if (flowView == null) return;
            // The view goes on screen with the step's audio and vibration, then the step is
            // reported shown.
            flowView.show();
            if (plotlineAudioPlayer != null) plotlineAudioPlayer.play();
            if (plotlineHaptics != null) plotlineHaptics.vibrate();
            FlowManager.getInstance().trackStepDismissOrShown(step, true);
        }
    }

}
