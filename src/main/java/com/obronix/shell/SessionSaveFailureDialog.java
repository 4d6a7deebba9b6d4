/*
 * Runnable that logs a rejected native context cookie and, while the activity is alive, shows a
 * non-cancelable dialog in Chinese or English. Retry maps to action 0, which calls
 * adjustCookies.prepare(null); Close maps to action 2, which finishes the activity.
 */
package com.obronix.shell;

import android.app.AlertDialog;
import android.util.Log;

public final class SessionSaveFailureDialog implements Runnable {
    public final MainActivity activity;


    public SessionSaveFailureDialog(MainActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void run() {
        Log.e("MarqueeWeb", "native context cookie rejected; navigation withheld");
        // Skips the dialog for a finishing or destroyed activity, since a dialog cannot attach its
        // window there.
        if (activity.isFinishing() || activity.isDestroyed())
            return;
        new AlertDialog.Builder(activity)
                .setMessage(activity.isChineseLocale() ? "无法保存应用会话，请重试。"
                        : "Unable to save the app session. Please retry.")
                .setPositiveButton(activity.isChineseLocale() ? "重试" : "Retry",
                        new DialogActionListener(activity, 0))
                .setNegativeButton(activity.isChineseLocale() ? "关闭" : "Close",
                        new DialogActionListener(activity, 2))
                .setCancelable(false)
                .show();
    }
}
