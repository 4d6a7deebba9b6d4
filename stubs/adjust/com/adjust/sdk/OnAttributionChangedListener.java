/* Stand-in for the attribution SDK's listener (stubs/, see the README). */
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
