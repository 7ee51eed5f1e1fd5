package com.taldatec.kwai.ad;

import android.app.Activity;
import android.content.Context;

public class KWRewardAd extends KWInterstitialAd{

    public KWRewardAd(Context context,String posId) {
        super(context,posId, 1);
    }

    /**
     * Same as the parent, but passes 1 to show, matching the type given in the constructor.
     */
    @Override
    public void showAd(Activity mainActivity) {
        if (videoAd != null) {
            videoAd.show(mainActivity, 1);
        }
    }

}
