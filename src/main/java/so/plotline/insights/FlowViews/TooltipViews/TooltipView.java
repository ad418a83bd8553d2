/*
 * Builds a full-screen overlay around one step. The constructor creates the children: an optional
 * pulse ring, an optional arrow, and a bubble that wraps the content StepViewBuilder builds, plus
 * an optional close button. show adds the overlay to the decor view and starts the pulse. Each
 * layout pass turns the target's screen rect into local coordinates, rebuilds the backdrop path
 * with its hole, and places the pulse, bubble and arrow by hand. setTargetView keeps the target
 * rect current before each frame. Close taps and backdrop taps are sent as dismiss actions through
 * onAction to the listener.
 */
package so.plotline.insights.FlowViews.TooltipViews;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import so.plotline.insights.FlowManager;
import so.plotline.insights.FlowManager.FlowActionListener;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.StepViewBuilder;
import so.plotline.insights.Helpers.ColorManager;
import so.plotline.insights.Models.Step;

/**
 * A step anchored to a target on screen, drawn over the activity's decor view. TOOLTIP places the
 * step's content next to the target (step.position TOP, BOTTOM, LEFT or RIGHT) with an arrow
 * pointing at it; SPOTLIGHT dims the screen around the target and places the content next to it;
 * BANNER places the content across the full width next to the target. With a backdrop the target
 * stays uncovered, a tap on it reaches the target unless shouldDisableHighlightedButton is set,
 * and a tap elsewhere on the backdrop dismisses the step. Without a backdrop touches outside the
 * content reach the screen below. Target rects are in screen pixels.
 */
public class TooltipView extends FrameLayout implements FlowManager.FlowView {
    public final Activity activity;
    public final Step step;
    public final FlowActionListener actionListener;
    /**
     * In screen pixels. onLayout converts it with localRect on each pass.
     */
    public RectF targetRect;
    /**
     * Defaults to the same object as targetRect when none is given.
     */
    public RectF pulseRect;
    public View targetView;
    public ViewTreeObserver.OnPreDrawListener targetPreDrawListener;

    public FrameLayout bubble;
    public ArrowView arrowView;
    public PulseView pulseView;
    public ValueAnimator pulseAnimator;

    public final boolean drawBackdrop;
    public final Paint backdropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path backdropPath = new Path();
    /**
     * The padded target area in local coordinates. It is cut out of the backdrop and also decides
     * which touches pass through.
     */
    public final RectF holeRect = new RectF();
    public boolean showing = false;

    public TooltipView(Activity activity, Step step, RectF targetRect, RectF pulseRect, FlowActionListener actionListener) {
        super(activity);
        this.activity = activity;
        this.step = step;
        this.targetRect = targetRect;
        this.pulseRect = pulseRect != null ? pulseRect : targetRect;
        this.actionListener = actionListener;
        // A spotlight always dims the screen, whatever showBackdrop says.
        this.drawBackdrop = step.showBackdrop || "SPOTLIGHT".equals(step.stepType);

        // A FrameLayout skips onDraw unless told otherwise, and the backdrop is painted there.
        // Unclipped children let the pulse, scaled up to 1.3 times, draw past its own bounds.
        setWillNotDraw(false);
        setClipChildren(false);
        if (drawBackdrop) {
            backdropPaint.setStyle(Paint.Style.FILL);
            backdropPaint.setColor(ColorManager.isValidColor(step.backdropColor) ? Color.parseColor(step.backdropColor) : Color.BLACK);
        }

        // The same colour is used for the pulse and the arrow, so they match the content's
        // background.
        int bubbleColor = ColorManager.isValidColor(step.layout.styles.backgroundColor)
                ? Color.parseColor(step.layout.styles.backgroundColor) : Color.WHITE;

        if (step.showAnimation) {
            pulseView = new PulseView(activity, bubbleColor, DimensionUtils.dpToPx(step.spotlightRadius));
            // The zero size is replaced in onLayout, which measures and places the pulse over
            // pulseRect.
            addView(pulseView, new LayoutParams(0, 0));
        }

        // An arrow is made only for TOOLTIP steps with both dimensions positive. arrowWidth runs
        // along the bubble's edge and arrowHeight is its length toward the target.
        if ("TOOLTIP".equals(step.stepType) && step.arrowWidth > 0 && step.arrowHeight > 0) {
            arrowView = new ArrowView(activity, bubbleColor);
            addView(arrowView, new LayoutParams((int) DimensionUtils.dpToPx(step.arrowWidth),
                    (int) DimensionUtils.dpToPx(step.arrowHeight)));
        }

        bubble = new FrameLayout(activity);
        // Touches on the content never reach the screen below or the backdrop.
        bubble.setClickable(true);
        View content = StepViewBuilder.buildFlowView(activity, step, actionListener);
        LayoutParams bubbleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The content's own size and margins move to the bubble, and the content then fills the
        // bubble unless it wraps. Example: content 200 wide with 16 margins gives a bubble 200
        // wide with 16 margins. onLayout uses those margins as the gap to the screen edges and to
        // the target.
        if (content != null) {
            ViewGroup.LayoutParams contentParams = content.getLayoutParams();
            if (contentParams != null) {
                bubbleParams.width = contentParams.width;
                bubbleParams.height = contentParams.height;
                if (contentParams instanceof MarginLayoutParams) {
                    MarginLayoutParams margins = (MarginLayoutParams) contentParams;
                    bubbleParams.setMargins(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
                }
            }
            bubble.addView(content, new LayoutParams(
                    bubbleParams.width == LayoutParams.WRAP_CONTENT ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT,
                    bubbleParams.height == LayoutParams.WRAP_CONTENT ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT));
        }
        // A banner spans the whole width.
        if ("BANNER".equals(step.stepType)) {
            // Set after the content size is copied, so a banner's width always overrides the
            // content's.
            bubbleParams.width = LayoutParams.MATCH_PARENT;
        }
        // Added after the content, so the button draws over it at the top end corner.
        if (step.showCloseButton) {
            addCloseButton(bubble);
        }
        addView(bubble, bubbleParams);
    }

    public void addCloseButton(FrameLayout container) {
        // A size of zero or less falls back to 16 dp. The padding grows the tap area on every side
        // without growing the cross.
        int size = (int) DimensionUtils.dpToPx(step.closeButtonSize > 0 ? step.closeButtonSize : 16);
        int padding = (int) DimensionUtils.dpToPx(step.closeButtonPadding);
        CloseButtonView closeButton = new CloseButtonView(getContext(),
                ColorManager.isValidColor(step.closeButtonColor) ? Color.parseColor(step.closeButtonColor) : Color.BLACK);
        closeButton.setPadding(padding, padding, padding, padding);
        closeButton.setContentDescription("close");
        // Reports a dismissal with no action, with both dismiss flags true.
        closeButton.setOnClickListener(v -> onAction(step.stepId, null, null, null, null, true, true));
        container.addView(closeButton, new LayoutParams(size + 2 * padding, size + 2 * padding, Gravity.TOP | Gravity.END));
    }

    /**
     * Sticky steps follow the live target: its rect is read again before each frame, and the step
     * hides while the target is not shown.
     */
    public void setTargetView(View view) {
        // Clears any earlier listener first, so only one pre-draw hook tracks a target at a time.
        removeTargetListener();
        this.targetView = view;
        if (view == null) return;
        targetPreDrawListener = () -> {
            try {
                if (targetView == null) return true;
                // INVISIBLE keeps the overlay in layout while the target is not shown, so it
                // reappears in place.
                setVisibility(targetView.isShown() ? VISIBLE : INVISIBLE);
                RectF rect = DimensionUtils.getViewRect(targetView);
                // The step's layout offsets, in dp, shift the tracked rect.
                rect.offset(DimensionUtils.dpToPx(step.layout.offsetX), DimensionUtils.dpToPx(step.layout.offsetY));
                // Layout is requested only when the rect actually moved. The pulse then follows
                // the target in place of any separate pulse rect it was given. Returning true lets
                // the frame draw.
                if (!rect.equals(targetRect)) {
                    targetRect = rect;
                    pulseRect = new RectF(rect);
                    requestLayout();
                    invalidate();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        };
        view.getViewTreeObserver().addOnPreDrawListener(targetPreDrawListener);
    }

    public void removeTargetListener() {
        if (targetView != null && targetPreDrawListener != null) {
            try {
                targetView.getViewTreeObserver().removeOnPreDrawListener(targetPreDrawListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Cleared even when no target is set, so a stale listener is never removed later from the
        // wrong view.
        targetPreDrawListener = null;
    }

    /**
     * The target rect in this view's coordinates.
     */
    public RectF localRect(RectF screenRect) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        RectF rect = new RectF(screenRect);
        // Example: with this view at screen (0, 63), a target whose top is 200 gets a local top of
        // 137.
        rect.offset(-location[0], -location[1]);
        return rect;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The FrameLayout pass places children from their measured sizes. The pulse, bubble and
        // arrow positions below replace that placement.
        super.onLayout(changed, left, top, right, bottom);
        if (targetRect == null) return;
        int width = right - left;
        int height = bottom - top;
        RectF target = localRect(targetRect);

        float padding = DimensionUtils.dpToPx(step.spotlightPadding);
        // Example: a target from 100 to 200 with 8 dp padding at density 2 gives a hole from 84 to
        // 216.
        holeRect.set(target.left - padding, target.top - padding, target.right + padding, target.bottom + padding);
        float holeRadius = DimensionUtils.dpToPx(step.spotlightRadius);
        backdropPath.reset();
        // With EVEN_ODD filling, the area inside both the full rect and the rounded hole is left
        // unpainted, so the target shows through the dim.
        backdropPath.setFillType(Path.FillType.EVEN_ODD);
        backdropPath.addRect(0, 0, width, height, Path.Direction.CW);
        backdropPath.addRoundRect(holeRect, holeRadius, holeRadius, Path.Direction.CW);

        if (pulseView != null) {
            RectF pulse = localRect(pulseRect);
            pulseView.measure(MeasureSpec.makeMeasureSpec((int) pulse.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) pulse.height(), MeasureSpec.EXACTLY));
            pulseView.layout((int) pulse.left, (int) pulse.top, (int) pulse.right, (int) pulse.bottom);
        }

        LayoutParams params = (LayoutParams) bubble.getLayoutParams();
        int bubbleWidth = bubble.getMeasuredWidth();
        int bubbleHeight = bubble.getMeasuredHeight();
        int arrowWidth = arrowView != null ? arrowView.getMeasuredWidth() : 0;
        int arrowHeight = arrowView != null ? arrowView.getMeasuredHeight() : 0;
        // A null position counts as TOP, and any unknown value also ends up in the TOP branch and
        // in the downward arrow.
        String position = step.position != null ? step.position.toUpperCase() : "TOP";

        int bubbleLeft;
        int bubbleTop;
        if (position.equals("LEFT") || position.equals("RIGHT")) {
            // The bubble is centred vertically on the target and held within the top and bottom
            // margins. Example: a centre of 500 and a height of 200 give a top of 400.
            // Horizontally it sits beside the target with the arrow's length and a margin between
            // them, and that position is not clamped.
            bubbleTop = clamp((int) (target.centerY() - bubbleHeight / 2f), params.topMargin, height - params.bottomMargin - bubbleHeight);
            if (position.equals("LEFT")) {
                bubbleLeft = (int) target.left - arrowHeight - bubbleWidth - params.rightMargin;
            } else {
                bubbleLeft = (int) target.right + arrowHeight + params.leftMargin;
            }
        } else {
            // The bubble is centred horizontally and held within the side margins. Example: a
            // width of 1080, a bubble 600 wide, 16 margins and a target centre of 100 give 100 -
            // 300 = -200, which clamps to 16.
            bubbleLeft = clamp((int) (target.centerX() - bubbleWidth / 2f), params.leftMargin, width - params.rightMargin - bubbleWidth);
            if (position.equals("BOTTOM")) {
                bubbleTop = (int) target.bottom + arrowHeight + params.topMargin;
            } else {
                bubbleTop = (int) target.top - arrowHeight - bubbleHeight - params.bottomMargin;
            }
        }
        bubble.layout(bubbleLeft, bubbleTop, bubbleLeft + bubbleWidth, bubbleTop + bubbleHeight);

        if (arrowView != null) {
            int arrowLeft;
            int arrowTop;
            switch (position) {
                case "LEFT":
                    // For side positions the arrow box is arrowHeight wide and arrowWidth tall,
                    // touches the bubble's edge and is centred on the target without a clamp.
                    arrowView.setDirection(ArrowView.RIGHT);
                    arrowLeft = bubbleLeft + bubbleWidth;
                    arrowTop = (int) (target.centerY() - arrowWidth / 2f);
                    arrowView.layout(arrowLeft, arrowTop, arrowLeft + arrowHeight, arrowTop + arrowWidth);
                    break;
                case "RIGHT":
                    arrowView.setDirection(ArrowView.LEFT);
                    arrowLeft = bubbleLeft - arrowHeight;
                    arrowTop = (int) (target.centerY() - arrowWidth / 2f);
                    arrowView.layout(arrowLeft, arrowTop, arrowLeft + arrowHeight, arrowTop + arrowWidth);
                    break;
                case "BOTTOM":
                    arrowView.setDirection(ArrowView.UP);
                    // Held inside the bubble's horizontal span so the arrow never hangs past a
                    // corner. Example: bubbleLeft 16, width 600, arrowWidth 24 and a centre of 100
                    // give 88, which lies within 16 to 592.
                    arrowLeft = clamp((int) (target.centerX() - arrowWidth / 2f), bubbleLeft, bubbleLeft + bubbleWidth - arrowWidth);
                    arrowTop = bubbleTop - arrowHeight;
                    arrowView.layout(arrowLeft, arrowTop, arrowLeft + arrowWidth, arrowTop + arrowHeight);
                    break;
                default:
                    arrowView.setDirection(ArrowView.DOWN);
                    arrowLeft = clamp((int) (target.centerX() - arrowWidth / 2f), bubbleLeft, bubbleLeft + bubbleWidth - arrowWidth);
                    arrowTop = bubbleTop + bubbleHeight;
                    arrowView.layout(arrowLeft, arrowTop, arrowLeft + arrowWidth, arrowTop + arrowHeight);
                    break;
            }
        }
    }

    public static int clamp(int value, int min, int max) {
        // When the range is empty because the item is larger than the space, it is pinned to the
        // start. Example: clamp(50, 16, 10) gives 16.
        if (max < min) return min;
        return Math.max(min, Math.min(max, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A ViewGroup draws itself before its children, so the content, arrow and pulse appear
        // above the dim.
        if (drawBackdrop) {
            canvas.drawPath(backdropPath, backdropPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a backdrop nothing outside the content is blocked.
        if (!drawBackdrop) return false;
        // Reached only for touches that no clickable child took. Returning false inside the hole
        // lets the decor view offer the touch to the views beneath, which include the target.
        if (holeRect.contains(event.getX(), event.getY()) && !step.shouldDisableHighlightedButton) {
            return false;
        }
        // Only the release dismisses, so one tap reports a single action. The rest of the gesture
        // is consumed so the screen below gets nothing.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onAction(step.stepId, null, null, null, null, true, true);
        }
        return true;
    }

    @Override
    public void show() {
        try {
            ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
            // Attached only when detached, so calling show again does not add the overlay twice.
            if (getParent() == null) {
                root.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            showing = true;
            if (pulseView != null) {
                // Each 1200 ms cycle scales the pulse from 1 to 1.3 times and fades it from opaque
                // to clear, then repeats.
                pulseAnimator = ValueAnimator.ofFloat(0f, 1f);
                pulseAnimator.setDuration(1200);
                pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
                pulseAnimator.addUpdateListener(animation -> {
                    float fraction = (float) animation.getAnimatedValue();
                    pulseView.setScaleX(1f + 0.3f * fraction);
                    pulseView.setScaleY(1f + 0.3f * fraction);
                    pulseView.setAlpha(1f - fraction);
                });
                pulseAnimator.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        showing = false;
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        // Detaches from the target's view tree, so the target no longer calls back into this view.
        removeTargetListener();
        targetView = null;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public boolean isShowing() {
        // Both the flag and attachment are needed, so an overlay removed by its parent reads as
        // not showing.
        return showing && getParent() != null;
    }

    @Override
    public void onAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed) {
        // With no listener, the action is dropped.
        if (actionListener != null) {
            actionListener.onAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
        }
    }

    /**
     * A filled triangle in the content's colour, pointing in the given direction.
     */
    public static class ArrowView extends View {
        /**
         * Any value other than these four draws as DOWN.
         */
        public static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Path path = new Path();
        public int direction = DOWN;

        public ArrowView(Context context, int color) {
            super(context);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
        }

        public void setDirection(int direction) {
            // Redraws only when the direction changes, so the repeated calls from each layout pass
            // cost nothing.
            if (this.direction != direction) {
                this.direction = direction;
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            path.reset();
            // The triangle fills the view's box, with its base on one edge and its tip at the
            // middle of the opposite edge.
            switch (direction) {
                case UP:
                    path.moveTo(0, h);
                    path.lineTo(w / 2, 0);
                    path.lineTo(w, h);
                    break;
                case LEFT:
                    path.moveTo(w, 0);
                    path.lineTo(0, h / 2);
                    path.lineTo(w, h);
                    break;
                case RIGHT:
                    path.moveTo(0, 0);
                    path.lineTo(w, h / 2);
                    path.lineTo(0, h);
                    break;
                default:
                    path.moveTo(0, 0);
                    path.lineTo(w / 2, h);
                    path.lineTo(w, 0);
                    break;
            }
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    /**
     * The highlight around the target that grows and fades while the step shows.
     */
    public static class PulseView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final RectF rect = new RectF();
        public final float radius;

        public PulseView(Context context, int color, float radius) {
            super(context);
            this.radius = radius;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(DimensionUtils.dpToPx(3));
            paint.setColor(color);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Insetting by half the stroke keeps the ring's outer edge inside the view. Example: a
            // 6 px stroke insets by 3 px.
            float inset = paint.getStrokeWidth() / 2;
            rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }

    /**
     * A cross in the given colour.
     */
    public static class CloseButtonView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public CloseButtonView(Context context, int color) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(DimensionUtils.dpToPx(2));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(color);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The cross spans the padded box, so padding adds touch area without enlarging the
            // cross.
            float left = getPaddingLeft();
            float top = getPaddingTop();
            float right = getWidth() - getPaddingRight();
            float bottom = getHeight() - getPaddingBottom();
            canvas.drawLine(left, top, right, bottom, paint);
            canvas.drawLine(right, top, left, bottom, paint);
        }
    }

    public static class TooltipViewBuilder {
        public final Activity activity;
        public Step step;
        public RectF pulseRect;
        public RectF targetRect;
        public FlowActionListener actionListener;

        public TooltipViewBuilder(Activity activity) {
            this.activity = activity;
        }

        public TooltipViewBuilder setStep(Step step) {
            this.step = step;
            return this;
        }

        public TooltipViewBuilder setPulseRect(RectF pulseRect) {
            this.pulseRect = pulseRect;
            return this;
        }

        public TooltipViewBuilder setTargetRect(RectF targetRect) {
            this.targetRect = targetRect;
            return this;
        }

        public TooltipViewBuilder setActionListener(FlowActionListener actionListener) {
            this.actionListener = actionListener;
            return this;
        }

        /**
         * A step must be set first, because the constructor reads its fields at once. The target
         * rect may be left null, in which case onLayout places nothing by hand.
         */
        public TooltipView build() {
            return new TooltipView(activity, step, targetRect, pulseRect, actionListener);
        }
    }
}
