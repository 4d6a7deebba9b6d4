/*
 * Stand-in for the attribution SDK's one-shot timer (stubs/, see the README): startIn fires once
 * through the app's TimerFiredRunnable, a new startIn replacing a pending run.
 */
package com.adjust.sdk.scheduler;

import app.tasks.TimerFiredRunnable;

import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Unlike the SDK's one-shot timer, this one cannot be cancelled or torn down; only a later startIn
 * replaces a pending run.
 */
public final class TimerOnce {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Runnable command;
    private final String name;
    private ScheduledFuture<?> waitingTask;

    public TimerOnce(final Runnable command, final String name) {
        this.command = command;
        this.name = name;
    }

    public synchronized void startIn(final long fireIn) {
        if (waitingTask != null) waitingTask.cancel(false);
        waitingTask = executor.schedule(new TimerFiredRunnable(this, 1), fireIn,
                TimeUnit.MILLISECONDS);
    }

    public static Runnable command(final TimerOnce timer) {
        return timer.command;
    }

    public static Logger logger(final TimerOnce timer) {
        return AdjustFactory.getLogger();
    }

    public static String name(final TimerOnce timer) {
        return timer.name;
    }

    public static void clearWaitingTask(final TimerOnce timer) {
        synchronized (timer) {
            timer.waitingTask = null;
        }
    }
}
