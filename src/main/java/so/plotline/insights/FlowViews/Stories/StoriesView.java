/*
 * Builds the strip from widgetConfig.storyConfig.storyGroups. The constructor puts a single
 * horizontal LinearLayout inside the scroll view and appends one buildItem result per group, in
 * list order. Each item keeps the group's list position and the shared widgetConfig, so a tap can
 * hand both to StoryLauncher.showStory, which opens the viewer at that group.
 */
package so.plotline.insights.FlowViews.Stories;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Models.StoryData;
import so.plotline.insights.Models.WidgetConfig;

/**
 * The row of story groups of a STORIES widget: each group is a round thumbnail with its title
 * below, and a tap opens the story viewer at that group.
 */
public class StoriesView extends HorizontalScrollView {
    /**
     * Converted to pixels for each item so the thumbnail scales with screen density. The 76dp item
     * width leaves (76 − 64) / 2 = 6dp on each side of the centred thumbnail.
     */
    public static final int THUMBNAIL_SIZE_DP = 64;
    public static final int ITEM_WIDTH_DP = 76;

    /**
     * Passed unchanged to the launcher on every tap, together with the tapped index.
     */
    public WidgetConfig widgetConfig;
    /**
     * The scroll view's only direct child, which HorizontalScrollView requires; all items go into
     * this row.
     */
    public LinearLayout row;

    public StoriesView(Context context, WidgetConfig widgetConfig) {
        super(context);
        this.widgetConfig = widgetConfig;
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setHorizontalScrollBarEnabled(false);

        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The index i is the group's position in storyGroups, which StoryLauncher.showStory checks
        // against the list bounds. An empty list leaves the row empty.
        for (int i = 0; i < widgetConfig.storyConfig.storyGroups.size(); i++) {
            row.addView(buildItem(context, widgetConfig.storyConfig.storyGroups.get(i), i));
        }
    }

    public LinearLayout buildItem(Context context, StoryData story, int index) {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        // A fixed width keeps every item the same size, so long titles are cut off rather than
        // widening the item.
        item.setLayoutParams(new LinearLayout.LayoutParams((int) DimensionUtils.dpToPx(ITEM_WIDTH_DP), ViewGroup.LayoutParams.WRAP_CONTENT));
        item.setContentDescription(story.title);

        int size = (int) DimensionUtils.dpToPx(THUMBNAIL_SIZE_DP);
        ImageView thumbnail = new ImageView(context);
        thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // An exception thrown while starting the load is printed, and the item is still added
        // without an image.
        try {
            Glide.with(context).load(story.thumbnail).circleCrop().into(thumbnail);
        } catch (Exception e) {
            e.printStackTrace();
        }
        item.addView(thumbnail);

        TextView title = new TextView(context);
        // Matches the 76dp item width, so with a single line and the end ellipsis a long title is
        // truncated at the item's edge.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = (int) DimensionUtils.dpToPx(4);
        title.setLayoutParams(titleParams);
        title.setText(story.title);
        title.setTextSize(12);
        title.setTextColor(Color.BLACK);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        item.addView(title);

        // Uses the scroll view's own context at tap time, not the builder's parameter; index is
        // captured per item.
        item.setOnClickListener(v -> StoryLauncher.showStory(getContext(), widgetConfig, index));
        return item;
    }
}
