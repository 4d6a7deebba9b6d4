/*
 * Adapts the WebView provider's message listener to the app: each posted message and its reply
 * handler are wrapped in typed objects and passed, with the sender's origin and main-frame flag,
 * to the one AdjustBridgeListener given at construction.
 */
package app.webview;

import android.net.Uri;
import android.webkit.WebView;

import app.webmessage.RawMessage;

import com.obronix.shell.AdjustBridgeListener;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;

/** The web message listener that the WebView provider calls; it hands each message on. */
public final class MessageCallback implements WebMessageListenerBoundaryInterface {
    public final AdjustBridgeListener listener;

    public MessageCallback(AdjustBridgeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPostMessage(WebView view, InvocationHandler message, Uri sourceOrigin,
                              boolean isMainFrame, InvocationHandler replyProxy) {
        listener.handleBridgeMessage(new RawMessage(message), sourceOrigin, isMainFrame,
                new ResponseSender(replyProxy));
    }

    @Override
    public String[] getSupportedFeatures() {
        // An empty array declares no optional listener features to the provider.
        return new String[0];
    }
}
