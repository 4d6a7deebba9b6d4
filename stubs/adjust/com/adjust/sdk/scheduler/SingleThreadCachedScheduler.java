/*
 * Stand-in for the attribution SDK's scheduler (stubs/, see the README). Tasks run one at a time,
 * in order, on a cached pool, through the app's own ScheduledTaskRunnable; a delayed submit goes
 * through DelayedSubmitRunnable, and each run through LoggingCallable, so a failure is logged.
 */
package com.adjust.sdk.scheduler;

import app.tasks.DelayedSubmitRunnable;
import app.tasks.LoggingCallable;
import app.tasks.ScheduledTaskRunnable;

import com.adjust.sdk.AdjustFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SingleThreadCachedScheduler {
    private final List<Runnable> queue = new ArrayList<>();
    private final ExecutorService executor;
    private boolean isThreadProcessing;
    private volatile boolean isTeardown;

    public SingleThreadCachedScheduler(final String source) {
        executor = Executors.newCachedThreadPool(runnable -> {
            final Thread thread = new Thread(runnable, source);
            thread.setDaemon(true);
            return thread;
        });
    }

    public void submit(final Runnable task) {
        synchronized (queue) {
            if (isTeardown) return;
            if (isThreadProcessing) {
                queue.add(task);
                return;
            }
            isThreadProcessing = true;
        }
        run(new ScheduledTaskRunnable(this, task, 1));
    }

    public void schedule(final Runnable task, final long delay) {
        if (!isTeardown) run(new DelayedSubmitRunnable(this, delay, task));
    }

    public void teardown() {
        synchronized (queue) {
            isTeardown = true;
            queue.clear();
        }
        executor.shutdown();
    }

    private void run(final Runnable runnable) {
        executor.submit(new LoggingCallable(Executors.callable(runnable)));
    }

    /**
     * These static hooks give the app's task runnables the scheduler's state, with the live queue
     * list handed out unguarded; the SDK's scheduler keeps that state private.
     */
    public static boolean isTornDown(final SingleThreadCachedScheduler scheduler) {
        return scheduler.isTeardown;
    }

    public static List<Runnable> queue(final SingleThreadCachedScheduler scheduler) {
        return scheduler.queue;
    }

    public static void endProcessing(final SingleThreadCachedScheduler scheduler) {
        scheduler.isThreadProcessing = false;
    }

    public static void runTask(final SingleThreadCachedScheduler scheduler, final Runnable task) {
        try {
            if (!scheduler.isTeardown) task.run();
        } catch (Throwable throwable) {
            AdjustFactory.getLogger().warn("Execution failed: %s", throwable.getMessage());
        }
    }
}
