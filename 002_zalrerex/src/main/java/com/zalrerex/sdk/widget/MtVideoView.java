/*
 * Wraps a TFVideoView player in a full-size black FrameLayout and places a centered ProgressBar
 * above it as the buffering indicator. Player callbacks are turned into integer states that are
 * reported to the listeners. Loading runs from setVideoPath through loadVideoUri to
 * player.setVideoURI, and then to play when autoPlay is set. Player info, seek, error and
 * completion callbacks all go through dispatchState, which updates state and lastState, notifies
 * stateChangeListener, and starts or stops a main-thread position poll that feeds videoEvent.
 * Positions are shifted by startOffset in both directions. Calling destroy detaches everything and
 * nulls the player, which most later calls check for.
 */
package com.zalrerex.sdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zalrerex.media.player.TFVideoView;
import com.zalrerex.sdk.config.HtConfig;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.VideoConnectListener;
import com.zalrerex.utils.LogUtil;
import com.zalrerex.utils.ScreenUtils;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkTimedText;

/**
 * States used: 0 idle, 1 playing, 2 paused, 3 error, 4 stopped, 5 buffering, 6 completed, 7 seek
 * started, 8 seek completed.
 */
public class MtVideoView extends FrameLayout implements IMediaPlayer.OnCompletionListener {
    private ViewGroup container;
    private TFVideoView player;

    private OnVideoStateChangeListener stateChangeListener;
    private OnPreparedListener preparedListener;
    private OnSeekListener seekListener;
    private OnDisposeTimeListener disposeTimeListener;
    private OnRenderingStartListener renderingStartListener;
    private IMtVideoEvent videoEvent;
    private static final int POSITION_INTERVAL = 500;
    /**
     * Bound to the main looper, so positionUpdater always runs on the UI thread whichever thread
     * triggers a state change.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * While playing, hands the position to videoEvent every POSITION_INTERVAL ms.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop reschedules itself only while videoEvent is set, so clearing videoEvent
            // ends it after at most one more tick.
            if (videoEvent != null) {
                videoEvent.positionUpdate(getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    /**
     * Read only once, in initVideoView, where it is passed to the player.
     */
    private int reconnectMaxNum = 1;//重连次数

    private Uri videoUri;
    private View bufferingIndicator;    //缓冲加载视图
    private String videoPath = "";
    private int state;                  //视频当前状态
    private int lastState;              //视频前一状态(如果此状态为seek，那么等待seek结束再回到之前状态）
    /**
     * Milliseconds added to player positions in getCurrentPosition and subtracted in
     * seekToByOffset; with 10000, a player position of 2500 reports 12500.
     */
    private int startOffset;  //开始播放时间偏移

    public MtVideoView(Context context) {
        this(context, null);
    }

    public MtVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MtVideoView(Context context, AttributeSet attrs,
                       int defStyle) {
        super(context, attrs, defStyle);
        state = 0;
        startOffset = 0;
        initVideoView();
        // Set here rather than in initVideoView; onCompletion dispatches state 6.
        player.setOnCompletionListener(this);
    }

    public void setContainer(ViewGroup container) {
        if(container == null) {
            return;
        }
        this.container = container;
        // The view must not already have a parent, because ViewGroup.addView throws
        // IllegalStateException for such a child; destroy removes it again.
        this.container.addView(this);
    }

    public void setIsLive(boolean isLive) {
        if(player != null) {
            player.setIsLive(isLive);
        }
    }

    public void setIsBuffer(boolean isBuffer) {
        if (player != null) {
            player.setIsBuffer(isBuffer);
        }
    }

    public void setReconnectWhenOnCompletion(boolean isReconnect) {
        if (player != null) {
            player.setReconnectWhenOnCompletion(isReconnect);
        }
    }

    public void initVideoView() {
        player = new TFVideoView(getContext());
        player.setReconnectMaxNum(reconnectMaxNum);
        player.setAutoPlay(true); //默认是自动播放
        // Live mode and reconnect-on-completion come from the static MtConfig.playType at
        // construction; setIsLive and setReconnectWhenOnCompletion can override them later.
        player.setIsLive(MtConfig.playType == HtConfig.TYPE_LIVE);
        player.setReconnectWhenOnCompletion(MtConfig.playType == HtConfig.TYPE_LIVE);

        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        player.setLayoutParams(layoutParams);
        // Publishes the player's buffer timer into shared static config.
        MtConfig.currentBuffertime = player.getBufferTimer();
        //播放器状态监听
        player.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                // Each buffering start is counted in MtConfig.bufferNum. State 5 is transient and
                // is not saved as lastState, so buffering end restores whatever state came before
                // it.
                if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    MtConfig.bufferNum++;
                    setCurrentState(5); //缓冲中
                } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    LogUtil.e("缓冲结束", "");
                    setCurrentState(lastState);
                }else if(what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START){
                    if (renderingStartListener != null) {
                        renderingStartListener.onVideoRederingStart();
                    }
                }else if(what == IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START){
                    if (renderingStartListener != null) {
                        renderingStartListener.onAudioRederingStart();
                    }
                }
                return false;
            }
        });
        player.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
            public void onSeekComplete(IMediaPlayer mp) {
                // Listeners see 8 and then the pre-seek state, with onSeekCompleted called in
                // between. lastState was not overwritten by 7 or 8.
                setCurrentState(8); //seek完成
                if(seekListener != null){ seekListener.onSeekCompleted(); }
                setCurrentState(lastState);
            }
        });
        player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // Stops the player and reports state 3 with the path as info text.
                performPlayError();
                return true;
            }
        });
        addView(player);

        //buffer状态指示， 加载状态
        bufferingIndicator = new ProgressBar(getContext());

        // Indicator size comes from config in dp, converted to pixels.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ScreenUtils.dip2px(getContext(), MtConfig.bufferingIndicatorWidth), ScreenUtils.dip2px(getContext(), MtConfig.bufferingIndicatorHeight));
        params.gravity = Gravity.CENTER;
        bufferingIndicator.setLayoutParams(params);

        player.setMediaBufferingIndicator(bufferingIndicator);

        //准备完成
        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            public void onPrepared(IMediaPlayer mp) {
                if (preparedListener != null) {
                    // The duration is the player's raw value and is not shifted by startOffset.
                    preparedListener.onPrepared(player.getDuration());
                }

            }
        });
        if (player != null) {
            player.setOnTimedTextListener(new IMediaPlayer.OnTimedTextListener() {

                @Override
                public void onTimedText(IMediaPlayer mp, IjkTimedText text) {
                    // Timed text is forwarded only when it is non-null and its text is non-empty.
                    if (disposeTimeListener != null && text != null) {
                        String disposeTime = text.getText();
                        if (!TextUtils.isEmpty(disposeTime)) {
                            disposeTimeListener.onDisposeTime(disposeTime);
                        }
                    }
                }
            });
        }

        // Added after the player, so FrameLayout draws the indicator on top of the video.
        addView(bufferingIndicator);
        setBackgroundColor(Color.BLACK);
    }

    @Override
    public void setVisibility(int visibility) {
        // GONE is downgraded to INVISIBLE, so this view keeps its place in the layout.
        if (visibility == View.GONE) {
            visibility = View.INVISIBLE;
        }
        super.setVisibility(visibility);
    }

    /**
     * 设置视频加载路径
     * @param path
     */
    public void setVideoPath(String path) {
        // The path is stored even when it is empty, so getVideoPath reflects the last call. An
        // empty path loads nothing and leaves the current playback untouched.
        videoPath = path;
        if (TextUtils.isEmpty(videoPath)) {
            return;
        }
        setVideoUri(Uri.parse(videoPath));
    }

    public void setVideoPath(String path, boolean autoPlay) {
        videoPath = path;
        if (TextUtils.isEmpty(videoPath)) {
            return;
        }
        loadVideoUri(Uri.parse(videoPath), autoPlay);
    }

    public void reloadVideoPath (String path){
        // Clearing videoUri defeats the same-URI check in loadVideoUri, forcing the path to load
        // again.
        videoUri = null;
        setVideoPath(path);
    }

    public String getVideoPath(){
        return videoPath;
    }

    private void setVideoUri(Uri uri) {
        loadVideoUri(uri, true);
    }

    private void loadVideoUri(Uri uri, boolean autoPlay){
        // 0: 空闲, 4: 停止, 3: 错误
        if (videoUri != null && videoUri.compareTo(uri) == 0 && state != 0 && state != 4 && state != 3) {
            return;       //同一地址且未停止时不重复加载
        }

        videoUri = uri;

        LogUtil.i(LogUtil.TAG, "开始加载视频:" + uri.getPath());
        player.setVideoURI(videoUri);
        player.setAutoPlay(autoPlay);
        if(autoPlay){
            play();
        }
    }

    public void play() {
        if (player != null) {
            player.start();
            // State 1 is dispatched right after start, which also begins position polling.
            setCurrentState(1); //播放
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
            setCurrentState(2); //暂停
        }
    }

    public void stop() {
        // Does nothing when idle or already stopped, so listeners never get a repeated 4.
        if (state != 0 && state != 4) {
            if (player != null) {
                player.stopPlayback();
            }
            setCurrentState(4); //停止
        }
    }

    public void seekTo(int msec) {
        if (player != null) {
            // Repeated seeks during a seek do not re-dispatch 7. Because 7 is transient, lastState
            // keeps the state from before the first seek.
            if (state != 7) {
                setCurrentState(7); //开始seek
            }
            player.seekTo(msec);
        }
    }

    public void seekToByOffset(int offset) {
        if (player != null) {
            // Converts an absolute position to a player position, clamped at 0. With startOffset
            // 5000, an offset of 8000 seeks to 3000 and an offset of 3000 seeks to 0.
            int msec = Math.max(offset - startOffset, 0);
            seekTo(msec);
        }
    }

    public boolean isVideoPlaying() {
        boolean isPlaying = false;
        if (player != null) {
            isPlaying = player.isPlaying();
        }
        return isPlaying;
    }

    public void performPlayError() {
        if (player != null) {
            player.stopPlayback();
        }
        // Calls dispatchState directly, because setCurrentState can only send empty info.
        dispatchState(3, "无法播放视频: " + videoPath);
    }

    public void setMute(boolean toMute) {
        // Mute sets both channels to 0 and unmute sets both to 1.
        float volume = 1.0f;
        if (toMute) {
            volume = 0.0f;
            this.setVolume(volume, volume);
        } else {
            this.setVolume(volume, volume);
        }
    }

    public void setVolume(float leftV, float rightV) {
        if (player != null) {
            player.setVolumes(leftV, rightV);
        }
    }

    public void onCompletion(IMediaPlayer mp) {
        setCurrentState(6); //播放完成
    }

    private void setCurrentState(int newState) {
        dispatchState(newState, "");
    }

    public void resetCurrentState() {
        // With state back at 0, loadVideoUri will reload even the same URI.
        state = lastState = 0;
    }

    private void dispatchState(int newState, String info) {

        state = newState;
        //缓冲、开始seek、seek完成这些临时状态不记为上一次状态
        if (!(state == 5 || state == 7 ||
                state == 8)) {
            // Only lasting states (0, 1, 2, 3, 4, 6) are saved here, so buffering end and seek
            // completion can restore them.
            lastState = state;    //保存上一次状态
        }
        if (stateChangeListener != null) {        //发射状态
            stateChangeListener.onStateChange(newState, info);
        }
        //播放开始时开始进度轮询，暂停、停止、出错、播放完成时停止
        if (videoEvent != null) {
            // State 1 removes any pending tick before posting, so there is never a second polling
            // loop. States 5, 7 and 8 leave polling as it is.
            if (newState == 1) {
                handler.removeCallbacks(positionUpdater);
                handler.post(positionUpdater);
                videoEvent.startPollPlayTime();
            } else if (newState == 2 || newState == 3 || newState == 4 || newState == 6) {
                handler.removeCallbacks(positionUpdater);
                videoEvent.stopPollPlayTime();
            }
        }
    }

    public int getCurrentPosition() {
        try {
            if (player != null) {
                // If the player throws, or is null after destroy, startOffset alone is returned.
                return startOffset + player.getCurrentPosition();
            }
        }catch (Exception e){
            return startOffset;
        }
        return startOffset;
    }

    public int getCurrentState() {
        return state;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public void setSpeed(float speed) {
        if (player != null) {
            player.setSpeed(speed);
        }
    }

    public float getSpeed() {
        float speed = 1.0f;
        if (player != null) {
            speed = player.getSpeed();
        }
        return speed;
    }

    /**
     * Reloads the last URI and plays, whatever the current state; after destroy videoUri is null
     * and nothing happens.
     */
    public void resume(){
        if(videoUri != null){
            player.setVideoURI(videoUri);
            play();
        }
    }

    public void destroy(){
        // Listeners and polling are cleared before stop, so the stop to state 4 is reported to
        // nobody.
        stateChangeListener = null;
        preparedListener = null;
        seekListener = null;
        videoEvent = null;
        handler.removeCallbacks(positionUpdater);

        stop();
        videoUri = null;
        if (player != null) {
            // Releasing and removing the player means later calls take the null-player paths.
            player.releaseResources();
            this.removeView(player);
            player = null;
        }
        if (container != null) {
            container.removeView(this);
            container = null;
        }
    }

    public void setOnVideoStateChangeListener(OnVideoStateChangeListener listener) {
        this.stateChangeListener = listener;
    }

    public void setOnPreparedListener(MtVideoView.OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    public void setOnSeekListener(OnSeekListener listener) {
        this.seekListener = listener;
    }

    public void setVideoViewEvent(IMtVideoEvent videoEvent) {
        this.videoEvent = videoEvent;
    }

    public void setOnRenderingStartListener(OnRenderingStartListener listener){
        this.renderingStartListener = listener;
    }

    public void setVideoConnectListener(VideoConnectListener listener) {
    }

    public void setZOrderMediaOverlay(boolean isMediaOverlay){
      if (player != null){
          player.setZOrderMediaOverlay(isMediaOverlay);
      }
    }

    public void setOnDisposeTimeListener(MtVideoView.OnDisposeTimeListener disposeTimeListener) {
        this.disposeTimeListener = disposeTimeListener;

    }

    public interface OnPreparedListener {
        void onPrepared(int duration);
    }

    public interface OnDisposeTimeListener {
        void onDisposeTime(String disposetime);
    }

    public interface OnVideoStateChangeListener {
        void onStateChange(int state, String info);
    }

    //seek 完成监听
    public interface OnSeekListener {
        void onSeekCompleted();
    }

    public interface OnRenderingStartListener{
        void onVideoRederingStart();
        void onAudioRederingStart();
    }

    //播放器事件(重连、重新加载、进度轮询)
    public interface IMtVideoEvent {
        void onReconnected();
        void onReLoad();
        void stopPollPlayTime();
        void startPollPlayTime();
        void positionUpdate(int position);
    }
    
    //视频状态
    public static class VideoState {


    }
}
