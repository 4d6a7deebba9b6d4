/*
 * Stand-in for the attribution SDK's entry point (stubs/, see the README); the real SDK and its
 * server can't be had here. It keeps what the app hands it, on its own
 * SingleThreadCachedScheduler, in a record that the host side (the launcher, tests) reads. The ad
 * ids are what the host side set, none by default; attribution and deferred deep links reach the
 * app when the host side calls the listeners kept in config().
 */
package com.adjust.sdk;

import android.content.Context;

import com.adjust.sdk.scheduler.AsyncTaskExecutor;
import com.adjust.sdk.scheduler.SingleThreadCachedScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class Adjust {
    private static final SingleThreadCachedScheduler scheduler =
            new SingleThreadCachedScheduler("Adjust");
    private static final List<String> record = new ArrayList<>();
    private static volatile AdjustConfig config;
    private static boolean enabled = true;
    public static volatile String adid;
    public static volatile String googleAdId;

    private Adjust() {}

    public static void initSdk(final AdjustConfig config) {
        Adjust.config = config;
        keep("initSdk " + config.appToken + " " + config.environment);
    }

    public static void enable() {
        scheduler.submit(() -> {
            enabled = true;
            add("enable");
        });
    }

    public static void disable() {
        scheduler.submit(() -> {
            enabled = false;
            add("disable");
        });
    }

    public static void trackEvent(final AdjustEvent event) {
        scheduler.submit(() -> {
            if (enabled) add("event " + event.eventToken + " " + event.deduplicationId);
        });
    }

    public static void trackMeasurementConsent(final boolean granted) {
        keep("measurementConsent " + granted);
    }

    public static void processDeeplink(final AdjustDeeplink deeplink, final Context context) {
        keep("deeplink " + deeplink.url);
    }

    public static void onResume() {
        keep("resume");
    }

    public static void onPause() {
        keep("pause");
    }

    public static void getAdid(final OnAdidReadListener listener) {
        scheduler.submit(() -> listener.onAdidRead(adid));
    }

    /** Read in the background and answered on the main looper. */
    public static void getGoogleAdId(final Context context, final OnGoogleAdIdReadListener listener) {
        new AsyncTaskExecutor<Void, String>() {
            @Override
            public String doInBackground(final Void[] params) {
                return googleAdId;
            }

            @Override
            public void onPostExecute(final String id) {
                listener.onGoogleAdIdRead(id);
            }
        }.execute();
    }

    private static void keep(final String entry) {
        scheduler.submit(() -> add(entry));
    }

    private static void add(final String entry) {
        synchronized (record) {
            record.add(entry);
        }
    }

    /** Host side: what the app handed the SDK so far, in order, once the queued work has run. */
    public static List<String> record() {
        final CountDownLatch idle = new CountDownLatch(1);
        scheduler.submit(idle::countDown);
        try {
            if (!idle.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("SDK busy");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (record) {
            return new ArrayList<>(record);
        }
    }

    /** Host side: the config that initSdk got, with the app's listeners. */
    public static AdjustConfig config() {
        return config;
    }

    /** Host side: forgets everything, as a new process would. */
    public static void reset() {
        record();
        synchronized (record) {
            record.clear();
        }
        config = null;
        enabled = true;
        adid = null;
        googleAdId = null;
    }
}
