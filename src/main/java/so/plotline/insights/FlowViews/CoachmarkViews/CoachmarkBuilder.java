/*
 * Collects the text, colours, sizes, typefaces and target bounds a coach mark needs, set either
 * directly or from a flow Step through applyFlowStep. Colours and text sizes each have two
 * sources, a resource id and a raw value. The getters that take a Context resolve them, and a
 * resource id other than -1 wins over the raw value. Setters return the builder so calls can be
 * chained, and several of them ignore out-of-range input instead of throwing.
 */
package so.plotline.insights.FlowViews.CoachmarkViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import so.plotline.insights.FlowManager.FlowActionListener;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.StepViewBuilder;
import so.plotline.insights.Helpers.ColorManager;
import so.plotline.insights.Helpers.FontLoader;
import so.plotline.insights.Models.FontRequest;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Step;

/**
 * This builder is used to set the data for the coach mark.
 */
public class CoachmarkBuilder {
    /**
     * Target area on screen. It stays null when the two-argument constructor is used, which is why
     * getBounds substitutes an empty Rect.
     */
    public Rect bounds;
    /**
     * Resource ids use -1 as unset; any other value makes resolveColor load the colour from
     * resources and ignore the matching raw Integer field below.
     */
    public @ColorRes int backgroundColorRes = -1;
    public @ColorRes int buttonColorRes = -1;
    public @ColorRes int buttonTextColorRes = -1;
    public @ColorRes int titleColorRes = -1;
    public @ColorRes int descriptionColorRes = -1;
    /**
     * Raw colour ints where null means unset; the getters then return null unless the matching
     * resource id is set.
     */
    public Integer backgroundColor = null;
    public Integer buttonColor = null;
    public Integer buttonTextColor = null;
    public Integer titleColor = null;
    public Integer descriptionColor = null;
    /**
     * -1 means unset; any other value makes resolveDimension read the pixel size from resources
     * and ignore titleTextSize or descriptionTextSize.
     */
    public @DimenRes int titleTextSizeRes = -1;
    public @DimenRes int descriptionTextSizeRes = -1;
    public CharSequence title = "";
    public @Nullable
    CharSequence description = "";
    /**
     * Sizes in sp, converted with DimensionUtils.spToPx only when no dimension resource is set.
     */
    public float titleTextSize = 20;
    public float descriptionTextSize = 18;
    public int iconRes = -1;
    public boolean showCloseButton = false;
    public boolean dismissOnTouchOutside = true;
    /**
     * Alpha in the range 0..1, kept there by the setters; applyFlowStep can override it from an
     * #AARRGGBB colour.
     */
    public float descriptionTextAlpha = 0.54f;
    public float titleTextAlpha = 1.0f;
    public Typeface titleTypeface;
    public Typeface descriptionTypeface;
    public float overlayAlpha = 0.96f;
    public Step flowStep;
    public int targetRadius = 44;
    public FlowActionListener actionListener;

    public static CoachmarkBuilder create(Rect bounds, CharSequence title, @Nullable CharSequence description) {
        return new CoachmarkBuilder(bounds, title, description);
    }

    /**
     * A null bounds is replaced by an empty Rect, so the field is non-null after this constructor.
     */
    public CoachmarkBuilder(Rect bounds, CharSequence title, @Nullable CharSequence description) {
        this(title, description);
        if(bounds == null) {
            bounds = new Rect(0,0,0,0);
        }
        this.bounds = bounds;
    }

    /**
     * With a null title, title becomes "" and the description argument is dropped, leaving the
     * default "". With a non-null title the description is stored as given, null included.
     */
    public CoachmarkBuilder(CharSequence title, @Nullable CharSequence description) {
        if (title == null) {
            this.title = "";
        } else {
            this.title = title;
            this.description = description;
        }
    }

    @Nullable
    public final Integer resolveColor(Context context, @Nullable Integer color, @ColorRes int colorRes) {
        if (colorRes != -1) {
            return ContextCompat.getColor(context, colorRes);
        }
        return color;
    }

    /**
     * Returns whole pixels: the resource's pixel size when sizeRes is set, otherwise the sp value
     * converted by DimensionUtils.spToPx.
     */
    public final int resolveDimension(Context context, float size, @DimenRes int sizeRes) {
        return sizeRes != -1 ? context.getResources().getDimensionPixelSize(sizeRes) : DimensionUtils.spToPx(context, size);
    }

    @SuppressWarnings("SameParameterValue")
    public CoachmarkBuilder setBackgroundColor(@ColorInt int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    /**
     * Determines what text, colors etc. to put into the coach mark.
     * @param flowStep The Step object, from which to extract information.
     * @param activity The activity used to load custom fonts.
     * @return this builder, updated with information extracted from the Step object.
     */
    public CoachmarkBuilder applyFlowStep(Step flowStep, Activity activity) {
        // The step is stored even when null. Everything below needs a non-null step to have a
        // non-null layout, and the child branch also dereferences each TEXT child's styles and
        // colour string.
        this.flowStep = flowStep;
        // Only a layout with exactly two children fills title and description: child 0 is the
        // title, child 1 the description. A null step leaves every default in place.
        if (flowStep != null && flowStep.layout.children.size() == 2) {
            Layout primaryLayout = flowStep.layout.children.get(0);
            // A first child of any other layout type leaves the title and its styling at their
            // current values.
            if (primaryLayout.layoutType.equals("TEXT")) {
                title = StepViewBuilder.buildDecoratedText(primaryLayout.styles.textDecoration, primaryLayout.value);
                if (ColorManager.isValidColor(primaryLayout.styles.color)) {
                    // The parsed colour keeps its own alpha byte, and the next check also copies
                    // that byte into titleTextAlpha, so a translucent colour sets both.
                    setTitleColor(Color.parseColor(primaryLayout.styles.color));
                }
                if (ColorManager.isValidColor(primaryLayout.styles.color) && primaryLayout.styles.color.length() == 9){
                    // #AARRGGBB: the alpha byte becomes the text alpha
                    setTitleTextAlpha(Integer.parseInt(primaryLayout.styles.color.substring(1, 3), 16) * 1F / 255F);
                }
                // A font size of 0 means unset. Negative sizes pass this check but are then
                // ignored by setTitleTextSize.
                if (primaryLayout.styles.fontSize != 0) {
                    setTitleTextSize(primaryLayout.styles.fontSize);
                }
                FontRequest primaryFontRequest = new FontRequest(primaryLayout.styles);
                if (primaryFontRequest.isValid()) {
                    // The title typeface is assigned only inside this callback, and a null result
                    // keeps whatever typeface was set before.
                    FontLoader.loadFont(activity, primaryFontRequest, typeface -> {
                        if (typeface != null) setTitleTypeface(typeface);
                    });
                }
            }

            Layout secondaryLayout = flowStep.layout.children.get(1);
            // The second child gets the same handling as the first, applied to the description.
            if (secondaryLayout.layoutType.equals("TEXT")) {
                description = StepViewBuilder.buildDecoratedText(secondaryLayout.styles.textDecoration, secondaryLayout.value);
                if (ColorManager.isValidColor(secondaryLayout.styles.color)) {
                    setDescriptionColor(Color.parseColor(secondaryLayout.styles.color));
                }
                // Example: "#80000000" has alpha "80" = 128, so descriptionTextAlpha becomes 128 /
                // 255 ≈ 0.50. A 7-character #RRGGBB value skips this step and keeps the 0.54
                // default.
                if (ColorManager.isValidColor(secondaryLayout.styles.color) && secondaryLayout.styles.color.length() == 9){
                    setDescriptionTextAlpha(Integer.parseInt(secondaryLayout.styles.color.substring(1, 3), 16) * 1F / 255F);
                }
                if (secondaryLayout.styles.fontSize != 0) {
                    setDescriptionTextSize(secondaryLayout.styles.fontSize);
                }
                FontRequest secondaryFontRequest = new FontRequest(secondaryLayout.styles);
                if (secondaryFontRequest.isValid()) {
                    FontLoader.loadFont(activity, secondaryFontRequest, typeface -> {
                        if (typeface != null) setDescriptionTypeface(typeface);
                    });
                }
            }
        }
        // The background and button colours come from the step's own layout styles, whatever the
        // number of children.
        if(flowStep != null && ColorManager.isValidColor(flowStep.layout.styles.backgroundColor)) {
            setBackgroundColor(Color.parseColor(flowStep.layout.styles.backgroundColor));
        }
        if(flowStep != null && ColorManager.isValidColor(flowStep.layout.styles.buttonColor)) {
            setButtonColor(Color.parseColor(flowStep.layout.styles.buttonColor));
        }
        return this;
    }

    @SuppressWarnings("SameParameterValue")
    public CoachmarkBuilder setButtonColor(@ColorInt int buttonColor) {
        this.buttonColor = buttonColor;
        return this;
    }

    public CoachmarkBuilder setTitleColor(@ColorInt int titleColor) {
        this.titleColor = titleColor;
        return this;
    }

    public CoachmarkBuilder setDescriptionColor(@ColorInt int descriptionColor) {
        this.descriptionColor = descriptionColor;
        return this;
    }

    /**
     * A null typeface is ignored, so this setter cannot clear a typeface once it is set.
     */
    public CoachmarkBuilder setTitleTypeface(Typeface titleTypeface) {
        if(titleTypeface == null) return this;
        this.titleTypeface = titleTypeface;
        return this;
    }

    public CoachmarkBuilder setDescriptionTypeface(Typeface descriptionTypeface) {
        if(descriptionTypeface == null) return this;
        this.descriptionTypeface = descriptionTypeface;
        return this;
    }

    /**
     * Negative sizes are ignored; 0 is accepted here.
     */
    public CoachmarkBuilder setTitleTextSize(float titleTextSize) {
        if(titleTextSize < 0) return this;
        this.titleTextSize = titleTextSize;
        return this;
    }

    public CoachmarkBuilder setDescriptionTextSize(float descriptionTextSize) {
        if(descriptionTextSize < 0) return this;
        this.descriptionTextSize = descriptionTextSize;
        return this;
    }

    /**
     * Values outside 0..1 are ignored without error, so 1.2 leaves the previous alpha in place.
     */
    public CoachmarkBuilder setDescriptionTextAlpha(float descriptionTextAlpha) {
        if(descriptionTextAlpha < 0) return this;
        if(descriptionTextAlpha > 1) return this;
        this.descriptionTextAlpha = descriptionTextAlpha;
        return this;
    }

    public CoachmarkBuilder setTitleTextAlpha(float titleTextAlpha) {
        if(titleTextAlpha < 0) return this;
        if(titleTextAlpha > 1) return this;
        this.titleTextAlpha = titleTextAlpha;
        return this;
    }

    public CoachmarkBuilder setTargetRadius(int targetRadius) {
        this.targetRadius = targetRadius;
        return this;
    }

    /**
     * Runs the task synchronously on the calling thread.
     */
    public void runNow(Runnable task) {
        task.run();
    }

    /**
     * Never returns null. When the field is null, each call returns a new empty Rect and the field
     * stays null.
     */
    public Rect getBounds() {
        return bounds == null ? new Rect(0,0,0,0) : bounds;
    }

    /**
     * Returns null when neither the resource id nor the raw colour has been set.
     */
    @Nullable
    public Integer getBackgroundColor(Context context) {
        return resolveColor(context, backgroundColor, backgroundColorRes);
    }

    @Nullable
    public Integer getButtonColor(Context context) {
        return resolveColor(context, buttonColor, buttonColorRes);
    }

    @Nullable
    public Integer getButtonTextColor(Context context) {
        return resolveColor(context, buttonTextColor, buttonTextColorRes);
    }

    @Nullable
    public Integer getTitleColor(Context context) {
        return resolveColor(context, titleColor, titleColorRes);
    }

    @Nullable
    public Integer getDescriptionColor(Context context) {
        return resolveColor(context, descriptionColor, descriptionColorRes);
    }

    public int getTitleTextSize(Context context) {
        return resolveDimension(context, titleTextSize, titleTextSizeRes);
    }

    public int getDescriptionTextSize(Context context) {
        return resolveDimension(context, descriptionTextSize, descriptionTextSizeRes);
    }

    public CoachmarkBuilder setActionListener(FlowActionListener actionListener) {
        this.actionListener = actionListener;
        return this;
    }
}
