/*
 * Adapts a VideoView to the IMA SDK's VideoAdPlayer interface. IMA registers callbacks, hands over
 * the ad media and calls play, pause and stop; the adapter reports ended, error, progress and
 * content-complete events back to every registered callback. playAd is where the host learns the
 * ad succeeded: it notifies the AdLoadedListener, records a tracking event and swaps the view's
 * completion listener from content-complete to ad-ended. Progress is pushed by a Timer started
 * through startAdTracking and stopped on pause or stop.
 */
package com.taldatec.kwai;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.VideoView;

import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.taldatec.kwai.i.AdLoadedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VideoAdPlayerAdapter implements VideoAdPlayer{

    private static final String LOGTAG = "log-kwai";

    private final AudioManager audioManager;

    /**
     * Null when no progress polling is running; startAdTracking will not create a second one while
     * it is set.
     */
    private Timer timer;

    private static final long INITIAL_DELAY_MS = 250;

    private static final long POLLING_TIME_MS = 250;

    private int adDuration;

    /**
     * Every notify method loops over this list, so each event reaches all callbacks added and not
     * yet removed.
     */
    private final List<VideoAdPlayerCallback> videoAdPlayerCallbacks =
            new ArrayList<>();
    private final VideoView videoPlayer;
    private int savedAdPosition;
    private AdMediaInfo loadedAdMediaInfo;

    private AdLoadedListener adLoadlistener;

    private int mVideoType;

    /**
     * @param type 1-激励视频 2-插屏
     */
    public VideoAdPlayerAdapter(VideoView videoPlayer,
                                AudioManager audioManager,
                                AdLoadedListener listener,
                                int type) {
        this.videoPlayer = videoPlayer;
        // Before playAd, the view finishing is reported as content completion; playAd replaces
        // this listener.
        videoPlayer.setOnCompletionListener(player -> notifyImaOnContentCompleted());
        this.audioManager = audioManager;
        this.adLoadlistener = listener;
        mVideoType = type;
    }

    @Override
    public void addCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
        videoAdPlayerCallbacks.add(videoAdPlayerCallback);
    }

    @Override
    public void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo) {
        // Only remembers the media info that each callback receives; it sets no video source on
        // the view.
        loadedAdMediaInfo = adMediaInfo;

    }

    @Override
    public void pauseAd(AdMediaInfo adMediaInfo) {
        Log.i(LOGTAG,"pauseAd");
        // Records where playback stopped and halts the progress pushes; it does not pause the view
        // itself.
        savedAdPosition = videoPlayer.getCurrentPosition();
        stopAdTracking();
    }

    /**
     * 开始播放广告
     */
    @Override
    public void playAd(AdMediaInfo adMediaInfo) {
        Log.i(LOGTAG,"被调用PlayAd");
        if(adLoadlistener!=null){
            adLoadlistener.onAdLoad(AdLoadedListener.SUCCESS);
        }

        // The event name depends on the constructor type: Const.REWARD_AD selects the _rv_ name,
        // and any other value selects the interstitial one.
        KWAdManager.track(mVideoType==Const.REWARD_AD? "KPreLoad_rv_XML_Success":"KPreLoad_XML_Success");

        // Only listeners are set here; this method does not start playback.
        videoPlayer.setOnErrorListener((MediaPlayer mediaPlayer, int what, int extra) -> notifyImaSdkAboutAdError(what));
        videoPlayer.setOnCompletionListener(mediaPlayer -> {
            savedAdPosition = 0;
            notifyImaSdkAboutAdEnded();
        });
    }

    @Override
    public void removeCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
        videoAdPlayerCallbacks.remove(videoAdPlayerCallback);
    }


    @Override
    public void stopAd(AdMediaInfo adMediaInfo) {
        Log.i(LOGTAG,"stopAd");
        stopAdTracking();
    }

    @Override
    public int getVolume() {
        // Music stream volume as an integer percentage, so 7 of a maximum of 15 gives 700 / 15 =
        // 46.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void startAdTracking() {
        Log.i(LOGTAG,"startAdTracking");
        if(timer!=null){
            return;
        }
        timer = new Timer();
        TimerTask adProgressTask = new TimerTask() {
            @Override
            public void run() {
                VideoProgressUpdate adProgress = getAdProgress();
                notifyImaSdkAboutAdProgress(adProgress);
            }
        };
        // The first poll comes after 1000 ms and then every POLLING_TIME_MS; the callbacks are
        // invoked on the Timer's thread, not the UI thread.
        timer.schedule(adProgressTask, 1000, POLLING_TIME_MS);
    }

    private void notifyImaSdkAboutAdEnded() {
        Log.i(LOGTAG,"notifyImaSdkAboutAdEnded");
        savedAdPosition = 0;
        for (VideoAdPlayerCallback callback : videoAdPlayerCallbacks) {
            callback.onEnded(loadedAdMediaInfo);
        }
    }

    private void notifyImaSdkAboutAdProgress(VideoProgressUpdate videoProgressUpdate) {
        for (VideoAdPlayerCallback callback : videoAdPlayerCallbacks) {
            callback.onAdProgress(loadedAdMediaInfo, videoProgressUpdate);
        }
    }

    private boolean notifyImaSdkAboutAdError(int errorCode) {
        Log.i(LOGTAG,"notifyImaSdkAboutAdError");
        switch (errorCode) {
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                Log.e(LOGTAG, "notifyImaSdkAboutAdError: MEDIA_ERROR_UNSUPPORTED");
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                Log.e(LOGTAG, "notifyImaSdkAboutAdError: MEDIA_ERROR_TIMED_OUT");
                break;
        }

        for (VideoAdPlayerCallback callback : videoAdPlayerCallbacks) {
            callback.onError(loadedAdMediaInfo);
        }

        // Returning true tells MediaPlayer the error was handled, so the completion listener is
        // not called afterwards; every error code reaches onError, and only two are logged by
        // name.
        return true;
    }

    public void notifyImaOnContentCompleted() {
        Log.i(LOGTAG,"notifyImaOnContentCompleted");
        for (VideoAdPlayerCallback callback : videoAdPlayerCallbacks) {
            callback.onContentComplete();
        }
    }


    private void stopAdTracking() {
        Log.i(LOGTAG,"stopAdTracking");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public VideoProgressUpdate getAdProgress(){
        try {
            long progress = videoPlayer.getCurrentPosition();
            return new VideoProgressUpdate(progress, videoPlayer.getDuration());
        } catch (Exception e) {
            // If reading the view throws, progress 0 with duration -1 is returned, so the
            // exception does not reach the polling timer.
            return new VideoProgressUpdate(0, -1);
        }
    }

    @Override
    public void release() {

    }

}
