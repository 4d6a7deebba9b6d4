/*
 * Exposes an image-save method to page JavaScript, returning "denied" off the base URL or when
 * throttled, "invalid" when the PNG data URL fails to decode, and otherwise the activity's own
 * saveImage result.
 */
package com.obronix.shell;

import android.webkit.JavascriptInterface;

import app.media.PngUtils;

public final class ImageSaveBridge {
    public final MainActivity activity;


    public ImageSaveBridge(MainActivity activity) {
        this.activity = activity;
    }


    @JavascriptInterface
    public String saveImage(String dataUrl, String fileName) {
        if (!activity.isCurrentUrlBase())
            return "denied";
        // At most one save per 1.5 seconds.
        long now = System.currentTimeMillis();
        long last = activity.lastImageSaveTime.get();
        if (now - last < 1500)
            return "denied";
        // Two calls that read the same last timestamp cannot both pass: only one compareAndSet
        // succeeds, and the other returns "denied".
        if (!activity.lastImageSaveTime.compareAndSet(last, now))
            return "denied";
        byte[] bytes = PngUtils.decodePngDataUrl(dataUrl);
        if (bytes == null)
            return "invalid";
        activity.savingImage = false;
        return activity.saveImage(bytes, fileName);
    }
}
