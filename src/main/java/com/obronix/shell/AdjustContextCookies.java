/*
 * Mirrors a value from the snapshot supplier into WebView cookies for one HTTPS host, then runs a
 * pending navigation. prepare stores the navigation and starts a write chain: writeLatest expires
 * the identity cookie, onIdentityCookieSet writes or expires the native cookie, and
 * onNativeCookieSet either restarts the chain or finishes. The writing, dirty and closed flags are
 * shared across these callbacks, so only one chain runs at a time and a request made mid-chain is
 * folded into a rerun. A rejected cookie write runs the failure callback instead of the
 * navigation.
 */
package com.obronix.shell;

import android.webkit.CookieManager;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Objects;
import java.util.function.Supplier;

final class AdjustContextCookies {
    private final ShellCallback writer;
    /**
     * Read again after each write to detect changes made while the cookies were being set.
     */
    private final Supplier<String> snapshot;
    private final Runnable failure;
    /**
     * Normalised cookie URL, or null when the bootstrap URL is unusable; null makes prepare finish
     * at once without writing.
     */
    private final String origin;
    /**
     * Kept across a failure, so a later prepare with a null resume still runs it on success.
     */
    private Runnable navigation;
    private boolean writing;
    /**
     * Set when prepare arrives during a write, forcing onNativeCookieSet to start another chain.
     */
    private boolean dirty;
    private boolean closed;

    public AdjustContextCookies(
            final String bootstrapUrl,
            final ShellCallback writer,
            final Supplier<String> snapshot,
            final Runnable failure) {
        final URI bootstrap = URI.create(bootstrapUrl);
        origin = "https".equalsIgnoreCase(bootstrap.getScheme())
                && bootstrap.getHost() != null
                && bootstrap.getRawUserInfo() == null
                && (bootstrap.getPort() == -1 || bootstrap.getPort() == 443)
                ? "https://" + bootstrap.getHost() + "/"
                : null;
        this.writer = writer;
        this.snapshot = snapshot;
        this.failure = failure;
    }

    public void close() {
        closed = true;
        navigation = null;
    }

    public boolean accepts(final String url) {
        try {
            final URI target = URI.create(url);
            // A malformed URL makes URI.create throw IllegalArgumentException, which is caught
            // below and reported as not accepted.
            return origin != null
                    && target.getRawUserInfo() == null
                    && ShellUtils.isSecureOrigin(
                            true,
                            target.getScheme(),
                            target.getHost(),
                            target.getPort(),
                            URI.create(origin).getHost());
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    public void prepare(final Runnable resume) {
        if (closed) return;
        // A null resume keeps any navigation stored earlier instead of clearing it.
        if (resume != null) navigation = resume;
        dirty = true;
        // A chain is already running; the dirty flag makes it write again before completing.
        if (writing) return;
        if (origin == null) {
            complete();
            return;
        }
        writeLatest();
    }

    // Clears the identity cookie first, then stores the current snapshot as the native cookie.
    private void writeLatest() {
        writing = true;
        // Cleared before reading the snapshot, so any prepare after this read sets it again and
        // triggers a rewrite.
        dirty = false;
        final var value = snapshot.get();
        CookieManager.getInstance()
                .setCookie(
                        origin,
                        "dr_adjust_identity=; Path=/; SameSite=Lax; Secure; Max-Age=0",
                        new CookieConsumer(this, value, 0)::accept);
    }

    // Finishes unless the snapshot changed while the cookies were being written.
    void onNativeCookieSet(final String value, final Boolean accepted) {
        if (closed) return;
        // A null result counts as a failure, as does false.
        if (!Boolean.TRUE.equals(accepted)) {
            failed();
        } else if (dirty || !Objects.equals(value, snapshot.get())) {
            writeLatest();
        } else {
            complete();
        }
    }

    void onIdentityCookieSet(final String value, final Boolean accepted) {
        if (closed) return;
        if (!Boolean.TRUE.equals(accepted)) {
            failed();
            return;
        }
        // A null snapshot expires the native cookie; otherwise it lives 86400 seconds, one day.
        final var header = value == null
                ? "dr_adjust_native=; Path=/; SameSite=Lax; Secure; Max-Age=0"
                : "dr_adjust_native=" + encode(value)
                        + "; Path=/; SameSite=Lax; Secure; Max-Age=86400";
        CookieManager.getInstance()
                .setCookie(
                        origin,
                        header,
                        new CookieConsumer(this, value, 1)::accept);
    }

    private void complete() {
        writing = false;
        dirty = false;
        final var next = navigation;
        // Cleared before running, so a prepare made from inside the navigation cannot run the same
        // navigation twice.
        navigation = null;
        if (next != null) next.run();
    }

    private void failed() {
        writing = false;
        dirty = false;
        failure.run();
    }

    private static String encode(final String value) {
        try {
            // URLEncoder uses form encoding, turning spaces into "+"; a literal plus is already
            // "%2B", so this only rewrites spaces, e.g. "a b" becomes "a%20b". UTF-8 is always
            // supported, so the catch cannot run.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException impossible) {
            throw new AssertionError(impossible);
        }
    }
}
