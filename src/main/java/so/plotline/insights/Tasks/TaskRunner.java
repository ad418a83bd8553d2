package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Runs the SDK's background work off the calling thread. Tasks (database reads and writes,
 * lookups) run one at a time in the order given, so a value stored by one task is seen by every
 * task given after it. AsyncTasks (downloads) run on their own threads so they never hold up the
 * tasks, and delays wait on a timer thread.
 */
public class TaskRunner {
    /**
     * A single thread is what gives tasks their order. One slow task delays every task after it.
     */
    private static final ExecutorService serialExecutor = Executors.newSingleThreadExecutor(runnable -> newThread(runnable, "plotline-task"));
    /**
     * Grows a thread per concurrent download and reuses idle ones, so downloads never queue behind
     * one another.
     */
    private static final ExecutorService downloadExecutor = Executors.newCachedThreadPool(runnable -> newThread(runnable, "plotline-download"));
    /**
     * Shared by every ScheduledTask. Its thread only waits and posts, so one delay never holds up
     * another.
     */
    public static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> newThread(runnable, "plotline-timer"));

    private static Thread newThread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        // Daemon threads never keep the host process alive.
        thread.setDaemon(true);
        return thread;
    }

    public static void execute(Runnable task) {
        try {
            // If the executor rejects the task, the exception is caught below and the task is
            // dropped.
            serialExecutor.execute(() -> {
                try {
                    task.run();
                } catch (Exception e) {
                    // One failing task must not stop the ones queued after it
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs an AsyncTask's background work on the download threads; its pre- and post-execute
     * steps stay where AsyncTask puts them (the calling thread and the main thread).
     */
    public static void execute(AsyncTask<Void, ?, ?> task) {
        try {
            // executeOnExecutor throws if the task was already started. That is printed, not
            // rethrown.
            task.executeOnExecutor(downloadExecutor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
