/* Stand-in for the attribution SDK's config (stubs/, see the README): it keeps what it is given. */
package com.adjust.sdk;

import android.content.Context;

import java.util.List;

public final class AdjustConfig {
    public static final String ENVIRONMENT_PRODUCTION = "production";

    public final Context context;
    public final String appToken;
    public final String environment;
    public LogLevel logLevel;
    public boolean sendInBackground;
    public boolean readDeviceIdsOnce;
    public List<String> urlStrategyDomains;
    public boolean useSubdomains;
    public boolean dataResidency;
    public OnAttributionChangedListener onAttributionChangedListener;
    public OnDeferredDeeplinkResponseListener onDeferredDeeplinkResponseListener;

    public AdjustConfig(final Context context, final String appToken, final String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    /**
     * Passes only with the production environment and any non-empty token; the SDK's config also
     * accepts its sandbox environment and checks the token's length.
     */
    public boolean isValid() {
        return context != null && appToken != null && !appToken.isEmpty()
                && ENVIRONMENT_PRODUCTION.equals(environment);
    }

    /**
     * Only stored here: the SDK passes the level to its logger, but this stub's Logger writes
     * every message.
     */
    public void setLogLevel(final LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void enableSendingInBackground() {
        sendInBackground = true;
    }

    public void enableDeviceIdsReadingOnce() {
        readDeviceIdsOnce = true;
    }

    public void setUrlStrategy(
            final List<String> domains, final boolean useSubdomains, final boolean dataResidency) {
        urlStrategyDomains = domains;
        this.useSubdomains = useSubdomains;
        this.dataResidency = dataResidency;
    }

    public void setOnAttributionChangedListener(final OnAttributionChangedListener listener) {
        onAttributionChangedListener = listener;
    }

    public void setOnDeferredDeeplinkResponseListener(
            final OnDeferredDeeplinkResponseListener listener) {
        onDeferredDeeplinkResponseListener = listener;
    }
}
