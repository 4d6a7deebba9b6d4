/*
 * Answers JSON requests that the page posts on the ObroNixAdjust message channel, and stores the
 * Adjust SDK's callback values through AdjustNative. handleBridgeMessage first checks the origin
 * and the WebView's current URL, then applies a per-second counter kept on MainActivity. It then
 * parses the request, dispatches on "op" and replies with a JSON object that echoes request_id.
 * The three SDK callbacks cast the held object to SharedPreferences and pass each value to an
 * AdjustNative remember method.
 */
package com.obronix.shell;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;

import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeferredDeeplinkResponseListener;
import com.adjust.sdk.OnGoogleAdIdReadListener;

import app.webmessage.RawMessage;

import app.webview.ResponseSender;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers ObroNixAdjust page messages and receives Adjust SDK callbacks. For bridge messages,
 * shellActivity must be the MainActivity.
 */
public final class AdjustBridgeListener implements OnAttributionChangedListener, OnDeferredDeeplinkResponseListener, OnGoogleAdIdReadListener {
  /**
   * Held as Object and cast on use: to MainActivity on the bridge path, and to SharedPreferences
   * in the SDK callbacks.
   */
  public final Object shellActivity;

  public AdjustBridgeListener(Object shellActivity) {
    this.shellActivity = shellActivity;
  }

  public void handleBridgeMessage(RawMessage message, Uri sourceOrigin, boolean isMainFrame, ResponseSender replyProxy) {
    MainActivity activity = (MainActivity) shellActivity;
    String scheme = sourceOrigin.getScheme();
    // A message from an origin that ShellUtils rejects, or one that arrives while the WebView is
    // away from the base site, is dropped with no reply.
    if (!ShellUtils.isSecureOrigin(isMainFrame, scheme, sourceOrigin.getHost(), sourceOrigin.getPort(), activity.baseHost)
        || !activity.isCurrentUrlBase()) {
      return;
    }
    // At most 120 requests are answered per second.
    long second = SystemClock.elapsedRealtime() / 1000;
    if (second != activity.rateWindowSecond) {
      activity.rateWindowSecond = second;
      activity.requestCount = 0;
    }
    // The pre-increment runs before parsing, so requests that are later dropped as malformed still
    // use up the window.
    if (++activity.requestCount > 120) return;
    try {
      String data = message.getData();
      // A null payload or one over 8192 characters is dropped before any JSON parsing.
      if (data == null || data.length() > 8192) return;
      JSONObject request = new JSONObject(data);
      String requestId = request.getString("request_id");
      // Only 1 to 64 characters of lowercase hex and hyphens pass; request_id is echoed in the
      // reply, and any other value gets no reply.
      if (!requestId.matches("[a-f0-9-]{1,64}")) return;
      String operation = request.getString("op");
      JSONObject response = new JSONObject().put("request_id", requestId);
      if ("capabilities".equals(operation)) {
        JSONObject capabilities = AdjustNative.capabilities(activity);
        Iterator<String> keysIterator = capabilities.keys();
        while (keysIterator.hasNext()) {
          String key = keysIterator.next();
          response.put(key, capabilities.get(key));
        }
      } else if ("init".equals(operation) || "configure".equals(operation)) {
        // A missing app_token or environment throws JSONException, which lands in the catch, so no
        // reply is sent; consent_state falls back to "unknown".
        String token = request.getString("app_token");
        String environment = request.getString("environment");
        String consentState = request.optString("consent_state", "unknown");
        // On success, a deeplink that handleAdjustDeeplink saved before the SDK was ready is
        // handed to it now; on failure it stays stored.
        if (!AdjustNative.initWith(activity, token, environment, request.optJSONObject("events"), consentState)) { response.put("status", "CONFIG_MISMATCH"); }
        else {
          response.put("status", "Configured")
              .put("environment", environment);
          activity.deliverPendingDeeplink();
        }
      } else if ("track".equals(operation)) {
        // track reports NO_TOKEN when AdjustNative.track returns false; deduplication_id is
        // optional and passed as null when absent.
        if (!AdjustNative.initialized()) response.put("status", "NOT_INITIALIZED");
        else response.put("status",
            AdjustNative.track(AdjustNative.eventTable(), request.getString("event_name"),
                request.optString("deduplication_id", null))
                ? "Tracked" : "NO_TOKEN");
      } else if ("identity".equals(operation)) {
        response.put("gps_adid", AdjustNative.gpsAdid(activity));
        response.put("adid", AdjustNative.adid(activity));
        response.put("attribution", AdjustNative.attribution(activity));
      } else if ("consent".equals(operation)) {
        AdjustNative.consent(activity, request.getString("state"));
        activity.adjustCookies.prepare(null);
        response.put("status", "Applied");
      } else if ("mode".equals(operation)) {
        response.put("status",
            AdjustNative.initialized() ? "Native" : "None");
      } else {
        // An unknown op gets no reply at all.
        return;
      }
      // These fields come from a capabilities snapshot taken after the branch has run, so a
      // consent reply shows the state just applied; a missing consent_revision throws, and then no
      // reply is sent.
      if ("identity".equals(operation) || "consent".equals(operation)) {
        JSONObject capabilities = AdjustNative.capabilities(activity);
        response.put("consent_state", capabilities.getString("consent_state"))
            .put("consent_revision", capabilities.getLong("consent_revision"));
      }
      replyProxy.send(response.toString());
    } catch (RuntimeException | JSONException ignored) {
      // Malformed requests are dropped without a reply.
    }
  }

  /**
   * Saves the deferred deeplink; the boolean returned by rememberDeferredDeeplink goes back to the
   * SDK as its answer on whether to launch the link itself.
   */
  @Override
  public boolean launchReceivedDeeplink(Uri deeplink) {
    return AdjustNative.rememberDeferredDeeplink((SharedPreferences) shellActivity, deeplink);
  }

  @Override
  public void onAttributionChanged(AdjustAttribution attribution) {
    // Each attribution change overwrites the stored attribution through AdjustNative.
    AdjustNative.rememberAttribution((SharedPreferences) shellActivity, attribution);
  }

  @Override
  public void onGoogleAdIdRead(String adid) {
    // Stores the advertising id reported by the SDK, which the identity op later reads back as
    // gps_adid.
    AdjustNative.rememberGpsAdid((SharedPreferences) shellActivity, adid);
  }
}
