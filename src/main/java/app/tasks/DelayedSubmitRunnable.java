/*
 * Blocks its own thread for delay milliseconds, then submits task to the scheduler, which delays a
 * submit without a timer.
 */
package app.tasks;

import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.scheduler.SingleThreadCachedScheduler;

public final class DelayedSubmitRunnable implements Runnable {
   public final long delay;
   public final SingleThreadCachedScheduler scheduler;
   public final Runnable task;

   public DelayedSubmitRunnable(final SingleThreadCachedScheduler scheduler, final long delay, final Runnable task) {
      this.scheduler = scheduler;
      this.delay = delay;
      this.task = task;
   }

   @Override
   public final void run() {
      try {
         Thread.sleep(this.delay);
      }
      catch (InterruptedException ex) {
         // An interrupt only cuts the wait short and is logged; the task is still submitted below.
         AdjustFactory.getLogger().warn("Sleep delay exception: %s", new Object[] { ex.getMessage() });
      }
      this.scheduler.submit(this.task);
   }
}
