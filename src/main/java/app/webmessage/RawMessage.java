package app.webmessage;

import app.media.PngUtils;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;

/** A web message from a page, as the WebView provider hands it over. */
public final class RawMessage {
    private final WebMessageBoundaryInterface message;

    public RawMessage(InvocationHandler message) {
        this.message = PngUtils.createProxy(WebMessageBoundaryInterface.class, message);
    }

    public String getData() {
        return message.getData();
    }
}
