/*
 * Runs when a TimerCycle (kind 0) or TimerOnce fires. It logs a verbose "%s fired" line through
 * the logger from b, with c's value as the argument, then runs the Runnable from a.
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
        switch ((this.kind)) {
        case 0: {
            final TimerCycle timerCycle = (TimerCycle)this.timer;
            TimerCycle.b(timerCycle).verbose("%s fired", TimerCycle.c(timerCycle));
            TimerCycle.a(timerCycle).run();
            return;
        }
        default: {
            final TimerOnce timerOnce = (TimerOnce)this.timer;
            TimerOnce.b(timerOnce).verbose("%s fired", TimerOnce.c(timerOnce));
            TimerOnce.a(timerOnce).run();
            // Only the one-shot branch calls d, and only after the task has run.
            TimerOnce.d(timerOnce);
            return;
        }
        }
    }
}
