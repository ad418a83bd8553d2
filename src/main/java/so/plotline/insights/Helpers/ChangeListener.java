package so.plotline.insights.Helpers;

/**
 * Told by {@link ChangeNotifier} when the configuration that views render from has changed.
 */
public interface ChangeListener {
    /**
     * Called on the main thread. An exception thrown here is printed and does not stop other
     * listeners.
     */
    void onChange();
}
