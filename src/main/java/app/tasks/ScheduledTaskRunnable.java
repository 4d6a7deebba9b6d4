/*
 * Runnable with two roles, chosen by kind. With kind 0, BackgroundTaskRunnable posts it to a
 * Handler, and it hands the computed value to that runnable's executor. Otherwise it gets a
 * SingleThreadCachedScheduler and a first task: it passes that task to the scheduler's runTask,
 * then keeps taking entries from the scheduler's queue. All three fields are fixed at construction
 * and read once, in run.
 */
package app.tasks;

import com.adjust.sdk.scheduler.SingleThreadCachedScheduler;

import java.util.List;

public final class ScheduledTaskRunnable implements Runnable {
   // 0: deliver a background result to onPostExecute; otherwise run a scheduler's queue
   public final int kind;
   public final Object value;
   public final Object target;

   public ScheduledTaskRunnable(final Object target, final Object value, final int kind) {
      this.kind = kind;
      this.target = target;
      this.value = value;
   }

   @Override
   public final void run() {
      switch (this.kind) {
      case 0:
         // BackgroundTaskRunnable passes itself as target with kind 0, so this cast matches; value
         // is whatever doInBackground returned, possibly null.
         final BackgroundTaskRunnable backgroundTaskRunnable = (BackgroundTaskRunnable)this.target;
         backgroundTaskRunnable.executor.onPostExecute(this.value);
         return;
      default:
         final SingleThreadCachedScheduler singleThreadCachedScheduler = (SingleThreadCachedScheduler)this.target;
         final Runnable runnable = (Runnable)this.value;
         SingleThreadCachedScheduler.runTask(singleThreadCachedScheduler, runnable);
         // Keep taking tasks from the scheduler's queue, under its lock, until it is empty.
         while (true) {
            final List<Runnable> queue = SingleThreadCachedScheduler.queue(singleThreadCachedScheduler);
            final Runnable next;
            // The teardown check, the emptiness test and the get(0)/remove(0) pair all sit in one
            // block locked on the list, so they happen as a single step for any code that locks
            // the same list. runTask is called after the lock is released.
            synchronized (queue) {
               if (SingleThreadCachedScheduler.isTornDown(singleThreadCachedScheduler)) {
                  return;
               }
               if (queue.isEmpty()) {
                  SingleThreadCachedScheduler.endProcessing(singleThreadCachedScheduler);
                  return;
               }
               next = queue.get(0);
               queue.remove(0);
            }
            SingleThreadCachedScheduler.runTask(singleThreadCachedScheduler, next);
         }
      }
   }
}
