/*
 * WebChromeClient that swallows page console messages and shows fullscreen custom views inside the
 * activity's container, storing the view and its callback on the activity so removeCustomView can
 * undo it.
 */
package com.obronix.shell;

import android.graphics.Color;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

public final class FullscreenChromeClient extends WebChromeClient {
    public final MainActivity activity;


    public FullscreenChromeClient(MainActivity activity) {
        this.activity = activity;
    }


    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) { // suppress console output
        // Returning true marks each message as handled, so the default console logging does not
        // run.
        return true;
    }

    @Override
    public final void onHideCustomView() {
        activity.removeCustomView();
    }

    @Override
    public final void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view is kept; a second request is reported hidden at once, leaving the
        // current one in place.
        if (activity.customView != null)
            callback.onCustomViewHidden();
        else {
            activity.customView = view;
            activity.customViewCallback = callback;
            view.setBackgroundColor(Color.BLACK);
            // The view is added as the container's first child and fills it.
            activity.container.addView(view, 0, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }
}
