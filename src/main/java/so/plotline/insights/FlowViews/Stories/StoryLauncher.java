package so.plotline.insights.FlowViews.Stories;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

import java.util.List;

import so.plotline.insights.Database.StoryView;
import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.Database.WidgetFetchTask;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.StoryData;
import so.plotline.insights.Models.WidgetConfig;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.TaskRunner;
import so.plotline.insights.Track;

/**
 * Opens the story viewer over the host's FragmentActivity, either for a story found by id among
 * the stored stories widgets or for a story tapped in a StoriesView. Without a given start slide
 * a story resumes after the slide last viewed (from the storyview table), or from its first slide
 * once all were seen.
 */
public class StoryLauncher {

    /**
     * Shows the story with storyId, starting at the slide with id startSlide when given; the
     * viewer then goes on through the later stories of the same widget.
     */
    public static void showStory(Context context, String storyId, String startSlide) {
        // A null context or id returns silently.
        if (context == null || storyId == null) return;
        final Context appContext = context.getApplicationContext();
        // The database read and JSON parsing run off the main thread; only the opening is posted
        // back to it.
        TaskRunner.execute(() -> {
            try {
                List<WidgetData> widgets = WidgetFetchTask.getAllWidgetData(appContext);
                for (WidgetData widgetData : widgets) {
                    // Rows without widget JSON are skipped. A row that fails to parse ends the
                    // whole search through the catch.
                    if (widgetData == null || widgetData.widgetData == null) continue;
                    WidgetConfig widgetConfig = new WidgetConfig(new JSONObject(widgetData.widgetData));
                    StoryData story = widgetConfig.storyConfig.getStory(storyId);
                    if (story == null) continue;
                    int slideIndex = -1;
                    // An unknown startSlide gives -1 and falls back to the resume index.
                    if (startSlide != null && !startSlide.isEmpty()) {
                        slideIndex = story.indexOfSlide(startSlide);
                    }
                    if (slideIndex < 0) {
                        slideIndex = getResumeSlideIndex(appContext, story);
                    }
                    final int finalSlideIndex = slideIndex;
                    // The first stored widget holding the story wins, and the viewer continues
                    // through that widget's later stories.
                    final int storyIndex = widgetConfig.storyConfig.storyGroups.indexOf(story);
                    new Handler(Looper.getMainLooper()).post(() ->
                            open(context, widgetConfig, storyIndex, finalSlideIndex));
                    return;
                }
                DebugHelper.log("Story " + storyId + " not found");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Shows the story at storyIndex of a stories widget, resuming after its last viewed slide.
     */
    public static void showStory(Context context, WidgetConfig widgetConfig, int storyIndex) {
        if (context == null || widgetConfig == null) return;
        // An out-of-range index returns without opening anything.
        if (storyIndex < 0 || storyIndex >= widgetConfig.storyConfig.storyGroups.size()) return;
        final Context appContext = context.getApplicationContext();
        StoryData story = widgetConfig.storyConfig.storyGroups.get(storyIndex);
        TaskRunner.execute(() -> {
            int slideIndex = getResumeSlideIndex(appContext, story);
            new Handler(Looper.getMainLooper()).post(() -> open(context, widgetConfig, storyIndex, slideIndex));
        });
    }

    /**
     * Runs on the main thread. The viewer needs a FragmentActivity: the context's own, else the
     * resumed one.
     */
    public static void open(Context context, WidgetConfig widgetConfig, int storyIndex, int slideIndex) {
        try {
            Activity activity = Track.getVisibleActivity(context);
            if (activity == null) {
                activity = Track.getVisibleActivity(null);
            }
            if (!(activity instanceof FragmentActivity)) {
                DebugHelper.log("Stories need a FragmentActivity to be shown");
                return;
            }
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            // DialogFragment.show commits a transaction, which throws once state is saved, so the
            // viewer is not shown then or while finishing.
            if (fragmentActivity.isFinishing() || fragmentActivity.getSupportFragmentManager().isStateSaved()) return;
            StoryDialog dialog = StoryDialog.newInstance(
                    widgetConfig.storyConfig.storyGroups,
                    widgetConfig.storyConfig.settings,
                    storyIndex,
                    slideIndex);
            dialog.show(fragmentActivity.getSupportFragmentManager(), StoryDialog.TAG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The slide after the last viewed one, or 0 when none was viewed or the last was the story's
     * final slide. Call off the main thread.
     */
    public static int getResumeSlideIndex(Context context, StoryData story) {
        try {
            // The database is initialized before getDb is read, since this can run before anything
            // else opened it.
            Plotline.getInstance().initializeDb(context);
            StoryView storyView = Plotline.getInstance().getDb().storyViewDao().getStoryView(story.id);
            if (storyView != null && storyView.lastViewedSlideIndex != null) {
                // With 5 slides, a last viewed index of 2 resumes at 3; a last viewed index of 4
                // gives 5, which is not below 5, so it restarts at 0.
                int next = storyView.lastViewedSlideIndex + 1;
                if (next < story.slides.size()) return next;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Remembers slideIndex as the story's last viewed slide, in the background.
     */
    public static void saveLastViewedSlide(Context context, String storyId, int slideIndex) {
        TaskRunner.execute(() -> {
            try {
                Plotline.getInstance().initializeDb(context);
                StoryView storyView = new StoryView();
                storyView.storyId = storyId;
                storyView.lastViewedSlideIndex = slideIndex;
                storyView.lastUpdated = System.currentTimeMillis();
                Plotline.getInstance().getDb().storyViewDao().insert(storyView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
