package com.obronix.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;

import com.adjust.sdk.Adjust;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Each test runs in a new process as Robolectric gives it: the app started from the manifest. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShellTestBase {
    static final String BASE = "https://app.example";
    final Application app = RuntimeEnvironment.getApplication();

    /** Static state outlives Robolectric's process; forget it as a new process would. */
    @After
    public void endProcess() {
        Adjust.reset();
        setInitialized(false);
    }

    static void setInitialized(boolean initialized) {
        ReflectionHelpers.setStaticField(AdjustNative.class, "initialized", initialized);
    }

    static ActivityController<MainActivity> launch(String uri) {
        Intent intent = uri == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static MainActivity start() {
        return launch(null).get();
    }

    static String loaded(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    static List<String> post(MainActivity activity, String origin, String data) {
        return SupportLibReflectionUtil.postMessage(activity.webView, origin, data);
    }

    /** A bridge request from the base origin, which must get one reply. */
    static JSONObject ask(MainActivity activity, String op, String fields) throws JSONException {
        List<String> replies = post(activity, BASE, request(op, fields));
        assertEquals(1, replies.size());
        return new JSONObject(replies.get(0));
    }

    /** What the SDK stand-in recorded, the entries that start with prefix. */
    static List<String> recorded(String prefix) {
        return Adjust.record().stream().filter(e -> e.startsWith(prefix)).collect(Collectors.toList());
    }

    static String request(String op, String fields) {
        return "{\"request_id\":\"ab-12\",\"op\":\"" + op + "\"" + fields + "}";
    }

    static String cookie(String name) {
        for (String pair : CookieManager.getInstance().getCookie(BASE + "/").split("; ")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, 0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to five seconds for work on other threads, running what they post to the main looper. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }
}
