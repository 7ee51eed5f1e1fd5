/*
 * Tests ad loading against the local AdServer. It covers rewarded and interstitial loads with
 * their events, downloaded video and signed POST, and the loading state. It checks that a reload
 * waits until the shown screen is destroyed, the failure codes for bad answers, a refused
 * connection, non-VAST bodies and missing video, the player's volume, and that onLoaded needs both
 * the download and the player. Each test gets a fresh harness that is closed afterwards, and the
 * Recorder field collects the listener calls.
 */
package com.taldatec.kwai;

import static com.taldatec.kwai.AdHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.taldatec.kwai.ad.KWInterstitialAd;
import com.taldatec.kwai.ad.KWRewardAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class KWVideoAdTest {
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

    private KWInterstitialAd load(KWInterstitialAd ad) {
        return AdHarness.load(ad, listener);
    }

    @Test
    public void rewardedAdLoadsThroughASignedPost() throws Exception {
        KWInterstitialAd ad = load(new KWRewardAd(h.host, "tag-r"));

        assertTrue(ad.isLoaded());
        assertTrue(h.events.containsAll(Arrays.asList("KPreLoad_rv_GetXML", "KPreLoad_rv_DL_Success", "KPreLoad_rv_XML_Success")));
        // A bare path with the same file name finds the video downloaded from the server's full
        // URL, so the download path depends on the file name.
        assertTrue(new File(KWAdManager.getVideoDownloadPathForUrl("/tag-r.mp4")).isFile());
        assertEquals(1, KWAdManager.getReqVastCount("reward"));
        AdServer.Request post = h.server.requests().get(0);
        assertEquals("POST", post.method);
        // post.sign must equal the MD5 hex of post.tm followed by the fixed signing string
        // appended here.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((post.tm + "YOUR_SIGN_SECRET").getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), post.sign);
    }

    @Test
    public void interstitialAdLoads() {
        KWInterstitialAd ad = load(new KWInterstitialAd(h.host, "tag-i"));

        assertTrue(ad.isLoaded());
        assertTrue(h.events.containsAll(Arrays.asList("KPreLoad_GetXML", "KPreLoad_DL_Success", "KPreLoad_XML_Success")));
        assertEquals(1, KWAdManager.getReqVastCount("interstitial"));
        assertEquals(0, KWAdManager.getReqVastCount("reward"));
    }

    @Test
    public void stateFollowsTheAdAndReloadWaitsForTheScreenToClose() {
        KWInterstitialAd ad = new KWRewardAd(h.host, "tag-s");
        // A new ad already counts as loading, and with a limit of -1 any loading ad has timed out.
        assertTrue(ad.isLoading());
        assertTrue(ad.isLoadingTimeOut(-1));
        assertFalse(ad.isLoaded());
        ad.showAd(h.host);
        // showAd on an ad that is not loaded starts no activity.
        assertNull(shadowOf(h.host).getNextStartedActivity());

        load(ad);
        assertFalse(ad.isLoading());
        assertFalse(ad.isLoadingTimeOut(-1));
        ad.showAd(h.host);
        ActivityController<KwaiVideoActivity> screen = h.launch();
        // Showing uses up the loaded ad.
        assertFalse(ad.isLoaded());
        listener.calls.clear();
        ad.load();
        AdHarness.idle(500);
        // While the shown screen is alive, load sends no new POST, so the count stays at the first
        // load's one.
        assertEquals(1, h.requests("POST", AdServer.AD_PATH));

        screen.pause().stop().destroy();
        // Once the screen is destroyed, the same ad loads again and makes a second POST.
        load(ad);
        assertEquals(2, h.requests("POST", AdServer.AD_PATH));
    }

    @Test
    public void loadFailuresReachTheListenerAndLoadAsksAgain() throws Exception {
        h.server.setNextAnswer(200, "{\"code\":204}");
        KWInterstitialAd ad = new KWRewardAd(h.host, "tag-f");
        // load is not called here: the constructor has already started one, and a listener set
        // afterwards still receives its failure.
        ad.setAdListener(listener);
        assertTrue(waitFor(() -> listener.has("onLoadedFailed 204")));

        h.server.setNextAnswer(200, "not json");
        ad.load();
        assertTrue(waitFor(() -> listener.has("onLoadedFailed 601")));
        // An empty body and a code-200 answer without data both fail with 601, just as text that
        // is not JSON does.
        for (String noAd : new String[]{"", "{\"code\":200}"}) {
            listener.calls.clear();
            h.server.setNextAnswer(200, noAd);
            ad.load();
            assertTrue(waitFor(() -> listener.has("onLoadedFailed 601")));
        }

        String url = Const.url;
        // Binding and then closing a socket leaves a local port with nothing listening, so the
        // connection is refused and the load fails with 600.
        try (ServerSocket closed = new ServerSocket(0)) {
            Const.url = "http://127.0.0.1:" + closed.getLocalPort() + AdServer.AD_PATH;
        }
        ad.load();
        assertTrue(waitFor(() -> listener.has("onLoadedFailed 600")));
        Const.url = url;
        load(ad);
        // Failed loads count too: the constructor's load, four failed loads and the final
        // successful one make 6.
        assertEquals(6, KWAdManager.getReqVastCount("reward"));

        AdHarness.Recorder noVast = new AdHarness.Recorder();
        h.server.setNextAnswer(200, h.answer("no ad here", h.server.url("/video/tag-v.mp4")));
        KWInterstitialAd imaFailed = new KWRewardAd(h.host, "tag-v");
        imaFailed.setAdListener(noVast);
        assertTrue(waitFor(() -> noVast.has("onLoadedFailed 602")));
        assertFalse(imaFailed.isLoading());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(
                log -> log.msg.startsWith("Get url :https://ads.adserver.example/track/error?error_code=")));

        AdHarness.Recorder noVideo = new AdHarness.Recorder();
        h.server.setNextAnswer(200, h.answer("<VAST version='3.0'/>", h.server.url("/missing.mp4")));
        KWInterstitialAd missing = new KWRewardAd(h.host, "tag-m");
        missing.setAdListener(noVideo);
        assertTrue(waitFor(() -> noVideo.has("onLoadedFailed 603")));
        // A missing video fails with 603 and sends a DL_Fail event. Further idling brings no late
        // onLoaded, and the same ad can still be loaded again.
        assertTrue(h.events.contains("KPreLoad_rv_DL_Fail"));
        AdHarness.idle(300);
        assertFalse(missing.isLoaded());
        assertFalse(noVideo.has("onLoaded"));
        assertFalse(missing.isLoading());
        load(missing);
    }

    @Test
    public void playerReportsTheVolumeAsAPercentage() {
        AudioManager audio = (AudioManager) h.app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        int volume = new KWVideoAd(h.host, "tag-a", 1).videoAdPlayerAdapter.getVolume();
        // The range allows for integer rounding. For example, a maximum of 15 sets the volume to
        // 7, about 46 percent.
        assertTrue(String.valueOf(volume), volume > 40 && volume <= 50);
    }

    @Test
    public void adIsReadyOnlyWhenDownloadAndPlayerAreBothDone() throws Exception {
        h.server.setNextAnswer(200, h.answer("no ad here", h.server.url("/video/tag-d.mp4")));
        KWInterstitialAd downloadedOnly = new KWRewardAd(h.host, "tag-d");
        downloadedOnly.setAdListener(listener);
        // A non-VAST body with a valid media file still downloads the video, yet the load fails
        // with 602, so a finished download alone does not make the ad loaded.
        assertTrue(waitFor(() -> h.events.contains("KPreLoad_rv_DL_Success") && listener.has("onLoadedFailed 602")));
        assertFalse(downloadedOnly.isLoaded());
        assertFalse(listener.has("onLoaded"));

        // The video is there already, so the download is done before the player.
        File video = new File(KWAdManager.getVideoDownloadPathForUrl("/tag-e.mp4"));
        assertTrue(video.createNewFile());
        h.events.clear();
        KWInterstitialAd ad = load(new KWRewardAd(h.host, "tag-e"));
        assertTrue(ad.isLoaded());
        // Compared as an exact ordered list, so DL_Success must come before XML_Success even when
        // the file already exists.
        assertEquals(Arrays.asList("KPreLoad_rv_GetXML", "KPreLoad_rv_DL_Success", "KPreLoad_rv_XML_Success"), h.events);
        // onLoaded arrives exactly once, whichever side finishes first.
        assertEquals(1, listener.calls.stream().filter("onLoaded"::equals).count());
    }
}
