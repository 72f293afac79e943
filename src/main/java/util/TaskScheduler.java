/*
 * Runs a task on a shared pool of daemon threads and waits a bounded time for its result.
 */
package util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TaskScheduler {
    /**
     * A cached pool creates threads on demand and reuses idle ones, and daemon threads do not keep
     * the JVM alive.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "TaskScheduler");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Runs the task on a pooled daemon thread and waits at most ms for its result. On timeout the
     * task is cancelled and TimeoutException is thrown; an exception of the task comes wrapped in
     * ExecutionException.
     */
    public static <T> T runWithTimeout(long ms, Callable<T> task) throws InterruptedException, ExecutionException, TimeoutException {
        Future<T> future = POOL.submit(task);
        try {
            return future.get(ms, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the running thread, so a task that responds to interruption
            // stops, while one that ignores it keeps running.
            future.cancel(true);
            throw e;
        }
    }
}
