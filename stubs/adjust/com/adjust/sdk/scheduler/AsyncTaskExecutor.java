/*
 * Stand-in for the attribution SDK's background task (stubs/, see the README): execute runs
 * doInBackground on a thread of its own through the app's BackgroundTaskRunnable, which hands
 * the result to onPostExecute on the main looper.
 */
package com.adjust.sdk.scheduler;

import android.os.Handler;
import android.os.Looper;

import app.tasks.BackgroundTaskRunnable;

public abstract class AsyncTaskExecutor<Params, Result> {
    public abstract Result doInBackground(Params[] params);

    public void onPostExecute(final Result result) {}

    @SafeVarargs
    public final void execute(final Params... params) {
        new Thread(new BackgroundTaskRunnable(this, params,
                new Handler(Looper.getMainLooper()))).start();
    }
}
