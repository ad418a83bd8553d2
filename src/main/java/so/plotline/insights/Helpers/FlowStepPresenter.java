/*
 * Prefetches what a flow step or a modal needs before it is shown. Each loader reports through a
 * PrefetchCallback, and the top-level methods chain the loaders so that each starts only when the
 * one before has reported. Lists of assets, fonts, videos and web view layouts are consumed from
 * the front, one item at a time, by recursion from each item's completion callback, so a run that
 * completes leaves the caller's list empty. Video and audio work runs in AsyncTask subclasses
 * whose onPostExecute writes results onto models and then calls the listener. downloadFile is the
 * shared helper that streams a URL into a local file.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Pair;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Database.UserAttribute;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.StepViewBuilder;
import so.plotline.insights.FlowViews.Stories.VideoLoadCallback;
import so.plotline.insights.FlowViews.WebView.WebFlowView;
import so.plotline.insights.Models.FontRequest;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Modal.StudyBottomSheet;
import so.plotline.insights.Tasks.AttributeTask;
import so.plotline.insights.Tasks.TaskRunner;

public class FlowStepPresenter {

    public interface PrefetchCallback {
        void onLoaded();
    }

    /**
     * Caches resources one at a time: the first entry is cached, removed from the caller's list on
     * success, and the method recurses, so ["a","b"] caches a, then b, then calls onLoaded with an
     * empty list. A failed entry calls onLoaded at once and leaves it and everything after it
     * unfetched. A null listener skips everything.
     */
    public static void loadAssets(Context context, List<String> resources, PrefetchCallback listener) {
        if (listener == null) return;

        if (resources != null && resources.size() != 0) {
            final String resource = resources.get(0);

            DimensionUtils.cacheResource(resource, context, new DimensionUtils.CacheCallback() {
                @Override
                public void onCached() {
                    // If the entry has already left the list, the chain ends here instead of
                    // recursing.
                    if (resources.contains(resource)) {
                        resources.remove(resource);
                        loadAssets(context, resources, listener);
                    } else {
                        listener.onLoaded();
                    }
                }

                @Override
                public void onFailed() {
                    listener.onLoaded();
                }
            });


        } else {
            listener.onLoaded();
        }
    }

    /**
     * Resolves the liquid texts through AttributeTask and stores each returned user attribute in a
     * map by key, so a repeated key keeps its last value. A null or empty list reports loaded
     * without touching step.
     */
    public static void loadLiquidAttributes(Context context, List<String> liquidTexts, Step step, PrefetchCallback listener) {
        if (listener == null) return;

        if (liquidTexts == null || liquidTexts.size() == 0) {
            listener.onLoaded();
        } else {
            TaskRunner.execute(new AttributeTask(
                    liquidTexts,
                    null,
                    (userAttributes, eventAttributes) -> {
                        Map<String, String> extras = new HashMap<>();
                        for (UserAttribute userAttribute : userAttributes) {
                            extras.put(userAttribute.key, userAttribute.value);
                        }

                        // step.extras is replaced wholesale, not merged, and both fields are set
                        // only once the task calls back.
                        step.extras = extras;
                        step.liquidAttributes = liquidTexts;

                        listener.onLoaded();
                    }
            ));
        }
    }

    /**
     * Loads fonts sequentially and consumes the caller's list the same way loadAssets does.
     */
    public static void loadFonts(Context context, List<FontRequest> resources, PrefetchCallback listener) {
        if (listener == null) return;

        if (resources != null && resources.size() != 0) {
            final FontRequest resource = resources.get(0);

            FontLoader.loadFont(context, resource,
                    (Typeface typeface) -> {
                        // Only completion matters here: each loaded font moves the chain to the
                        // next request, so three requests run one after another before onLoaded,
                        // and the same contains check as loadAssets can end the chain early.
                        if (resources.contains(resource)) {
                            resources.remove(resource);
                            loadFonts(context, resources, listener);
                        } else {
                            listener.onLoaded();
                        }
                    });

        } else {
            listener.onLoaded();
        }
    }

    /**
     * videoLayouts and listener must be non-null; neither is checked. Videos load one at a time and
     * the caller's list is consumed the same way loadAssets does.
     */
    public static void loadVideos(Context context, List<Layout> videoLayouts, PrefetchCallback listener) {
        if (videoLayouts.size() == 0) {
            listener.onLoaded();
        } else {
            Layout stepLayout = videoLayouts.get(0);
            TaskRunner.execute(new VideoMetadataTask(
                    context,
                    stepLayout,
                    () -> {
                        // This runs from VideoMetadataTask.onPostExecute, which calls back whether
                        // or not the download worked, so one failed video does not stop the chain.
                        videoLayouts.remove(0);
                        loadVideos(context, videoLayouts, listener);
                    }
            ));
        }
    }

    /**
     * A null save location returns without downloading. Any existing file is deleted first so the
     * result holds only this download. Network and IO errors, an error status among them, are
     * thrown to the caller, and leave no partial file behind.
     */
    public static void downloadFile(String downloadUrl, String fileSaveLocation) throws Exception {
        if (fileSaveLocation == null) return;

        File aFile = new File(fileSaveLocation);
        if (aFile.exists()) aFile.delete();

        URL url = new URL(downloadUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try {
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            try (FileOutputStream fileOutput = new FileOutputStream(aFile);
                 InputStream inputStream = urlConnection.getInputStream()) {
                // read may fill less than the buffer, so only bufferLength bytes are written each
                // pass, until read returns -1 at end of stream.
                byte[] buffer = new byte[1024];

                int bufferLength = 0;

                while ((bufferLength = inputStream.read(buffer)) != -1) {
                    fileOutput.write(buffer, 0, bufferLength);
                }
            }
        } catch (Exception e) {
            aFile.delete();
            throw e;
        } finally {
            // disconnect runs on success and on failure alike.
            urlConnection.disconnect();
        }
    }

    /**
     * Keeps a story video cached under a path derived from its URL, trimming the storyVideos
     * directory before each new download. It then checks the file's dimensions on the UI thread
     * before handing the file to the callback.
     */
    public static class StoryVideoTask extends AsyncTask<Void, Void, Void> {

        public Context context;
        public String storyUrl;
        public VideoLoadCallback callback;
        public int width = 0;
        public int height = 0;
        /**
         * Upper bound used by trimCache before a download, so the new file can bring the count to
         * one above this.
         */
        public int maxCachedVideos = 15;

        public StoryVideoTask(Context context, String storyUrl, VideoLoadCallback callback) {
            this.context = context;
            this.storyUrl = storyUrl;
            this.callback = callback;
        }

        /**
         * An existing cached file is reused as-is. Exceptions are swallowed, and onPostExecute
         * then tries to read whatever file is at the path; a failed download leaves none there,
         * so onPostExecute reports the error and a later run downloads again.
         */
        @Override
        public Void doInBackground(Void... params) {
            try {
                // Download the video locally
                String storyVideoFilePath = DimensionUtils.getStoryVideoFilePath(this.context, this.storyUrl);
                File file = new File(storyVideoFilePath);

                if (storyVideoFilePath == null) return null;

                // A cached file skips both trimming and download.
                if (file.exists()) {
                    // Don't download again
                    return null;
                } else {
                    // Before we download, clean up some of the cached files
                    trimCache();

                    // Trimming runs before this call, so the freshly downloaded file is never
                    // among those deleted.
                    downloadFile(this.storyUrl, storyVideoFilePath);
                }
            } catch (Exception e) {

            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // The path is rebuilt from the same URL and must map to the same file used in
                // doInBackground.
                String storyVideoFilePath = DimensionUtils.getStoryVideoFilePath(this.context, this.storyUrl);
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(storyVideoFilePath);
                Pair<Integer, Integer> screenSize = DimensionUtils.getScreenSize();
                // extractMetadata returns null for a missing key and setDataSource throws on a
                // missing file; either way an exception lands in the catch and becomes
                // onVideoError.
                this.width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                this.height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                retriever.release();
                int maxSize = Math.max(screenSize.first, screenSize.second);

                // Both sides are compared with the longer screen side. On a 1080x2340 screen the
                // limit is 2340, so a 1080x1920 video passes, while a 3840x2160 one is reported as
                // an error. Note that the callback takes height before width.
                if (this.width <= maxSize && this.height <= maxSize)
                    callback.onVideoReady(storyVideoFilePath, this.height, this.width);
                else
                    callback.onVideoError(new Exception("Video Corrupted"));
            } catch (Exception e) {
                callback.onVideoError(e);
            }
        }

        /**
         * Keeps the maxCachedVideos most recently modified files in storyVideos and deletes the
         * rest: with 18 files and the limit of 15, the three oldest go. A listing error is only
         * logged, and a file that fails to delete is logged and skipped, so neither stops the
         * download that follows.
         */
        public final void trimCache() {
            File mainDir = context.getFilesDir();
            File path = new File(mainDir, "storyVideos");
            try {
                File[] files = path.listFiles();
                DebugHelper.log("Number of files: " + String.valueOf(files.length));
                if (files.length > this.maxCachedVideos) {
                    // Sort by last modification date, newest first, so the oldest are deleted
                    Arrays.sort(files, new Comparator<File>() {
                        public int compareFiles(File f1, File f2) {
                            // Comparing f2 to f1 sorts by descending lastModified, newest first,
                            // so the files kept sit at indexes 0 to 14.
                            return Long.compare(f2.lastModified(), f1.lastModified());
                        }

                        @Override
                        public int compare(File f1, File f2) {
                            return compareFiles(f1, f2);
                        }
                    });

                    // Delete the files beyond the limit
                    for (File file : Arrays.asList(Arrays.copyOfRange(files, this.maxCachedVideos, files.length))) {
                        if (!file.delete()) {
                            DebugHelper.log("Error Removing File:" + file.getPath());
                        }
                    }
                }
            } catch (Exception e) {
                DebugHelper.log("Error reading contents of storyVideos directory: " + e.getMessage());
            }
        }
    }

    /**
     * Downloads a step's audio to its local path, replacing any earlier copy, and clears
     * flowStep.audioPending only when the download finishes without an exception. onPostExecute
     * calls the listener in every case, so the chain goes on even when the audio failed, with
     * audioPending left at its earlier value. The listener must be non-null.
     */
    public static class AudioDownloadTask extends AsyncTask<Void, Void, Void> {

        public Context context = null;
        public String audioUrl;
        public PrefetchCallback listener = null;
        public Step flowStep;

        public AudioDownloadTask(Context context, String audioUrl, PrefetchCallback listener, Step flowStep) {
            this.context = context;
            this.listener = listener;
            this.audioUrl = audioUrl;
            this.flowStep = flowStep;
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                String audioFilePath = DimensionUtils.getAudioFilePath(this.context, this.audioUrl);

                if (audioFilePath == null) return null;

                File aFile = new File(audioFilePath);
                if (aFile.exists()) aFile.delete();

                // download the file
                downloadFile(this.audioUrl, audioFilePath);

                this.flowStep.audioPending = false;
            } catch (Exception e) {

            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            listener.onLoaded();
        }
    }

    /**
     * Downloads a step video on every run, with no cache check, then reads its size and decides
     * needsScaling on the background thread. onPostExecute copies width, height and needsScaling
     * into stepLayout.videoSettings on the UI thread and then calls the listener. Any failure
     * leaves width and height at 0 and needsScaling true.
     */
    public static class VideoMetadataTask extends AsyncTask<Void, Void, Void> {

        public Context context = null;
        public Layout stepLayout = null;
        public PrefetchCallback listener = null;
        public int width = 0;
        public int height = 0;
        /**
         * Starts true and turns false only after a successful size check, so any failure leaves
         * the video marked for scaling.
         */
        public Boolean needsScaling = true;

        public VideoMetadataTask(Context context, Layout stepLayout, PrefetchCallback listener) {
            this.context = context;
            this.stepLayout = stepLayout;
            this.listener = listener;
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                String videoUrl = stepLayout.value;
                String videoFilePath = DimensionUtils.getVideoFilePath(this.context, videoUrl);
                Pair<Integer, Integer> screenSize = DimensionUtils.getScreenSize();

                if (videoFilePath == null) return null;

                // Store to file
                downloadFile(videoUrl, videoFilePath);

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(videoFilePath);
                this.width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                this.height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                retriever.release();
                int maxScreenSize = Math.max(screenSize.first, screenSize.second);

                // A 720x1280 video on a 1080x2340 screen fits within 2340 on both sides and needs
                // no scaling; a 2560x1440 one keeps needsScaling true.
                if (this.width <= maxScreenSize && this.height <= maxScreenSize) needsScaling = false;
            } catch (Exception e) {

            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // videoSettings must be non-null on every layout passed to this task.
            stepLayout.videoSettings.width = this.width;
            stepLayout.videoSettings.height = this.height;
            stepLayout.videoSettings.needsScaling = this.needsScaling;
            listener.onLoaded();
        }
    }

    /**
     * A null or empty URL reports loaded at once and starts no task. Unlike loadAssets, this
     * method needs a non-null listener.
     */
    public static void loadAudio(Context context, String audioUrl, Step flowStep, PrefetchCallback listener) {
        if (audioUrl == null || audioUrl.isEmpty()) {
            listener.onLoaded();
            return;
        }

        TaskRunner.execute(new AudioDownloadTask(
                context,
                audioUrl,
                listener,
                flowStep
        ));
    }

    /**
     * Builds one WebFlowView per layout and stores it on the layout as preloadedWebView, then
     * starts the next view only when the current page finishes. It constructs WebViews, so it must
     * be called on the UI thread. An empty list reports loaded right away, and a null list is not
     * accepted.
     */
    public static void loadWebViews(final Context context, final List<Layout> webViewLayouts, PrefetchCallback listener) {
        if (webViewLayouts.size() == 0) {
            listener.onLoaded();
        } else {
            WebFlowView webView = new WebFlowView(context, webViewLayouts.get(0));
            webViewLayouts.get(0).preloadedWebView = webView;

            WebViewClient client = new WebViewClient() {
                // Each client has its own flag, so every web view in the chain advances it only
                // once.
                public boolean finished = false;

                @Override
                public void onPageFinished(final WebView view, String url) {
                    super.onPageFinished(view, url);
                    // The next web view starts only after this page first reports onPageFinished;
                    // a later report (after a redirect) is passed over. The caller's list is
                    // consumed from the front.
                    if (finished) return;
                    finished = true;
                    webViewLayouts.remove(0);
                    loadWebViews(context, webViewLayouts, listener);
                }
            };

            webView.setWebViewClient(client);
        }
    }

    /**
     * Prefetches for a modal's questions in a fixed order: assets, then fonts, then web views.
     * Only the last stage gets the caller's listener, so it fires once all three have reported.
     */
    public static void loadModalData(Context context, List<Question> questions, PrefetchCallback listener) {
        List<String> assets = StudyBottomSheet.collectAssetUrls(questions);
        List<FontRequest> fonts = StudyBottomSheet.collectFontRequests();
        List<Layout> webViewLayouts = StudyBottomSheet.getWebViewLayouts(questions);

        loadAssets(context, assets, () -> {
            loadFonts(context, fonts, () -> {
                loadWebViews(context, webViewLayouts, listener);
            });
        });
    }

    /**
     * Collects every resource list from the step's layout up front, then runs six loaders in a
     * fixed chain: assets, fonts, videos, audio, liquid attributes, web views. Each stage starts
     * from the previous stage's onLoaded, and only loadWebViews gets the caller's listener, so the
     * listener fires after all six.
     */
    public static void loadFlowResources(Context context, Step step, PrefetchCallback listener) {
        // Compose Resources
        List<String> assets = StepViewBuilder.collectMediaUrls(step.layout);
        List<FontRequest> fonts = StepViewBuilder.collectFontStyles(step.layout);
        List<Layout> videos = StepViewBuilder.collectVideoLayouts(step.layout);
        List<String> liquidAttributes = StepViewBuilder.collectLiquidAttributes(step.layout);
        List<Layout> webViews = StepViewBuilder.collectWebViewLayouts(step.layout);
        String audioUrl = step.audioUrl;

        // Load Resources
        loadAssets(context, assets, () -> {
            loadFonts(context, fonts, () -> {
                loadVideos(context, videos, () -> {
                    loadAudio(context, audioUrl, step, () -> {
                        loadLiquidAttributes(context, liquidAttributes, step, () -> {
                            loadWebViews(context, webViews, listener);
                        });
                    });
                });
            });
        });
    }

}
