/* Stand-in for the attribution SDK's listener (stubs/, see the README). */
package com.adjust.sdk;

public interface OnGoogleAdIdReadListener {
    void onGoogleAdIdRead(String googleAdId);
}
