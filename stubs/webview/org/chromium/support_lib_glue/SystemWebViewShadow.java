/*
 * Host side of the system WebView stand-in (stubs/, see the README): a Robolectric shadow that
 * gives WebView.getWebViewClassLoader() the class loader holding SupportLibReflectionUtil, where
 * Robolectric returns null. Named in robolectric.properties.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class SystemWebViewShadow extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return SupportLibReflectionUtil.class.getClassLoader();
    }
}
