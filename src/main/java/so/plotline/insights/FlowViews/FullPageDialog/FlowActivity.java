/*
 * Shows one flow step as a full-screen activity. A caller first stores the step and listener in
 * static fields through setFlowStepAndActionListener, and onCreate then reads them to build the
 * views. The first layout child, or the whole flow for a FULLPAGEMODAL step, goes into a scroll
 * view. A second child floats above it as a sticky view, with a close button on top. A static weak
 * reference tracks the live instance, so a new activity finishes the old one and static callers
 * can dismiss it.
 */
package so.plotline.insights.FlowViews.FullPageDialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;
import java.util.Objects;

import so.plotline.insights.FlowManager.FlowActionListener;
import so.plotline.insights.FlowViews.StepViewBuilder;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.ColorManager;
import so.plotline.insights.Models.VideoSettings;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.R;

public class FlowActivity extends Activity {
    public View contentView, stickyView;
    public Layout primaryElement, secondaryElement;
    public FrameLayout contentContainer;
    /**
     * These are static so values set before launch reach onCreate. All instances share them, and
     * they remain until overwritten.
     */
    public static Step flowStep;
    public static FlowActionListener actionListener;
    /**
     * Holds the showing activity weakly, so this static field alone does not keep a finished
     * activity in memory.
     */
    public static WeakReference<FlowActivity> instance;

    /**
     * Finishes the registered activity if it still exists; any exception is printed and swallowed.
     */
    public static void dismissActivity() {
        try {
            if (instance != null) {
                Activity activity = instance.get();
                if (activity != null) activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setFlowStepAndActionListener(Step step, FlowActionListener actionListener) {
        FlowActivity.flowStep = step;
        FlowActivity.actionListener = actionListener;
    }

    /**
     * True from registration in onCreate until onDestroy of that same instance clears it.
     */
    public static boolean isShowing() {
        return instance != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features are requested before setupView adds any content, since
        // requestWindowFeature must come before content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        // This runs before the new activity registers itself, so it finishes the previous
        // instance. Swapping these two lines would make the new activity finish itself.
        dismissActivity();
        instance = new WeakReference<>(this);
        setupView();
    }

    @Override
    public void onDestroy() {
        // A newer instance may have registered itself already; only this activity's own entry is cleared.
        if (instance != null && instance.get() == this) instance = null;
        super.onDestroy();
    }

    public void setupView() {
        // With no step stored, the activity stays open with no content added.
        if(flowStep == null){ return; }

        // Requires at least one child; any children beyond the second are ignored.
        primaryElement = FlowActivity.flowStep.layout.children.get(0);
        if(FlowActivity.flowStep.layout.children.size()>1){
            secondaryElement = FlowActivity.flowStep.layout.children.get(1);
        }
        if(secondaryElement != null){
            stickyView = StepViewBuilder.buildStepView(new ContextThemeWrapper(FlowActivity.this, R.style.plotline_modal), secondaryElement, flowStep, actionListener, false);
        }

        // A FULLPAGEMODAL step renders the whole flow, while other step types render only the
        // first child.
        if (Objects.equals(flowStep.stepType, "FULLPAGEMODAL")){
            contentView = StepViewBuilder.buildFlowView(this, flowStep, actionListener);
        } else {
            contentView = StepViewBuilder.buildStepView(new ContextThemeWrapper(this, R.style.plotline_modal), primaryElement, flowStep, actionListener, false);
        }
        // If no content view could be built, nothing is added to the window.
        if (contentView == null) {
            return;
        }

        LinearLayout baseLayout = setupBaseLayout();
        if(baseLayout == null) return;

        // Order matters because the FrameLayout stacks children in the order they are added:
        // scroll view at the bottom, then the sticky view, then the close button on top.
        setupStickyLayout();
        setupCloseButton();
        baseLayout.addView(contentContainer);
        addContentView(baseLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public LinearLayout setupBaseLayout() {
        try {
            LinearLayout baseLayout = new LinearLayout(this);
            baseLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            if(flowStep != null){
                if (ColorManager.isValidColor(flowStep.layout.styles.backgroundColor)) {
                    baseLayout.setBackgroundColor(Color.parseColor(flowStep.layout.styles.backgroundColor));
                }

                // Only the top two corners are rounded, and only with a valid background colour to
                // paint them in.
                if (flowStep.layout.styles.cornerRadius != 0 && ColorManager.isValidColor(flowStep.layout.styles.backgroundColor)) {
                    float radius = DimensionUtils.dpToPx(flowStep.layout.styles.cornerRadius);
                    float[] outerRadii = new float[]{radius, radius, radius, radius, 0, 0, 0, 0};
                    // This shape drawable replaces the plain colour background set just above.
                    ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
                    shapeDrawable.getPaint().setColor(Color.parseColor(flowStep.layout.styles.backgroundColor));
                    baseLayout.setBackground(shapeDrawable);
                }

                ScrollView scrollView = new ScrollView(this);
                // fillViewport stretches short content to the full height of the scroll view.
                scrollView.setFillViewport(true);
                scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                scrollView.addView(contentView);


                contentContainer = new FrameLayout(this);
                contentContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                contentContainer.addView(scrollView);
                return baseLayout;
            }
            else { dismissActivity(); }
        }
        catch (Exception e){ e.printStackTrace(); }
        // Reached after an exception or a null step; in both cases setupView adds nothing.
        return null;
    }

    public void setupStickyLayout(){
        try {
            if (stickyView != null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = StepViewBuilder.parseGravity(secondaryElement.alignX) | StepViewBuilder.parseGravity(secondaryElement.alignY);
                // The margin array is ordered top, right, bottom, left in dp, while setMargins
                // takes left, top, right, bottom, so the values are reordered. An array shorter
                // than four throws, and the sticky view is then skipped.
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

    public void setupCloseButton() {
        try {
            VideoSettings settings = FlowActivity.flowStep.layout.videoSettings;
            // settings.size and settings.margin are in dp. The extra 60 added below comes after
            // this conversion, so it is in raw pixels.
            int iconSize = (int) DimensionUtils.dpToPx(settings.size);
            int iconMargin = (int) DimensionUtils.dpToPx(settings.margin);
            ImageView imageView;

            // Claims-page steps anchor the button at the top end; all other steps anchor it at the
            // top left.
            if(FlowActivity.flowStep.isClaimsPageStep) {
                imageView = DimensionUtils.createImageView(this, settings.icon, iconSize, Gravity.END | Gravity.TOP, (iconMargin+60), iconMargin,0, 0);
            }
            else{
                imageView = DimensionUtils.createImageView(this, settings.icon, iconSize, Gravity.LEFT | Gravity.TOP, (iconMargin+60),0,0, iconMargin);
            }
            if(imageView!=null){
                contentContainer.addView(imageView);
                imageView.setOnClickListener(view -> {
                    actionListener.onAction(flowStep.stepId, null, null, null, null, true, true);
                    // Only ACTIVITY steps finish the activity here; other types only report the
                    // click to the listener.
                    if(Objects.equals(flowStep.stepType, "ACTIVITY")) {
                        dismissActivity();
                    }
                });
            }
        }
        catch (Exception e){ e.printStackTrace(); }
    }
}
