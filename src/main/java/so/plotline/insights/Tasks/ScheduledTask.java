package so.plotline.insights.Tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A cancellable delayed action. Run it through the {@link TaskRunner}: the delay is waited out on
 * the runner's timer and the action then runs on the main thread, unless it was cancelled before
 * it started.
 */
public class ScheduledTask implements Runnable {
    private final Runnable action;
    private final long delayMillis;
    private volatile boolean cancelled = false;
    private volatile ScheduledFuture<?> waiting = null;

    public ScheduledTask(Runnable action, long delayMillis) {
        this.action = action;
        this.delayMillis = delayMillis;
    }

    @Override
    public void run() {
        // A task cancelled before it runs never reaches the timer.
        if (cancelled) {
            return;
        }
        // The timer only waits and then posts to the main thread. A negative delay is treated as
        // 0.
        waiting = TaskRunner.timer.schedule(() -> new Handler(Looper.getMainLooper()).post(() -> {
            // Checked again because cancel may come after the timer fires but before the main
            // thread runs the post.
            if (cancelled) {
                return;
            }
            try {
                action.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }), Math.max(delayMillis, 0), TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the action from running if it has not started yet.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        // The flag is set first, so cancelling before run has stored waiting still stops the
        // action on the main thread.
        cancelled = true;
        ScheduledFuture<?> future = waiting;
        if (future != null) {
            future.cancel(mayInterruptIfRunning);
        }
    }
}
