/*
 * Shows a step as a floating view added to the activity's content view. create() builds the step's
 * layout first and returns null without one, so a FloaterView always has content. show() places
 * the view by gravity from the floater settings with a 16 dp margin, and dismiss() just detaches
 * it, so isShowing depends only on having a parent. When the settings allow dragging,
 * onInterceptTouchEvent and onTouchEvent share the last raw touch point and the dragging flag to
 * move the view by translation.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import so.plotline.insights.FlowManager;
import so.plotline.insights.FlowViews.ModalView.ModalView;
import so.plotline.insights.Models.FloaterSettings;
import so.plotline.insights.Models.Step;

/**
 * Shows a FLOATER step: the step's layout floating over the host activity's content at the
 * corner or edge its floater settings name; a draggable floater follows the user's finger.
 */
public class FloaterView extends FrameLayout implements FlowManager.FlowView {
    public Activity activity;
    public Step flowStep;
    public FlowManager.FlowActionListener actionListener;
    /**
     * Raw screen coordinates of the last touch; raw values are used because translating the view
     * would shift local ones under the finger.
     */
    public float lastTouchX, lastTouchY;
    /**
     * Set once a move passes the touch slop; while true the floater keeps the gesture from its
     * content.
     */
    public boolean dragging = false;

    public FloaterView(Activity activity, Step flowStep, FlowManager.FlowActionListener actionListener) {
        super(activity);
        this.activity = activity;
        this.flowStep = flowStep;
        this.actionListener = actionListener;
    }

    /**
     * Returns null when the step's layout gives no view.
     */
    public static FloaterView create(Activity activity, Step flowStep, FlowManager.FlowActionListener actionListener) {
        try {
            View contentView = StepViewBuilder.buildFlowView(activity, flowStep, actionListener);
            if (contentView == null) {
                return null;
            }
            FloaterView floaterView = new FloaterView(activity, flowStep, actionListener);
            ModalView.addContent(floaterView, contentView, flowStep, floaterView);
            return floaterView;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A position such as "BOTTOM_RIGHT" maps to bottom|right gravity; a missing side is centred.
     */
    public static int parsePosition(String position) {
        String value = position == null ? "" : position.toUpperCase();
        // TOP is tested before BOTTOM and LEFT before RIGHT, so "TOP_LEFT" gives top|left, and
        // null or "CENTER" gives centre on both axes.
        int vertical = value.contains("TOP") ? Gravity.TOP : value.contains("BOTTOM") ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL;
        int horizontal = value.contains("LEFT") ? Gravity.LEFT : value.contains("RIGHT") ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL;
        return vertical | horizontal;
    }

    @Override
    public void show() {
        // An attached floater is left alone, so it is never added a second time.
        if (isShowing()) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        FloaterSettings settings = flowStep.layout.floaterSettings;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, parsePosition(settings.position));
        int margin = (int) DimensionUtils.dpToPx(16);
        // The 16 dp margin keeps the floater off the edges of the content view.
        params.setMargins(margin, margin, margin, margin);
        content.addView(this, params);
        // Drawn above the content view's other children.
        bringToFront();
    }

    @Override
    public void dismiss() {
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
        if (actionListener != null) {
            actionListener.onAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
        }
    }

    /**
     * A draggable floater takes the gesture over from its content once the finger moves past the
     * touch slop, so taps still reach the content's buttons.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A fixed floater never intercepts, so all touches go to its content.
        if (!flowStep.layout.floaterSettings.draggable) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getRawX();
                lastTouchY = event.getRawY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // With a slop of 16 px, moving 20 px on either axis starts a drag.
                int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getRawX() - lastTouchX) > touchSlop || Math.abs(event.getRawY() - lastTouchY) > touchSlop) {
                    dragging = true;
                }
                break;
        }
        // Returning true takes the gesture from the child, which receives a cancel, and sends
        // later events to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!flowStep.layout.floaterSettings.draggable) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down reaches here only when no child took it; returning true keeps the later
                // moves coming.
                lastTouchX = event.getRawX();
                lastTouchY = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The view moves by the finger's change since the last event: 10 px right adds 10
                // to translationX, and the point is then updated for the next move.
                setTranslationX(getTranslationX() + event.getRawX() - lastTouchX);
                setTranslationY(getTranslationY() + event.getRawY() - lastTouchY);
                lastTouchX = event.getRawX();
                lastTouchY = event.getRawY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clears the flag so the next gesture starts as a tap.
                dragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
