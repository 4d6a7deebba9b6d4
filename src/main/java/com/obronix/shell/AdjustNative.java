/*
 * Wraps the Adjust SDK behind static synchronized methods that share an initialized flag and an
 * event-name-to-token table, with persistent state kept in one SharedPreferences file. bootstrap
 * starts the SDK once, loading the saved event table and applying a saved denied consent before
 * initialisation; listener and callback results are written back through the remember methods and
 * the ADID callback. capabilities and requestContext report configuration and consent as JSON,
 * initWith replaces and persists the event table, and consent records each change with a revision
 * counter. track sends only events that have a valid token and are not in its list of excluded
 * business events.
 */
package com.obronix.shell;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustDeeplink;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

final class AdjustNative {
    private static final String TAG = "ObroNixAdjust";
    private static final String PREFS = "adjust_native_v1";
    private static final String KEY_GAID = "gps_adid";
    private static final String KEY_ATTRIBUTION = "attribution";
    private static final String KEY_EVENTS = "events";
    private static final String KEY_CONSENT = "consent_state";
    private static final String KEY_CONSENT_REVISION = "consent_revision";
    private static final String KEY_ADID = "adid";
    private static boolean initialized;
    /**
     * Replaced in whole by bootstrap and initWith; eventTable hands out this same object rather
     * than a copy.
     */
    private static JSONObject events = new JSONObject();

    private AdjustNative() {}

    public static synchronized boolean bootstrap(final Context context) {
        // Repeat calls return false and leave the running SDK untouched.
        if (initialized) return false;
        final var config =
                new AdjustConfig(
                        context,
                        "YOUR_ADJUST_APP_TOKEN",
                        AdjustConfig.ENVIRONMENT_PRODUCTION);
        if (!config.isValid()) return false;
        config.setLogLevel(LogLevel.ERROR);
        config.enableSendingInBackground();
        config.enableDeviceIdsReadingOnce();
        config.setUrlStrategy(
                Arrays.asList("adjust.world", "adjust.com"),
                true,
                false);
        final var preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final var listener = new AdjustBridgeListener(preferences);
        config.setOnAttributionChangedListener(listener);
        config.setOnDeferredDeeplinkResponseListener(listener);
        try {
            // Corrupt saved JSON falls back to an empty table instead of failing startup.
            events = new JSONObject(preferences.getString(KEY_EVENTS, "{}"));
        } catch (JSONException ignored) {
            events = new JSONObject();
        }
        // Disabling before initSdk keeps a persisted denial in force from the first session
        // onward.
        if ("denied".equals(preferences.getString(KEY_CONSENT, null))) Adjust.disable();
        Adjust.initSdk(config);
        initialized = true;
        Adjust.getAdid(
                adid -> {
                    if (adid != null) preferences.edit().putString(KEY_ADID, adid).apply();
                });
        Adjust.getGoogleAdId(context, listener);
        return true;
    }

    public static synchronized JSONObject capabilities(final Context context) throws JSONException {
        // The consent revision reads 0 until consent has changed at least once.
        return new JSONObject()
                .put("protocol", 3)
                .put("installation_id", ShellUtils.getInstallId(context))
                .put("channel_code", ShellUtils.getStampedChannel(context))
                .put("app_token", "YOUR_ADJUST_APP_TOKEN")
                .put("environment", "PRODUCTION")
                .put("sdk_initialized", initialized())
                .put("business_events_s2s", true)
                .put("consent_state", consentState(context))
                .put(
                        "consent_revision",
                        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                                .getLong(KEY_CONSENT_REVISION, 0));
    }

    public static synchronized JSONObject requestContext(final Context context) throws JSONException {
        final var capabilities = capabilities(context);
        // Renames the snake_case capability keys to camelCase and adds both IDs; org.json drops a
        // key whose value is null, so gpsAdid and adid are absent when unknown or consent is
        // denied.
        return new JSONObject()
                .put("protocol", capabilities.getInt("protocol"))
                .put("installationId", capabilities.getString("installation_id"))
                .put("channelCode", capabilities.getString("channel_code"))
                .put("appToken", capabilities.getString("app_token"))
                .put("environment", capabilities.getString("environment"))
                .put("sdkInitialized", capabilities.getBoolean("sdk_initialized"))
                .put("businessEventsS2S", capabilities.getBoolean("business_events_s2s"))
                .put("consentState", capabilities.getString("consent_state"))
                .put("consentRevision", capabilities.getLong("consent_revision"))
                .put("gpsAdid", gpsAdid(context))
                .put("adid", adid(context));
    }

    public static synchronized boolean initWith(
            final Context context,
            final String appToken,
            final String environment,
            final JSONObject table,
            final String consentState) {
        // A mismatched token or environment returns false with nothing changed.
        if (!"YOUR_ADJUST_APP_TOKEN".equals(appToken)
                || !"PRODUCTION".equals(environment)) return false;
        // Only a denial is applied here; a granted state must come through consent directly.
        if ("denied".equals(consentState)) consent(context, "denied");
        events = table == null ? new JSONObject() : table;
        // Persisted so the next bootstrap loads the same table.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_EVENTS, events.toString()).apply();
        return true;
    }

    public static synchronized boolean initialized() {
        return initialized;
    }

    public static synchronized JSONObject eventTable() {
        return events;
    }

    public static synchronized void consent(final Context context, final String state) {
        // Any value other than "granted" or "denied" is ignored.
        if (!"granted".equals(state) && !"denied".equals(state)) return;
        final var preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Repeating the current state is a no-op, so the revision only counts real changes:
        // unknown to granted gives 1, granted again stays 1, then denied gives 2.
        if (state.equals(preferences.getString(KEY_CONSENT, null))) return;
        // commit is synchronous; if saving fails the SDK state is left as it was.
        if (!preferences
                .edit()
                .putString(KEY_CONSENT, state)
                .putLong(KEY_CONSENT_REVISION, preferences.getLong(KEY_CONSENT_REVISION, 0) + 1)
                .commit()) return;
        final var granted = "granted".equals(state);
        if (granted) Adjust.enable(); else Adjust.disable();
        try {
            // A runtime failure here is logged and swallowed, after enable or disable has already
            // been applied.
            Adjust.trackMeasurementConsent(granted);
        } catch (RuntimeException ignored) {
            Log.w(TAG, "measurement consent unavailable");
        }
    }

    public static String consentState(final Context context) {
        return context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_CONSENT, "unknown");
    }

    public static String adid(final Context context) {
        // A stored ADID is withheld while consent is denied, though it stays on disk.
        if ("denied".equals(consentState(context))) return null;
        return context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_ADID, null);
    }

    static boolean rememberDeferredDeeplink(
            final SharedPreferences preferences,
            final Uri deeplink) {
        if (deeplink != null) {
            preferences.edit().putString("deferred_deeplink", deeplink.toString()).apply();
        }
        // Returns true whether or not a deeplink was stored; a null deeplink leaves any earlier
        // value.
        return true;
    }

    static void rememberGpsAdid(
            final SharedPreferences preferences,
            final String gpsAdid) {
        // A null result keeps the previously saved ID.
        if (gpsAdid != null) {
            preferences.edit().putString(KEY_GAID, gpsAdid).apply();
        }
    }

    public static void onResume() {
        if (initialized) Adjust.onResume();
    }

    public static void onPause() {
        if (initialized) Adjust.onPause();
    }

    public static void deeplink(final Context context, final Uri deeplink) {
        if (deeplink == null) return;
        try {
            final var value = new AdjustDeeplink(deeplink);
            // Invalid deeplinks are skipped silently; exceptions from the SDK are logged instead
            // of propagated.
            if (value.isValid()) Adjust.processDeeplink(value, context);
        } catch (RuntimeException ignored) {
            Log.w(TAG, "deeplink rejected");
        }
    }

    public static String gpsAdid(final Context context) {
        if ("denied".equals(consentState(context))) return null;
        final var preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return preferences.getString(KEY_GAID, null);
    }

    public static String attribution(final Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_ATTRIBUTION, null);
    }

    public static String tokenOf(final JSONObject table, final String event) {
        if (table == null || event == null) return null;
        // A missing name yields an empty string, which fails the pattern; tokens must be 4 to 64
        // letters, digits, underscores or hyphens, so "ab1" is rejected and "ab12" is returned.
        final var token = table.optString(event, "");
        return token.matches("[A-Za-z0-9_-]{4,64}") ? token : null;
    }

    public static boolean track(
            final JSONObject table,
            final String event,
            final String eventId) {
        // These names always return false and are never sent through the SDK.
        if ("REGISTER".equals(event)
                || "PURCHASE".equals(event)
                || "FIRST_PURCHASE".equals(event)
                || "COIN_PURCHASE".equals(event)
                || "SUBSCRIPTION".equals(event)
                || "REFUND".equals(event)
                || "FIRST_UNLOCK".equals(event)
                || "EPISODE_UNLOCK".equals(event)
                || "VIP_ACTIVATION".equals(event)
                || "VIP_EXPIRED".equals(event)) {
            return false;
        }
        final var token = tokenOf(table, event);
        // Unknown events or malformed tokens are not tracked.
        if (token == null) return false;
        final var mapped = new AdjustEvent(token);
        // An ID outside the 8 to 64 character pattern is dropped, but the event is still tracked
        // without deduplication.
        if (eventId != null && eventId.matches("[A-Za-z0-9_-]{8,64}")) {
            mapped.setDeduplicationId(eventId);
        }
        // Sent without checking initialized.
        Adjust.trackEvent(mapped);
        return true;
    }

    static void rememberAttribution(
            final SharedPreferences preferences,
            final AdjustAttribution source) {
        if (source == null) return;
        try {
            preferences
                    .edit()
                    .putString(
                            KEY_ATTRIBUTION,
                            new JSONObject()
                                    .put("network", nullToEmpty(source.network))
                                    .put("campaign", nullToEmpty(source.campaign))
                                    .put("adgroup", nullToEmpty(source.adgroup))
                                    .put("creative", nullToEmpty(source.creative))
                                    .toString())
                    .apply();
        } catch (JSONException ignored) {
            // attribution is best-effort
        }
    }

    private static String nullToEmpty(final String value) {
        return value == null ? "" : value;
    }
}
