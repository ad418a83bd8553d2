package so.plotline.insights.Listeners;

/**
 * Told the outcome of a push permission prompt started by PlotlinePush.requestPushPermission.
 */
public interface PlotlinePushPermissionListener {
    /**
     * False when the user declines the prompt.
     */
    void onPushPermissionResult(boolean isGranted);
}
