package app.webview;

import f.d_2;

/** The WebView features that the shell asks about, from the feature table. */
public final class FeatureRegistry {
    public static final d_2 webMessageListener = f.l.a;

    private FeatureRegistry() {}
}
