/*
 * Checks the Adjust SDK wiring under Robolectric: how app start configures and starts the SDK, and
 * how stored consent and SDK callbacks are kept in the native prefs. It also checks how deep links
 * wait for the bridge init, and the scheduler, executor, timer and callable helpers in the SDK
 * packages. Adjust.record() returns the SDK calls as strings.
 */
package com.obronix.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import app.tasks.LoggingCallable;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.scheduler.AsyncTaskExecutor;
import com.adjust.sdk.scheduler.SingleThreadCachedScheduler;
import com.adjust.sdk.scheduler.TimerCycle;
import com.adjust.sdk.scheduler.TimerOnce;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class SdkTest extends ShellTestBase {
    /**
     * How an SDK start appears in Adjust.record(): the app token, then the environment.
     */
    static final String START = "initSdk YOUR_ADJUST_APP_TOKEN production";

    @Test
    public void appStartBootstrapsTheSdkOnce() {
        AdjustConfig config = Adjust.config();
        // Start sets error-only logging, background sending and a single read of device ids, lists
        // two URL strategy domains, and routes attribution to the bridge listener.
        assertEquals(LogLevel.ERROR, config.logLevel);
        assertTrue(config.sendInBackground && config.readDeviceIdsOnce);
        assertEquals(List.of("adjust.world", "adjust.com"), config.urlStrategyDomains);
        assertTrue(config.onAttributionChangedListener instanceof AdjustBridgeListener);
        assertEquals(List.of(START), Adjust.record());
        // A second bootstrap in the same process returns false.
        assertFalse(AdjustNative.bootstrap(app));
    }

    @Test
    public void storedDenialDisablesTheSdkBeforeItStarts() {
        endProcess();
        // With denied stored before the process starts, the SDK is disabled ahead of its start.
        prefs("adjust_native_v1").edit().putString("consent_state", "denied").commit();
        app.onCreate();
        assertEquals(List.of("disable", START), Adjust.record());
    }

    @Test
    public void sdkCallbacksAreRemembered() throws Exception {
        AdjustConfig config = Adjust.config();
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "net";
        config.onAttributionChangedListener.onAttributionChanged(attribution);
        // Attribution fields that were never set are stored as empty strings in the JSON.
        assertEquals("{\"network\":\"net\",\"campaign\":\"\",\"adgroup\":\"\",\"creative\":\"\"}",
                AdjustNative.attribution(app));
        // The deferred deep link is accepted for launch and also saved under deferred_deeplink.
        assertTrue(config.onDeferredDeeplinkResponseListener.launchReceivedDeeplink(Uri.parse(BASE + "/d")));
        assertEquals(BASE + "/d", prefs("adjust_native_v1").getString("deferred_deeplink", null));

        // The ad ids that the SDK answers at start are kept, and a null never erases them.
        endProcess();
        Adjust.adid = "adid-1";
        Adjust.googleAdId = "gaid-1";
        app.onCreate();
        // The ids are stored asynchronously, so the test polls until one appears.
        until(() -> AdjustNative.gpsAdid(app) != null);
        assertEquals("gaid-1", AdjustNative.gpsAdid(app));
        endProcess();
        // After another restart, a null Google ad id read leaves both stored ids in place.
        app.onCreate();
        Adjust.record();
        ((AdjustBridgeListener) Adjust.config().onAttributionChangedListener).onGoogleAdIdRead(null);
        assertEquals("adid-1", AdjustNative.adid(app));
        assertEquals("gaid-1", AdjustNative.gpsAdid(app));
    }

    static String adjustLink(String path) {
        // A custom-scheme link whose adjust_deeplink parameter carries an encoded base-site URL.
        return "obronix-prod://adjust?adjust_deeplink=" + Uri.encode(BASE + path);
    }

    @Test
    public void attributionDeepLinkIsProcessedOnceTheSdkIsUp() {
        launch(adjustLink("/a"));
        assertEquals(List.of("deeplink " + BASE + "/a"), recorded("deeplink"));
    }

    @Test
    public void earlyDeepLinkIsKeptAndReplayedOnceAfterTheBridgeInit() throws Exception {
        setInitialized(false);
        ActivityController<MainActivity> controller = launch(adjustLink("/a"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(adjustLink("/b"))));
        // Before the bridge init, neither link reaches the SDK.
        assertEquals(List.of(), recorded("deeplink"));
        assertEquals("Configured", ask(controller.get(), "init", BridgeTest.CONFIG).getString("status"));
        ask(controller.get(), "init", BridgeTest.CONFIG);
        // Only the newer link /b is replayed, and only once despite the second init.
        assertEquals(List.of("deeplink " + BASE + "/b"), recorded("deeplink"));
    }

    @Test
    public void schedulerRunsTasksInOrderOneAtATime() throws Exception {
        SingleThreadCachedScheduler scheduler = new SingleThreadCachedScheduler("test");
        List<Integer> ran = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger running = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(4);
        long start = System.nanoTime();
        // The delayed task is scheduled first but must run last, at least 100 ms after the start.
        scheduler.schedule(() -> {
            ran.add(9);
            done.countDown();
        }, 100);
        for (int i = 0; i < 3; i++) {
            int task = i;
            scheduler.submit(() -> {
                // A task that finds another already running records -1, so the expected 0, 1, 2
                // proves they ran one at a time and in order.
                ran.add(running.incrementAndGet() == 1 ? task : -1);
                running.decrementAndGet();
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(0, 1, 2, 9), ran);
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(100));
    }

    @Test
    public void backgroundResultIsDeliveredOnTheHandler() throws Exception {
        List<Object> seen = Collections.synchronizedList(new ArrayList<>());
        new AsyncTaskExecutor<String, String>() {
            @Override
            public String doInBackground(String[] params) {
                seen.add(Thread.currentThread());
                return params[0] + "!";
            }

            @Override
            public void onPostExecute(String result) {
                seen.add(Thread.currentThread());
                seen.add(result);
            }
        }.execute("id");
        until(() -> seen.size() >= 3);
        // The result reaches onPostExecute on the main looper thread, and doInBackground ran on a
        // different thread.
        assertEquals(List.of(seen.get(0), Looper.getMainLooper().getThread(), "id!"), seen);
        assertFalse(seen.get(0) == seen.get(1));
    }

    @Test
    public void timersFireOnceOrOnEachCycle() throws Exception {
        AtomicInteger once = new AtomicInteger();
        CountDownLatch cycles = new CountDownLatch(3);
        new TimerOnce(once::incrementAndGet, "once").startIn(10);
        // Starts with no delay and ticks every 10 ms until it is suspended, once three ticks are
        // counted.
        TimerCycle cycle = new TimerCycle(cycles::countDown, 0, 10, "cycle");
        cycle.start();
        assertTrue(cycles.await(5, TimeUnit.SECONDS));
        cycle.suspend();
        until(() -> once.get() > 0);
        // Waiting 50 ms more shows the one-shot timer does not fire a second time.
        Thread.sleep(50);
        assertEquals(1, once.get());
        assertTrue(ShadowLog.getLogsForTag("Adjust").stream().anyMatch(l -> l.msg.equals("once fired")));
    }

    @Test
    public void failingCallableIsLoggedAndYieldsNull() {
        // The thrown exception is caught and logged at error level under the Adjust tag with its
        // message and class, and call returns null.
        assertNull(new LoggingCallable(() -> {
            throw new IllegalStateException("boom");
        }).call());
        assertTrue(ShadowLog.getLogsForTag("Adjust").stream().anyMatch(l -> l.type == Log.ERROR
                && l.msg.equals("Callable error [boom] of type [java.lang.IllegalStateException]")));
    }
}
