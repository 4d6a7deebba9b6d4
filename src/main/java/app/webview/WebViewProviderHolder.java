package app.webview;

import android.util.Log;
import android.webkit.WebView;

import app.media.PngUtils;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

/**
 * The WebView provider's support-library factory, made once from its glue. Where the glue can't
 * be loaded, the provider reports no feature.
 */
public final class WebViewProviderHolder {
    public static final WebViewProviderHolder factory = new WebViewProviderHolder();

    public final String[] supportedFeatures;
    private final WebViewProviderFactoryBoundaryInterface boundary;

    private WebViewProviderHolder() {
        WebViewProviderFactoryBoundaryInterface loaded = null;
        try {
            loaded = PngUtils.createProxy(
                    WebViewProviderFactoryBoundaryInterface.class, PngUtils.loadSupportLibHandler());
        } catch (ReflectiveOperationException | RuntimeException error) {
            Log.w("ObroNixWeb", "WebView support library glue unavailable", error);
        }
        boundary = loaded;
        supportedFeatures = loaded == null ? new String[0] : loaded.getSupportedFeatures();
    }

    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        return PngUtils.createProxy(
                WebViewProviderBoundaryInterface.class, boundary.createWebView(webView));
    }
}
