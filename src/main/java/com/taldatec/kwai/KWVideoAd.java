/*
 * Loads and shows one Kwai video ad through the IMA SDK. The constructor asks the server for a
 * VAST response. On success the XML goes to the IMA AdsLoader while the first media file downloads
 * in parallel. The ad becomes READY only once the download has finished and the player adapter has
 * reported a successful load; whichever of the two comes second fires onLoaded. show hands the
 * inflated container to KwaiVideoActivity and clears both flags. A failed server, IMA or download
 * step leaves status at REQVAST_ERR so that load can start over.
 */
package com.taldatec.kwai;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.VideoView;

import com.example.kwai.R;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.taldatec.kwai.download.DownloadListener;
import com.taldatec.kwai.download.DownloadUtil;
import com.taldatec.kwai.i.AdLoadedListener;
import com.taldatec.kwai.i.KWAdListener;
import com.taldatec.kwai.n.AdReceived;
import com.taldatec.kwai.n.KwaiData;
import com.taldatec.kwai.n.NetworkUtils;

import java.io.File;

/**
 * This one instance is registered with the IMA loader and manager for errors, loads and events,
 * and is passed to the player adapter as its load listener, so all of those callbacks land here
 * and share the fields below.
 */
public class KWVideoAd implements AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener, AdEvent.AdEventListener, AdLoadedListener {

    /**
     * Created in init and used again by requestAds, so init must have run before a successful
     * server response is handled.
     */
    private ImaSdkFactory sdkFactory;
    private AdsLoader adsLoader;
    /**
     * Set when IMA delivers a manager, and cleared after ALL_ADS_COMPLETED destroys it.
     */
    AdsManager adsManager;
    private Context mContext;
    /**
     * One of the two readiness flags: set by onAdLoad on success, and cleared by show.
     */
    private boolean mIsReadyToPlay = false;

    /**
     * Tracks the load cycle: START, then REQUESTADS after a good response, then READY when both
     * flags are set, then SHOW. REQVAST_ERR marks any failed step.
     */
    private enum ADStatus {
        START,
        REQVAST_ERR,
        REQUESTADS,
        READY,
        SHOW
    }

    /**
     * The other readiness flag: set when the video file has been saved, and cleared by show.
     */
    private boolean mIsDownloaded = false;
    /**
     * Retry delay in milliseconds, stepped by getRetryTime and set back to 3000 after each server
     * response that is not null.
     */
    private int mFailedToRetry = 5000;
    /**
     * Start point for loadingTime, reset when a request begins and again when the player reports a
     * load.
     */
    private long mTimeloading = 0;

    /*  广告id */
    private String tagId;

    /* 广告请求结果，包含vast xml 和广告视频列表 */
    private AdReceived adReceived;

    /*  广告view，在该view上添加VideoView，加载广告视频 */
    private View adContainer;
    /**
     * Receives the downloaded file path, so playback uses the local copy.
     */
    private VideoView videoView;
    VideoAdPlayerAdapter videoAdPlayerAdapter;
    /**
     * May be null; every callback checks it before use.
     */
    KWAdListener listener;

    /**
     * Read by load, isLoading and isShowed to decide what a caller may do next.
     */
    private ADStatus status = ADStatus.START;

    private int videoType;//1激励，2插屏

    public void setAdListener(KWAdListener listener) {
        this.listener = listener;
    }

    public KWVideoAd(Context context, String tagId, int videoType) {

        mContext = context;
        this.tagId = tagId;
        this.videoType = videoType;
        this.status = ADStatus.START;

        // requestAds later depends on the adsLoader that init creates.
        requestVast();
        init(context);
    }

    public void requestVast() {
        // The request is not sent without a cached GAID; it is retried every 300 ms until one
        // appears.
        if (KWAdManager.getGaidFromCache() == null) {
            delayRetryVastUrl(300);
            return;
        }

        mTimeloading = System.currentTimeMillis();

        String reqType = getVideoType(videoType);

        Log.i(Const.TAG, "开始kwai的网络广告请求,类型：" + reqType
                + ",请求次数:" + KWAdManager.getReqVastCount(reqType));
        // The count is logged before it is incremented, so the first request logs the count as it
        // stood beforehand.
        KWAdManager.addReqVastCount(reqType);

        if (listener != null) {
            listener.startLoad();
        }
        NetworkUtils.post(Const.url, KWAdManager.getPostData(tagId, videoType), new NetworkUtils.NetworkCallback() {
            @Override
            public void onSuccess(String content) {
                // A null body is dropped silently: status stays as it was and no failure is
                // reported.
                if (content != null) {
                    Gson gson = new Gson();
                    try {
                        mFailedToRetry = 3000; //接口成功返回数据以后，这个失败后重试时间需要恢复
                        KwaiData kwaiData = gson.fromJson(content, KwaiData.class);
                        // An empty body, or a 200 without an ad, is as unusable as bad JSON (601).
                        if (kwaiData == null || kwaiData.getCode() == 200 && kwaiData.getAdReceived() == null) {
                            throw new JsonSyntaxException("no ad");
                        }
                        int code = kwaiData.getCode();
                        if (code == 200) {
                            // Kept so that vastUrl, show and load can use it later.
                            adReceived = kwaiData.getAdReceived();

                            KWAdManager.track(videoType == Const.REWARD_AD ? "KPreLoad_rv_GetXML" : "KPreLoad_GetXML");

                            // Moves status to REQUESTADS before the download starts, so the ad is
                            // loading on two paths at once.
                            requestAds();

                            if (adReceived.getMediaFiles() != null && adReceived.getMediaFiles().size() > 0) {
                                Log.i(Const.TAG, "开始准备下载：" + adReceived.getMediaFiles().get(0));
                                // Only the first media file is fetched. If the list is empty,
                                // mIsDownloaded stays false and this response can never reach
                                // READY.
                                downloadVideo(adReceived.getMediaFiles().get(0));
                            } else {
                                Log.e(Const.TAG, "没有可以下载的视频");
                            }

                            Log.d(Const.TAG, "获得vast");
                            return;
                        } else if (code == 204) {
                            Log.d(Const.TAG, "无填充");
                        } else if (code == 400) {
                            Log.d(Const.TAG, "数据格式错误");
                        } else if (code == 500) {
                            Log.d(Const.TAG, "kwai内部异常，请联系kwai侧解决");
                        } else {
                            Log.d(Const.TAG, "不清楚什么错误：" + code);
                        }

                        // The server code itself is passed on, so for example a 204 reaches the
                        // listener as 204.
                        if (listener != null)
                            listener.onLoadedFailed(code);

                        // Lets a later load call start a new request.
                        status = ADStatus.REQVAST_ERR;

                    } catch (JsonSyntaxException jsonSyntaxException) {

                        // Covers malformed JSON and the "no ad" cases thrown above, which are all
                        // reported as json_failed.
                        status = ADStatus.REQVAST_ERR;
                        if (listener != null)
                            listener.onLoadedFailed(Const.json_failed);

                        Log.e(Const.TAG, "videoType:" + videoType + ",receive json is syntax exception:" + content);
                    }
                }

            }

            @Override
            public void onFailure(String content) {

                // A transport failure is handled like a bad response: load will request again.
                status = ADStatus.REQVAST_ERR;

                if (listener != null)
                    listener.onLoadedFailed(Const.net_failed);

                Log.e(Const.TAG, "network req failure,videoType:" + videoType);

            }
        });

    }

    private void delayRetryVastUrl(long delayTime) {
        //GAID 还没有准备好时，延时重试
        Handler h = new Handler(Looper.getMainLooper());
        // The handler runs on the main looper, so the retried requestVast runs on the UI thread.
        h.postDelayed(() -> requestVast(), delayTime);
    }

    /**
     * Steps the delay along 3000, 10000, 20000, 40000, 80000. Any other value, including the
     * initial 5000, jumps straight to 80000. From 3000, successive calls return 10000, 20000,
     * 40000, 80000 and then 80000.
     */
    private long getRetryTime() {
        if (mFailedToRetry == 3000) {
            mFailedToRetry = 10000;
        } else if (mFailedToRetry == 10000) {
            mFailedToRetry = 20000;
        } else if (mFailedToRetry == 20000) {
            mFailedToRetry = 40000;
        } else {
            mFailedToRetry = 80000;
        }

        return mFailedToRetry;
    }

    public void init(Context context) {

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // 创建广告view，将内容加到里面
        adContainer = LayoutInflater.from(context).inflate(R.layout.video_play, null);
        videoView = adContainer.findViewById(R.id.videoView);
        ViewGroup uiContainer = adContainer.findViewById(R.id.ui_container);

        // Passing this makes onAdLoad the callback that sets mIsReadyToPlay.
        videoAdPlayerAdapter = new VideoAdPlayerAdapter(videoView, audioManager, this, videoType);
        sdkFactory = ImaSdkFactory.getInstance();
        // IMA draws its UI into ui_container and plays through the adapter-wrapped VideoView.
        AdDisplayContainer adDisplayContainer = ImaSdkFactory.createAdDisplayContainer(uiContainer, videoAdPlayerAdapter);

        //ImaSdk 初始化配置
        ImaSdkSettings imaSdkSettings = sdkFactory.createImaSdkSettings();

        // 广告加载对象
        adsLoader = sdkFactory.createAdsLoader(context, imaSdkSettings, adDisplayContainer);
        adsLoader.addAdErrorListener(this);//广告错误监听
        adsLoader.addAdsLoadedListener(this);//广告加载完成监听

    }

    // 请求广告
    public void load() {

        // Only a failed VAST, IMA or download request is retried here; other states just log.
        if (status == ADStatus.REQVAST_ERR) {
            // READY and SHOW fall to the last branch, so a ready or shown ad is never requested
            // again here.
            requestVast();
        } else if (adReceived == null || status == ADStatus.START) {
            Log.e(Const.TAG, "没有vast url ，无法加载,等待加载");
        } else if (status == ADStatus.REQUESTADS) {
            Log.d(Const.TAG, "可能正在下载视频");
        } else {
            Log.d(Const.TAG, "状态不对，不适合加载：" + status.toString());
        }

    }

    public void reload() {
        //如果旧的广告在，不支持加载
        ViewParent father = adContainer.getParent();
        // While the container is still attached, the ad is taken as on screen. The instanceof test
        // alone already excludes null.
        if (father != null && father instanceof ViewGroup) {
            Log.d(Const.TAG, "旧的广告还在，不支持加载新的，稍后加载");
            return;
        }

        // Unlike load, this sends a request whatever the current status is.
        requestVast();
    }

    // 展示广告
    public void show(Activity activity, int reward) {

        if (isAdReady()) {

            // The same container and listener are reused for each show.
            KwaiVideoActivity.startToShowAd(activity, reward, adContainer, listener, adReceived);
            status = ADStatus.SHOW;
            // Clearing both flags makes isAdReady false until a new download and player load
            // complete.
            mIsDownloaded = false;
            mIsReadyToPlay = false;

            videoAdPlayerAdapter.startAdTracking();
        } else {
            Log.d(Const.TAG, "ad is not loaded ,show failed");
        }

    }

    // 查询是否已经准备好广告
    public boolean isReady() {
        return isAdReady();
    }

    // 是否正在加载中
    public boolean isLoading() {
        // REQVAST_ERR, READY and SHOW all count as not loading.
        if (status == ADStatus.REQUESTADS || status == ADStatus.START)
            return true;
        return false;
    }

    // 是否已经展示
    public boolean isShowed() {

        if (status == ADStatus.SHOW)
            return true;

        return false;
    }

    // 广告加载或播放已经耗时多久
    public long loadingTime() {
        // The time is measured from the latest request or player load. Before any request has
        // started, mTimeloading is 0, so the result is close to the epoch time.
        return System.currentTimeMillis() - mTimeloading;
    }

    // Ad Request
    private void requestAds() {

        status = ADStatus.REQUESTADS;

        AdsRequest request = sdkFactory.createAdsRequest();
        // The VAST XML is passed inline as the response, so IMA parses it directly instead of
        // fetching the ad tag.
        request.setAdsResponse(vastUrl());
        request.setAdTagUrl("onlyfortest");

        adsLoader.requestAds(request);

        Log.d(Const.TAG, "开始请求视频");
    }

    public String vastUrl() {
        if (adReceived != null) {
            // Returns the XML text from the server response, and logs instead when nothing has
            // been received.
            return adReceived.getXml();
        } else {
            Log.e(Const.TAG, "no vast url get from server");
        }

        return "";
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        Log.i(Const.TAG, "Ad Error! code:" + adErrorEvent.getError().getErrorCode() + " msg:" + adErrorEvent.getError().getMessage());
        // A failed load may be asked again; an error while the ad shows leaves it to reload.
        if (status == ADStatus.REQUESTADS) {
            status = ADStatus.REQVAST_ERR;
        }
        if (listener != null) {
            listener.onLoadedFailed(Const.vast_error);
        }

        String url_error = "https://ads.adserver.example/track/error?" +
                "error_code=" + adErrorEvent.getError().getErrorCode() +
                "&msg=" + adErrorEvent.getError().getMessage()
                + "&pkg=" + mContext.getPackageName()
                + "&version=" + KWAdManager.getVersionName(mContext)
                + "&videoType=" + videoType;

        // Every character outside letters, digits and :/?.=& becomes an underscore, so a message
        // such as "No ad found" is sent as "No_ad_found".
        url_error = url_error.replaceAll("[^a-zA-Z0-9:/?.=&]", "_");
        NetworkUtils.get(url_error, null);
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        adsManager = adsManagerLoadedEvent.getAdsManager();
        adsManager.addAdErrorListener(this);
        adsManager.addAdEventListener(this);
        AdsRenderingSettings adsRenderingSettings = ImaSdkFactory.getInstance().createAdsRenderingSettings();
        // 10 * 24 * 60 * 60 * 1000 = 864,000,000 ms, which is ten days and fits within int range.
        adsRenderingSettings.setLoadVideoTimeout(10 * 24 * 60 * 60 * 1000);
        // After init, IMA raises the LOADED event, which starts the manager below.
        adsManager.init(adsRenderingSettings);
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        String message = "Event: " + adEvent.getType();
        switch (adEvent.getType()) {
            case LOADED:
                adsManager.start();
                break;
            case ALL_ADS_COMPLETED:
                if (adsManager != null) {
                    // Destroyed and nulled so that a later onAdsManagerLoaded sets a fresh
                    // manager.
                    adsManager.destroy();
                    adsManager = null;
                }
                break;
            case STARTED:
                if (listener != null) {
                    listener.onShow();
                }
                break;
            case LOG:
                message += adEvent.getAdData().toString();
                break;
            case AD_PROGRESS:
                // Progress events return early and are not logged, because they arrive repeatedly.
                return;
        }

        Log.i(Const.TAG, message);
    }

    /**
     * 视频准备好可以播放的时候回调
     */
    @Override
    public void onAdLoad(int errorCode) {

        // Reset whether or not loading succeeded, so loadingTime then counts from this callback.
        mTimeloading = System.currentTimeMillis();

        // With a nonzero errorCode the player is not marked ready, although the load time is
        // still reset.
        if (errorCode == AdLoadedListener.SUCCESS) {

            mIsReadyToPlay = true;
            changeStatus();

        }
    }

    //开始下载
    private void downloadVideo(String url) {

        final String path = KWAdManager.getVideoDownloadPathForUrl(url);

        final long startTime = System.currentTimeMillis();
        // Takes the text after the last slash, so ".../v/ad1.mp4" gives "ad1.mp4". A URL without a
        // slash gives index -1 + 1 = 0, which keeps the whole string.
        final String videoName = url.substring(url.lastIndexOf("/") + 1);
        DownloadUtil.getInstance().downloadFile(url, path, new DownloadListener() {
            @Override
            public void onSuccess(String fileUrl, File file) {
                Log.i(Const.TAG, "下载完成");


                KWAdManager.track(videoType == Const.REWARD_AD? "KPreLoad_rv_DL_Success": "KPreLoad_DL_Success");

                /* 1、播放器准备播放 */
                videoView.setVideoPath(path);


                /* 2、参数更新 */
                mIsDownloaded = true;

                // Marks the ad READY only if the player has already reported a load; otherwise
                // onAdLoad does that later.
                changeStatus();

                long totalTime = System.currentTimeMillis() - startTime;
                String country = KWAdManager.getCountryCode();
                String pkgName = mContext.getPackageName();
                String versionName = KWAdManager.getVersionName(mContext);
                // The report carries the download time in milliseconds and the country code, which
                // fills the language field.
                String url = String.format("https://ads.adserver.example/track/video?total_time=%d&language=%s&name=%s&status=success&pkg=%s&version=%s&videoType=%d", totalTime, country, videoName, pkgName, versionName,videoType);
                NetworkUtils.get(url, null);

            }

            @Override
            public void onFailure(String failedUrl, String err) {
                KWAdManager.track(videoType==Const.REWARD_AD?"KPreLoad_rv_DL_Fail":"KPreLoad_DL_Fail");

                Log.i(Const.TAG, "下载失败");
                // A failed download is treated like a failed request, so load will start a new
                // request.
                status = ADStatus.REQVAST_ERR;
                if (listener != null) {
                    listener.onLoadedFailed(Const.download_error);
                }

                long totalTime = System.currentTimeMillis() - startTime;
                String country = KWAdManager.getCountryCode();
                String pkgName = mContext.getPackageName();
                String versionName = KWAdManager.getVersionName(mContext);
                String url = String.format("https://ads.adserver.example/track/video?total_time=%d&language=%s&name=%s&status=failed&pkg=%s&version=%s&videoType=%d", totalTime, country, videoName, pkgName, versionName,videoType);
                NetworkUtils.get(url, null);
            }

            @Override
            public void onProgress(String url, int progress) {

            }
        });
    }

    /**
     * 播放器准备好并且视频下载完成，两个条件都ok才会变成ready状态 ，然后回调出去 loaded
     */
    private void changeStatus() {

        // Called from both the download and the player callbacks, so the listener hears onLoaded
        // only when both have finished.
        if (isAdReady()) {
            status = ADStatus.READY;
            Log.d(Const.TAG, "广告预加载好了," + getVideoType(videoType));

            if (listener != null)
                listener.onLoaded();
        }

    }

    // 广告是否真的ready
    private boolean isAdReady() {
        // Both flags are needed, and they can become true in either order.
        return (mIsReadyToPlay && mIsDownloaded);
    }

    public String getVideoType(int videoType) {
        String reqType = "reward";
        // Only REWARD_AD maps to "reward"; any other value, not just 2, maps to "interstitial".
        if (videoType != Const.REWARD_AD) {
            reqType = "interstitial";
        }
        return reqType;
    }


}
