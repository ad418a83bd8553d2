package so.plotline.insights.FlowViews.ModalView;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import so.plotline.insights.FlowManager;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.StepViewBuilder;
import so.plotline.insights.Helpers.ButtonStyler;
import so.plotline.insights.Helpers.ColorManager;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Step;

/**
 * Shows a MODAL step: the step's layout in a centred dialog over the host activity.
 */
public class ModalView extends Dialog implements FlowManager.FlowView {
    public Step flowStep;
    public FlowManager.FlowActionListener actionListener;

    public ModalView(@NonNull Activity activity, Step flowStep, FlowManager.FlowActionListener actionListener) {
        super(activity);
        this.flowStep = flowStep;
        this.actionListener = actionListener;
        // Must run before setContentView, because window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back or a tap outside reports the step dismissed; the dialog is already going away.
        setOnCancelListener(dialog -> onAction(flowStep.stepId, null, null, null, null, false, true));
    }

    /**
     * Returns null when the step's layout gives no view.
     */
    public static ModalView create(Activity activity, Step flowStep, FlowManager.FlowActionListener actionListener) {
        try {
            // The dialog exists before its content so the close icon can report through it as the
            // FlowView.
            ModalView modalView = new ModalView(activity, flowStep, actionListener);
            View contentView = StepViewBuilder.buildFlowView(activity, flowStep, actionListener);
            // On this path the dialog is dropped unshown, and callers get null.
            if (contentView == null) {
                return null;
            }

            FrameLayout container = new FrameLayout(activity);
            addContent(container, contentView, flowStep, modalView);
            modalView.setContentView(container);

            Window window = modalView.getWindow();
            if (window != null) {
                // The dialog's own frame is dropped so only the step's own background shows.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Full width and the content's height; the step's own size and alignment place it
                // inside this frame.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Dialogs dim behind by default, so a step without a backdrop has to clear the
                // flag.
                if (!flowStep.showBackdrop) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
            }
            return modalView;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Adds the step's root view, sized by its layout (dp; 0 wraps, -1 matches the parent) and
     * placed by its alignment and margins, then the step's close icon above it at the top right.
     * A tap on the icon dismisses the step.
     */
    public static void addContent(FrameLayout container, View contentView, Step flowStep, FlowManager.FlowView flowView) {
        Layout root = flowStep.layout;
        // A missing or unknown alignment adds no gravity bits, so the FrameLayout falls back to
        // top-left.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ButtonStyler.toViewSize(root.width), ButtonStyler.toViewSize(root.height),
                StepViewBuilder.parseGravity(root.alignX) | StepViewBuilder.parseGravity(root.alignY));
        StepViewBuilder.setMargins(params, root.margin);
        container.addView(contentView, params);

        if (!flowStep.showCloseButton) {
            return;
        }
        Context context = container.getContext();
        TextView closeButton = new TextView(context);
        closeButton.setText("\u2715");
        // setTextSize(float) takes sp; a size of 0 or less falls back to 16.
        closeButton.setTextSize(flowStep.closeButtonSize > 0 ? flowStep.closeButtonSize : 16);
        // A missing or unparsable colour gives black.
        closeButton.setTextColor(ColorManager.isValidColor(flowStep.closeButtonColor) ? Color.parseColor(flowStep.closeButtonColor) : Color.BLACK);
        int padding = (int) DimensionUtils.dpToPx(flowStep.closeButtonPadding);
        closeButton.setPadding(padding, padding, padding, padding);
        closeButton.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // Reports requireDismiss and isDismissed both true. A back press or outside tap reports
        // only isDismissed.
        closeButton.setOnClickListener(v -> flowView.onAction(flowStep.stepId, null, null, null, null, true, true));
        // Added last so the icon draws above the content.
        container.addView(closeButton);
    }

    @Override
    public void onAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed) {
        // Without a listener, actions from this dialog are dropped.
        if (actionListener != null) {
            actionListener.onAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
        }
    }
}
