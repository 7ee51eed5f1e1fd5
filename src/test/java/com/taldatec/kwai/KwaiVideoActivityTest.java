/*
 * Drives the KwaiVideoActivity that a shown ad launches. For a rewarded ad it checks the
 * countdown, reward, click-through, tracking GETs, sound toggle and close. For an interstitial it
 * checks the progress bar and the delayed close button. It also checks where the countdown starts,
 * and how resuming behaves midway and near the end. Each test loads through AdHarness, shows the
 * ad on the host, builds the activity from the captured intent and then prepares the video with a
 * chosen duration.
 */
package com.taldatec.kwai;

import static com.taldatec.kwai.AdHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.example.kwai.R;
import com.taldatec.kwai.ad.KWInterstitialAd;
import com.taldatec.kwai.ad.KWRewardAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KwaiVideoActivityTest {
    private AdHarness h;
    private final AdHarness.Recorder listener = new AdHarness.Recorder();

    @Before
    public void setUp() throws Exception {
        h = new AdHarness();
    }

    @After
    public void tearDown() {
        h.close();
    }

    private ActivityController<KwaiVideoActivity> show(KWInterstitialAd ad) {
        AdHarness.load(ad, listener).showAd(h.host);
        return h.launch();
    }

    private static int icon(ImageView view) {
        // Identifies an image by the resource id its drawable was created from, which
        // Robolectric's shadow records.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rewardedAdCountsDownEarnsTracksClicksAndCloses() {
        ActivityController<KwaiVideoActivity> controller = show(new KWRewardAd(h.host, "tag-r"));
        KwaiVideoActivity screen = controller.get();
        // The impression GET is sent on launch, before the video is prepared.
        assertTrue(waitFor(() -> h.requests("GET", "/track/impression?tagid=tag-r") == 1));

        AdHarness.prepare(screen, 2000);
        TextView remain = screen.findViewById(R.id.reward_remain_txt);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.reward_container).getVisibility());
        // A 2000 ms video starts the countdown at 2 seconds.
        assertEquals(screen.getString(R.string.second_remian, 2), remain.getText().toString());
        assertTrue(waitFor(() -> listener.has("onShow")));
        assertTrue(waitFor(() -> listener.has("onEarned")));
        assertEquals(screen.getString(R.string.reward_granted), remain.getText().toString());
        ImageView close = screen.findViewById(R.id.reward_close);
        // Once the reward is granted, the close button shows ic_b_close.
        assertEquals(R.mipmap.ic_b_close, icon(close));

        screen.findViewById(R.id.ad_parent).performClick();
        assertTrue(listener.has("onAdClicked"));
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The click opens the ClickThrough URL with the tagid query added, and sends both a click
        // GET and a custom_click GET.
        assertEquals(h.server.url("/landing?tagid=tag-r"), view.getDataString());
        assertTrue(waitFor(() -> h.requests("GET", "/track/click?tagid=tag-r") == 1
                && h.requests("GET", "/track/custom_click?tagid=tag-r") == 1));

        ImageView sound = screen.findViewById(R.id.sound);
        sound.performClick();
        assertEquals(R.mipmap.ic_no_sound, icon(sound));
        sound.performClick();
        assertEquals(R.mipmap.ic_sound, icon(sound));

        // Back does not finish this screen; only the close button does.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        close.performClick();
        assertTrue(screen.isFinishing());
        // Robolectric moves the lifecycle only through the controller, so destroy is driven here
        // before onClosed is checked.
        controller.pause().stop().destroy();
        assertTrue(listener.has("onClosed"));
    }

    @Test
    public void interstitialAdFollowsPlaybackAndClosesAfterTheCountdown() {
        ActivityController<KwaiVideoActivity> controller = show(new KWInterstitialAd(h.host, "tag-i"));
        KwaiVideoActivity screen = controller.get();
        VideoView video = AdHarness.prepare(screen, 2000);
        // Seeking to 1000 of 2000 ms makes the bar read 50, so progress is a percentage of the
        // duration.
        video.seekTo(1000);
        View close = screen.findViewById(R.id.int_close);
        assertEquals(View.GONE, screen.findViewById(R.id.reward_container).getVisibility());
        // An interstitial's close button starts hidden and appears only when its countdown ends.
        assertEquals(View.GONE, close.getVisibility());

        ProgressBar bar = screen.findViewById(R.id.progressBar);
        assertTrue(waitFor(() -> bar.getProgress() == 50));
        assertTrue(waitFor(() -> listener.has("onShow")));
        assertTrue(waitFor(() -> close.getVisibility() == View.VISIBLE));
        close.performClick();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(listener.has("onClosed"));
        assertFalse(listener.has("onEarned"));
    }

    @Test
    public void countdownStartsFromSkipminWhenShorterAndAPauseNearTheEndFinishes() throws Exception {
        ActivityController<KwaiVideoActivity> controller = show(new KWRewardAd(h.host, "tag-5"));
        AdHarness.prepare(controller.get(), 20000);
        TextView remain = controller.get().findViewById(R.id.reward_remain_txt);
        // With the server's default answer, a 20 s video counts down from 5, the shorter of
        // skipmin and the length.
        assertEquals(controller.get().getString(R.string.second_remian, 5), remain.getText().toString());
        controller.pause().stop().destroy();

        listener.calls.clear();
        h.server.setNextAnswer(200, h.answer("<VAST version='3.0'/>", h.server.url("/video/tag-0.mp4")));
        controller = show(new KWRewardAd(h.host, "tag-0"));
        KwaiVideoActivity screen = controller.get();
        VideoView video = AdHarness.prepare(screen, 20000);
        remain = screen.findViewById(R.id.reward_remain_txt);
        // An answer built by answer leaves skip at 0, and the countdown then starts from the full
        // 20 seconds.
        assertEquals(screen.getString(R.string.second_remian, 20), remain.getText().toString());

        video.seekTo(10000);
        // Pausing and resuming at 10000 ms leaves the video stopped until it is prepared again.
        controller.pause().resume();
        assertFalse(video.isPlaying());
        // SDK_INT is set to N_MR1 only for this re-preparation and restored in finally, because
        // the field is static and shared with later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("tag-0.mp4"), new ShadowMediaPlayer.MediaInfo(20000, 0));
            MediaPlayer player = new MediaPlayer();
            player.setDataSource("tag-0.mp4");
            player.prepare();
            shadowOf(video).getOnPreparedListener().onPrepared(player);
            AdHarness.idle(100);
            assertTrue(player.isPlaying());
            // The re-prepared player starts playing from the 10 s mark or later.
            assertTrue(player.getCurrentPosition() >= 10000);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        video.seekTo(19600);
        // At 19600 of 20000 ms, pause and resume leave the video playing, unlike the stop at 10000
        // ms.
        controller.pause().resume();
        assertTrue(video.isPlaying());
        controller.pause().stop().destroy();

        listener.calls.clear();
        controller = show(new KWRewardAd(h.host, "tag-short"));
        AdHarness.prepare(controller.get(), 800);
        // A video shorter than one second still earns the reward.
        assertTrue(waitFor(() -> listener.has("onEarned")));
        controller.pause().stop().destroy();
    }
}
