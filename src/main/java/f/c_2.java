package f;

import app.webview.WebViewProviderHolder;

import java.util.HashSet;
import java.util.Set;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/**
 * An entry of the feature table, named by a; every entry adds itself to c. a() says whether the
 * framework supports the feature, b() whether the WebView provider reports it.
 */
public abstract class c_2 implements d_2 {
    public static final Set<d_2> c = new HashSet<>();
    public final String a;

    c_2(String a) {
        this.a = a;
        c.add(this);
    }

    public abstract boolean a();

    public boolean b() {
        return BoundaryInterfaceReflectionUtil.containsFeature(
                WebViewProviderHolder.factory.supportedFeatures, a);
    }

    @Override
    public boolean isSupported() {
        return a() || b();
    }
}
