/*
 * Static helpers for a WebView bridge. They wrap handlers in typed proxies, and validate and store
 * PNG images. decodePngDataUrl turns a data URL into raw bytes only after checks on the prefix,
 * the length, the base64 and the signature; such byte arrays are what saveImageToGallery writes
 * under Pictures. The class keeps no state, and the two constants set the limits that the decoder
 * enforces.
 */
package app.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.obronix.shell.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * Static helpers for the WebView bridge: interface proxies, and decoding and saving
 * PNG images.
 */
public abstract class PngUtils {

    /**
     * Standard PNG file signature. Every valid PNG starts with these 8 bytes.
     * It is checked right after decoding so that arbitrary base64 data is
     * rejected.
     */
    static final byte[] PNG_MAGIC = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A};

    /**
     * Max size of the decoded PNG payload in bytes. Before decoding, the
     * base64 body of the data URL is bounded by the encoded length of this
     * many bytes, {@code (MAX_PNG_BYTES + 2) / 3 * 4} characters.
     */
    static final int MAX_PNG_BYTES = 8 * 1024 * 1024;

    /**
     * Creates a proxy implementing {@code iface} backed by {@code handler},
     * or returns null if the handler is null.
     */
    public static <T> T createProxy(Class<T> iface, InvocationHandler handler) {
        // A null handler gives a null proxy, where Proxy.newProxyInstance would throw.
        if (handler == null) return null;
        // The proxy is defined in this class's loader, so iface must be visible from it; cast
        // returns it typed as T.
        return iface.cast(Proxy.newProxyInstance(
                PngUtils.class.getClassLoader(),
                new Class<?>[]{iface},
                handler));
    }

    /**
     * Strict PNG data-URL decoder. Rejects everything except a base64-encoded
     * PNG of at most {@link #MAX_PNG_BYTES} bytes whose decoded bytes start
     * with {@link #PNG_MAGIC}. Returns null on any validation failure (wrong
     * prefix, oversized encoded length, bad base64, too short or oversized
     * decoded length, missing magic).
     */
    public static byte[] decodePngDataUrl(String encoded) {
        // Cheap length pre-checks before we hit any String allocation. The
        // prefix-length constant lets us bound the base64 body in chars
        // without calling substring().
        final String prefix = "data:image/png;base64,";
        final int prefixLen = prefix.length();
        if (encoded == null || !encoded.startsWith(prefix)) {
            return null;
        }
        // encoded.length() includes the prefix too; subtract it.
        if (encoded.length() - prefixLen > (MAX_PNG_BYTES + 2) / 3 * 4) return null;
        final byte[] bytes;
        try {
            // substring drops the prefix so that only the base64 body reaches the decoder.
            bytes = android.util.Base64.decode(encoded.substring(prefixLen), android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;  // Malformed base64 characters.
        }
        // A result shorter than the signature is rejected here, which also keeps the indexed loop
        // below in bounds; the size limit is checked again on the real byte count.
        if (bytes.length < PNG_MAGIC.length || bytes.length > MAX_PNG_BYTES) return null;
        for (int i = 0; i < PNG_MAGIC.length; i++) {
            if (bytes[i] != PNG_MAGIC[i]) return null;
        }
        return bytes;
    }

    /**
     * Saves {@code pngBytes} as a PNG in the app's folder under the user's
     * Pictures directory: through {@link android.provider.MediaStore} on
     * API 29+, otherwise as a file that is then handed to the media scanner.
     *
     * <p>Filename: caller's sanitized hint, or a fixed default if none was
     * given; ".png" is appended when missing.
     *
     * <p>Failures surface as IOException or RuntimeException and are passed
     * to the caller.
     */
    public static void saveImageToGallery(MainActivity activity, byte[] pngBytes,
                                   String filenameHint) throws IOException {
        // Replace every character outside [A-Za-z0-9._-] with an underscore.
        final String basename = filenameHint == null
                ? "" : filenameHint.replaceAll("[^A-Za-z0-9._-]", "_");
        // Example: the hint "my photo!.png" becomes "my_photo_.png". A null or empty hint, or a
        // name starting with a dot such as ".hidden", falls back to the default name.
        final String safeName = basename.isEmpty() || basename.startsWith(".")
                ? "storyreel-image"
                : basename;
        // The extension test ignores case, so "Shot.PNG" is kept as is, while "shot" becomes
        // "shot.png".
        final String finalName = safeName.toLowerCase().endsWith(".png")
                ? safeName
                : safeName + ".png";

        // Keep at most the last 80 characters of the name.
        final String trimmed = finalName.length() > 80
                ? finalName.substring(finalName.length() - 80)
                : finalName;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // API 29+: insert a pending MediaStore row, write the bytes, then
            // clear IS_PENDING.
            final ContentResolver resolver = activity.getContentResolver();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, trimmed);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/StoryReel");
            // IS_PENDING set to 1 keeps the new row hidden from other apps until the bytes are
            // written.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            // A null result means no row was created, so there is nothing to delete before
            // throwing.
            final Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("MediaStore insert returned null");
            // try-with-resources closes the stream before the catch runs, so after a failed write
            // only the row is left to remove.
            try (java.io.OutputStream os = resolver.openOutputStream(uri)) {
                if (os == null) throw new IOException("openOutputStream returned null");
                os.write(pngBytes);
            } catch (IOException | RuntimeException e) {
                // Remove the row inserted above before rethrowing.
                resolver.delete(uri, null, null);
                throw e;
            }
            // values is reused: clearing it makes the update below change only IS_PENDING, which
            // publishes the finished image.
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
        } else {
            // Before API 29: write into the app's folder in the public
            // Pictures directory and let MediaScannerConnection index it.
            // An existing file is not overwritten; a numeric suffix is
            // appended instead.
            final File dir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "StoryReel");
            // isDirectory is tested first, so mkdirs runs only when the folder is missing, and its
            // false result then means creation failed.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("mkdirs failed: " + dir);
            }
            File out = new File(dir, trimmed);
            int n = 1;
            // Example: if "shot.png" exists, the loop tries "shot-1.png", then "shot-2.png", until
            // a free name is found; n grows on each pass, so every pass tests a new name.
            while (out.exists()) {
                // The stem is taken from trimmed on each pass, so a new suffix replaces the
                // previous one and suffixes do not pile up.
                final String stem = trimmed.replaceFirst("\\.png$", "");
                out = new File(dir, stem + "-" + n + ".png");
                n++;
            }
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(pngBytes);
            }
            // With a null callback the scan result is not reported back; the path and MIME type
            // let the scanner index the new file.
            android.media.MediaScannerConnection.scanFile(activity,
                    new String[]{out.getAbsolutePath()},
                    new String[]{"image/png"},
                    null);
        }
    }
}
