package com.obronix.shell;

import android.Manifest;
import android.webkit.WebView;

/**
 * Runnable whose behaviour is chosen by {@link #kind}:
 *  - 0: stores the pending image and requests WRITE_EXTERNAL_STORAGE.
 *  - otherwise: loads {@link #url} in the given WebView if it is still the
 *    activity's current one and the activity is alive.
 */
public final class ActivityTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Object payload;
    public final String url;


    public ActivityTask(MainActivity activity, Object payload,
                        String url, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
        this.url = url;
    }


    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // For kind 0, payload must be a byte[] and url holds the file name. Anything else
                // fails this cast.
                activity.pendingImageBytes = (byte[]) payload;
                activity.pendingImageName = url;
                activity.requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.REQ_SAVE_IMAGE);
                break;
            default:
                // The identity check drops loads queued for a WebView that has since been
                // replaced, for example after a renderer crash.
                if (payload == activity.webView && !activity.isFinishing()
                        && !activity.isDestroyed()) {
                    activity.currentUrl = url;
                    activity.webView.loadUrl(url);
                }
        }
    }
}
