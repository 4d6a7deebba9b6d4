/*
 * Checks both ways a page image reaches the gallery: the long-press menu and the ObroNixShell
 * JavaScript interface. It also covers PngUtils decoding, file-name cleaning and the
 * storage-permission round trip. MediaStore writes go through the shadow content resolver, so
 * tests read back the inserted rows and the bytes written to one shared buffer.
 */
package com.obronix.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import app.media.PngUtils;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class ImageSaveTest extends ShellTestBase {
    /**
     * The eight-byte PNG signature plus four more bytes, twelve in all. A seven-byte prefix of it
     * is refused by the decoder.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 13};
    static final String PNG_URL = "data:image/png;base64," + Base64.encodeToString(PNG, Base64.NO_WRAP);

    static ShadowContentResolver resolver(MainActivity activity) {
        return shadowOf(activity.getContentResolver());
    }

    /** Where the pictures' bytes go: the rows that the saves insert are numbered from 1. */
    static ByteArrayOutputStream storage(MainActivity activity) {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Eight rows cover every save one test makes here; the most is six, in the name test.
        // Every row writes into the same buffer.
        for (int row = 1; row <= 8; row++) {
            resolver(activity).registerOutputStreamSupplier(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("" + row).build(), () -> written);
        }
        return written;
    }

    /** The pictures saved so far: name and folder, each published once its bytes are written. */
    static List<String> saved(MainActivity activity) {
        List<String> names = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement insert : resolver(activity).getInsertStatements()) {
            ContentValues values = insert.getContentValues();
            // Folder and name are joined with a slash, so an entry reads like
            // Pictures/StoryReel/a.png.
            names.add(values.getAsString(MediaStore.Images.Media.RELATIVE_PATH) + "/"
                    + values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        }
        return names;
    }

    /** The long-press menu over an image with the given URL. */
    static ContextMenuBuilder menu(MainActivity activity, String image) {
        // Sets the hit test so the menu code sees an image at this URL, then lets the activity
        // fill a fresh menu.
        shadowOf(activity.webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, activity.webView, null);
        return menu;
    }

    @Test
    @Config(qualifiers = "zh")
    public void longPressOffersToSaveAPngOnTheBaseSite() {
        MainActivity activity = start();
        ByteArrayOutputStream written = storage(activity);
        ContextMenuBuilder menu = menu(activity, PNG_URL);
        // Under the zh qualifier, the menu title and the toast come from the Chinese resources.
        assertEquals("保存图片到相册", menu.getItem(0).getTitle());
        activity.onContextItemSelected(menu.getItem(0));
        // A menu save is named obronix-image.png, not the storyreel-image.png that
        // saveImageToGallery uses below for a missing or hidden hint.
        assertEquals(List.of("Pictures/StoryReel/obronix-image.png"), saved(activity));
        assertArrayEquals(PNG, written.toByteArray());
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        for (String image : new String[] {"data:image/jpeg;base64,AAAA", PNG_URL}) {
            // The JPEG is tried on the base site and the PNG off it, and neither gets a menu item,
            // so both the type and the site must match. The == check works because PNG_URL is the
            // same constant object each time.
            activity.currentUrl = image == PNG_URL ? "https://other.example/" : activity.baseUrl;
            assertEquals(0, menu(activity, image).size());
        }
    }

    @Test
    public void pageSaveIsDeniedOffTheBaseSiteOrTooSoonAndChecksTheImage() {
        MainActivity activity = start();
        storage(activity);
        ImageSaveBridge bridge = (ImageSaveBridge) shadowOf(activity.webView).getJavascriptInterface("ObroNixShell");
        activity.currentUrl = "https://other.example/";
        // Off the base site, even a valid PNG is denied.
        assertEquals("denied", bridge.saveImage(PNG_URL, "a.png"));
        activity.currentUrl = activity.baseUrl;
        assertEquals("invalid", bridge.saveImage("data:image/png;base64,AAAA", "a.png"));
        // A valid save right after the invalid one is still denied, so an earlier call in this
        // test started the wait. Backdating the last save time by 1500 ms lets the next one
        // through.
        assertEquals("denied", bridge.saveImage(PNG_URL, "a.png"));
        activity.lastImageSaveTime.set(System.currentTimeMillis() - 1500);
        assertEquals("ok", bridge.saveImage(PNG_URL, "a.png"));
        assertEquals(List.of("Pictures/StoryReel/a.png"), saved(activity));
    }

    @Test
    public void decoderTakesOnlyABoundedBase64Png() {
        // Only a base64 data URL of type image/png whose bytes start with the PNG signature
        // decodes. Null, another type, bad base64, a seven-byte body, GIF bytes under a PNG type
        // and a body grown by over eleven million characters all give null.
        assertArrayEquals(PNG, PngUtils.decodePngDataUrl(PNG_URL));
        byte[] gif = Arrays.copyOf("GIF89a-image".getBytes(), 12);
        for (String bad : new String[] {null, PNG_URL.replace("png", "gif"), "data:image/png;base64,@@@",
                "data:image/png;base64," + Base64.encodeToString(Arrays.copyOf(PNG, 7), Base64.NO_WRAP),
                "data:image/png;base64," + Base64.encodeToString(gif, Base64.NO_WRAP),
                PNG_URL + "A".repeat(11187480)}) {
            assertNull(PngUtils.decodePngDataUrl(bad));
        }
    }

    @Test
    public void savedFileNamesAreSanitized() throws Exception {
        MainActivity activity = start();
        storage(activity);
        // Traced results: the space and the ! become underscores, a name starting with a dot and
        // null fall back to storyreel-image.png, an upper-case .PNG is kept, a bare name gains
        // .png, and 90 characters are cut to 76 before .png is added.
        String[] hints = {"my photo!.png", ".hidden", null, "Shot.PNG", "shot", "x".repeat(90)};
        for (String hint : hints) PngUtils.saveImageToGallery(activity, PNG, hint);
        assertEquals(List.of("my_photo_.png", "storyreel-image.png", "storyreel-image.png", "Shot.PNG",
                "shot.png", "x".repeat(76) + ".png"), saved(activity).stream()
                .map(name -> name.substring("Pictures/StoryReel/".length())).collect(Collectors.toList()));
    }

    @Test
    public void permissionResultSavesThePendingImageOnceAndTellsThePage() {
        MainActivity activity = start();
        storage(activity);
        // Running the task asks for write permission under request code 41, and the save waits for
        // the answer.
        new ActivityTask(activity, PNG, "p.png", 0).run();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(41, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // A grant saves the pending image and tells the page through an obronix:image-saved event
        // with ok true.
        activity.onRequestPermissionsResult(41, request.requestedPermissions, granted);
        assertEquals(List.of("Pictures/StoryReel/p.png"), saved(activity));
        assertEquals(event(true, "ok"), shadowOf(activity.webView).getLastEvaluatedJavascript());
        new ActivityTask(activity, PNG, "p.png", 0).run();
        activity.onRequestPermissionsResult(41, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(event(false, "permission"), shadowOf(activity.webView).getLastEvaluatedJavascript());
        // A grant that arrives after the denial saves nothing and sends no new event, so the
        // denial dropped the pending image.
        activity.onRequestPermissionsResult(41, request.requestedPermissions, granted);
        assertEquals(event(false, "permission"), shadowOf(activity.webView).getLastEvaluatedJavascript());
        assertEquals(1, saved(activity).size());
    }

    /**
     * Builds the exact script the activity evaluates: a CustomEvent whose detail JSON carries ok
     * and reason.
     */
    static String event(boolean ok, String reason) {
        return "window.dispatchEvent(new CustomEvent('obronix:image-saved',{detail:{\"ok\":" + ok
                + ",\"reason\":\"" + reason + "\"}}))";
    }
}
