// Stand-in for the IMA SDK, which no registry serves: a small working replacement, not the SDK.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes a request's inline ads response: with no VAST document in it, each error listener gets an
 * AdErrorEvent; else each loaded listener gets a new AdsManager over the container's player. Both
 * arrive on the main thread.
 */
public class AdsLoader {
    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
    }

    /** VAST's error code for a response that can't be read as VAST. */
    static final int VAST_PARSE_ERROR = 100;

    private final AdDisplayContainer container;
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private final List<AdsLoadedListener> loadedListeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    AdsLoader(AdDisplayContainer container) {
        this.container = container;
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    public void requestAds(AdsRequest request) {
        // Only the inline response is read; the ad tag URL is ignored, whereas IMA fetches that
        // URL when no response is set.
        String response = request.adsResponse;
        mainHandler.post(() -> {
            if (response == null || !response.contains("<VAST")) {
                AdErrorEvent event = new AdErrorEvent(new AdError(VAST_PARSE_ERROR, "No VAST document in the ads response"));
                for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                    listener.onAdError(event);
                }
                return;
            }
            AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(new AdsManager(container.player));
            for (AdsLoadedListener listener : loadedListeners) {
                listener.onAdsManagerLoaded(event);
            }
        });
    }
}
