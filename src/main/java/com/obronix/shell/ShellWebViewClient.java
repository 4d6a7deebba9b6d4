/*
 * WebViewClient that routes navigation between the in-app WebView and external handlers, records
 * visited base URLs in currentUrl, replaces failed main-frame loads with a local retry page, and
 * rebuilds the WebView after renderer crashes. Every path acts through shared MainActivity fields
 * such as webView, container, currentUrl and rendererCrashCount.
 */
package com.obronix.shell;

import android.net.Uri;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class ShellWebViewClient extends WebViewClient {
    public final MainActivity activity;


    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // URLs accepted by adjustCookies are reloaded through activity.loadUrl, and returning true
        // cancels the WebView's own navigation.
        if (activity.adjustCookies.accepts(url)) {
            activity.loadUrl(url);
            return true;
        }
        Uri uri = Uri.parse(url);
        // Base-site URLs stay in the WebView (false); every other URL goes to handleExternalUri
        // and is cancelled.
        if (activity.isBaseUrl(uri))
            return false;
        activity.handleExternalUri(uri);
        return true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // This variant diverts only main-frame GET requests to loadUrl; subframe or POST requests
        // fall through to the base and external checks.
        if (request.isForMainFrame() &&
                "GET".equals(request.getMethod()) &&
                activity.adjustCookies.accepts(request.getUrl().toString())) {
            activity.loadUrl(request.getUrl().toString());
            return true;
        }
        Uri uri = request.getUrl();
        if (activity.isBaseUrl(uri))
            return false;
        activity.handleExternalUri(uri);
        return true;
    }


    @Override
    public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        if (url != null) {
            // Only base-site URLs update currentUrl, which later serves as the crash-recovery
            // target.
            if (activity.isBaseUrl(Uri.parse(url)))
                activity.currentUrl = url;
        }
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request != null && request.isForMainFrame()) {
            String failingUrl = request.getUrl() != null ? request.getUrl().toString() : "";
            CharSequence description = error != null ? error.getDescription() : null;
            Log.e("MarqueeWeb", "main frame error " + failingUrl + " " + description);
            String detail = description == null ? "unknown" : description.toString();
            String title = activity.isChineseLocale() ? "暂时无法打开" : "Can't open Marquee";
            String message = activity.isChineseLocale()
                    ? "请检查网络后重试。若仍无法使用，请切换 Wi\u2011Fi / 移动网络后再打开。"
                    : "Check your network and try again. If it still fails, switch Wi\u2011Fi or mobile data.";
            String retry = activity.isChineseLocale() ? "重试" : "Retry";
            // Base URL as a JavaScript string literal for the retry button.
            String baseUrl = activity.baseUrl;
            // Backslashes are escaped first so the quote escapes added afterwards are not doubled,
            // and raw line breaks are dropped because they cannot appear in a JavaScript string
            // literal; a"b becomes "a\"b". The literal is then HTML-escaped for the onclick
            // attribute.
            String baseUrlLiteral = baseUrl == null ? "\"\""
                    : "\"" + baseUrl.replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\r", "").replace("\n", "") + "\"";
            String html = "<!doctype html><html><body style=\"background:#111;color:#eee;font-family:sans-serif;padding:24px;line-height:1.45\">"
                    + "<h2>Marquee</h2>"
                    + "<p>" + MainActivity.escapeHtml(title) + "</p><p>"
                    + MainActivity.escapeHtml(message) + "</p>"
                    + "<p><button type=\"button\" style=\"font:inherit;padding:12px 18px;border:0;border-radius:10px;"
                    + "background:#ffd83d;color:#171717\" onclick=\"location.replace("
                    + MainActivity.escapeHtml(baseUrlLiteral)
                    + ")\">" + MainActivity.escapeHtml(retry) + "</button></p><!-- " + MainActivity.escapeHtml(detail) + " -->"
                    + "</body></html>";
            // The page is loaded as data with an about:blank base, so only its retry button
            // navigates back to the base URL.
            view.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", null);
        }
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // A crash of a WebView other than the current one is still reported as handled, so the app
        // process is not killed.
        if (view != activity.webView)
            return true;
        activity.removeCustomView();
        WebView oldWebView = activity.webView;
        // webView is cleared before the old view is destroyed; ActivityTask instances bound to the
        // old view then fail their identity check and do not load.
        activity.webView = null;
        if (oldWebView != null) {
            activity.container.removeView(oldWebView);
            oldWebView.destroy();
        }
        // After more than three renderer crashes, fall back to the base URL.
        String retryUrl = ++activity.rendererCrashCount <= 3 ? activity.currentUrl : activity.baseUrl;
        if (retryUrl == null)
            retryUrl = activity.baseUrl;
        activity.currentUrl = retryUrl;
        activity.webView = activity.createWebView();
        activity.container.addView(activity.webView);
        activity.loadUrl(retryUrl);
        return true;
    }

    public ShellWebViewClient(MainActivity activity) {
        this.activity = activity;
    }
}
