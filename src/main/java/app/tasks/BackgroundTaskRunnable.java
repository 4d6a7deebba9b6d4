/*
 * Runs the executor's doInBackground on whichever thread runs this, then posts a kind-0
 * ScheduledTaskRunnable to handler, so onPostExecute receives the result on the handler's thread.
 */
package app.tasks;

import android.os.Handler;

import com.adjust.sdk.scheduler.AsyncTaskExecutor;

public final class BackgroundTaskRunnable implements Runnable {
   public final AsyncTaskExecutor executor;
   public final Handler handler;
   public final Object[] params;

   public BackgroundTaskRunnable(final AsyncTaskExecutor executor, final Object[] params, final Handler handler) {
      this.executor = executor;
      this.params = params;
      this.handler = handler;
   }

   @Override
   public final void run() {
      final Object result = this.executor.doInBackground(this.params);
      // Passing this as target lets the posted runnable reach executor later.
      this.handler.post(new ScheduledTaskRunnable(this, result, 0));
   }
}
