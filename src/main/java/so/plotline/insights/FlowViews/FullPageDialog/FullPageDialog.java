/*
 * Shows one flow step inside a full-screen translucent Dialog, using the same layered layout as
 * the full-page activity: scrollable main content, an optional sticky second child and a close
 * button. create sets the step and listener before setupContent, because setupContent and the
 * listeners read those fields. The views go into a LinearLayout that already lives in the inflated
 * dialog layout, so no further setContentView call is needed. Cancelling and the close button both
 * report to the listener, with different flag values.
 */
package so.plotline.insights.FlowViews.FullPageDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import java.util.Objects;

import so.plotline.insights.FlowManager.FlowActionListener;
import so.plotline.insights.FlowViews.StepViewBuilder;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.ColorManager;
import so.plotline.insights.Models.VideoSettings;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.R;

public class FullPageDialog extends Dialog {

    public View contentView, stickyView;
    public Layout primaryElement, secondaryElement;
    public FrameLayout contentContainer;
    public Step flowStep;
    public FlowActionListener actionListener;

    public FullPageDialog(@NonNull Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        setContentView(LayoutInflater.from(context).inflate(R.layout.plotline_full_page_dialog, null));
        // Runs on cancel, such as the back key, and reports the step with the first flag false;
        // the close button passes true. It dereferences flowStep whenever a listener is set.
        setOnCancelListener(dialog -> {
            if(actionListener != null) {
                actionListener.onAction(flowStep.stepId, null, null, null, null, false, true);
            }
        });
        // Applies the dialog animation style to this dialog's window.
        getWindow().getAttributes().windowAnimations = R.style.plotline_dialog_animation;
    }

    /**
     * setupContent reads the step and listener, so it must come after both setters; with no step
     * set it would fail on a null step.
     */
    public static FullPageDialog create(Activity activity, Step step, FlowActionListener actionListener) {
        FullPageDialog dialog = new FullPageDialog(activity);
        dialog.setFlowStep(step);
        dialog.setActionListener(actionListener);
        dialog.setupContent(activity);
        return dialog;
    }

    public void setFlowStep(Step flowStep) {
        this.flowStep = flowStep;
    }

    public void setActionListener(FlowActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Exceptions from dismiss are printed and swallowed.
     */
    public void dismissDialog() {
        try {
            dismiss();
        }
        catch (Exception e){ e.printStackTrace(); }
    }

    /**
     * Requires a non-null step with at least one child; unlike the activity, this method has no
     * null check.
     */
    public void setupContent(Activity activity) {

        primaryElement = flowStep.layout.children.get(0);
        if(flowStep.layout.children.size()>1){
            secondaryElement = flowStep.layout.children.get(1);
        }
        if(secondaryElement != null){
            stickyView = StepViewBuilder.buildStepView(new ContextThemeWrapper(activity, R.style.plotline_modal), secondaryElement, flowStep, actionListener, false);
        }

        if (Objects.equals(flowStep.stepType, "FULLPAGEMODAL")){
            contentView = StepViewBuilder.buildFlowView(activity, flowStep, actionListener);
        }
        else {
            contentView = StepViewBuilder.buildStepView(new ContextThemeWrapper(activity, R.style.plotline_modal), primaryElement, flowStep, actionListener, false);
        }

        // Without a content view, the inflated layout stays empty.
        if (contentView == null)
        { return; }

        LinearLayout baseLayout = buildBaseLayout();
        if(baseLayout == null) return;

        addStickyView();
        addCloseButton(activity);
        // baseLayout is already in the dialog's view tree, so adding the container is enough to
        // show the content.
        baseLayout.addView(contentContainer);
    }

    public LinearLayout buildBaseLayout() {
        try {
            // The base layout comes from the inflated plotline_full_page_dialog layout rather than
            // being created here, so its own attributes apply unless overridden below.
            LinearLayout baseLayout = findViewById(R.id.ll_dialog_layout);

            if(flowStep != null){
                if (ColorManager.isValidColor(flowStep.layout.styles.backgroundColor)) {
                    baseLayout.setBackgroundColor(Color.parseColor(flowStep.layout.styles.backgroundColor));
                }

                // Rounds only the top corners, and only with a valid background colour to paint
                // them in.
                if (flowStep.layout.styles.cornerRadius != 0 && ColorManager.isValidColor(flowStep.layout.styles.backgroundColor)) {
                    float radius = DimensionUtils.dpToPx(flowStep.layout.styles.cornerRadius);
                    float[] outerRadii = new float[]{radius, radius, radius, radius, 0, 0, 0, 0};
                    ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
                    shapeDrawable.getPaint().setColor(Color.parseColor(flowStep.layout.styles.backgroundColor));
                    baseLayout.setBackground(shapeDrawable);
                }

                ScrollView scrollView = new ScrollView(getContext());
                scrollView.setFillViewport(true);
                scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                scrollView.addView(contentView);


                contentContainer = new FrameLayout(getContext());
                contentContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                contentContainer.addView(scrollView);
                return baseLayout;
            }
            else {  dismissDialog();  }
        }
        catch (Exception e){ e.printStackTrace(); }
        // Reached after an exception, or after a null step has already dismissed the dialog.
        return null;
    }

    public void addStickyView(){
        try {
            if (stickyView != null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = StepViewBuilder.parseGravity(secondaryElement.alignX) | StepViewBuilder.parseGravity(secondaryElement.alignY);
                // Margins arrive as top, right, bottom, left in dp and are reordered for
                // setMargins(left, top, right, bottom).
                int marginTop = (int) DimensionUtils.dpToPx(secondaryElement.margin[0]);
                int marginRight = (int) DimensionUtils.dpToPx(secondaryElement.margin[1]);
                int marginBottom = (int) DimensionUtils.dpToPx(secondaryElement.margin[2]);
                int marginLeft = (int) DimensionUtils.dpToPx(secondaryElement.margin[3]);
                params.setMargins(marginLeft, marginTop, marginRight, marginBottom);

                contentContainer.addView(stickyView, params);
            }
        }
        catch (Exception e){ e.printStackTrace(); }
    }

    public void addCloseButton(Context context) {
        try {
            VideoSettings settings = flowStep.layout.videoSettings;
            int iconSize = (int) DimensionUtils.dpToPx(settings.size);
            int iconMargin = (int) DimensionUtils.dpToPx(settings.margin);
            // The button is always placed at the top left. The 60 is added in pixels, after the dp
            // conversion of the margin.
            ImageView imageView = DimensionUtils.createImageView(context, settings.icon, iconSize, Gravity.LEFT | Gravity.TOP, (iconMargin+60),0,0, iconMargin);
            if(imageView!=null){
                contentContainer.addView(imageView);
                // The click only reports to the listener; this class does not dismiss the dialog
                // here.
                imageView.setOnClickListener(view -> actionListener.onAction(flowStep.stepId, null, null, null, null, true, true));
            }
        }
        catch (Exception e){ e.printStackTrace(); }
    }
}
