package so.plotline.insights.Helpers;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds weak references to views that render from the SDK configuration and tells them, on the
 * main thread, when that configuration changes. Listeners that have been collected are dropped.
 */
public class ChangeNotifier {
    private static ChangeNotifier instance;
    /**
     * Weak references: registering does not keep a view alive.
     */
    private final List<WeakReference<ChangeListener>> listeners = new ArrayList<>();

    public static synchronized ChangeNotifier getInstance() {
        if (instance == null) {
            instance = new ChangeNotifier();
        }
        return instance;
    }

    /**
     * The same listener added twice is told twice.
     */
    public synchronized void addListener(WeakReference<ChangeListener> listener) {
        listeners.add(listener);
    }

    /**
     * Tells every live listener that the configuration changed.
     */
    public void notifyChanged() {
        // Live listeners are gathered under the lock and called outside it, so a listener can add
        // listeners during onChange. Strong references hold them until the posted task runs.
        final List<ChangeListener> live = new ArrayList<>();
        synchronized (this) {
            List<WeakReference<ChangeListener>> cleared = new ArrayList<>();
            for (WeakReference<ChangeListener> reference : listeners) {
                ChangeListener listener = reference.get();
                if (listener == null) {
                    cleared.add(reference);
                } else {
                    live.add(listener);
                }
            }
            listeners.removeAll(cleared);
        }
        // Always posted, even from the main thread, so listeners run after notifyChanged returns,
        // never during it.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (ChangeListener listener : live) {
                try {
                    listener.onChange();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
