/*
 * Stand-in for the attribution SDK's repeating timer (stubs/, see the README): after start it
 * fires every cycle through the app's TimerFiredRunnable until suspended.
 */
package com.adjust.sdk.scheduler;

import app.tasks.TimerFiredRunnable;

import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class TimerCycle {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Runnable command;
    private final long initialDelay;
    private final long cycleDelay;
    private final String name;
    private ScheduledFuture<?> waitingTask;

    public TimerCycle(final Runnable command, final long initialDelay, final long cycleDelay,
                      final String name) {
        this.command = command;
        this.initialDelay = initialDelay;
        this.cycleDelay = cycleDelay;
        this.name = name;
    }

    public synchronized void start() {
        if (waitingTask != null) return;
        waitingTask = executor.scheduleWithFixedDelay(new TimerFiredRunnable(this, 0),
                initialDelay, cycleDelay, TimeUnit.MILLISECONDS);
    }

    /**
     * A later start waits the full initialDelay again; the SDK's timer instead keeps the time left
     * at suspend and resumes with it.
     */
    public synchronized void suspend() {
        if (waitingTask != null) waitingTask.cancel(false);
        waitingTask = null;
    }

    public static Runnable command(final TimerCycle timer) {
        return timer.command;
    }

    public static Logger logger(final TimerCycle timer) {
        return AdjustFactory.getLogger();
    }

    public static String name(final TimerCycle timer) {
        return timer.name;
    }
}
