package so.plotline.insights.FlowViews;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import so.plotline.insights.Models.HapticSettings;
import so.plotline.insights.Models.Step;

/**
 * Plays a step's vibration pattern while the step is on screen. Nothing plays when the step's
 * haptic settings are disabled or the device has no vibrator.
 */
public class Haptics {
    public Vibrator vibrator;
    public HapticSettings hapticSettings;

    public Haptics(Context context, Step flowStep) {
        this.hapticSettings = flowStep.hapticSettings;
        // Without a context the vibrator stays null, so vibrate and cancel do nothing.
        if (context != null) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    /**
     * A repeating pattern starts over from its first entry until cancel is called.
     */
    public void vibrate() {
        if (vibrator == null || hapticSettings == null || !hapticSettings.enabled || !vibrator.hasVibrator()) {
            return;
        }

        try {
            // Android's repeat index: 0 loops from the pattern's first entry, and -1 plays it
            // once.
            int repeat = hapticSettings.repeat ? 0 : -1;
            // VibrationEffect exists from API 26; older devices take the long[] pattern directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(hapticSettings.pattern, repeat));
            } else {
                vibrator.vibrate(hapticSettings.pattern, repeat);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancel() {
        if (vibrator == null) {
            return;
        }

        try {
            vibrator.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
