/*
 * Interstitial wrapper built with the reward ad type; it overrides showAd so the show call passes
 * the reward type instead of the interstitial one.
 */
package com.taldatec.kwai.ad;

import android.app.Activity;
import android.content.Context;

import com.taldatec.kwai.Const;

public class KWRewardAd extends KWInterstitialAd{

    public KWRewardAd(Context context,String posId) {
        super(context,posId, Const.REWARD_AD);
    }

    @Override
    public void showAd(Activity mainActivity) {
        if (videoAd != null) {
            videoAd.show(mainActivity, Const.REWARD_AD);
        }
    }

}
