/*
 * Runs when a TimerCycle (kind 0) or TimerOnce fires. It logs a verbose "%s fired" line through
 * the timer's logger, with the timer's name as the argument, then runs the timer's command.
 */
package app.tasks;

import com.adjust.sdk.scheduler.TimerCycle;
import com.adjust.sdk.scheduler.TimerOnce;

public final class TimerFiredRunnable implements Runnable {
    // 0: the timer is a TimerCycle; otherwise a TimerOnce
    public final int kind;
    public final Object timer;

    public TimerFiredRunnable(final Object timer, final int kind) {
        this.kind = kind;
        this.timer = timer;
    }

    @Override
    public final void run() {
        switch (this.kind) {
        case 0: {
            final TimerCycle timerCycle = (TimerCycle)this.timer;
            TimerCycle.logger(timerCycle).verbose("%s fired", TimerCycle.name(timerCycle));
            TimerCycle.command(timerCycle).run();
            return;
        }
        default: {
            final TimerOnce timerOnce = (TimerOnce)this.timer;
            TimerOnce.logger(timerOnce).verbose("%s fired", TimerOnce.name(timerOnce));
            TimerOnce.command(timerOnce).run();
            // Only the one-shot branch clears its waiting task, and only after the task has run.
            TimerOnce.clearWaitingTask(timerOnce);
            return;
        }
        }
    }
}
