/*
 * Draws a coachmark overlay: a dimmed backdrop with a clear circle over the target, and the
 * builder's texts or the step's layout beside it. show() reads the builder's colours, texts and
 * close-button choice, builds the children and attaches the overlay to the given parent. onLayout
 * then works out the circle in this view's coordinates from the builder's screen bounds, fills the
 * backdrop path and places the text block. onDraw paints that path, and onTouchEvent reads the
 * same circle fields to let touches inside the circle through, so nothing is positioned or
 * hit-tested until a layout has run.
 */
package so.plotline.insights.FlowViews.CoachmarkViews;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import so.plotline.insights.CoachmarkTapListener;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.StepViewBuilder;
import so.plotline.insights.FlowViews.TooltipViews.TooltipView;

/**
 * A full-window overlay drawn from a CoachmarkBuilder: the backdrop (the builder's background
 * colour at its overlay alpha) with a clear circle of targetRadius dp around the centre of the
 * target bounds (screen pixels), and the title and description next to it, below the circle when
 * the target sits in the upper half of the content, above it otherwise. A step whose layout is not
 * a title and a description shows its whole layout there instead. A tap inside the circle reaches
 * the target; a tap elsewhere is reported to the tap listener, which removes the coachmark when
 * dismissOnTouchOutside is set.
 */
public class CoachmarkView extends FrameLayout {
    public final Activity activity;
    public final ViewGroup root;
    /**
     * Bounds the text block; when it has no width yet the whole overlay is used.
     */
    public final ViewGroup contentParent;
    public final CoachmarkBuilder builder;
    public final CoachmarkTapListener tapListener;
    public final Paint backdropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path backdropPath = new Path();
    /**
     * Written by onLayout and read by onDraw, through the path, and by onTouchEvent.
     */
    public float circleX, circleY, circleRadius;
    public LinearLayout textContainer;
    public boolean showing = false;

    public CoachmarkView(Activity activity, ViewGroup root, ViewGroup contentParent, CoachmarkBuilder builder, CoachmarkTapListener tapListener) {
        super(activity);
        this.activity = activity;
        this.root = root;
        this.contentParent = contentParent;
        this.builder = builder;
        this.tapListener = tapListener;
        // A ViewGroup skips onDraw by default; without this the backdrop would never be painted.
        setWillNotDraw(false);
        backdropPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Builds the coachmark's content from the builder as it is now (fonts may have arrived since it
     * was set up) and adds it to the parent over the whole window.
     */
    public void show(View view, ViewGroup parent) {
        try {
            // Already attached: nothing is rebuilt or added again.
            if (getParent() != null) return;
            Integer backgroundColor = builder.getBackgroundColor(activity);
            int color = backgroundColor != null ? backgroundColor : Color.BLACK;
            // The overlay alpha is a fraction of 255: 0.7 gives 179 with the colour's own red,
            // green and blue.
            backdropPaint.setColor(Color.argb(Math.round(builder.overlayAlpha * 255), Color.red(color), Color.green(color), Color.blue(color)));

            // Clears children from an earlier show so a second show after dismiss does not stack
            // them.
            removeAllViews();
            textContainer = new LinearLayout(activity);
            textContainer.setOrientation(LinearLayout.VERTICAL);
            int padding = (int) DimensionUtils.dpToPx(16);
            textContainer.setPadding(padding, padding, padding, padding);

            // Title or description win over the step's layout; the layout is built only when both
            // are empty.
            if (!TextUtils.isEmpty(builder.title) || !TextUtils.isEmpty(builder.description)) {
                if (!TextUtils.isEmpty(builder.title)) {
                    textContainer.addView(buildText(builder.title, builder.getTitleColor(activity), builder.titleTextAlpha,
                            builder.getTitleTextSize(activity), builder.titleTypeface));
                }
                if (!TextUtils.isEmpty(builder.description)) {
                    textContainer.addView(buildText(builder.description, builder.getDescriptionColor(activity), builder.descriptionTextAlpha,
                            builder.getDescriptionTextSize(activity), builder.descriptionTypeface));
                }
            } else if (builder.flowStep != null) {
                View content = StepViewBuilder.buildFlowView(activity, builder.flowStep, builder.actionListener);
                if (content != null) {
                    ViewGroup.LayoutParams contentParams = content.getLayoutParams();
                    // The built layout keeps the size its builder set, else wraps its content.
                    textContainer.addView(content, new LinearLayout.LayoutParams(
                            contentParams != null ? contentParams.width : LayoutParams.WRAP_CONTENT,
                            contentParams != null ? contentParams.height : LayoutParams.WRAP_CONTENT));
                }
            }
            addView(textContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            // A close button appears when either the builder or the step asks for one.
            if (builder.showCloseButton || (builder.flowStep != null && builder.flowStep.showCloseButton)) {
                Integer buttonColor = builder.getButtonColor(activity);
                TooltipView.CloseButtonView closeButton = new TooltipView.CloseButtonView(activity,
                        buttonColor != null ? buttonColor : Color.WHITE);
                int size = (int) DimensionUtils.dpToPx(24);
                int margin = (int) DimensionUtils.dpToPx(16);
                closeButton.setPadding(size / 4, size / 4, size / 4, size / 4);
                closeButton.setContentDescription("close");
                closeButton.setOnClickListener(v -> {
                    // The close button reports a backdrop tap that always asks for removal,
                    // whatever dismissOnTouchOutside says.
                    if (tapListener != null) tapListener.onBackdropTapped(true);
                });
                LayoutParams closeParams = new LayoutParams(size, size, Gravity.TOP | Gravity.END);
                // The top margin is doubled to 32 dp, keeping the button lower than its side
                // margins.
                closeParams.setMargins(margin, margin * 2, margin, margin);
                addView(closeButton, closeParams);
            }

            parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            showing = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The size is already in pixels, so COMPLEX_UNIT_PX keeps it from being scaled again; a null
     * colour gives white text.
     */
    public TextView buildText(CharSequence text, Integer color, float alpha, int sizePx, Typeface typeface) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(color != null ? color : Color.WHITE);
        textView.setAlpha(alpha);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        if (typeface != null) textView.setTypeface(typeface);
        return textView;
    }

    public void dismiss() {
        showing = false;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public boolean isShowing() {
        return showing && getParent() != null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int[] location = new int[2];
        getLocationOnScreen(location);
        // The bounds are screen pixels; subtracting this view's screen position gives local ones,
        // so a target centred at y 500 under an overlay starting at y 60 gives circleY 440.
        Rect bounds = builder.getBounds();
        circleX = bounds.exactCenterX() - location[0];
        circleY = bounds.exactCenterY() - location[1];
        circleRadius = DimensionUtils.dpToPx(builder.targetRadius);

        backdropPath.reset();
        // With even-odd filling, the circle lies inside the rect twice and so is left unfilled,
        // which makes the hole.
        backdropPath.setFillType(Path.FillType.EVEN_ODD);
        backdropPath.addRect(0, 0, right - left, bottom - top, Path.Direction.CW);
        backdropPath.addCircle(circleX, circleY, circleRadius, Path.Direction.CW);

        if (textContainer == null) return;
        // The text stays inside the activity's content area.
        RectF area = new RectF(0, 0, right - left, bottom - top);
        if (contentParent != null && contentParent.getWidth() > 0) {
            area = DimensionUtils.getViewRect(contentParent);
            area.offset(-location[0], -location[1]);
        }
        int textWidth = textContainer.getMeasuredWidth();
        int textHeight = textContainer.getMeasuredHeight();
        // The block is centred on the circle, then clamped to the area: in a 0 to 1080 area a 600
        // px block at circleX 900 would start at 600 but is held at 480.
        int textLeft = (int) Math.max(area.left, Math.min(area.right - textWidth, circleX - textWidth / 2f));
        int textTop;
        // A target in the upper half gets the text just below the circle, otherwise just above it.
        if (circleY < area.centerY()) {
            textTop = (int) (circleY + circleRadius);
        } else {
            textTop = (int) (circleY - circleRadius - textHeight);
        }
        textContainer.layout(textLeft, textTop, textLeft + textWidth, textTop + textHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(backdropPath, backdropPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch coordinates are local to this view, the same frame as the circle.
        float dx = event.getX() - circleX;
        float dy = event.getY() - circleY;
        // Touches on the target pass through to it.
        if (dx * dx + dy * dy <= circleRadius * circleRadius) {
            // Returning false on the down event lets the views beneath take the whole gesture.
            return false;
        }
        // Reported only on the up event, so one tap gives one report.
        if (event.getAction() == MotionEvent.ACTION_UP && tapListener != null) {
            tapListener.onBackdropTapped(builder.dismissOnTouchOutside);
        }
        // Every other touch is consumed, so the screen below never receives it.
        return true;
    }
}
