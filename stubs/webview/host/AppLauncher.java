/*
 * The app's start on its host here, Robolectric (stubs/, see the README): ShellApplication from
 * the manifest, then MainActivity with the launcher intent, or with the deep link given as
 * -Duri=... as the intent's data. It prints what the WebView loaded, the cookies on the base
 * origin and what the app handed the attribution SDK stand-in.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import com.adjust.sdk.Adjust;
import com.obronix.shell.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() {
        final String uri = System.getProperty("uri", "");
        final Intent intent = uri.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        final MainActivity activity =
                Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println("loaded:  " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("cookies: " + CookieManager.getInstance().getCookie("https://app.example/"));
        System.out.println("sdk:     " + Adjust.record());
    }
}
