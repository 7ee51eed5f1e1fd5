// Stand-in for the IMA SDK, which no registry serves: a small working replacement, not the SDK.
package com.google.ads.interactivemedia.v3.api.player;

import com.google.ads.interactivemedia.v3.api.AdPodInfo;

/** The app's video player, driven by an AdsManager, which listens to it through its callbacks. */
public interface VideoAdPlayer {

    /**
     * This stub has four callbacks; IMA's interface also has onLoaded, onPlay, onPause, onResume,
     * onBuffering and onVolumeChanged.
     */
    interface VideoAdPlayerCallback {
        void onAdProgress(AdMediaInfo adMediaInfo, VideoProgressUpdate videoProgressUpdate);

        void onEnded(AdMediaInfo adMediaInfo);

        void onError(AdMediaInfo adMediaInfo);

        void onContentComplete();
    }

    void addCallback(VideoAdPlayerCallback videoAdPlayerCallback);

    void removeCallback(VideoAdPlayerCallback videoAdPlayerCallback);

    void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo);

    void playAd(AdMediaInfo adMediaInfo);

    void pauseAd(AdMediaInfo adMediaInfo);

    void stopAd(AdMediaInfo adMediaInfo);

    int getVolume();

    VideoProgressUpdate getAdProgress();

    void release();
}
