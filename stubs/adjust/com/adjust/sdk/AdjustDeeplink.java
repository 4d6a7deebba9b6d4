/* Stand-in for the attribution SDK's deep link (stubs/, see the README). */
package com.adjust.sdk;

import android.net.Uri;

public final class AdjustDeeplink {
    public final Uri url;

    public AdjustDeeplink(final Uri url) {
        this.url = url;
    }

    public boolean isValid() {
        return url != null;
    }
}
