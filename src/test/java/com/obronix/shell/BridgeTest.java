/*
 * Drives the page-to-native bridge end to end. Requests are posted as if from the page, and the
 * tests check the JSON replies, the SDK calls that recorded() returns, the stored identity and
 * consent, and the context cookie. Each request names an op, and its extra fields are given as
 * JSON fragments that begin with a comma.
 */
package com.obronix.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class BridgeTest extends ShellTestBase {
    /**
     * Token and environment match the ones the SDK is started with (see SdkTest.START); changing
     * either gives CONFIG_MISMATCH.
     */
    static final String CONFIG = ",\"app_token\":\"YOUR_ADJUST_APP_TOKEN\",\"environment\":\"PRODUCTION\"";

    @Test
    public void pageMessageReachesTheBridgeAndItsReplyThePage() throws Exception {
        MainActivity activity = start();
        JSONObject reply = ask(activity, "capabilities", "");
        assertEquals("ab-12", reply.getString("request_id"));
        assertEquals(ShellUtils.getInstallId(activity), reply.getString("installation_id"));
        assertTrue(reply.getBoolean("sdk_initialized"));
        assertEquals("Native", ask(activity, "mode", "").getString("status"));
        // An op the bridge does not know gets no reply at all, not an error reply.
        assertEquals(List.of(), post(activity, BASE, request("unknown", "")));
    }

    @Test
    public void initChecksTheConfigAndTrackMapsEvents() throws Exception {
        MainActivity activity = start();
        String events = ",\"events\":{\"OPEN\":\"tok_open\",\"PURCHASE\":\"tok_buy1\"}";
        String wrongToken = ",\"app_token\":\"other\",\"environment\":\"PRODUCTION\"";
        String wrongEnvironment = ",\"app_token\":\"YOUR_ADJUST_APP_TOKEN\",\"environment\":\"SANDBOX\"";
        // Both init and configure reject a config whose token or environment differs from the
        // expected one.
        assertEquals("CONFIG_MISMATCH", ask(activity, "init", wrongToken + events).getString("status"));
        assertEquals("CONFIG_MISMATCH", ask(activity, "configure", wrongEnvironment).getString("status"));
        JSONObject configured = ask(activity, "configure", CONFIG + events);
        assertEquals("Configured", configured.getString("status"));
        assertEquals("PRODUCTION", configured.getString("environment"));
        assertEquals("Tracked", ask(activity, "track", ",\"event_name\":\"OPEN\",\"deduplication_id\":\"dedup-001\"").getString("status"));
        // A deduplication id of short is accepted but not passed on, as the recorded null shows.
        // PURCHASE, though listed, and the unlisted OTHER both answer NO_TOKEN and record no
        // event.
        assertEquals("Tracked", ask(activity, "track", ",\"event_name\":\"OPEN\",\"deduplication_id\":\"short\"").getString("status"));
        assertEquals("NO_TOKEN", ask(activity, "track", ",\"event_name\":\"PURCHASE\"").getString("status"));
        assertEquals("NO_TOKEN", ask(activity, "track", ",\"event_name\":\"OTHER\"").getString("status"));
        assertEquals(List.of("event tok_open dedup-001", "event tok_open null"), recorded("event"));
        setInitialized(false);
        // Once the SDK counts as not initialized, tracking answers NOT_INITIALIZED even for a
        // mapped event.
        assertEquals("NOT_INITIALIZED", ask(activity, "track", ",\"event_name\":\"OPEN\"").getString("status"));
    }

    @Test
    public void consentCountsRealChangesHidesIdsAndRewritesTheCookies() throws Exception {
        MainActivity activity = start();
        // The ids are seeded straight into the native prefs so identity has something to report,
        // and later something to hide.
        prefs("adjust_native_v1").edit().putString("adid", "adid-1").putString("gps_adid", "gaid-1").commit();
        JSONObject identity = ask(activity, "identity", "");
        assertEquals("adid-1", identity.getString("adid"));
        assertEquals("gaid-1", identity.getString("gps_adid"));
        assertEquals("unknown", identity.getString("consent_state"));
        // The revision counts only real changes. Repeating granted and sending the unknown state
        // maybe both leave it at 1, and denied raises it to 2.
        assertEquals(1, ask(activity, "consent", ",\"state\":\"granted\"").getLong("consent_revision"));
        assertEquals(1, ask(activity, "consent", ",\"state\":\"granted\"").getLong("consent_revision"));
        assertEquals(1, ask(activity, "consent", ",\"state\":\"maybe\"").getLong("consent_revision"));
        JSONObject denied = ask(activity, "consent", ",\"state\":\"denied\"");
        assertEquals("Applied", denied.getString("status"));
        assertEquals(2, denied.getLong("consent_revision"));
        identity = ask(activity, "identity", "");
        assertEquals("denied", identity.getString("consent_state"));
        // After a denial, identity leaves out both ad ids.
        assertFalse(identity.has("adid") || identity.has("gps_adid"));
        // In entries 2 to 5 of the recording, granting enables the SDK and grants measurement
        // consent, and denying disables it and withdraws consent.
        assertEquals(List.of("enable", "measurementConsent true", "disable", "measurementConsent false"),
                recorded("").subList(2, 6));
        // The cookie holds the URL-encoded request context JSON, which now carries the denied
        // state.
        JSONObject context = new JSONObject(URLDecoder.decode(cookie("dr_adjust_native"), "UTF-8"));
        assertEquals("denied", context.getString("consentState"));
    }

    @Test
    public void requestsThatGetNoReply() {
        MainActivity activity = start();
        String mode = request("mode", "");
        // None of these gets a reply: a foreign origin, a request_id of AB, a request padded with
        // 8192 extra characters, truncated JSON, and a page that has navigated off the base site.
        assertEquals(List.of(), post(activity, "https://other.example", mode));
        assertEquals(List.of(), post(activity, BASE, "{\"request_id\":\"AB\",\"op\":\"mode\"}"));
        assertEquals(List.of(), post(activity, BASE, request("mode", ",\"pad\":\"" + "x".repeat(8192) + "\"")));
        assertEquals(List.of(), post(activity, BASE, "{\"op\":"));
        activity.currentUrl = "https://other.example/";
        assertEquals(List.of(), post(activity, BASE, mode));
        activity.currentUrl = activity.baseUrl;
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        int replies = 0;
        // Of 130 back-to-back requests, exactly 120 get replies and the rest are dropped.
        for (int i = 0; i < 130; i++) replies += post(activity, BASE, mode).size();
        assertEquals(120, replies);
    }

    @Test
    public void nativeCookieCarriesTheRequestContextOrExpires() throws Exception {
        MainActivity activity = start();
        assertEquals(AdjustNative.requestContext(activity).toString(),
                URLDecoder.decode(cookie("dr_adjust_native"), "UTF-8"));
        activity.hasMessageListener = false;
        // With no message listener, prepare(null) rewrites the cookie with an empty value.
        activity.adjustCookies.prepare(null);
        assertEquals("", cookie("dr_adjust_native"));
    }
}
