/*
 * Wraps one KWVideoAd built per instance and forwards load, show, status and listener calls to it.
 * Each forward is skipped when the wrapped ad is null, and the status queries then report false.
 */
package com.taldatec.kwai.ad;

import android.app.Activity;
import android.content.Context;

import com.taldatec.kwai.Const;
import com.taldatec.kwai.KWVideoAd;
import com.taldatec.kwai.i.KWAdListener;

public class KWInterstitialAd {

    KWVideoAd videoAd;

    public KWInterstitialAd(Context context,String posId) {
        videoAd = new KWVideoAd(context,posId, Const.INT_AD);
    }

    /**
     * Lets subclasses choose the ad type given to KWVideoAd. showAd here still passes the
     * interstitial type, so a subclass must override showAd to show as its own type.
     */
    protected KWInterstitialAd(Context context, String posId, int adType) {
        videoAd = new KWVideoAd(context,posId, adType);
    }

    //加载广告
    public void load() {
        if (videoAd != null) {
            // An ad that has already been shown is reloaded rather than loaded again.
            if (videoAd.isShowed()) {
                videoAd.reload();
            } else {
                videoAd.load();
            }
        }
    }

    //显示广告
    public void showAd(Activity mainActivity) {
        if (videoAd != null) {
            videoAd.show(mainActivity, Const.INT_AD);
        }
    }

    public boolean isLoaded() {
        if (videoAd != null) {
            return videoAd.isReady();
        }
        return false;
    }

    public boolean isLoading() {
        if (videoAd != null) {
            return videoAd.isLoading();
        }
        return false;
    }

    /**
     * True only while a load is running and its loading time exceeds timeOut. When videoAd is
     * null, isLoading returns false first, so videoAd is never dereferenced.
     */
    public boolean isLoadingTimeOut(long timeOut) {
        return isLoading() && videoAd.loadingTime() > timeOut;
    }

    public void setAdListener(KWAdListener kwAdListener) {
        if (videoAd != null) {
            videoAd.setAdListener(kwAdListener);
        }
    }

}
