/* Stand-in for the attribution SDK's logger (stubs/, see the README): it writes to android.util.Log. */
package com.adjust.sdk;

import android.util.Log;

import java.util.Locale;

public final class Logger {
    private static final String TAG = "Adjust";

    public void verbose(final String message, final Object... parameters) {
        Log.v(TAG, String.format(Locale.US, message, parameters));
    }

    public void warn(final String message, final Object... parameters) {
        Log.w(TAG, String.format(Locale.US, message, parameters));
    }

    public void error(final String message, final Object... parameters) {
        Log.e(TAG, String.format(Locale.US, message, parameters));
    }
}
