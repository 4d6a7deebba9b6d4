package com.obronix.shell;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.webkit.internal.ApiFeature;
import androidx.webkit.internal.WebViewFeatureInternal;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

public abstract class ShellUtils {

    /**
     * True only for https with a case-insensitive host match and the default port (-1) or 443. For
     * example, port 8443 returns false.
     */
    public static boolean isSecureOrigin(boolean https, String scheme, String host, int port,
                                         String baseHost) {
        return https && "https".equalsIgnoreCase(scheme) && host != null
                && host.equalsIgnoreCase(baseHost) && (port == -1 || port == 443);
    }

    /**
     * Returns the channel stamped into the APK signing block, caching it in
     * preferences; falls back to the cached value, then to "general".
     */
    public static synchronized String getStampedChannel(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("obronix_shell", Context.MODE_PRIVATE);
        String apkChannel = null;
        String sourceDir = context.getApplicationInfo().sourceDir;
        if (sourceDir != null) {
            // Any IOException or RuntimeException while reading counts as no stamped channel.
            try (RandomAccessFile file = new RandomAccessFile(new File(sourceDir), "r")) {
                apkChannel = ApkChannelReader.readChannel(file);
            } catch (IOException | RuntimeException ignored) {
            }
        }
        String channel;
        if (apkChannel != null) {
            channel = apkChannel;
            // Preferences are written only when the value changes. commit writes synchronously
            // while the lock is held.
            if (!channel.equals(prefs.getString("stamped_channel", null)))
                prefs.edit().putString("stamped_channel", channel).commit();
        } else
            channel = prefs.getString("stamped_channel", null);
        return channel == null ? "general" : channel;
    }

    /**
     * The UUID is generated once and persisted. Holding the lock stops two threads from creating
     * different ids.
     */
    public static synchronized String getInstallId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("obronix_shell", Context.MODE_PRIVATE);
        String installId = prefs.getString("install_id", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            prefs.edit().putString("install_id", installId).commit();
        }
        return installId;
    }

    /**
     * Whether any registered feature with the given name is supported;
     * throws when no feature has that name.
     */
    public static boolean isFeatureEnabled(String flagId) {
        // Loads the feature table so its entries are registered.
        ApiFeature.NoFramework feature = WebViewFeatureInternal.WEB_MESSAGE_LISTENER;
        // Entries with the same name are allowed. The first one that the framework or the WebView
        // provider supports ends the search.
        Collection<ApiFeature> collection = Collections.unmodifiableSet(ApiFeature.values());
        boolean found = false;
        boolean on = false;
        for (ApiFeature candidate : collection) {
            if (candidate.getPublicFeatureName().equals(flagId)) {
                found = true;
                if (candidate.isSupportedByFramework() || candidate.isSupportedByWebView()) {
                    on = true;
                    break;
                }
            }
        }
        // A name with no entry at all is an error, not false.
        if (!found)
            throw new RuntimeException("Unknown feature " + flagId);
        return on;
    }
}
