package so.plotline.insights.Listeners;

/**
 * Told once when initialization completes (registered with Plotline.registerInitCallback).
 */
public interface InitCallback {
    /**
     * Called after the configuration is applied, before queued attributes and events replay.
     */
    void onSuccess();

    void onFailure(String error);
}
