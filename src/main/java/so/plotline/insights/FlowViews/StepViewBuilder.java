/*
 * Turns a layout tree into Android views and gathers what the tree needs before it is shown. The
 * three entry points all feed buildView, which picks a widget by node type. Container, carousel
 * and grid builders call buildView again for each child, then wrap the child in their own layout
 * params. After the widget is built, buildView applies padding, size, margins and, when asked, a
 * tap handler that goes through dispatchAction. Text nodes pass through resolveText, then
 * applyTextStyles; applyBackground is shared by most widgets. The collect methods walk the same
 * tree, parent first, and return deduplicated lists of image URLs, fonts, video nodes, preloaded
 * web views and attribute names.
 */
package so.plotline.insights.FlowViews;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import so.plotline.insights.FlowManager.FlowActionListener;
import so.plotline.insights.FlowViews.WebView.WebFlowView;
import so.plotline.insights.Helpers.ButtonStyler;
import so.plotline.insights.Helpers.ColorManager;
import so.plotline.insights.Helpers.FontLoader;
import so.plotline.insights.Models.ActionTarget;
import so.plotline.insights.Models.FontRequest;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Models.Styles;

/**
 * Builds Android views from a step's layout tree. Node types (layoutType):
 * TEXT (value is the text), BUTTON (a tappable text), IMAGE (value is the image URL),
 * VIDEO (value is the video URL), WEBVIEW (value is a URL or an html document), REWARD (a reward
 * code that is copied when tapped), CAROUSEL (children in a horizontal scroller), GRID (children in
 * columns) and any other type, such as CONTAINER, a linear container of its children laid out by
 * layoutDirection (HORIZONTAL or VERTICAL); with distribution EQUAL the children share its length
 * by layoutWeight, otherwise each keeps its own size.
 * Sizes and spacing are in dp: width and height 0 wrap the content and -1 match the parent; margin
 * and padding are [top, right, bottom, left]. A node with an onAction effect is tappable and reports
 * its action to the FlowActionListener. Text may name user attributes as {{ name }} or
 * {{ name | default: "text" }}; they are filled from the step's extras.
 */
public class StepViewBuilder {

    /**
     * Group 1 is the attribute name, which holds no brace, pipe or whitespace. Group 2 is the
     * optional default, without its quotes. Example: in Hi {{ first_name | default: "there" }},
     * group 1 is first_name and group 2 is there. An unquoted default can keep a trailing space,
     * which resolveText trims.
     */
    public static final Pattern LIQUID_PATTERN = Pattern.compile("\\{\\{\\s*([^}|\\s]+)\\s*(?:\\|\\s*default:\\s*[\"']?([^\"'}]*)[\"']?\\s*)?\\}\\}");

    /**
     * The whole step as one view. The root layout's own onAction is the step's dismiss action, so
     * the root is not tappable; its descendants are. Null when there is no step.
     */
    public static View buildFlowView(Context context, Step step, FlowActionListener listener) {
        // The root is built with wireAction false, so it gets no tap handler. Its descendants are
        // built by the container builders with wireAction true.
        if (step == null || step.layout == null) return null;
        return buildView(context, step.layout, step, listener, false, false);
    }

    /**
     * One element of a step (and its children), tappable when it has an action. With
     * hideBeforeLoading, texts that use a custom font stay invisible until the font is applied.
     */
    public static View buildStepView(Context context, Layout layout, Step step, FlowActionListener listener, boolean hideBeforeLoading) {
        // wireAction is true, so this element itself becomes tappable when its node has an effect.
        if (layout == null) return null;
        return buildView(context, layout, step, listener, hideBeforeLoading, true);
    }

    /**
     * The view of a study question's layout (video, web page, media); its elements have no flow
     * actions.
     */
    public static View buildQuestionView(Context context, Question question) {
        // Step and listener are null. Placeholders therefore fall back to their defaults, and
        // dispatchAction returns before reporting anything.
        if (question == null || question.layout == null) return null;
        return buildView(context, question.layout, null, null, false, false);
    }

    /**
     * Any exception while building returns null. Container, carousel and grid then skip that
     * child, so one bad node drops only its own subtree. label is what a tap reports: resolved
     * text for TEXT and BUTTON, the code for REWARD, and the raw value for every other type.
     */
    public static View buildView(Context context, Layout layout, Step step, FlowActionListener listener, boolean hideBeforeLoading, boolean wireAction) {
        try {
            View view;
            String label = layout.value;
            // Upper-casing with Locale.ROOT keeps the match independent of the device language;
            // otherwise a Turkish locale would turn an i into a dotted capital. The type is
            // matched without regard to case.
            switch (layout.layoutType.toUpperCase(Locale.ROOT)) {
                case "TEXT": {
                    TextView textView = new TextView(context);
                    label = resolveText(layout.value, step);
                    applyTextStyles(context, layout, layout.styles, textView, label, hideBeforeLoading);
                    view = textView;
                    break;
                }
                case "BUTTON": {
                    TextView button = new TextView(context);
                    label = resolveText(layout.value, step);
                    applyTextStyles(context, layout, layout.styles, button, label, hideBeforeLoading);
                    button.setGravity(Gravity.CENTER);
                    view = button;
                    break;
                }
                case "REWARD": {
                    TextView rewardView = new TextView(context);
                    // An explicit reward code wins. Only an empty code falls back to the node's
                    // resolved text.
                    final String code = !layout.rewardSettings.code.isEmpty() ? layout.rewardSettings.code : resolveText(layout.value, step);
                    label = code;
                    applyTextStyles(context, layout, layout.styles, rewardView, code, hideBeforeLoading);
                    rewardView.setGravity(Gravity.CENTER);
                    rewardView.setOnClickListener(v -> {
                        copyReward(context, code, layout.rewardSettings.copyToast);
                        dispatchAction(layout, step, listener, code);
                    });
                    view = rewardView;
                    // The copy listener also reports the action.
                    wireAction = false;
                    break;
                }
                case "IMAGE": {
                    ImageView imageView = new ImageView(context);
                    imageView.setAdjustViewBounds(true);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    DimensionUtils.loadImage(context, layout.value, imageView);
                    applyBackground(imageView, layout.styles);
                    view = imageView;
                    break;
                }
                case "VIDEO":
                    view = buildVideoView(context, layout);
                    break;
                case "WEBVIEW": {
                    // A preloaded page is reused. It is removed from its old parent first, because
                    // a view can sit in only one parent.
                    WebFlowView webView = layout.preloadedWebView;
                    if (webView != null && webView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) webView.getParent()).removeView(webView);
                    }
                    if (webView == null) {
                        webView = new WebFlowView(context, layout);
                    }
                    // The listener is set on every build, so a reused page reports to the current
                    // step's listener.
                    webView.setActionListener(listener);
                    view = webView;
                    break;
                }
                case "CAROUSEL":
                    view = buildCarousel(context, layout, step, listener, hideBeforeLoading);
                    break;
                case "GRID":
                    view = buildGrid(context, layout, step, listener, hideBeforeLoading);
                    break;
                default:
                    view = buildContainer(context, layout, step, listener, hideBeforeLoading);
                    break;
            }

            // Padding is stored as [top, right, bottom, left], while setPadding takes left, top,
            // right, bottom, hence the index order 3, 0, 1, 2. Example: [8, 12, 8, 4] gives left
            // 4, top 8, right 12 and bottom 8 dp. Pixel values are truncated.
            view.setPadding(
                    (int) DimensionUtils.dpToPx(layout.padding[3]),
                    (int) DimensionUtils.dpToPx(layout.padding[0]),
                    (int) DimensionUtils.dpToPx(layout.padding[1]),
                    (int) DimensionUtils.dpToPx(layout.padding[2]));

            // These params serve a caller that adds the view without its own. The container
            // builders replace them with params of their parent type, built from the same width,
            // height and margin.
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                    ButtonStyler.toViewSize(layout.width), ButtonStyler.toViewSize(layout.height));
            setMargins(params, layout.margin);
            view.setLayoutParams(params);

            // Both wireAction and a non-null effect are required. label is copied to a final local
            // so the click lambda can capture it.
            if (wireAction && layout.onAction != null && layout.onAction.effect != null) {
                final String actionLabel = label;
                view.setClickable(true);
                view.setOnClickListener(v -> dispatchAction(layout, step, listener, actionLabel));
            }
            return view;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reports a tap. With no step, the step id is empty. isDismissed is always false here because
     * the tap alone does not close anything; requireDismiss comes from the node's action.
     */
    public static void dispatchAction(Layout layout, Step step, FlowActionListener listener, String label) {
        if (listener == null) return;
        ActionTarget action = layout.onAction;
        if (action == null || action.effect == null) return;
        listener.onAction(step != null ? step.stepId : "", label, action.effect, action.target, action.platform, action.requireDismiss, false);
    }

    /**
     * Copies the code as plain text. Errors are caught here, so the REWARD tap handler still goes
     * on to report its action when the clipboard fails.
     */
    public static void copyReward(Context context, String code, String copyToast) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("Plotline", code));
            // A null or empty toast text copies the code without any message.
            if (copyToast != null && !copyToast.isEmpty()) {
                Toast.makeText(context, copyToast, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static View buildContainer(Context context, Layout layout, Step step, FlowActionListener listener, boolean hideBeforeLoading) {
        LinearLayout container = new LinearLayout(context);
        // Both HORIZONTAL and ROW give a row; any other direction gives a column.
        boolean horizontal = layout.layoutDirection.equalsIgnoreCase("HORIZONTAL") || layout.layoutDirection.equalsIgnoreCase("ROW");
        container.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        boolean equal = Layout.EQUAL_OPERATOR.equals(layout.distribution);
        applyBackground(container, layout.styles);

        for (Layout childLayout : layout.children) {
            View child = buildView(context, childLayout, step, listener, hideBeforeLoading, true);
            if (child == null) continue;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ButtonStyler.toViewSize(childLayout.width), ButtonStyler.toViewSize(childLayout.height));
            if (equal) {
                // The children share the container's length by weight.
                if (horizontal) params.width = 0;
                else params.height = 0;
                // The main-axis size was set to 0, so weight alone divides the length. Example:
                // weights 1 and 2 in a 300 px wide row give 100 and 200 px, before margins.
                params.weight = childLayout.layoutWeight;
            }
            // Both alignments are combined into one gravity for the child's place inside the
            // container.
            params.gravity = parseGravity(childLayout.alignX) | parseGravity(childLayout.alignY);
            setMargins(params, childLayout.margin);
            container.addView(child, params);
        }
        return container;
    }

    public static View buildCarousel(Context context, Layout layout, Step step, FlowActionListener listener, boolean hideBeforeLoading) {
        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        applyBackground(scrollView, layout.styles);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);

        // Spacing is added to the right margin of each child except the last index. Example: three
        // children with 8 dp spacing give the first two an extra 8 dp on the right.
        int spacing = (int) DimensionUtils.dpToPx(layout.carouselSettings.spacing);
        for (int i = 0; i < layout.children.size(); i++) {
            Layout childLayout = layout.children.get(i);
            View child = buildView(context, childLayout, step, listener, hideBeforeLoading, true);
            if (child == null) continue;
            // A positive itemWidth sets the same width for every item and overrides each child's
            // own width.
            int width = layout.carouselSettings.itemWidth > 0
                    ? (int) DimensionUtils.dpToPx(layout.carouselSettings.itemWidth)
                    : ButtonStyler.toViewSize(childLayout.width);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ButtonStyler.toViewSize(childLayout.height));
            setMargins(params, childLayout.margin);
            if (i < layout.children.size() - 1) params.rightMargin += spacing;
            // Only vertical alignment is used, because items follow each other along the row.
            params.gravity = parseGravity(childLayout.alignY);
            row.addView(child, params);
        }
        // The row wraps its content, so it can be wider than the scroller and scroll horizontally.
        scrollView.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scrollView;
    }

    /**
     * Cells fill left to right, wrapping after the configured column count.
     */
    public static View buildGrid(Context context, Layout layout, Step step, FlowActionListener listener, boolean hideBeforeLoading) {
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(layout.gridSettings.columns);
        applyBackground(grid, layout.styles);

        // Each cell gets half the spacing on every side, so two neighbours are a full spacing
        // apart and the outer edges get half. Example: 12 dp spacing gives 6 dp per side.
        int halfSpacing = (int) (DimensionUtils.dpToPx(layout.gridSettings.spacing) / 2);
        for (Layout childLayout : layout.children) {
            View child = buildView(context, childLayout, step, listener, hideBeforeLoading, true);
            if (child == null) continue;
            // Each cell takes an equal share of the row's width.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(GridLayout.UNDEFINED, 1f));
            // A zero width with column weight 1 lets the weights alone decide the cell width. The
            // height still comes from the child's own layout.
            params.width = 0;
            params.height = ButtonStyler.toViewSize(childLayout.height);
            params.setMargins(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
            params.setGravity(parseGravity(childLayout.alignX) | parseGravity(childLayout.alignY));
            grid.addView(child, params);
        }
        return grid;
    }

    /**
     * Plays the prefetched local copy when there is one, else streams the URL; it starts once
     * prepared.
     */
    public static View buildVideoView(Context context, Layout layout) {
        FrameLayout frame = new FrameLayout(context);
        applyBackground(frame, layout.styles);
        VideoView videoView = new VideoView(context);
        // The local path may be null or point to no file; in either case the URL is streamed.
        String localPath = DimensionUtils.getVideoFilePath(context, layout.value);
        if (localPath != null && new File(localPath).exists()) {
            videoView.setVideoPath(localPath);
        } else {
            videoView.setVideoPath(layout.value);
        }
        // Playback starts only once the player is prepared, and looping and mute are applied then.
        // A volume of 0 on both channels mutes the video.
        videoView.setOnPreparedListener(mediaPlayer -> {
            mediaPlayer.setLooping(layout.videoSettings.loop);
            if (layout.videoSettings.muted) {
                mediaPlayer.setVolume(0f, 0f);
            }
            videoView.start();
        });
        // The video fills the frame's width at its own height and is centred. Any extra height of
        // the frame shows the frame's background.
        frame.addView(videoView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return frame;
    }

    /**
     * Applies text, colour, size, background, border, alignment and font to a TextView. The font
     * is loaded through FontLoader; with hideBeforeLoading the view stays invisible until it is set.
     */
    public static void applyTextStyles(Context context, Layout layout, Styles styles, TextView textView, String text, Boolean hideBeforeLoading) {
        // Null styles become a default Styles object, so the reads below need no null checks.
        if (styles == null) styles = new Styles();
        textView.setText(buildDecoratedText(styles.textDecoration, text));

        if (ColorManager.isValidColor(styles.color)) {
            textView.setTextColor(Color.parseColor(styles.color));
        }
        // A fontSize of 0 keeps the TextView's default size; other values are read as sp.
        if (styles.fontSize != 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, styles.fontSize);
        }
        applyBackground(textView, styles);

        // Only horizontal alignment comes from alignX; the text is always centred vertically.
        if (layout != null && layout.alignX != null && !layout.alignX.isEmpty()) {
            textView.setGravity(parseGravity(layout.alignX) | Gravity.CENTER_VERTICAL);
        }

        FontRequest fontRequest = new FontRequest(styles);
        if (fontRequest.isValid()) {
            // A null hideBeforeLoading counts as false.
            final boolean hide = hideBeforeLoading != null && hideBeforeLoading;
            if (hide) textView.setVisibility(View.INVISIBLE);
            // Visibility is restored even when the typeface comes back null, so a failed font load
            // still shows the text in the default face.
            FontLoader.loadFont(context, fontRequest, typeface -> {
                if (typeface != null) textView.setTypeface(typeface);
                if (hide) textView.setVisibility(View.VISIBLE);
            });
        } else if (fontRequest.isBold()) {
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        }
    }

    /**
     * Background colour, rounded corners and border, when the styles set any of them.
     */
    public static void applyBackground(View view, Styles styles) {
        if (styles == null) return;
        boolean hasBackground = ColorManager.isValidColor(styles.backgroundColor);
        // A border needs both a positive width and a valid colour.
        boolean hasBorder = styles.borderWidth > 0 && ColorManager.isValidColor(styles.borderColor);
        if (!hasBackground && !hasBorder) return;

        GradientDrawable drawable = new GradientDrawable();
        // A border with no background colour gets a transparent fill.
        drawable.setColor(hasBackground ? Color.parseColor(styles.backgroundColor) : Color.TRANSPARENT);
        drawable.setCornerRadius(DimensionUtils.dpToPx(styles.cornerRadius));
        if (hasBorder) {
            // The stroke is at least 1 px, so a thin dp width still shows. Example: 0.3 dp at
            // density 2 is 0.6, raised to 1.
            drawable.setStroke((int) Math.max(1, DimensionUtils.dpToPx(styles.borderWidth)), Color.parseColor(styles.borderColor));
        }
        view.setBackground(drawable);
    }

    /**
     * The text with its decoration: "underline" or "line-through".
     */
    public static CharSequence buildDecoratedText(String textDecoration, String value) {
        String text = value != null ? value : "";
        // With no decoration, the plain string is returned without spans.
        if (textDecoration == null || textDecoration.isEmpty()) return text;
        SpannableString spannable = new SpannableString(text);
        String decoration = textDecoration.toLowerCase(Locale.ROOT);
        // The checks use contains, so a value naming both decorations, such as "underline
        // line-through", gets both spans. "strikethrough" also counts as line-through.
        if (decoration.contains("underline")) {
            spannable.setSpan(new UnderlineSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (decoration.contains("line-through") || decoration.contains("strikethrough")) {
            spannable.setSpan(new StrikethroughSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * Gravity of one alignment value: LEFT/START, RIGHT/END, TOP, BOTTOM or CENTER.
     */
    public static int parseGravity(String align) {
        // Null or unknown values give NO_GRAVITY, which adds nothing when ORed with the other
        // axis. LEFT and RIGHT are absolute, so START and END do not flip in right-to-left
        // layouts.
        if (align == null) return Gravity.NO_GRAVITY;
        switch (align.toUpperCase(Locale.ROOT)) {
            case "LEFT":
            case "START":
                return Gravity.LEFT;
            case "RIGHT":
            case "END":
                return Gravity.RIGHT;
            case "TOP":
                return Gravity.TOP;
            case "BOTTOM":
                return Gravity.BOTTOM;
            case "CENTER":
                return Gravity.CENTER;
            default:
                return Gravity.NO_GRAVITY;
        }
    }

    /**
     * Margins are also stored as [top, right, bottom, left] and are reordered like the padding in
     * buildView.
     */
    public static void setMargins(ViewGroup.MarginLayoutParams params, float[] margin) {
        params.setMargins(
                (int) DimensionUtils.dpToPx(margin[3]),
                (int) DimensionUtils.dpToPx(margin[0]),
                (int) DimensionUtils.dpToPx(margin[1]),
                (int) DimensionUtils.dpToPx(margin[2]));
    }

    /**
     * Fills the text's attribute placeholders from the step's extras; an attribute without a value
     * takes the placeholder's default, or nothing.
     */
    public static String resolveText(String value, Step step) {
        // Null text becomes empty. Example: "Hi {{ name }}!" with extra name set to Ann gives "Hi
        // Ann!"; with no extra and no default it gives "Hi !".
        if (value == null) return "";
        Matcher matcher = LIQUID_PATTERN.matcher(value);
        // appendReplacement as used here takes a StringBuffer.
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String attribute = matcher.group(1);
            String replacement = step != null && step.extras != null ? step.extras.get(attribute) : null;
            // An empty extra counts as missing and falls back to the default.
            if (replacement == null || replacement.isEmpty()) {
                replacement = matcher.group(2) != null ? matcher.group(2).trim() : "";
            }
            // quoteReplacement keeps a $ or backslash in the value literal, instead of having it
            // read as a group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Image URLs of the tree, and its close icons, for caching before the step shows.
     */
    public static List<String> collectMediaUrls(Layout layout) {
        List<String> urls = new ArrayList<>();
        collectMediaUrls(layout, urls);
        return urls;
    }

    /**
     * Works parent first. Duplicates are skipped with a linear contains check, keeping the first
     * place each URL appears.
     */
    public static void collectMediaUrls(Layout layout, List<String> urls) {
        if (layout == null) return;
        if (layout.layoutType.equalsIgnoreCase("IMAGE") && !layout.value.isEmpty() && !urls.contains(layout.value)) {
            urls.add(layout.value);
        }
        // The video settings icon is taken from every node, whatever its type.
        String icon = layout.videoSettings.icon;
        if (icon != null && !icon.isEmpty() && !urls.contains(icon)) {
            urls.add(icon);
        }
        for (Layout child : layout.children) collectMediaUrls(child, urls);
    }

    /**
     * Returns one request per font key, in tree order.
     */
    public static List<FontRequest> collectFontStyles(Layout layout) {
        List<FontRequest> fonts = new ArrayList<>();
        collectFontStyles(layout, fonts, new ArrayList<>());
        return fonts;
    }

    public static void collectFontStyles(Layout layout, List<FontRequest> fonts, List<String> keys) {
        if (layout == null) return;
        FontRequest request = new FontRequest(layout.styles);
        // Only valid requests are kept. The first request seen for a key wins, and later nodes
        // with the same key are skipped.
        if (request.isValid() && !keys.contains(request.getKey())) {
            keys.add(request.getKey());
            fonts.add(request);
        }
        for (Layout child : layout.children) collectFontStyles(child, fonts, keys);
    }

    public static List<Layout> collectVideoLayouts(Layout layout) {
        List<Layout> videos = new ArrayList<>();
        // preloadOnly false keeps every VIDEO node.
        collectByType(layout, "VIDEO", false, videos);
        return videos;
    }

    /**
     * WEBVIEW nodes marked preloadWebview, whose pages load before the step shows.
     */
    public static List<Layout> collectWebViewLayouts(Layout layout) {
        List<Layout> webViews = new ArrayList<>();
        collectByType(layout, "WEBVIEW", true, webViews);
        return webViews;
    }

    public static void collectByType(Layout layout, String type, boolean preloadOnly, List<Layout> found) {
        if (layout == null) return;
        // With preloadOnly, a node must also be marked preloadWebview. Matching the type ignores
        // case.
        if (layout.layoutType.equalsIgnoreCase(type) && (!preloadOnly || layout.preloadWebview)) {
            found.add(layout);
        }
        for (Layout child : layout.children) collectByType(child, type, preloadOnly, found);
    }

    /**
     * Names of the user attributes the tree's texts use.
     */
    public static List<String> collectLiquidAttributes(Layout layout) {
        List<String> names = new ArrayList<>();
        collectLiquidAttributes(layout, names);
        return names;
    }

    public static void collectLiquidAttributes(Layout layout, List<String> names) {
        if (layout == null) return;
        // Every node's value is scanned, whatever its type; a null value counts as empty. Names
        // keep their first-seen order, without duplicates.
        Matcher matcher = LIQUID_PATTERN.matcher(layout.value != null ? layout.value : "");
        while (matcher.find()) {
            if (!names.contains(matcher.group(1))) names.add(matcher.group(1));
        }
        for (Layout child : layout.children) collectLiquidAttributes(child, names);
    }
}
