/*
 * Supplies the native request context as a JSON string to whoever asks, producing null when the
 * activity has no message listener.
 */
package com.obronix.shell;

import java.util.function.Supplier;

import org.json.JSONException;

/** Supplies the native request context as JSON, or null when unavailable. */
public final class SessionContextSupplier implements Supplier<String> {
    public final MainActivity activity;


    public SessionContextSupplier(MainActivity activity) {
        this.activity = activity;
    }


    @Override
    public final String get() {
        String json = null;
        // A JSONException during serialization is swallowed and also yields null.
        if (activity.hasMessageListener)
            try {
                json = AdjustNative.requestContext(activity).toString();
            } catch (JSONException ignored) {
            }
        return json;
    }
}
