/*
 * Stand-in for the system WebView's support-library glue (stubs/, see the README); the system
 * WebView can't be had under Robolectric. It reports WEB_MESSAGE_LISTENER and makes a provider per
 * WebView that keeps the web message listeners added with their allowed origins. The host side
 * (the launcher, tests) posts a page message from an origin with postMessage, which delivers it
 * only to listeners whose allowed origin matches and gives back the replies.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.chromium.support_lib_boundary.util.Features;

public final class SupportLibReflectionUtil {
    private static final Map<WebView, Map<String, Listener>> providers = new WeakHashMap<>();

    private SupportLibReflectionUtil() {}

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    return new String[] {Features.WEB_MESSAGE_LISTENER};
                case "createWebView":
                    return provider(listeners((WebView) args[0]));
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    private static synchronized Map<String, Listener> listeners(final WebView view) {
        return providers.computeIfAbsent(view, key -> new LinkedHashMap<>());
    }

    private static InvocationHandler provider(final Map<String, Listener> listeners) {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "addWebMessageListener":
                    listeners.put((String) args[0],
                            new Listener((String[]) args[1], (InvocationHandler) args[2]));
                    return null;
                case "removeWebMessageListener":
                    listeners.remove((String) args[0]);
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    /** Host side: a page message from origin, as a main frame sends it; returns the replies. */
    public static List<String> postMessage(final WebView view, final String origin, final String data) {
        final Uri source = Uri.parse(origin);
        final List<String> replies = new ArrayList<>();
        final InvocationHandler message = (proxy, method, args) ->
                "getData".equals(method.getName()) ? data : null;
        final InvocationHandler replyProxy = (proxy, method, args) -> {
            if ("postMessage".equals(method.getName())) replies.add((String) args[0]);
            return null;
        };
        for (final Listener listener : new ArrayList<>(listeners(view).values())) {
            if (!listener.allows(source)) continue;
            BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                            WebMessageListenerBoundaryInterface.class, listener.handler)
                    .onPostMessage(view, message, source, true, replyProxy);
        }
        return replies;
    }

    private static final class Listener {
        final String[] allowedOrigins;
        final InvocationHandler handler;

        Listener(final String[] allowedOrigins, final InvocationHandler handler) {
            this.allowedOrigins = allowedOrigins;
            this.handler = handler;
        }

        boolean allows(final Uri source) {
            for (final String rule : allowedOrigins) {
                final Uri allowed = Uri.parse(rule);
                if (allowed.getScheme() != null
                        && allowed.getScheme().equalsIgnoreCase(source.getScheme())
                        && allowed.getHost() != null
                        && allowed.getHost().equalsIgnoreCase(source.getHost())
                        && port(allowed) == port(source)) return true;
            }
            return false;
        }

        private static int port(final Uri uri) {
            if (uri.getPort() != -1) return uri.getPort();
            return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        }
    }
}
