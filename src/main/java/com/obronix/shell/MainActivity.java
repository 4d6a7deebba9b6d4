/*
 * Hosts one full-screen WebView for a fixed HTTPS base site and connects it to the Adjust bridge,
 * OAuth return links, image saving and external links. onCreate builds the tagged base URL and
 * creates the WebView. It reads the Chrome major version from the user agent, then either loads
 * the site through loadUrl or shows a blocking update dialog. Before leaving for a sign-in host,
 * handleExternalUri records an OAuth state, and handleOAuthCallback accepts the return only if
 * that state matches within ten minutes. Image saves may wait on a permission request, keeping
 * their bytes in the pending fields until the result arrives.
 */
package com.obronix.shell;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.media.PngUtils;
import app.media.ReflectiveInvocationHandler;

import app.webview.MessageCallback;

import androidx.webkit.internal.WebViewFeatureInternal;
import androidx.webkit.internal.WebViewGlueCommunicator;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Private preferences file that holds the OAuth state, its start time and any pending Adjust
   * deeplink.
   */
  private static final String SHELL_PREFERENCES = "obronix_shell";

  public FrameLayout container;
  public String baseUrl;
  /**
   * Set in onCreate before createWebView, which builds the bridge's allowed origin from it; every
   * origin and host check compares against it case-insensitively.
   */
  public String baseHost;
  public WebView webView;
  public View customView;
  public WebChromeClient.CustomViewCallback customViewCallback;
  /**
   * True when the parsed Chrome major is between 1 and 98; while it is set, onResume shows the
   * dialog again.
   */
  public boolean outdatedWebView;
  public AlertDialog updateDialog;

  /**
   * Starts as baseUrl, and isCurrentUrlBase reads it to gate bridge messages and the image menu.
   */
  public volatile String currentUrl;
  public AdjustContextCookies adjustCookies;
  /**
   * Set to true only when createWebView registered the ObroNixAdjust listener.
   */
  public boolean hasMessageListener;
  public int rendererCrashCount;

  /**
   * Request code that onRequestPermissionsResult matches before using the pending image.
   */
  static final int REQ_SAVE_IMAGE = 41;
  /**
   * Holds the image bytes and name while a permission request is open; both are cleared when the
   * result arrives.
   */
  public byte[] pendingImageBytes;
  public String pendingImageName;
  /**
   * Set when the menu is built and cleared when its item is picked, so each data URL is used at
   * most once.
   */
  public String contextImageData;
  /**
   * Marks a save that started from the context menu, whose result is shown as a toast instead of
   * being sent to the page.
   */
  public boolean savingImage;
  /**
   * Together with requestCount, this is the per-second window that AdjustBridgeListener reads and
   * resets.
   */
  public long rateWindowSecond;
  public int requestCount;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Result unused; only opens the preferences file.
    getSharedPreferences("adjust_offline_mock_v1", MODE_PRIVATE);
    // The base must have a host and the https scheme; otherwise onCreate throws before any UI is
    // built.
    Uri startupUri = Uri.parse("https://app.example/");
    baseHost = startupUri.getHost();
    if (baseHost == null || !"https".equalsIgnoreCase(startupUri.getScheme())) { throw new IllegalStateException("BASE_URL must use HTTPS"); }
    WebView.setWebContentsDebuggingEnabled(false);
    adjustCookies = new AdjustContextCookies("https://app.example/", new NoOpShellListener(), new SessionContextSupplier(this), new SessionSaveFailureDialog(this));

    String installId = ShellUtils.getInstallId(this);
    Uri.Builder startupBuilder = startupUri.buildUpon()
        .appendQueryParameter("nq_ch", ShellUtils.getStampedChannel(this))
        .appendQueryParameter("nq_install_id", installId);
    baseUrl = startupBuilder
        .appendQueryParameter("nq_build", "1.3.1")
        .appendQueryParameter("nq_shell", "1").build().toString();
    // Seeded with the base URL so isCurrentUrlBase passes from the start.
    currentUrl = baseUrl;

    container = new FrameLayout(this);
    container.setBackgroundColor(Color.BLACK);
    setContentView(container);

    // Has to run after baseHost is set, because the bridge's allowed origin is built from it.
    webView = createWebView();
    container.addView(webView);

    // Stays 0 when the user agent can't be read or doesn't match; 0 counts as unknown and the site
    // loads. If group 1 captures 98 the dialog appears, and 99 or higher loads.
    int chromeMajor = 0;
    String userAgent = null;
    try { userAgent = WebSettings.getDefaultUserAgent(this); }
    catch (RuntimeException ignored) { }
    if (userAgent != null) {
      Matcher matcher = ChromeVersionPatterns.CHROME_VERSION.matcher(userAgent);
      if (matcher.find()) {
        try { chromeMajor = Integer.parseInt(matcher.group(1)); }
        catch (NumberFormatException ignored) { }
      }
    }
    if (chromeMajor > 0 && chromeMajor < 99) {
      Log.w("ObroNixWeb", "outdated system WebView: Chrome " + chromeMajor);
      outdatedWebView = true;
      showOutdatedWebViewDialog(chromeMajor);
    } else {
      loadUrl(baseUrl);
    }
    // Handles a launch intent that carries an OAuth or Adjust link.
    handleOAuthCallback(getIntent());
    handleAdjustDeeplink(getIntent());
  }

  @Override
  public void onResume() {
    super.onResume();
    // The SDK resumes before the WebView timers restart.
    AdjustNative.onResume();
    if (webView != null) {
      webView.resumeTimers();
      webView.onResume();
    }
    // Until "Open anyway" clears the flag, the dialog comes back on every resume;
    // showOutdatedWebViewDialog returns early if one is already showing.
    if (outdatedWebView) {
      String userAgent = null;
      try { userAgent = WebSettings.getDefaultUserAgent(this); }
      catch (RuntimeException ignored) { }
      int chromeMajor = 0;
      if (userAgent != null) {
        Matcher matcher = ChromeVersionPatterns.CHROME_VERSION.matcher(userAgent);
        if (matcher.find()) {
          try { chromeMajor = Integer.parseInt(matcher.group(1)); }
          catch (NumberFormatException ignored) { }
        }
      }
      // chromeMajor may be 0 here if the user agent can't be read, and the dialog then shows that
      // value.
      showOutdatedWebViewDialog(chromeMajor);
    }
  }

  @Override
  public void onPause() {
    if (webView != null) {
      webView.onPause();
      webView.pauseTimers();
    }
    // Writes cookies to storage before the app goes to the background.
    CookieManager.getInstance().flush();
    AdjustNative.onPause();
    super.onPause();
  }

  @Override
  public void onBackPressed() {
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
      return;
    }
    super.onBackPressed();
  }

  /**
   * Clears both the view and its callback, so onCustomViewHidden fires once and a second call does
   * nothing.
   */
  public void removeCustomView() {
    if (customView == null) return;
    container.removeView(customView);
    customView = null;
    if (customViewCallback != null) {
      customViewCallback.onCustomViewHidden();
      customViewCallback = null;
    }
  }

  @Override
  public void onDestroy() {
    // Tears down in order: the fullscreen view, the cookie helper, the dialog, then the WebView,
    // which is stopped, detached from the container and destroyed.
    removeCustomView();
    if (adjustCookies != null) adjustCookies.close();
    if (updateDialog != null) { updateDialog.dismiss(); updateDialog = null; }
    if (webView != null) {
      webView.stopLoading();
      container.removeView(webView);
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getIntent return this intent from now on.
    setIntent(intent);
    handleOAuthCallback(intent);
    handleAdjustDeeplink(intent);
    // Unlike onCreate, each new intent also calls adjustCookies.prepare(null).
    adjustCookies.prepare(null);
  }

  public void handleOAuthCallback(Intent intent) {
    Uri data = intent == null ? null : intent.getData();
    if (data == null || !"obronix-prod".equals(data.getScheme()) || !"oauth-callback".equals(data.getHost())) return;
    String callback = data.getQueryParameter("callback");
    if (callback == null || callback.length() > 8192) return;
    Uri callbackUri = Uri.parse(callback);
    // Both ports are -1 when none is written, so a callback that spells out :443 fails this check
    // against a base with no port.
    if (callbackUri.getPort() != Uri.parse("https://app.example/").getPort()) return;
    String path = callbackUri.getPath();
    SharedPreferences preferences = getSharedPreferences(SHELL_PREFERENCES, MODE_PRIVATE);
    String expectedState = preferences.getString("oauth_state", null);
    long started = preferences.getLong("oauth_started", 0);
    long age = System.currentTimeMillis() - started;
    if (!"https".equalsIgnoreCase(callbackUri.getScheme()) || baseHost == null || !baseHost.equalsIgnoreCase(callbackUri.getHost()) || path == null || !path.matches("/api/auth/(callback|oauth2/callback)/(google|telegram)")) return;
    // The state must equal the stored one, and the age must be 0 to 600000 ms: a start at 1000 and
    // a check at 601001 give 600001, which is rejected.
    if (expectedState == null || !expectedState.equals(callbackUri.getQueryParameter("state")) || age < 0 || age > 600000L) return;
    // The state is removed before the load, so a replayed callback fails the state check.
    preferences.edit().remove("oauth_state").remove("oauth_started").apply();
    CookieManager.getInstance().flush();
    loadUrl(callback);
  }

  public void handleAdjustDeeplink(Intent intent) {
    Uri data = intent == null ? null : intent.getData();
    if (data == null) return;
    if (!"obronix-prod".equals(data.getScheme()) || !"adjust".equals(data.getHost())) return;
    String value = data.getQueryParameter("adjust_deeplink");
    if (value == null || value.length() > 2048) return;
    Uri deeplink = Uri.parse(value);
    if (deeplink.getScheme() == null) return;
    String normalized = deeplink.toString();
    if (!AdjustNative.initialized()) {
      // Until the SDK is initialized the link is saved, overwriting any earlier pending one, and
      // it waits for deliverPendingDeeplink.
      getSharedPreferences(SHELL_PREFERENCES, MODE_PRIVATE).edit().putString("pending_adjust_deeplink", normalized).apply();
      return;
    }
    AdjustNative.deeplink(this, deeplink);
  }

  public void deliverPendingDeeplink() {
    SharedPreferences preferences = getSharedPreferences(SHELL_PREFERENCES, MODE_PRIVATE);
    String pending = preferences.getString("pending_adjust_deeplink", null);
    if (pending == null) return;
    // The entry is removed before dispatch, so each stored link is delivered at most once.
    preferences.edit().remove("pending_adjust_deeplink").apply();
    AdjustNative.deeplink(this, Uri.parse(pending));
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (!(v instanceof WebView)) return;
    WebView.HitTestResult result = ((WebView) v).getHitTestResult();
    int type = result.getType();
    // The item is offered only for image hits whose URL is a PNG data URL, and only while the
    // current page is the base site.
    if (type != WebView.HitTestResult.IMAGE_TYPE && type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) return;
    String extra = result.getExtra();
    if (extra == null || !extra.startsWith("data:image/png;base64,")) return;
    if (!isCurrentUrlBase()) return;
    contextImageData = extra;
    // Item id 1 is the id that onContextItemSelected matches.
    menu.add(0, 1, 0, isChineseLocale() ? "保存图片到相册" : "Save image to Photos");
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    if (item.getItemId() != 1) return super.onContextItemSelected(item);
    String data = contextImageData;
    contextImageData = null;
    // If decoding returns null nothing is saved, but the selection still counts as handled.
    byte[] bytes = PngUtils.decodePngDataUrl(data);
    if (bytes != null) {
      savingImage = true;
      String result = saveImage(bytes, "obronix-image.png");
      // "pending" means a permission request is under way; savingImage stays true so the result
      // handler shows the toast.
      if (!"pending".equals(result)) { savingImage = false; showSaveResultToast("ok".equals(result)); }
    }
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode != REQ_SAVE_IMAGE) return;
    byte[] bytes = pendingImageBytes;
    String name = pendingImageName;
    pendingImageBytes = null;
    pendingImageName = null;
    // The pending fields are cleared first; with no bytes waiting there is nothing to report.
    if (bytes == null) return;
    // A denial or an empty result array gives the reason "permission".
    String result = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ? saveImage(bytes, name) : "permission";
    // Menu saves get a toast. Other saves are reported to the page as a obronix:image-saved
    // event with detail {ok, reason}.
    if (savingImage) { savingImage = false; showSaveResultToast("ok".equals(result)); }
    else {
      boolean ok = "ok".equals(result);
      if (webView != null) {
        try {
          JSONObject detail = new JSONObject()
              .put("ok", ok)
              .put("reason", result);
          // The detail is inlined through JSONObject.toString, so the page receives an object
          // literal such as {"ok":false,"reason":"error"}.
          webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('obronix:image-saved',{detail:" + detail + "}))", null);
        } catch (JSONException ignored) {}
      }
    }
  }

  public boolean isChineseLocale() {
    // Compares only the language of the first configured locale with "zh".
    return getResources().getConfiguration().getLocales().get(0).getLanguage().equals("zh");
  }

  public void showSaveResultToast(boolean ok) {
    String message = ok
        ? (isChineseLocale() ? "已保存到相册" : "Saved to Photos")
        : (isChineseLocale() ? "保存失败" : "Couldn't save the image");
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
  }

  public final AtomicLong lastImageSaveTime = new AtomicLong();

  public void loadUrl(String url) {
    if (webView == null) return;
    // URLs that adjustCookies does not accept load straight away; the rest go through prepare with
    // an ActivityTask that holds the WebView and URL.
    if (!adjustCookies.accepts(url)) { webView.loadUrl(url); return; }
    adjustCookies.prepare(new ActivityTask(this, webView, url, 1));
  }

  public WebView createWebView() {
    WebView created = new WebView(this);
    created.setBackgroundColor(Color.TRANSPARENT);
    created.setLayoutParams(new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    WebSettings settings = created.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    // File and content access are off and mixed content is refused, so pages reach only network
    // resources over their own scheme rules.
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSafeBrowsingEnabled(true);
    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    settings.setMediaPlaybackRequiresUserGesture(false);
    // The shell and OAuth tags are added to the end of the default user agent.
    settings.setUserAgentString(settings.getUserAgentString()
        + " ShortTVApp/1.3.1 ObroNixShell/1.3.1 ObroNixOAuth/1-prod");
    CookieManager.getInstance().setAcceptCookie(true);
    // Third-party cookies are enabled for this WebView only; the cookie manager itself is shared.
    CookieManager.getInstance().setAcceptThirdPartyCookies(created, true);
    created.setWebChromeClient(new FullscreenChromeClient(this));
    created.setWebViewClient(new ShellWebViewClient(this));
    created.setDownloadListener(new DownloadStartListener(this));
    created.addJavascriptInterface(new ImageSaveBridge(this), "ObroNixShell");
    boolean listening = false;
    if (ShellUtils.isFeatureEnabled("WEB_MESSAGE_LISTENER")) {
      // Registers the Adjust bridge for the base origin through the WebView provider.
      Set<String> allowedOrigins = Collections.singleton("https://" + baseHost);
      AdjustBridgeListener listener = new AdjustBridgeListener(this);
      // When the flag is on but the provider lacks the feature, UnsupportedOperationException
      // propagates out of createWebView.
      if (!WebViewFeatureInternal.WEB_MESSAGE_LISTENER.isSupported()) {
        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
      }
      // The listener is registered on the provider's boundary interface, with MessageCallback
      // wrapped in ReflectiveInvocationHandler and the single origin built from baseHost.
      WebViewProviderBoundaryInterface provider = WebViewGlueCommunicator.getFactory().createWebView(created);
      String[] origins = allowedOrigins.toArray(new String[0]);
      MessageCallback callback = new MessageCallback(listener);
      provider.addWebMessageListener("ObroNixAdjust", origins, new ReflectiveInvocationHandler(callback));
      listening = true;
    }
    hasMessageListener = listening;
    registerForContextMenu(created);
    return created;
  }

  public boolean isBaseUrl(Uri uri) {
    String scheme = uri.getScheme();
    boolean secure = "https".equalsIgnoreCase(scheme);
    Uri base = Uri.parse("https://app.example/");
    int basePort = base.getPort() == -1 ? ("https".equalsIgnoreCase(base.getScheme()) ? 443 : 80) : base.getPort();
    int uriPort = uri.getPort() == -1 ? (secure ? 443 : 80) : uri.getPort();
    return secure && base.getScheme().equalsIgnoreCase(scheme) && baseHost.equalsIgnoreCase(uri.getHost())
        && basePort == uriPort;
  }

  public boolean isCurrentUrlBase() {
    String url = currentUrl;
    return url != null && isBaseUrl(Uri.parse(url));
  }

  /**
   * Returns "ok", "error" or "pending", and callers branch on those exact strings.
   */
  public String saveImage(byte[] bytes, String name) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
        && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Below Android Q without write permission, the bytes go to an ActivityTask posted to the UI
      // thread and the save is reported as pending.
      runOnUiThread(new ActivityTask(this, bytes, name, 0));
      return "pending";
    }
    try { PngUtils.saveImageToGallery(this, bytes, name); return "ok"; }
    catch (IOException | RuntimeException error) { Log.e("ObroNixWeb", "save image failed", error); return "error"; }
  }

  public void showOutdatedWebViewDialog(int chromeMajor) {
    // Returns early while a dialog is showing, so repeated resumes don't stack copies.
    if (updateDialog != null && updateDialog.isShowing()) return;
    PackageInfo info = null;
    try { info = WebView.getCurrentWebViewPackage(); } catch (RuntimeException ignored) { }
    String name = "Android System WebView";
    // Uses the WebView package's own label when it can be read, and the generic name otherwise.
    if (info != null && info.applicationInfo != null) {
      CharSequence label = getPackageManager().getApplicationLabel(info.applicationInfo);
      if (label != null && label.length() > 0) name = label.toString();
    }
    // Stays null when the package info is unavailable; that null is passed to
    // StoreRedirectListener.
    String packageName = info == null ? null : info.packageName;
    updateDialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
        .setTitle(isChineseLocale() ? "需要更新系统组件" : "Update required")
        .setMessage(isChineseLocale()
            ? "当前手机的系统 WebView 版本过低（Chrome " + chromeMajor + "），ObroNix 页面无法正常显示。\n\n请在应用市场搜索并更新「" + name + "」，更新后重新打开 App。"
            : "Your phone's system WebView is too old (Chrome " + chromeMajor + ") to display ObroNix.\n\nPlease update \"" + name + "\" from your app store, then reopen the app.")
        .setCancelable(false)
        .setPositiveButton(isChineseLocale() ? "去更新" : "Update", new StoreRedirectListener(this, packageName))
        .setNegativeButton(isChineseLocale() ? "仍然打开" : "Open anyway", new DialogActionListener(this, 1))
        .create();
    updateDialog.show();
  }

  public void handleExternalUri(Uri uri) {
    String scheme = uri.getScheme();
    String uriHost = uri.getHost();
    String oauthState = "https".equalsIgnoreCase(scheme) ? uri.getQueryParameter("state") : null;
    // A state of 16 or more characters on an https link to one of the two sign-in hosts is stored
    // with a timestamp, for handleOAuthCallback to check later.
    if ("https".equalsIgnoreCase(scheme) && oauthState != null && oauthState.length() >= 16
        && ("accounts.google.com".equalsIgnoreCase(uriHost)
            || "oauth.telegram.org".equalsIgnoreCase(uriHost))) {
      getSharedPreferences(SHELL_PREFERENCES, MODE_PRIVATE).edit()
          .putString("oauth_state", oauthState)
          .putLong("oauth_started", System.currentTimeMillis()).apply();
      CookieManager.getInstance().flush();
    }
    if ("mailto".equalsIgnoreCase(scheme)) {
      try { startActivity(new Intent(Intent.ACTION_SENDTO, uri)); }
      catch (ActivityNotFoundException ignored) {
        Log.w("ObroNixWeb", "no mail app for " + uri);
        String address = uri.getSchemeSpecificPart();
        int query = address.indexOf('?');
        if (query >= 0) address = address.substring(0, query);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
          clipboard.setPrimaryClip(ClipData.newPlainText("email", address));
        }
        String message = isChineseLocale()
            ? "未找到邮件应用，已复制邮箱：" + address
            : "No email app found. Copied: " + address;
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
      return;
    }
    // Schemes other than http and https are ignored without a message.
    if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) { return; }
    try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
    catch (ActivityNotFoundException ignored) { Log.w("ObroNixWeb", "no activity for " + uri); }
  }

  public static String escapeHtml(String value) {
    if (value == null) return "";
    // & is replaced first, so the entities that later replacements add are not escaped again: <
    // becomes &lt;, not &amp;lt;.
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

}
