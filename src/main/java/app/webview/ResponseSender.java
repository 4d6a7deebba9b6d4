/*
 * Builds a typed proxy over the provider's reply handler once, at construction, so each send posts
 * one string back through it.
 */
package app.webview;

import app.media.PngUtils;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

/** Posts replies to the page that sent a web message. */
public final class ResponseSender {
    private final JsReplyProxyBoundaryInterface replyProxy;

    public ResponseSender(InvocationHandler replyProxy) {
        this.replyProxy = PngUtils.createProxy(JsReplyProxyBoundaryInterface.class, replyProxy);
    }

    public void send(String message) {
        replyProxy.postMessage(message);
    }
}
