/*
 * Drives on-demand playback. The constructor builds the video, whiteboard and ad presenters and
 * wires them to the shared PlaybackManager, which reports back through initDispatcher. A
 * successful init reaches startPlayback, which seeks and plays. Pause, resume and seek requests
 * are debounced with 500 ms CountDownTimers, so the last request in a burst decides the final
 * state. onResume and onPause start and stop a LocalWebServer and save the paused position, and
 * load runs once per lifecycle. reload and release reset the shared manager and the line switcher,
 * and video status 4 is intercepted to retry on another line.
 */
package com.zalrerex.sdk;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.ViewGroup;

import com.zalrerex.sdk.cdn.AutoLineSwitcher;
import com.zalrerex.sdk.cdn.RetryPolicy;
import com.zalrerex.sdk.config.HtConfig;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.config.VideoViewConfig;
import com.zalrerex.sdk.event.OnADVideoListener;
import com.zalrerex.sdk.event.OnGetNetworkChoicesCallback;
import com.zalrerex.sdk.event.OnSetNetworkCallback;
import com.zalrerex.sdk.event.OnUpdatePlayTimeListener;
import com.zalrerex.sdk.event.OnVideoStatusChangeListener;
import com.zalrerex.sdk.event.PlaybackListener;
import com.zalrerex.sdk.event.PlaybackOperatorsDispatcher;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.module.ModuleConfigHelper;
import com.zalrerex.sdk.frame.NetItem;
import com.zalrerex.sdk.module.NetWorkEntity;
import com.zalrerex.sdk.module.PlaybackInfo;
import com.zalrerex.sdk.offline.DownloadConfig;
import com.zalrerex.sdk.offline.server.LocalWebServer;
import com.zalrerex.sdk.presenter.PlaybackPresenter;
import com.zalrerex.sdk.presenter.WhiteboardPresenterImpl;
import com.zalrerex.sdk.presenter.playback.PlaybackADVideoPresenterImpl;
import com.zalrerex.sdk.presenter.playback.PlaybackManager;
import com.zalrerex.sdk.presenter.playback.PlaybackVideoViewPresenterImpl;
import com.zalrerex.sdk.presenter.playback.TipVideoDataTransfer;

import java.util.List;

/**
 * Implements both ad callbacks itself: PlaybackManager asks it to start an ad, and the ad
 * presenter reports back when the ad stops so that queued playback commands can run.
 */
public class PlaybackControl extends BasePresenter implements PlaybackPresenter,
        PlaybackADVideoPresenterImpl.OnADVideoStopListener, PlaybackManager.OnADStartExecuteListener {
    private PlaybackListener playbackListener = null;
    /**
     * Last pause or resume request from the caller, read when the pause timer fires to decide the
     * final state.
     */
    private boolean paused = false;
    private boolean loaded = false;
    private OnVideoStatusChangeListener videoStatusListener;

    private LocalWebServer localServer;//本地服务器
    private boolean serverStarted = false;//服务是否已开启

    /**
     * Set by pauseVideo from the presenter's pause() return value; onResume seeks back to it, and
     * a play from the pause timer sets it back to 0.
     */
    private int pausedPosition = 0;//暂停位置(ms)

    private int seekPosition = 0;//跳转位置(ms), 当有跳转命令时有用,否则为0
    /**
     * Set only in reload, and only when the current position is past 5000 ms.
     */
    private int resumePosition = 0;//重新加载后需要继续播放的位置(ms), 0为默认起始位置

    private PlaybackManager playbackManager;
    private boolean resumeEnabled = true;//重新加载时是否恢复播放位置
    private RetryPolicy lineSwitcher;//网络地址切换器
    private PlaybackADVideoPresenterImpl adVideoPresenter;
    private OnUpdatePlayTimeListener updatePlayTimeListener;
    /**
     * Non-null while a debounced seek is pending; onFinish clears it after the seek runs.
     */
    private CountDownTimer seekTimer;
    /**
     * The first onResume only starts the local server; later ones also resume the ad and seek the
     * video back to pausedPosition.
     */
    private boolean firstResume = true;
    /**
     * State applied at once when a pause window opened; compared with paused when the window
     * closes, so a window that began with a pause and ends paused does nothing more.
     */
    private boolean pausedState = false;
    /**
     * Non-null only while a 500 ms pause/resume window is open; requests inside the window restart
     * it instead of acting at once.
     */
    private CountDownTimer pauseTimer;

    /**
     * 点播播放器构造函数
     *
     * @param videoViewMainBox 视频容器
     * @param wbMainBox        白板容器
     * @param playbackSign     点播标识
     */
    public PlaybackControl(ViewGroup videoViewMainBox, ViewGroup wbMainBox, String playbackSign) {
        this(videoViewMainBox.getContext(), videoViewMainBox, wbMainBox, playbackSign);
    }

    /**
     * 点播播放器构造函数
     *
     * @param context          上下文
     * @param videoViewMainBox 视频容器
     * @param wbMainBox        白板容器
     * @param playbackSign     点播标识
     */
    public PlaybackControl(Context context, ViewGroup videoViewMainBox, ViewGroup wbMainBox, String playbackSign) {
        // Runs before the presenters are built, and those presenters take this.context.
        init(context, playbackSign);
        playbackManager = PlaybackManager.getInstance();
        ZalreRexLogger.i("点播初始化");
        mVideoPresenter = new PlaybackVideoViewPresenterImpl(this.context);
        mWhiteboardPresenter = new WhiteboardPresenterImpl(this.context);

        adVideoPresenter = new PlaybackADVideoPresenterImpl(context);
        adVideoPresenter.setOnADVideoStopListener(this);

        // Built after mVideoPresenter because the switcher is handed that presenter to retry lines
        // on.
        lineSwitcher = new AutoLineSwitcher(mVideoPresenter);

        isPlaybackMode = true;
        // initDispatcher is a field initializer, so it is already set when the constructor body
        // passes it here; its callbacks lead to startPlayback or to the init failure path.
        playbackManager.init(mWhiteboardPresenter, initDispatcher);
        playbackManager.setOnADStartExecuteListener(this);
        ((PlaybackVideoViewPresenterImpl) mVideoPresenter).setOnUpdatePlayTimeListener(playTimeListener);
        initView(videoViewMainBox, wbMainBox);

        // Registers the internal listener with the base class. The public
        // setOnVideoStatusChangeListener below only stores the caller's listener, which then gets
        // the statuses that internalStatusListener forwards.
        super.setOnVideoStatusChangeListener(internalStatusListener);
    }

    /**
     * 视频初始化
     */
    @Override
    protected final void onLoad() {
        // Starts playback init on the shared manager with the current token; the result comes back
        // through initDispatcher.
        playbackManager.initPlayback(context, token);
    }

    /**
     * 设置点播回调
     */
    @Override
    public void setPlaybackListener(PlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    /**
     * 不加载问题信息
     *
     * @param filterQuestionFlag true 不加载问题信息
     */
    @Override
    public void setFilterQuestionFlag(boolean filterQuestionFlag) {
        playbackManager.setFilterQuestionFlag(filterQuestionFlag);
    }

    /**
     * 设置视频类型
     */
    @Override
    protected final void setVideoType() {
        MtConfig.playType = HtConfig.TYPE_PLAYBACK;
    }

    @Override
    public List<String> getPlaybackNetworkLines() {
        return ((PlaybackVideoViewPresenterImpl) mVideoPresenter).getVideoSwitchLines();
    }

    @Override
    public void getNetworkList(OnGetNetworkChoicesCallback callback) {
        // A null callback ends the call with nothing reported.
        if (callback == null) {
            return;
        }

        NetWorkEntity netWorkEntity = ((PlaybackVideoViewPresenterImpl) mVideoPresenter).getNetWork();
        // With no network data from the video presenter, the callback gets an error instead of a
        // result.
        if (netWorkEntity == null) {
            callback.onGetChoicesError("获取不到数据");
            return;
        }
        callback.onGetChoicesSuccess(netWorkEntity);
        return;
    }

    @Override
    public void setNetwork(int position, NetItem netItem, OnSetNetworkCallback callback) {
        ((PlaybackVideoViewPresenterImpl) mVideoPresenter).setNetWork(position);
        if (callback != null) callback.onSwitchSuccess();
    }

    @Override
    public void setPlaybackNetworkLine(String line) {
        ((PlaybackVideoViewPresenterImpl) mVideoPresenter).switchVideoLine(line);
    }

    @Override
    public void setPlaybackPlaySpeed(float speed) {
        ((PlaybackVideoViewPresenterImpl) mVideoPresenter).setPlaySpeed(speed);
    }

    @Override
    public float getPlaybackPlaySpeed() {
        return ((PlaybackVideoViewPresenterImpl) mVideoPresenter).getPlaySpeed();
    }

    @Override
    public void setOnVideoStatusChangeListener(OnVideoStatusChangeListener onVideoStatusChangeListener) {
        this.videoStatusListener = onVideoStatusChangeListener;
    }

    public final void changeVideoUrl(String videoUrl) {
        // The URL replaces token, which onLoad hands to initPlayback, so the new source goes
        // through the full init path.
        this.token = videoUrl;
        if (mVideoPresenter != null) mVideoPresenter.stop();
        load();
    }

    protected final void startPlayback() {
        // A reload that stored a position over 5 s resumes there before play; with resumePosition
        // at 0, playback starts from the beginning.
        if (resumeEnabled) {
            if (resumePosition > 0)
                mVideoPresenter.seekTo(resumePosition);
        }
        mVideoPresenter.play();

        // initSuccess fires right after play is requested.
        if (playbackListener != null)
            playbackListener.initSuccess();
    }

    @Override
    public void replayVideo() {
        mVideoPresenter.play();
    }

    @Override
    public void reload() {
        // The line switcher, whiteboard and shared manager are all reset before load, so the new
        // init does not carry over state from the old one.
        if (lineSwitcher != null) lineSwitcher.reset();
        if (mWhiteboardPresenter != null) mWhiteboardPresenter.clear();
        if (mVideoPresenter != null && resumeEnabled) {
            int current = mVideoPresenter.getCurrentPosition();
            // Only positions past 5000 ms are kept: at 3200 ms the old resumePosition stays, while
            // at 61000 ms startPlayback later seeks to 61000.
            if (current > 5000)
                resumePosition = current;
        }
        if (playbackManager != null) {
            playbackManager.reset();
            playbackManager.adStarted = true;
        }
        if (mVideoPresenter != null) {
            // The position was read above, before the presenter is stopped and reset here.
            mVideoPresenter.stop();
            mVideoPresenter.reset();
        }
        // Runs init again; success comes back through initDispatcher to startPlayback.
        load();
    }

    @Override
    public void playbackStop() {
        if (mVideoPresenter != null)
            mVideoPresenter.stop();
    }

    /**
     * Stores the request first. If a window is open it is restarted and the timer decides later;
     * otherwise the video pauses at once and a new 500 ms window opens. Pause, then resume 200 ms
     * later, pauses at once and plays when the restarted timer fires at 700 ms.
     */
    @Override
    public void playbackPauseVideo() {
        paused = true;
        if (pauseTimer != null) {
            pauseTimer.cancel();
            pauseTimer.start();
        } else {
            // 点播暂停
            pausedState = true;
            pauseVideo();
            schedulePauseCheck();
        }
    }

    private void pauseVideo() {
        // The presenter's pause returns the position in ms, which is stored for onResume.
        pausedPosition = mVideoPresenter.pause();
    }

    /**
     * Mirror of playbackPauseVideo: plays at once when no window is open, otherwise only restarts
     * the timer.
     */
    @Override
    public void playbackResumeVideo() {
        paused = false;
        if (pauseTimer != null) {
            pauseTimer.cancel();
            pauseTimer.start();
        } else {
            pausedState = false;
            // 点播继续
            mVideoPresenter.play();
            schedulePauseCheck();
        }
    }

    /**
     * Seeks to seekPosition and then resets it to 0. It returns without seeking when there is no
     * presenter or PlaybackInfo gives no positive duration, and in that case seekPosition keeps
     * its value.
     */
    private void seekToPending() {
        if (mVideoPresenter == null)
            return;
        int videoLength = (int) PlaybackInfo.getInstance().getDurationLong() * 1000;
        if (videoLength <= 0) return;

        mVideoPresenter.seekTo(seekPosition);
        this.seekPosition = 0;// 复位成0

    }

    @Override
    public void playbackImmediatelySeekTo(long playTime) {
        // playTime is in seconds and is turned into ms, so 90 becomes 90000, then the seek runs
        // without delay.
        seekPosition = (int) (playTime * 1000L);
        seekToPending();
    }

    @Override
    public void playbackSeekTo(long playTime) {
        seekPosition = (int) (playTime * 1000L);
        // Debounce: each call stores its target and restarts the 500 ms timer, so only the last
        // target in a burst is used. Calls for 10 s and then 12 s within 500 ms seek to 12000 ms
        // once.
        if (seekTimer != null) {
            seekTimer.cancel();
            seekTimer.start();
        } else {
            seekTimer = new CountDownTimer(500, 500) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    seekToPending();
                    // Cleared so that the next call creates a new timer.
                    seekTimer = null;
                }
            };
            seekTimer.start();
        }
    }

    @Override
    public ModuleConfigHelper getModuleConfigHelper() {
        // Null when there is no manager.
        if (playbackManager != null) {
            return playbackManager.getModuleConfigHelper();
        }
        return null;
    }

    @Override
    public void skipAD() {
        if (adVideoPresenter != null) adVideoPresenter.stopADVideo();
    }

    @Override
    public void setADVideoContainer(ViewGroup container) {
        if (adVideoPresenter != null) {
            adVideoPresenter.setADVideoContainer(container);
        }
    }

    @Override
    public void setADVideoContainerConfig(VideoViewConfig config) {
        if (adVideoPresenter != null) {
            adVideoPresenter.setADVideoContainerConfig(config);
        }
    }

    @Override
    public void setADVideoListener(OnADVideoListener listener) {
        if (adVideoPresenter != null) adVideoPresenter.setAdVideoStatusChangeListener(listener);
    }

    @Override
    public void setUpdatePlayTimeListener(OnUpdatePlayTimeListener listener) {
        this.updatePlayTimeListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume only starts the local server; the load check below then runs.
        if (firstResume) {
            firstResume = false;
            startLocalServer();
        } else {
            if (adVideoPresenter != null) {
                // Later resumes restart the ad first, then return while isCreate is false, which
                // also skips the load check at the end.
                adVideoPresenter.play();
            }

            if (!isCreate)
                return;

            startLocalServer();
            // Restarts the server stopped in onPause, then continues the video from the position
            // onPause saved.
            mVideoPresenter.seekTo(pausedPosition);
            mVideoPresenter.play();
        }

        // loaded limits load to one call until release clears it.
        if (!loaded) {
            load();
            loaded = true;
        }
    }

    @Override
    public void onPause() {
        // Does nothing, not even super.onPause, while isCreate is false.
        if (!isCreate) return;

        super.onPause();

        if (adVideoPresenter != null) {
            adVideoPresenter.pause();
        }

        // The server is stopped on every pause and started again in onResume.
        if (localServer != null && serverStarted) {
            localServer.stop();
            serverStarted = false;
        }

        // Records pausedPosition for the next onResume.
        pauseVideo();
    }

    @Override
    public void release() {
        // Tears down the shared singletons and drops the listeners; loaded and resumePosition go
        // back to their starting values, so a later onResume loads from the start.
        super.release();
        PlaybackInfo.getInstance().destroy();
        playbackManager.release();
        if (adVideoPresenter != null) adVideoPresenter.release();
        if (localServer != null) {
            localServer.closeAllConnections();
            localServer = null;
        }
        playbackListener = null;
        loaded = false;
        resumePosition = 0;
        if (lineSwitcher != null) {
            lineSwitcher.reset();
            lineSwitcher = null;
        }
        updatePlayTimeListener = null;
    }

    /**
     * 启动本地服务
     */
    public final void startLocalServer() {
        // Any exception from creating or starting the server is caught and ignored; serverStarted
        // then stays false, so the next call tries again.
        try {
            if (localServer == null) {
                localServer = new LocalWebServer(
                        DownloadConfig.serverHost,
                        DownloadConfig.serverPort,
                        context);
                // A newly built server counts as not started.
                serverStarted = false;
            }
            if (!serverStarted) {
                localServer.start();
                serverStarted = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * 延迟500ms后按最终的暂停/播放状态执行
     */
    private void schedulePauseCheck() {
        // Opens a 500 ms window. When it ends, the last requested state is applied if it differs
        // from pausedState, or always when the window began with a resume.
        pauseTimer = new CountDownTimer(500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                synchronized (PlaybackControl.class) {
                    // Trace: resume, then pause within 500 ms, gives pausedState false and paused
                    // true, so the video pauses; a pause alone gives true and true, so nothing
                    // more happens.
                    if (pausedState != paused || !pausedState) {
                        //状态有变化
                        //这次做变更
                        if (paused) {
                            //暂停
                            pauseVideo();
                        } else {
                            //播放
                            mVideoPresenter.play();
                            // A play here drops the saved pause position.
                            pausedPosition = 0;
                        }
                    }
                    // Closes the window so that the next request acts at once.
                    pauseTimer = null;
                }
            }
        };
        pauseTimer.start();
    }

    private OnVideoStatusChangeListener internalStatusListener = new OnVideoStatusChangeListener() {
        @Override
        public void onVideoStatusChange(int status, String msg) {
            // Status 4 triggers a line switch while canRetry allows it. The caller sees status 4
            // only once no switch is left.
            if (status == 4) {
                if (lineSwitcher != null && lineSwitcher.canRetry()) {
                    //切换网络
                    ZalreRexLogger.i("点播视频加载失败,正在切换地址重新连接");
                    lineSwitcher.retry();
                    return;
                }
            }

            // All other statuses, and status 4 once retries run out, reach the caller's listener.
            if (videoStatusListener != null) {
                videoStatusListener.onVideoStatusChange(status, msg);
            }
        }
    };

    private PlaybackOperatorsDispatcher initDispatcher = new PlaybackOperatorsDispatcher() {

        @Override
        public final void onInitSuccess() {
            // Hides the loading state, then starts playback, applying any resume position saved by
            // reload.
            PlaybackControl.this.loadingTip.onLoadSuccess();
            // 视频开始播放
            startPlayback();
        }

        @Override
        public final void onInitFail(int code, String msg) {
            // The failure message goes to the playback listener if one is set.
            PlaybackControl.this.loadingTip.onLoadFail();

            // 通知调用者初始化失败
            if (PlaybackControl.this.playbackListener != null) {
                PlaybackControl.this.playbackListener.onInitFail(msg);
            }
        }
    };

    private OnUpdatePlayTimeListener playTimeListener = new OnUpdatePlayTimeListener() {
        @Override
        public void onUpdatePlayTime(int playTime) {
            //设置播放时间
            int sec = playTime / 1000;
            playbackManager.setCurrentTime(sec);

            if (updatePlayTimeListener != null)
                updatePlayTimeListener.onUpdatePlayTime(sec);
        }
    };

    @Override
    public void OnADStartExecute(TipVideoDataTransfer dataTransfer) {
        // The manager hands over the ad data; nothing happens without an ad presenter.
        if (adVideoPresenter != null) {
            adVideoPresenter.startADVideo(dataTransfer);
        }
    }

    @Override
    public void onADVideoStop() {
        // Once the ad stops, the manager runs its queued playback commands.
        if (playbackManager != null) playbackManager.executePlaybackCommands();
    }
}
