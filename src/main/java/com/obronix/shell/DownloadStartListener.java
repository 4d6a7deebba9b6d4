/*
 * Routes every WebView download request to the activity's external-URI handling instead of
 * downloading inside the WebView.
 */
package com.obronix.shell;

import android.net.Uri;
import android.webkit.DownloadListener;

public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;


    public DownloadStartListener(MainActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition,
                                      String mimeType, long contentLength) {
        // Only the URL is used; user agent, disposition, MIME type and length are ignored.
        activity.handleExternalUri(Uri.parse(url));
    }
}
