package so.plotline.insights.FlowViews;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Step;

public class StepAudioPlayer {

    public MediaPlayer player;
    public boolean isPlaying = false;
    public String audioPath;

    /**
     * Audio is prepared only for a non-empty URL on a step whose audio is downloaded (audioPending
     * false) and whose layout tree has no VIDEO node; otherwise audioPath stays null and play()
     * does nothing.
     */
    public StepAudioPlayer(Context context, Step flowStep) {

        if (!flowStep.audioUrl.isEmpty() &&
                !flowStep.audioPending &&
                !hasVideo(flowStep.layout)) {
            audioPath = DimensionUtils.getLocalFilePath(context, flowStep.audioUrl);
            player = new MediaPlayer();
            if (flowStep.audioRepeat) {
                player.setLooping(true);
            }
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Completion triggers stop() so isPlaying resets and play() can start again;
                    // looping players do not complete.
                    stop();
                }
            });
        }
    }

    public void play() {
        if (audioPath == null || audioPath.isEmpty()) {
            return;
        }

        if (isPlaying) {
            return;
        }

        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // setDataSource is valid only on an idle player; stop() calls reset() to return it
            // there before the next play().
            player.setDataSource(this.audioPath);
            // Synchronous prepare blocks the calling thread until the media is ready.
            player.prepare(); // might take long! (for buffering, etc)
            player.start();
            isPlaying = true;
        } catch (IOException e) {
            e.printStackTrace();
            // Back to idle, so the next play() can set the data source again.
            player.reset();
        }
    }

    public void stop() {
        if (isPlaying) {
            player.stop();
            player.reset();
            isPlaying = false;
        }
    }

    public final Boolean hasVideo(Layout stepLayout) {
        if (stepLayout == null) {
            return false;
        }
        if (stepLayout.layoutType.equals("VIDEO")) {
            return true;
        }
        for (Layout child : stepLayout.children) {
            if (hasVideo(child)) return true;
        }
        return false;
    }
}
