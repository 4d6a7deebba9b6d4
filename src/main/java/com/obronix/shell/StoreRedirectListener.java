/*
 * Dialog click handler that opens a package's store listing, defaulting to the WebView package,
 * trying a market: link first and then the web store page.
 */
package com.obronix.shell;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public final class StoreRedirectListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String packageName;


    public StoreRedirectListener(MainActivity activity, String packageName) {
        this.activity = activity;
        this.packageName = packageName;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // A null package name falls back to the system WebView package.
        String packageName = this.packageName != null ? this.packageName : "com.google.android.webview";
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException missingStore) {
            Log.w("MarqueeWeb", "no app store for " + packageName);
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException missingBrowser) {
                Log.w("MarqueeWeb", "no browser for store page " + packageName);
            }
        }
    }
}
