/*
 * Shows a full-screen video ad whose view, listener and ad data are handed over through static
 * fields by startToShowAd before the activity starts. onCreate moves that view into the layout.
 * Once the VideoView is prepared, it starts playback and one of two one-second countdowns: the
 * reward path counts down on screen and then grants the reward, and the interstitial path reveals
 * a close button. A separate 200 ms timer drives the progress bar, and clicks open the
 * click-through URL and send tracking requests. onPause and onResume save and restore the playback
 * position, and teardown detaches the shared view, cancels both timers and reports the close.
 */
package com.taldatec.kwai;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.example.kwai.R;
import com.taldatec.kwai.i.KWAdListener;
import com.taldatec.kwai.n.AdReceived;
import com.taldatec.kwai.n.NetworkUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class KwaiVideoActivity extends Activity implements View.OnClickListener {

    private static final String LOGTAG = "ad-kwai";

    public static final String AD_TYPE_KEY = "ad_type";

    /**
     * Ad view supplied through startToShowAd; it must contain a VideoView with id videoView, which
     * onCreate looks up after adding the view to ad_parent.
     */
    public static View sAdContainer;

    /**
     * Playback position in milliseconds, captured on click and on pause and used as the seek
     * target when playback resumes.
     */
    private int savedPosition = 0;

    private MediaPlayer mediaPlayer;

    private ImageView sound;

    private boolean isSoundOn = true;

    /**
     * Seconds left in the active countdown; it is recomputed from the video duration once playback
     * is prepared, so the 5 only holds before that.
     */
    private int mTotalTime = 5;

    private ProgressBar bar;

    /**
     * True only when the launch Intent carries Const.REWARD_AD; a missing extra defaults to
     * Const.INT_AD, which selects the interstitial countdown.
     */
    private boolean isReward = false;

    /**
     * Set when the reward is granted or when onPause finds playback within its last 500 ms; it
     * stops the progress poll and makes the prepare callback set in onResume do nothing.
     */
    private boolean hasFinished = false;

    public static KWAdListener sListener;

    private VideoView videoPlayer;

    /**
     * Ad data used for the impression, click-through and tracking URLs and for the skip settings;
     * onCreate reads it whenever sAdContainer is set.
     */
    public static AdReceived sAdReceive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView because requestWindowFeature must be called before any
        // content is added.
        setFullScreen();
        setContentView(R.layout.activity_reward);
        sound=findViewById(R.id.sound);
        sound.setOnClickListener(this);

        bar=findViewById(R.id.progressBar);
        Intent intent = getIntent();
        if (intent != null) {
            int type = intent.getIntExtra(AD_TYPE_KEY,Const.INT_AD);
            isReward = type ==Const.REWARD_AD ;
        }

        Log.d(Const.TAG, "广告界面onCreate");
        ViewGroup parent = findViewById(R.id.ad_parent);
        // A click anywhere in ad_parent records the position for the later resume, reports the
        // click, opens the click-through URL and then sends the click trackers.
        parent.setOnClickListener(v -> {
            if (null != videoPlayer) {
                savedPosition = videoPlayer.getCurrentPosition();
                Log.d(Const.TAG, "点击时:" + (videoPlayer.getDuration() - savedPosition) );
                if (null != sListener) {
                    sListener.onAdClicked();
                }

                clickGoto(KwaiVideoActivity.this);
                clickToTrack();

            }
        });
        if (sAdContainer != null) {
            // Clearing ad_parent first keeps exactly one ad view in it.
            if (parent.getChildCount() > 0) {
                parent.removeAllViews();
            }
            parent.addView(sAdContainer);
            videoPlayer = sAdContainer.findViewById(R.id.videoView);
            // The callback clears itself at its end, so the countdown, progress timer and isStart
            // setup run once per activity; later prepares go through the listener onResume sets.
            videoPlayer.setOnPreparedListener( mediaPlayer -> {
                this.mediaPlayer = mediaPlayer;
                mTotalTime = videoPlayer.getDuration() / 1000;
                initView();
                videoPlayer.start();
                if (savedPosition != 0) {
                    videoPlayer.seekTo(savedPosition);
                }
                Log.d(Const.TAG, "开始播放广告:" + (videoPlayer.getDuration() - savedPosition));
                // Until this is set, onResume does nothing.
                isStart = true;
                videoPlayer.setOnPreparedListener(null);
                progressBar();
            });
            // Impression URLs are sent as soon as the ad view is attached, not when playback
            // starts.
            trackurl(sAdReceive.getImpression());
        }
    }

    private void setFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 全屏，去掉标题栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Shares mTimer with the reward countdown; the null check keeps a second call from scheduling
     * another task.
     */
    private void startInterstitialCountDown() {
        mTotalTime = videoPlayer.getDuration() / 1000;

        if (sAdReceive.getSkip() != 0) {
            // With skipping enabled, the wait is the smaller of skipmin and the video length: a
            // 30000 ms video gives 30, so skipmin 5 waits 5 and skipmin 40 waits 30.
            mTotalTime = sAdReceive.getSkipmin() <= mTotalTime ? sAdReceive.getSkipmin() : mTotalTime;
        }

        View closeView = findViewById(R.id.int_close);
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    runOnUiThread(() -> {
                        // Starting from 3, the ticks go 2, 1 and then show the close view on the
                        // third, so the button appears after mTotalTime seconds; 0 or 1 show it on
                        // the first tick.
                        if (mTotalTime <= 1) {//倒计时结束
                            closeView.setVisibility(View.VISIBLE);
                            closeView.setOnClickListener(v -> {
                                Log.i(LOGTAG, "closed------------");
                                finish();
                            });
                            mTimer.cancel();
                            mTimer = null;
                        } else {
                            mTotalTime--;
                            Log.i(LOGTAG, "mTotalTime------------" + (mTotalTime));
                        }
                    });
                }
            }, 1000, 1000);
        }
    }
    /**
     * 显示剩余时间
     */
    private void startRewardVideoCountDown() {

        mTotalTime = videoPlayer.getDuration() / 1000;
        Log.i(Const.TAG, "第一次获得视频总时长：" + mTotalTime);

        if (sAdReceive.getSkip() != 0) {
            mTotalTime = sAdReceive.getSkipmin() <= mTotalTime ? sAdReceive.getSkipmin() : mTotalTime;
        }

        // The text first shows the full count, so on screen the count runs from mTotalTime down to
        // 1 before the grant.
        TextView txt=findViewById(R.id.reward_remain_txt);
        txt.setVisibility(View.VISIBLE);
        String formatString = getString(R.string.second_remian);
        txt.setText(String.format(formatString,mTotalTime));
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    runOnUiThread(()-> {
                        long duration = videoPlayer.getDuration();
                        // Starting from 5, the text shows 4, 3, 2, 1, then the grant on tick 5; from
                        // 0 or 1 the grant comes on tick 1. Ticks change nothing while the duration
                        // is negative.
                        long time =   mTotalTime - 1;
                        if(duration>=0){
                            //更新倒计时文案
                            if (time < 1) {//倒计时结束
                                ImageView view = findViewById(R.id.reward_close);
                                view.setImageResource(R.mipmap.ic_b_close);
                                view.setOnClickListener(v -> finish());
                                txt.setText(getString(R.string.reward_granted));
                                // Grants the reward before the timer is cancelled; mTimer is set
                                // back to null so the null check lets a later call schedule again.
                                onVideoFinish();
                                mTimer.cancel();
                                mTimer = null;
                            } else {
                                txt.setText(String.format(formatString, time));
                                mTotalTime--;
                            }
                        }
                    });
                }
            }, 1000, 1000);
        }
    }

    /**
     * Called from the first prepare callback, after mTotalTime already holds the duration; reward
     * mode also makes reward_container visible.
     */
    private void initView() {
        if (isReward) {
            findViewById(R.id.reward_container).setVisibility(View.VISIBLE);
            startRewardVideoCountDown();
        } else {
            startInterstitialCountDown();
        }
    }

    /**
     * Reached only from the reward countdown's final tick; onPause can set hasFinished without
     * calling onEarned.
     */
    private void onVideoFinish() {

        Log.d(Const.TAG, "播放完毕");
        hasFinished = true;

        if (null != sListener) {
            sListener.onEarned();
        }

    }

    /**
     * Stores the view, listener and ad data in static fields before starting the activity, so
     * onCreate can read them; a later call replaces them for every instance.
     */
    public static void startToShowAd(Context context, int type,View adContainer,KWAdListener listener,AdReceived received) {
        sAdContainer = adContainer;
        sListener = listener;
        sAdReceive = received;
        Intent intent = new Intent(context, KwaiVideoActivity.class);
        intent.putExtra(AD_TYPE_KEY,type);
        context.startActivity(intent);
    }

    /**
     * Back presses are ignored, so the user leaves through the close views, which call finish.
     */
    @Override
    public void onBackPressed() {
    }

    private boolean isStart = false;

    @Override
    public void onResume() {
        super.onResume();
        if(null!=videoPlayer) {
            // Nothing is done before the first prepare or while the video is still playing.
            if(!isStart){
                return;
            }
            if(videoPlayer.isPlaying()){
                return;
            }
            Log.i(Const.TAG, "onResume:pos=" + (savedPosition / 1000));
            // Reapplies the current sound state and resumes from savedPosition; the start call
            // comes in the seek-complete callback.
            videoPlayer.setOnPreparedListener(mp -> {
                if(hasFinished){
                    return;
                }
                Log.i(Const.TAG, "重新获得mediaPlayer");
                this.mediaPlayer = mp;
                if (isSoundOn) {
                    mp.setVolume(.5f, .5f);
                } else {
                    mp.setVolume(0, 0);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mp.seekTo(savedPosition, MediaPlayer.SEEK_CLOSEST);
                } else {
                    mp.seekTo(savedPosition);
                }
                mp.setOnSeekCompleteListener(mediaPlayer -> {

                    Log.i(Const.TAG, "--==current：" + mp.getCurrentPosition() + ", savePos:" + savedPosition);
                    mp.start();

                });
                mp.getCurrentPosition();
            });
            // In the finished state the prepare callback returns early, so playback is restarted
            // and repositioned here directly.
            if (hasFinished) {
                videoPlayer.start();
                videoPlayer.seekTo(savedPosition);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(null!=videoPlayer){
            savedPosition = videoPlayer.getCurrentPosition();
            //如果到了最后0.5s,则在Pause中判断为结束状态
            long remain = videoPlayer.getDuration() - savedPosition;
            // The last 500 ms of a known duration count as finished. For example, duration 30000
            // and position 29600 leave 400.
            if(remain<500&&videoPlayer.getDuration()>0){
                hasFinished =true;
            }
            Log.i(Const.TAG, "onPause:pos=" + (savedPosition / 1000));
            videoPlayer.pause();
        }
    }

    /**
     * Sends the click-tracking URLs and then the custom-click URLs; does nothing without ad data.
     */
    public static void clickToTrack() {
        if (null != sAdReceive) {
            //执行点击上报
            trackurl(sAdReceive.getClickTracking());
            trackurl(sAdReceive.getCustomClick());
        }
    }

    /**
     * Issues one NetworkUtils.get per URL, in list order; a null list sends nothing.
     */
    public static void trackurl(List<String> clickTracking) {
        if (null != clickTracking ) {
            for (String url :
                    clickTracking) {
                NetworkUtils.get(url, null);
            }
        }
    }

    /**
     * Opens the click-through value as an ACTION_VIEW Uri; if no activity handles it, the
     * exception is printed and the click is otherwise dropped, after onAdClicked has already
     * fired.
     */
    public static void clickGoto(Context context) {
        if (null != sAdReceive) {
            String click = sAdReceive.getClickThrough();
            try {
                Log.i(Const.TAG, "click go to:" + click);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(click);
                intent.setData(uri);
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The shared ad view is detached by clearing its parent, because a view that still has a
        // parent cannot be added to the next activity's ad_parent.
        if (sAdContainer != null) {
            ViewParent parent = sAdContainer.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeAllViews();
            }
        }
        super.onDestroy();

        // Both timers are cancelled because their tasks post work to this activity's views.
        if (null != mTimer) {
            mTimer.cancel();
            mTimer = null;
        }
        if (null != mProgressTimer) {
            mProgressTimer.cancel();
            mProgressTimer=null;
        }

        // onClosed is reported on every destroy of this activity, whatever caused it.
        if (null != sListener) {
            sListener.onClosed();
        }

    }

    @Override
    public void onClick(View v) {


        // Ignored until the first prepare supplies mediaPlayer. isSoundOn changes only after
        // setVolume succeeds, and onResume reapplies it to a new player; the unmuted level is 0.5
        // on both channels.
        if(mediaPlayer==null){
            return;
        }
        if (v.getId() == R.id.sound) {
            if (isSoundOn) {

                try {
                    mediaPlayer.setVolume(0f, 0f);
                    sound.setImageResource(R.mipmap.ic_no_sound);
                    isSoundOn = false;
                }catch (IllegalStateException e){
                    e.printStackTrace();
                }
            } else {
                try {
                    mediaPlayer.setVolume(.5f,.5f);
                    isSoundOn = true;
                    sound.setImageResource(R.mipmap.ic_sound);
                }catch (IllegalStateException e){
                    e.printStackTrace();
                }
            }
        }

    }
    /**
     * mTimer serves whichever countdown runs and is set back to null whenever it is cancelled;
     * mProgressTimer is nulled only in onDestroy.
     */
    private Timer mTimer,mProgressTimer;

    private void progressBar(){
        if (mProgressTimer == null) {
            mProgressTimer = new Timer();
            mProgressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> {
                    try {
                    // Polls every 200 ms after 1 s, on the UI thread. The percent is cur*100/total,
                    // so 12000 ms of 30000 gives 40. Ticks are skipped while the duration is unknown
                    // (<= 0), and polling stops at 99 or on finish.
                    if(hasFinished){
                        // cancel() here is the TimerTask's, so it stops only this task;
                        // mProgressTimer stays set, so progressBar will not schedule again.
                        cancel();
                        bar.setProgress(100);
                        return;
                    }
                      long cur = videoPlayer.getCurrentPosition();
                      long total=videoPlayer.getDuration();
                      if(total<=0){
                          return;
                      }
                      int percent=(int)((cur*100)/total);
                     bar.setProgress(percent);
                        if(percent>=99){
                            cancel();
                        }

                    }catch (IllegalStateException e){
                        e.printStackTrace();
                    }
                    });
                }
            },1000, 200);

        }
    }
}
