/*
 * Shows one story slide in a fragment. An image slide is fetched with Glide into an ImageView; a
 * video slide is downloaded by a background StoryVideoTask, which calls back into this fragment
 * through VideoLoadCallback. Slide data comes from the arguments Bundle built by newInstance.
 * settings and dialogListener are set on the instance, so they must be in place before the view is
 * created and before the media finishes or fails loading. The loader image shows until a load
 * succeeds, and dialogListener hears onSlideLoaded or onSlideFailed for either media type.
 */
package so.plotline.insights.FlowViews.Stories;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;

import so.plotline.insights.FlowViews.StoryVideoView;
import so.plotline.insights.Helpers.ColorManager;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.FlowStepPresenter;
import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.StorySettings;
import so.plotline.insights.R;
import so.plotline.insights.Tasks.TaskRunner;

public class StoryFragment extends Fragment implements VideoLoadCallback {

    /**
     * videoView is built in onCreateView for VIDEO slides but gets a parent only when onVideoReady
     * adds it to mediaContainer.
     */
    public StoryVideoView videoView;
    public ImageView storyImage;
    public FrameLayout mediaContainer;
    public ImageView loaderImage;
    public StoryDialogListener dialogListener;
    public VideoProgressListener videoProgressListener;
    public Boolean loaded = false;
    /**
     * The default instance keeps settings.loaderUrl readable when setSettings is never called.
     */
    public StorySettings settings = new StorySettings();

    public StoryFragment() {
        // Required empty public constructor
    }

    /**
     * Slide fields go into the arguments Bundle so they survive fragment recreation.
     * videoProgressListener is held only in a field, not in the Bundle.
     */
    public static StoryFragment newInstance(Slide slide, VideoProgressListener videoProgressListener) {
        StoryFragment fragment = new StoryFragment();
        Bundle args = new Bundle();
        args.putString("story_url", slide.url);
        args.putString("slide_type", slide.type);
        args.putString("slide_background_color", slide.backgroundColor);
        fragment.setArguments(args);
        // When the system recreates the fragment through the empty constructor, this field is null
        // again, and the new StoryVideoView receives null.
        fragment.videoProgressListener = videoProgressListener;
        return fragment;
    }

    public void setDialogListener(StoryDialogListener storyDialogListener) {
        this.dialogListener = storyDialogListener;
    }

    public void setSettings(StorySettings storySettings) {
        this.settings = storySettings;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(
            LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState
    ) {
        // getArguments() is non-null only for fragments built by newInstance, and these keys must
        // match the ones written there.
        String storyUrl = getArguments().getString("story_url");
        String type = getArguments().getString("slide_type");
        String backgroundColor = getArguments().getString("slide_background_color");

        View v = null;

        // Conditionally add the appropriate layout (image/video) depending on
        // whether type is defined and matches
        if (type != null && type.equals("IMAGE")) {
            // Only "IMAGE" gets the image layout. "VIDEO", null and any other type get the video
            // layout, but below only "VIDEO" starts a load, so any other type shows the layout
            // with no media.
            v = inflater.inflate(R.layout.plotline_story_fragment_layout, container, false);
        } else {
            // Adding Video Layout
            v = inflater.inflate(R.layout.plotline_story_video_fragment_layout, container, false);
        }
        // Setting Background Color if valid
        if (ColorManager.isValidColor(backgroundColor)) {
            // isValidColor guards parseColor, which throws IllegalArgumentException on a string it
            // cannot parse.
            v.setBackgroundColor(Color.parseColor(backgroundColor));
        }

        if (type != null && type.equals("IMAGE")) {
            // Initializing with image
            storyImage = v.findViewById(R.id.story_image);
            loaderImage = v.findViewById(R.id.story_loader);

            // Load the Loader
            Glide
                    .with(this)
                    .load(settings.loaderUrl)
                    .override(200, 200)
                    .into(loaderImage);

            // Keep the image hidden until it has loaded
            storyImage.setAlpha(0.0f);

            // Listener on Glide to detect when the image is done loading
            Glide
                    .with(this)
                    .load(storyUrl)
                    .fitCenter()
                    .listener(new RequestListener<Drawable>() {
                        // Returning false lets Glide handle the failure itself; dialogListener is
                        // told, as it is for a failed video.
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // dialogListener is called with no null check, so setDialogListener
                            // must run before the image request can finish.
                            dialogListener.onSlideFailed();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Errors here are only printed. Returning false lets Glide still place
                            // the drawable into storyImage, which fades from alpha 0 to 1 over 300
                            // ms.
                            try {
                                dialogListener.onSlideLoaded();
                                // Hide Loader once loaded
                                loaderImage.setVisibility(View.GONE);
                                storyImage.animate()
                                        .alpha(1f)
                                        .setDuration(300).start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return false;
                        }
                    }).into(storyImage);

        } else if (type != null && type.equals("VIDEO")) {
            // The loader stays visible until onVideoReady hides it.
            loaderImage = v.findViewById(R.id.story_loader);
            mediaContainer = v.findViewById(R.id.media_container);

            // Loader
            Glide
                    .with(this)
                    .load(settings.loaderUrl)
                    .override(200, 200)
                    .into(loaderImage);

            // Create the view for the video
            FrameLayout.LayoutParams videoLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            videoLayoutParams.gravity = Gravity.CENTER;
            // The view is only built here; it is attached after the file is ready.
            videoView = new StoryVideoView(getContext(), null, false, false, videoProgressListener);
            videoView.setLayoutParams(videoLayoutParams);
            try {
                // The task downloads or reuses the cached file off the UI thread, and its
                // onPostExecute then calls onVideoReady or onVideoError on this fragment.
                TaskRunner.execute(new FlowStepPresenter.StoryVideoTask(
                        getContext(),
                        storyUrl,
                        this
                ));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The touch listener is attached for every slide type, whether or not its media loaded.
        v.setOnTouchListener(new TouchListener(this, type));

        return v;
    }

    @Override
    public void onVideoError(Exception e) {
        // Reports the failure to dialogListener, which must be set by now, then logs the message.
        this.dialogListener.onSlideFailed();
        DebugHelper.log(e.getMessage());
    }

    @Override
    public void onVideoReady(String localFilePath, int height, int width) {
        // With a null or empty path the setup is skipped, and the view is still attached and
        // started with no video URI. An exception during setup returns early, so the view is never
        // attached.
        if (localFilePath != null && !localFilePath.isEmpty()) {
            try {
                loaderImage.setVisibility(View.GONE);
                // Height and width come from the file's metadata, already checked by the task
                // against the longer screen side.
                videoView.setHeightVideo(height);
                videoView.setWidthVideo(width);
                videoView.setVideoURI(Uri.fromFile(new File(localFilePath)));
                dialogListener.onSlideLoaded();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        try {
            // The view enters the hierarchy here rather than in onCreateView, so it is added only
            // once its source has been set.
            mediaContainer.addView(videoView);
            videoView.startPlayback();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
