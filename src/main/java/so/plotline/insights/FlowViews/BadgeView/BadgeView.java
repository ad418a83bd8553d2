/*
 * Shows a step as a badge pinned to a corner of its target over the activity's decor view. The
 * constructor builds the badge and takes a first target rect, from FlowManager's last rect or the
 * live target view. show() attaches the overlay and, with a live target, adds a pre-draw listener
 * that refreshes the rect and requests a layout when it moves. onLayout turns the screen rect into
 * overlay coordinates and centres the badge on the chosen corner. dismiss() must remove that
 * listener before detaching, since the target's tree observer would otherwise keep calling it.
 */
package so.plotline.insights.FlowViews.BadgeView;

import android.app.Activity;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import so.plotline.insights.FlowManager;
import so.plotline.insights.FlowManager.FlowActionListener;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.StepViewBuilder;
import so.plotline.insights.Models.Step;

/**
 * The step's content as a badge centred on a corner of its target, drawn over the activity's decor
 * view: the right corner unless step.position names LEFT, the top one unless it names BOTTOM. With
 * a live target view the badge follows it and hides while the target is not shown; without one it
 * stays at the last resolved target rect. Touches outside the badge reach the screen below.
 */
public class BadgeView extends FrameLayout implements FlowManager.FlowView {
    public final Activity activity;
    public final Step step;
    public final FlowActionListener actionListener;
    public View targetView;
    /**
     * Target bounds in screen pixels, already moved by the step's offsets; while null the badge is
     * not positioned by onLayout.
     */
    public RectF targetRect;
    public View badge;
    /**
     * Kept so dismiss can unregister it and so show never registers a second one.
     */
    public ViewTreeObserver.OnPreDrawListener targetPreDrawListener;
    public boolean showing = false;

    public BadgeView(Activity activity, View targetView, Step step, FlowActionListener actionListener) {
        super(activity);
        this.activity = activity;
        this.targetView = targetView;
        this.step = step;
        this.actionListener = actionListener;
        // Used as is when there is no live target; replaced below when there is one.
        this.targetRect = FlowManager.getInstance().lastRect;

        badge = StepViewBuilder.buildFlowView(activity, step, actionListener);
        if (badge != null) {
            // The badge keeps the width and height its builder gave it, falling back to wrap
            // content.
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ViewGroup.LayoutParams contentParams = badge.getLayoutParams();
            if (contentParams != null) {
                params.width = contentParams.width;
                params.height = contentParams.height;
            }
            // Clickable, so touches on the badge stop at it.
            badge.setClickable(true);
            addView(badge, params);
        }
        // Reading the live rect now lets the first layout use the target's current place.
        if (targetView != null) {
            updateTargetRect();
        }
    }

    /**
     * Reads the live target's rect, moved by the step's offsets; true when it changed.
     */
    public boolean updateTargetRect() {
        RectF rect = DimensionUtils.getViewRect(targetView);
        rect.offset(DimensionUtils.dpToPx(step.layout.offsetX), DimensionUtils.dpToPx(step.layout.offsetY));
        // A first call with targetRect null always counts as a change, since equals against null
        // is false; with density 2, offsetX 4 moves the rect 8 px right.
        if (rect.equals(targetRect)) return false;
        targetRect = rect;
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Without a badge or rect the badge stays where FrameLayout's own layout put it.
        if (badge == null || targetRect == null) return;
        int[] location = new int[2];
        // The decor view need not start at the screen origin, so the screen rect is shifted into
        // this view's coordinates.
        getLocationOnScreen(location);
        RectF target = new RectF(targetRect);
        target.offset(-location[0], -location[1]);

        // Matching by contains lets "TOP_LEFT" or "bottom-left" pick the corner; null or anything
        // else gives the top-right one.
        String position = step.position != null ? step.position.toUpperCase() : "";
        float cornerX = position.contains("LEFT") ? target.left : target.right;
        float cornerY = position.contains("BOTTOM") ? target.bottom : target.top;
        int badgeWidth = badge.getMeasuredWidth();
        int badgeHeight = badge.getMeasuredHeight();
        // Centring on the corner: right 300, top 100 and a 40 by 20 badge give left 280, top 90.
        int badgeLeft = (int) (cornerX - badgeWidth / 2f);
        int badgeTop = (int) (cornerY - badgeHeight / 2f);
        badge.layout(badgeLeft, badgeTop, badgeLeft + badgeWidth, badgeTop + badgeHeight);
    }

    @Override
    public void show() {
        try {
            ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
            // Attached only once, so a repeated show does not add the view a second time.
            if (getParent() == null) {
                root.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            showing = true;
            if (targetView != null && targetPreDrawListener == null) {
                targetPreDrawListener = () -> {
                    try {
                        if (targetView == null) return true;
                        // isShown is false when the target or an ancestor is hidden or detached,
                        // so the badge hides with it.
                        setVisibility(targetView.isShown() ? VISIBLE : INVISIBLE);
                        // Layout is requested only when the rect really moved, not on every frame.
                        if (updateTargetRect()) {
                            requestLayout();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Returning true lets the pending draw go ahead.
                    return true;
                };
                targetView.getViewTreeObserver().addOnPreDrawListener(targetPreDrawListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        showing = false;
        if (targetView != null && targetPreDrawListener != null) {
            try {
                targetView.getViewTreeObserver().removeOnPreDrawListener(targetPreDrawListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Cleared so a later show registers a fresh listener.
        targetPreDrawListener = null;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public boolean isShowing() {
        // Needs both the flag and a parent, so an overlay removed from the decor view by other
        // code also reads as not showing.
        return showing && getParent() != null;
    }

    @Override
    public void onAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed) {
        if (actionListener != null) {
            actionListener.onAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
        }
    }
}
