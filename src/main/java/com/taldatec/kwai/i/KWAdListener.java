/*
 * Callbacks for the stages of an ad: load start, load success or failure code, display, click,
 * close and reward.
 */
package com.taldatec.kwai.i;

/*
 * 广告加载监听回调
 **/
public interface KWAdListener {

    void startLoad();

    void onLoaded();

    void onLoadedFailed(int code);
    //广告在屏幕中展示
    void onShow();

    void onAdClicked();
    //广告关闭
    void onClosed();
    //获得奖励
    void onEarned();
}
