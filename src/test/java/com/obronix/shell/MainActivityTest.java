/*
 * Tests MainActivity's loading, navigation and recovery paths under Robolectric. Launch waits on
 * two cookie writes, an old WebView prompts an update, and links and OAuth callbacks are filtered
 * by site. Load errors and renderer crashes recover, fullscreen views and back presses are
 * handled, and lifecycle calls reach the WebView and the SDK. The cookie tests swap in a store
 * whose write callbacks fire only when the test answers them.
 */
package com.obronix.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.adjust.sdk.Adjust;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends ShellTestBase {
    /** A cookie store that answers each write only when the test says so. */
    static final class HeldCookies extends RoboCookieManager {
        /**
         * Pending write callbacks, in call order.
         */
        final List<ValueCallback<Boolean>> answers = new ArrayList<>();

        static HeldCookies install() {
            HeldCookies cookies = new HeldCookies();
            // Replaces the manager that Robolectric's cookie shadow hands out, so the activity's
            // cookie writes land here.
            ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", cookies);
            return cookies;
        }

        @Override
        public void setCookie(String url, String value, ValueCallback<Boolean> callback) {
            // Stores the cookie at once but withholds the callback, so the code under test sees
            // the write as still pending.
            setCookie(url, value);
            answers.add(callback);
        }

        void answer(boolean accepted) {
            // Settles the oldest pending write; with none pending, remove(0) throws
            // IndexOutOfBoundsException.
            answers.remove(0).onReceiveValue(accepted);
        }
    }

    static ShellWebViewClient client(MainActivity activity) {
        return (ShellWebViewClient) shadowOf(activity.webView).getWebViewClient();
    }

    static String started(MainActivity activity) {
        // Pops the next started intent and renders it as action plus data, or null when nothing
        // was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + " " + intent.getDataString();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void launchLoadsTheBaseUrlOnceBothContextCookiesAreWritten() {
        HeldCookies cookies = HeldCookies.install();
        MainActivity activity = start();
        // Nothing loads after the first accepted write. Only the second lets the base URL, with
        // its channel, install id, build and shell parameters, load.
        assertNull(loaded(activity));
        cookies.answer(true);
        assertNull(loaded(activity));
        cookies.answer(true);
        assertEquals(BASE + "/?nq_ch=general&nq_install_id=" + ShellUtils.getInstallId(activity)
                + "&nq_build=1.3.1&nq_shell=1", loaded(activity));
        // A second launch builds the same base URL, so the install id stays the same across
        // activities.
        assertEquals(activity.baseUrl, start().baseUrl);
    }

    @Test
    public void rejectedCookieShowsADialogToRetryOrClose() {
        HeldCookies cookies = HeldCookies.install();
        MainActivity activity = start();
        cookies.answer(true);
        // The first write succeeds and the second is refused; one refusal is enough to hold back
        // the load and show the retry dialog.
        cookies.answer(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to save the app session. Please retry.", shadowOf(dialog).getMessage());
        assertNull(loaded(activity));
        // Retry writes both cookies again, and the page loads once both are accepted.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        cookies.answer(true);
        cookies.answer(true);
        assertEquals(activity.baseUrl, loaded(activity));
        // A later prepare whose write is refused shows the dialog again, and its negative button
        // finishes the activity.
        activity.adjustCookies.prepare(null);
        cookies.answer(false);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void outdatedWebViewAsksForAnUpdate() {
        // A major version of 95 is old enough to hold back the load and show the update dialog.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 Chrome/95.0.4638.74 Mobile");
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();
        assertNull(loaded(activity));
        assertEquals("Update required", shadowOf(activity.updateDialog).getTitle());
        click(activity.updateDialog, DialogInterface.BUTTON_POSITIVE);
        // The positive button first tries the store app through a market link for the WebView
        // package.
        assertEquals("android.intent.action.VIEW market://details?id=com.google.android.webview", started(activity));
        // With no store app, the store's web page; resume shows the dialog again.
        String page = "https://play.google.com/store/apps/details?id=com.google.android.webview";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        // With activity checks on and only a browser resolving the web page, the market link
        // cannot start, so the store's web page opens instead.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        controller.pause().resume();
        assertTrue(activity.updateDialog.isShowing());
        click(activity.updateDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.intent.action.VIEW " + page, started(activity));
        // The negative button skips the update and loads the base URL.
        controller.pause().resume();
        click(activity.updateDialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.baseUrl, loaded(activity));
    }

    @Test
    public void currentOrUnreadableWebViewLoadsNormally() {
        // Version 99, a non-numeric version and a number beyond the int range all load normally,
        // so a version that fails to parse does not block the load.
        for (String agent : new String[] {"Chrome/99.0.1", "Chrome/x", "Chrome/99999999999.0"}) {
            ShadowWebSettings.setDefaultUserAgent(agent);
            MainActivity activity = start();
            assertEquals(activity.baseUrl, loaded(activity));
        }
    }

    @Test
    public void linksStayInsideOnlyOnTheBaseSite() {
        MainActivity activity = start();
        ShellWebViewClient client = client(activity);
        // Base-site links load inside the WebView, and the override returns true.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, BASE + "/page"));
        assertEquals(BASE + "/page", loaded(activity));
        client.shouldOverrideUrlLoading(activity.webView, "https://other.example/x");
        assertEquals("android.intent.action.VIEW https://other.example/x", started(activity));
        // An intent: URL starts nothing.
        client.shouldOverrideUrlLoading(activity.webView, "intent://x");
        assertNull(started(activity));
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("https://cdn.example/f.zip", "", "", "", 1);
        assertEquals("android.intent.action.VIEW https://cdn.example/f.zip", started(activity));
        client.shouldOverrideUrlLoading(activity.webView, "mailto:help@app.example?subject=Hi");
        assertEquals("android.intent.action.SENDTO mailto:help@app.example?subject=Hi", started(activity));
        shadowOf(activity.getApplication()).checkActivities(true);
        // With no email app to take SENDTO, the address without its query is copied, and a toast
        // says so.
        client.shouldOverrideUrlLoading(activity.webView, "mailto:help@app.example?subject=Hi");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("help@app.example", clipboard.getPrimaryClip().getItemAt(0).getText());
        assertEquals("No email app found. Copied: help@app.example", ShadowToast.getTextOfLatestToast());
    }

    static String oauthLink(String callback) {
        // The callback URL is encoded so it travels as one query parameter of the custom-scheme
        // link.
        return "obronix-prod://oauth-callback?callback=" + Uri.encode(callback);
    }

    @Test
    public void oauthCallbackLoadsOnceWhenItMatchesTheRecordedState() {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();
        // A state of short is not recorded, while the 16-character state from the accounts URL is.
        activity.handleExternalUri(Uri.parse("https://oauth.telegram.org/auth?state=short"));
        assertNull(prefs("obronix_shell").getString("oauth_state", null));
        activity.handleExternalUri(Uri.parse("https://accounts.google.com/o?state=0123456789abcdef"));
        String callback = BASE + "/api/auth/callback/google?state=0123456789abcdef";
        // A different state, a different provider segment, an explicit port, a different host and
        // a path without /api each keep the callback from loading.
        for (String wrong : new String[] {callback.replace("=0", "=9"), callback.replace("google", "apple"),
                callback.replace(".example/", ".example:443/"), callback.replace("app.", "evil."),
                callback.replace("/api/auth/", "/auth/")}) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(oauthLink(wrong))));
            assertEquals(activity.baseUrl, loaded(activity));
        }
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(oauthLink(callback))));
        assertEquals(callback, loaded(activity));
        // After one matching callback the state is spent, so the same link a second time leaves
        // the base URL in place.
        activity.loadUrl(activity.baseUrl);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(oauthLink(callback))));
        assertEquals(activity.baseUrl, loaded(activity));
        // Ten minutes after the auth URL was opened, the callback is too late.
        activity.handleExternalUri(Uri.parse("https://accounts.google.com/o?state=0123456789abcdef"));
        // Backdating the start by 600001 ms, one past ten minutes, makes an otherwise matching
        // callback too late.
        prefs("obronix_shell").edit().putLong("oauth_started", System.currentTimeMillis() - 600_001).commit();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(oauthLink(callback))));
        assertEquals(activity.baseUrl, loaded(activity));
    }

    static WebResourceRequest request(boolean mainFrame) {
        // Answers isForMainFrame with the given flag and every other method with the base URL's
        // Uri.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(BASE));
    }

    @Test
    public void mainFrameErrorShowsAPageThatRetriesTheBaseUrl() {
        MainActivity activity = start();
        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -2;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        // An error in a subframe shows no error page.
        client(activity).onReceivedError(activity.webView, request(false), error);
        assertNull(shadowOf(activity.webView).getLastLoadDataWithBaseURL());
        // A base URL with an ampersand and double quotes shows both escaping layers. Quotes are
        // backslash-escaped for the JavaScript string, then the ampersand and quotes become &amp;
        // and &quot; for the attribute.
        activity.baseUrl = BASE + "/?a=1&b=\"x\"";
        client(activity).onReceivedError(activity.webView, request(true), error);
        String html = shadowOf(activity.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("onclick=\"location.replace(&quot;" + BASE + "/?a=1&amp;b=\\&quot;x\\&quot;&quot;)\">Retry</button>"));
    }

    @Test
    public void rendererCrashReloadsInANewWebViewThenFallsBackToTheBaseUrl() {
        MainActivity activity = start();
        // Records /p as the last visited page, so a crash reload has a target.
        client(activity).doUpdateVisitedHistory(activity.webView, BASE + "/p", false);
        WebView old = activity.webView;
        // Crashes one to three reload /p in a fresh WebView, and the fourth falls back to the base
        // URL. Each time the handler returns true and the old view is destroyed.
        for (int crash = 1; crash <= 4; crash++) {
            old = activity.webView;
            assertTrue(client(activity).onRenderProcessGone(old, null));
            assertNotSame(old, activity.webView);
            assertTrue(shadowOf(old).wasDestroyCalled());
            assertEquals(crash <= 3 ? BASE + "/p" : activity.baseUrl, loaded(activity));
        }
        WebView current = activity.webView;
        // A crash report from a view that was already replaced is ignored.
        client(activity).onRenderProcessGone(old, null);
        assertEquals(current, activity.webView);
    }

    @Test
    public void oneFullscreenViewAtATimeAndBackThroughHistory() {
        MainActivity activity = start();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        View first = new View(activity);
        int[] hidden = new int[2];
        // While one custom view is shown, a second is refused at once through its own hide
        // callback, leaving the first beside the WebView.
        chrome.onShowCustomView(first, () -> hidden[0]++);
        chrome.onShowCustomView(new View(activity), () -> hidden[1]++);
        assertEquals(first, activity.container.getChildAt(0));
        assertEquals(2, activity.container.getChildCount());
        assertEquals(1, hidden[1]);
        // Hiding calls the first view's callback and takes the view out of the layout.
        chrome.onHideCustomView();
        assertEquals(1, hidden[0]);
        assertNull(first.getParent());
        shadowOf(activity.webView).setCanGoBack(true);
        // Back moves through WebView history while it can, and finishes the activity when it
        // cannot.
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(activity.webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesTheSdkAndTheWebView() {
        ActivityController<MainActivity> controller = launch(null);
        WebView webView = controller.get().webView;
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        // Destroy detaches the WebView from its parent and clears the activity's field.
        controller.stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertNull(webView.getParent());
        assertNull(controller.get().webView);
        // The SDK recorded its start, a resume and a pause, and no entry for stop or destroy.
        assertEquals(List.of(SdkTest.START, "resume", "pause"), Adjust.record());
    }
}
