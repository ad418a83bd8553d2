package so.plotline.insights.FlowViews.BottomSheetViews;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import so.plotline.insights.FlowManager;
import so.plotline.insights.FlowViews.ModalView.ModalView;
import so.plotline.insights.FlowViews.StepViewBuilder;
import so.plotline.insights.Helpers.ColorManager;
import so.plotline.insights.Models.Step;
import so.plotline.insights.R;

/**
 * Shows a BOTTOMSHEET step: the step's layout in a Material bottom sheet over the host activity,
 * opened fully expanded.
 */
public class BottomSheetView extends BottomSheetDialog implements FlowManager.FlowView {
    public Step flowStep;
    public FlowManager.FlowActionListener actionListener;

    public BottomSheetView(@NonNull Activity activity, Step flowStep, FlowManager.FlowActionListener actionListener) {
        // The dialog is built before any content view.
        super(activity, R.style.plotline_modal);
        this.flowStep = flowStep;
        this.actionListener = actionListener;
        // Back or a tap outside reports the step dismissed; the sheet is already going away.
        setOnCancelListener(dialog -> onAction(flowStep.stepId, null, null, null, null, false, true));
        setOnShowListener(dialog -> {
            View sheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            // Without a backdrop the host screen stays undimmed behind the sheet.
            if (!flowStep.showBackdrop && getWindow() != null) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            if (sheet != null) {
                // A step with its own background keeps its rounded corners, so the sheet's
                // background is dropped.
                if (ColorManager.isValidColor(flowStep.layout.styles.backgroundColor)) {
                    sheet.setBackgroundColor(Color.TRANSPARENT);
                }
                // Opens fully expanded rather than at the sheet's default peek height.
                BottomSheetBehavior.from(sheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
    }

    /**
     * Returns null when the step's layout gives no view.
     */
    public static BottomSheetView create(Activity activity, Step flowStep, FlowManager.FlowActionListener actionListener) {
        try {
            // Created first because addContent needs it to route the content's actions.
            BottomSheetView bottomSheetView = new BottomSheetView(activity, flowStep, actionListener);
            View contentView = StepViewBuilder.buildFlowView(activity, flowStep, actionListener);
            // The dialog built above is dropped unshown.
            if (contentView == null) {
                return null;
            }
            FrameLayout container = new FrameLayout(activity);
            ModalView.addContent(container, contentView, flowStep, bottomSheetView);
            bottomSheetView.setContentView(container);
            return bottomSheetView;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed) {
        if (actionListener != null) {
            actionListener.onAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
        }
    }
}
