/*
 * Builds the shared setting for the ad tests: a fixed ANDROID_ID, a local AdServer that Const.url
 * points at, a receiver that collects tracking event names, an initialised KWAdManager and a host
 * activity for showing ads. Tests use load to wait for onLoaded, launch to build the
 * KwaiVideoActivity that showAd requested, prepare to simulate a prepared video, and requests to
 * count what the server received. Each harness must be closed so its server stops.
 */
package com.taldatec.kwai;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.kwai.R;
import com.taldatec.kwai.ad.KWInterstitialAd;
import com.taldatec.kwai.i.KWAdListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

/** The app's and the device's part for the tests: the ad server stand-in, init, waiting, playback. */
public class AdHarness {
    /**
     * The fixed id that tests hash or compare against. KWAdManagerTest reads it too.
     */
    static final String ANDROID_ID = "a1b2c3d4e5f60718";

    final Application app = RuntimeEnvironment.getApplication();
    final AdServer server;
    /**
     * Grows in arrival order, and tests may clear it between phases.
     */
    final List<String> events = new ArrayList<>();
    final Activity host;

    AdHarness() throws IOException {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        server = new AdServer();
        // Set before init, so every ad built while this harness is open sends its requests here.
        Const.url = server.url(AdServer.AD_PATH);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra(Const.EVENT));
            }
        }, new IntentFilter(Const.TRACK));
        KWAdManager.init(app, "test-app");
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Idles the main looper until done, for at most 15 s; tells whether it is done. */
    public static boolean waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(50);
        }
        // Checks once more after the loop, so a condition that turned true during the last round
        // is still reported as done.
        return done.getAsBoolean();
    }

    static void idle(long ms) {
        // Advances the looper's clock and runs the tasks that fall due, then sleeps the same real
        // time so other threads can progress. An interrupt ends the sleep early and keeps the flag
        // set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Sets the listener, loads and waits for onLoaded. */
    static <T extends KWInterstitialAd> T load(T ad, Recorder listener) {
        ad.setAdListener(listener);
        ad.load();
        assertTrue(waitFor(() -> listener.has("onLoaded")));
        return ad;
    }

    long requests(String method, String pathStart) {
        // Matches by method and by path prefix, so pathStart may include a query, as
        // "/track/click?tagid=tag-r" does.
        return server.requests().stream()
                .filter(r -> r.method.equals(method) && r.path.startsWith(pathStart)).count();
    }

    /** An ad answer with the given VAST document and media file, skip left at 0. */
    String answer(String xml, String mediaFile) {
        // xml and mediaFile are inserted without escaping, so they must not contain double quotes.
        // That is why the tests write VAST attributes with single quotes.
        return "{\"code\":200,\"data\":{\"xml\":\"" + xml + "\",\"MediaFiles\":[\"" + mediaFile + "\"],"
                + "\"ClickThrough\":\"" + server.url("/landing") + "\"}}";
    }

    /** Launches the activity that showAd started, as the system would. */
    ActivityController<KwaiVideoActivity> launch() {
        Intent started = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(KwaiVideoActivity.class, started).setup();
    }

    /** The device's part: the video is prepared with this duration. */
    static VideoView prepare(Activity screen, int durationMs) {
        VideoView video = screen.findViewById(R.id.videoView);
        shadowOf(video).setDuration(durationMs);
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        return video;
    }

    void close() {
        server.stop();
    }

    /** Records each listener call, as "onLoadedFailed 601" for a failure. */
    static class Recorder implements KWAdListener {
        final List<String> calls = new ArrayList<>();

        boolean has(String call) {
            // Matches whole entries only, so a failure must be checked together with its code.
            return calls.contains(call);
        }

        public void startLoad() {
            calls.add("startLoad");
        }

        public void onLoaded() {
            calls.add("onLoaded");
        }

        public void onLoadedFailed(int code) {
            calls.add("onLoadedFailed " + code);
        }

        public void onShow() {
            calls.add("onShow");
        }

        public void onAdClicked() {
            calls.add("onAdClicked");
        }

        public void onClosed() {
            calls.add("onClosed");
        }

        public void onEarned() {
            calls.add("onEarned");
        }
    }
}
