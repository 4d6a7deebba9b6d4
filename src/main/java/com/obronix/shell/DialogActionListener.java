/*
 * Dialog click handler whose effect depends on an action code fixed at construction, acting on
 * shared MainActivity state.
 */
package com.obronix.shell;

import android.content.DialogInterface;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;


    public DialogActionListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Code 0 retries adjustCookies.prepare(null), code 1 clears outdatedWebView and reloads
        // the base URL when a WebView exists, and any other code finishes the activity.
        switch (action) {
            case 0:
                activity.adjustCookies.prepare(null);
                break;
            case 1:
                activity.outdatedWebView = false;
                if (activity.webView != null)
                    activity.loadUrl(activity.baseUrl);
                break;
            default:
                activity.finish();
        }
    }
}
