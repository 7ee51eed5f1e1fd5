// Stand-in for the IMA SDK, which no registry serves: a small working replacement, not the SDK.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays one ad through the player and turns the player's callbacks into ad events on the main
 * thread: the first progress is STARTED, later ones AD_PROGRESS, the end ALL_ADS_COMPLETED.
 */
public class AdsManager implements VideoAdPlayer.VideoAdPlayerCallback {
    /** VAST's error code for a media file that could not be played. */
    static final int VAST_MEDIA_ERROR = 405;

    private final VideoAdPlayer player;
    private final AdMediaInfo adMediaInfo = new AdMediaInfo();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean started;

    AdsManager(VideoAdPlayer player) {
        this.player = player;
        player.addCallback(this);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    public void init(AdsRenderingSettings settings) {
        // The settings are ignored here, so loadVideoTimeout has no effect, unlike in IMA.
        fire(AdEvent.AdEventType.LOADED);
    }

    /**
     * No impression or tracking URLs are ever called in this stub, whereas IMA pings them as the
     * ad plays.
     */
    public void start() {
        player.loadAd(adMediaInfo, new AdPodInfo());
        player.playAd(adMediaInfo);
    }

    public void destroy() {
        player.removeCallback(this);
    }

    @Override
    public void onAdProgress(AdMediaInfo info, VideoProgressUpdate update) {
        mainHandler.post(() -> {
            AdEvent event = new AdEvent(started ? AdEvent.AdEventType.AD_PROGRESS : AdEvent.AdEventType.STARTED);
            started = true;
            for (AdEvent.AdEventListener listener : eventListeners) {
                listener.onAdEvent(event);
            }
        });
    }

    @Override
    public void onEnded(AdMediaInfo info) {
        // Only ALL_ADS_COMPLETED fires at the end here; IMA fires COMPLETED for the ad first.
        fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
    }

    @Override
    public void onError(AdMediaInfo info) {
        mainHandler.post(() -> {
            AdErrorEvent event = new AdErrorEvent(new AdError(VAST_MEDIA_ERROR, "The media file could not be played"));
            for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                listener.onAdError(event);
            }
        });
    }

    @Override
    public void onContentComplete() {
    }

    private void fire(AdEvent.AdEventType type) {
        mainHandler.post(() -> {
            AdEvent event = new AdEvent(type);
            for (AdEvent.AdEventListener listener : eventListeners) {
                listener.onAdEvent(event);
            }
        });
    }
}
