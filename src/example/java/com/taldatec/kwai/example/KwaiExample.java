/*
 * Runs the ad library end to end under Robolectric. It gives the device an ANDROID_ID, points
 * Const.url at a local AdServer, prints tracking broadcasts and initialises KWAdManager, then
 * shows a rewarded ad and then an interstitial ad. Each show loads the ad, builds the
 * KwaiVideoActivity that showAd asked for, prepares a six-second video, clicks the ad and its
 * close button, and waits for the listener callbacks. Every wait idles the main looper in small
 * steps and prints the server's new requests, using the shared requestsShown counter.
 */
package com.taldatec.kwai.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.kwai.R;
import com.taldatec.kwai.Const;
import com.taldatec.kwai.KWAdManager;
import com.taldatec.kwai.KwaiVideoActivity;
import com.taldatec.kwai.ad.KWInterstitialAd;
import com.taldatec.kwai.ad.KWRewardAd;
import com.taldatec.kwai.i.KWAdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

/**
 * The library's start: an app that shows a rewarded and then an interstitial ad, with Robolectric
 * as the device and the ad server stand-in of stubs/. Run by `mvn -B test -Dtest=KwaiExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class KwaiExample {

    /**
     * Index of the first server request not yet printed. It is kept across both shows so each
     * request is printed once.
     */
    private int requestsShown;

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The device's part: an ANDROID_ID, which the host has none of.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5c0ffee5c0ffee01");
        AdServer server = new AdServer();
        // Set before init and before any load, so every ad request reaches the local server.
        Const.url = server.url(AdServer.AD_PATH);

        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("event: " + intent.getStringExtra(Const.EVENT));
            }
        }, new IntentFilter(Const.TRACK));
        KWAdManager.init(app, "example-app");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Passing a KWRewardAd as a KWInterstitialAd means it extends that class. Each ad type has
        // its own close-button id.
        show("reward", new KWRewardAd(activity, "reward-tag"), activity, server, R.id.reward_close);
        show("interstitial", new KWInterstitialAd(activity, "interstitial-tag"), activity, server, R.id.int_close);
        server.stop();
    }

    private void show(String name, KWInterstitialAd ad, Activity activity, AdServer server, int closeId) {
        // One-element arrays let the anonymous listener set flags that the waits read, since
        // captured locals must be effectively final.
        boolean[] loaded = {false};
        boolean[] earned = {false};
        boolean[] closed = {false};
        ad.setAdListener(new KWAdListener() {
            public void startLoad() { System.out.println(name + ": startLoad"); }
            public void onLoaded() { loaded[0] = true; System.out.println(name + ": onLoaded"); }
            public void onLoadedFailed(int code) { System.out.println(name + ": onLoadedFailed " + code); }
            public void onShow() { System.out.println(name + ": onShow"); }
            public void onAdClicked() { System.out.println(name + ": onAdClicked"); }
            public void onClosed() { closed[0] = true; System.out.println(name + ": onClosed"); }
            public void onEarned() { earned[0] = true; System.out.println(name + ": onEarned"); }
        });
        ad.load();
        waitFor(() -> loaded[0], server);
        System.out.println(name + ": isLoaded " + ad.isLoaded());

        ad.showAd(activity);
        // Robolectric does not start activities by itself, so the intent showAd issued is taken
        // from the host's shadow and built into a live activity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        ActivityController<KwaiVideoActivity> controller =
                Robolectric.buildActivity(KwaiVideoActivity.class, started).setup();
        KwaiVideoActivity screen = controller.get();

        // The device's part: the video is prepared, six seconds long.
        VideoView video = screen.findViewById(R.id.videoView);
        shadowOf(video).setDuration(6000);
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        View close = screen.findViewById(closeId);
        // Ends when the reward is earned, or, for an ad that never earns, when its close button is
        // visible and has a click handler. The 15 s cap applies either way.
        waitFor(() -> earned[0] || close.getVisibility() == View.VISIBLE && close.hasOnClickListeners(), server);

        screen.findViewById(R.id.ad_parent).performClick();
        // A condition that is never true turns the wait into a one-second pause. The looper keeps
        // running, so the click's work and its requests get time to happen and print.
        waitFor(() -> false, server, 1000);
        close.performClick();
        // Robolectric moves the lifecycle only through the controller. A finishing screen is
        // therefore paused, stopped and destroyed here before onClosed is awaited.
        if (screen.isFinishing()) {
            controller.pause().stop().destroy();
        }
        waitFor(() -> closed[0], server);
    }

    private void waitFor(BooleanSupplier done, AdServer server) {
        waitFor(done, server, 15000);
    }

    /** Idles the main looper until done or the time limit, printing the requests the server got. */
    private void waitFor(BooleanSupplier done, AdServer server, long limitMs) {
        long end = System.currentTimeMillis() + limitMs;
        // Each round advances 50 ms of looper time and also sleeps 50 ms of real time, so work on
        // other threads can progress. The deadline is measured in wall time.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and stops waiting, so an interrupted run returns
                // without the condition being met.
                Thread.currentThread().interrupt();
                return;
            }
            List<AdServer.Request> requests = server.requests();
            for (; requestsShown < requests.size(); requestsShown++) {
                System.out.println("request: " + requests.get(requestsShown));
            }
        }
    }
}
