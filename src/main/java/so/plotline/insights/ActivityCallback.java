package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Follows the host app's activities: the last resumed one is the SDK's current activity (held
 * weakly). A page-capture user gets the floating capture button on each new activity it resumes.
 */
public class ActivityCallback implements Application.ActivityLifecycleCallbacks {
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    // The study sheet on screen, so it can be dismissed on logout, disable or page change
    private static WeakReference<Dialog> shownStudy = new WeakReference<>(null);

    /**
     * An activity found at init, already resumed before callbacks were registered.
     */
    public void onActivityFound(Activity activity) {
        setCurrentActivity(activity);
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /**
     * The fragments of the current activity's fragment manager (root level); empty for an
     * activity that is not a FragmentActivity.
     */
    public List<Fragment> getCurrentFragments() {
        Activity activity = currentActivity.get();
        if (activity instanceof FragmentActivity) {
            return new ArrayList<>(((FragmentActivity) activity).getSupportFragmentManager().getFragments());
        }
        return new ArrayList<>();
    }

    public static void setShownStudy(Dialog study) {
        shownStudy = new WeakReference<>(study);
    }

    /**
     * Dismisses whatever the SDK shows: the study sheet and the current flow step, and cancels a
     * step still waiting to be shown. Runs on the main thread.
     */
    public static void dismissStudy() {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Dialog study = shownStudy.get();
                if (study != null && study.isShowing()) {
                    study.dismiss();
                }
                shownStudy = new WeakReference<>(null);

                FlowManager flowManager = FlowManager.getInstance();
                if (flowManager.pendingTask != null) {
                    flowManager.pendingTask.cancel(true);
                }
                if (flowManager.flowView != null && flowManager.flowView.isShowing()) {
                    flowManager.flowView.dismiss();
                }
                flowManager.flowView = null;
                Plotline.getInstance().setStudyShown(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void setCurrentActivity(Activity activity) {
        Activity previousActivity = currentActivity.get();
        currentActivity = new WeakReference<>(activity);
        // The capture button follows a page-capture user to each new activity
        if (Plotline.getInstance().getIsTestUser() && previousActivity != activity) {
            FlowManager.attachTestListener(activity);
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        setCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }
}
