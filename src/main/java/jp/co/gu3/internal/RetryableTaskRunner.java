package jp.co.gu3.internal;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task at a fixed period on an executor, and stops it once it has failed more than
 * maxRetryCount times in a row. A later tryToStart starts it again.
 */
public class RetryableTaskRunner {
    private final Runnable task;
    private final int delayMillis;
    private final int periodMillis;
    private final int maxRetryCount;
    private final ScheduledExecutorService executor;
    private ScheduledFuture<?> future;
    private int failureCount;

    public RetryableTaskRunner(Runnable task, int delayMillis, int periodMillis, int maxRetryCount, ScheduledExecutorService executor) {
        this.task = task;
        this.delayMillis = delayMillis;
        this.periodMillis = periodMillis;
        this.maxRetryCount = maxRetryCount;
        this.executor = executor;
    }

    /**
     * Does nothing while the task is already scheduled.
     */
    public synchronized void tryToStart() {
        if (future == null) {
            future = executor.scheduleAtFixedRate(task, delayMillis, periodMillis, TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void reset() {
        if (future != null) {
            future.cancel(false);
            future = null;
        }
        failureCount = 0;
    }

    public synchronized void continueProc() {
        failureCount = 0;
    }

    public synchronized void retryLater() {
        failureCount++;
        if (failureCount > maxRetryCount) {
            reset();
        }
    }
}
