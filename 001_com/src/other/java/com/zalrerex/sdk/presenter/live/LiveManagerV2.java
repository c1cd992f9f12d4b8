/*
 * Plays recorded session data as if it were live, based on the start and stop offsets in initInfo.
 * It either waits with a countdown, reports a stopped room, or swaps in a playback video presenter
 * and loads the recording. Loading runs in order: initPlayback fetches the session info and fills
 * the static MtConfig fields, then getPlaybackCommands fetches camera and whiteboard commands,
 * seeks the video to seekTime and starts it. During playback, playTimeListener passes the current
 * second to the whiteboard command presenter so the drawing follows the video. release() tears
 * these presenters down and resets the MtConfig playback flags.
 */
package com.zalrerex.sdk.presenter.live;

import android.content.Context;
import android.os.CountDownTimer;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.LiveOperatorsDispatcher;
import com.zalrerex.sdk.http.ApiClient;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.model.PlaybackInitModel;
import com.zalrerex.sdk.model.bean.PlaybackCommandBean;
import com.zalrerex.sdk.model.bean.PlaybackInfoBean;
import com.zalrerex.sdk.presenter.VideoDispatcher;
import com.zalrerex.sdk.presenter.VideoViewPresenterImpl;
import com.zalrerex.sdk.presenter.WhiteboardDispatcher;
import com.zalrerex.sdk.presenter.playback.PlaybackCameraSectionPresenterImpl;
import com.zalrerex.sdk.presenter.playback.PlaybackCmdDispatcher;
import com.zalrerex.sdk.presenter.playback.PlaybackVideoSectionPresenterImpl;
import com.zalrerex.sdk.presenter.playback.PlaybackVideoViewPresenterImpl;
import com.zalrerex.sdk.presenter.playback.PlaybackWhiteboardCmdPresenterImpl;
import com.zalrerex.sdk.whiteboard.transform.IdGenerator;

import java.io.File;

/**
 * 这个类既可以处理直播数据，也可以处理伪直播的数据
 */
public class LiveManagerV2 extends LiveManager {
    private PlaybackInitModel initModel;
    private PlaybackVideoSectionPresenterImpl videoSection;
    private PlaybackCameraSectionPresenterImpl cameraSection;
    private PlaybackWhiteboardCmdPresenterImpl whiteboardCmd;
    private PlaybackCmdDispatcher cmdDispatcher;
    /**
     * Created on the first waiting fakeLive call and reused after that; release() cancels it and
     * drops the reference.
     */
    private CountDownTimer waitTimer;
    /**
     * Told when the video presenter is replaced, so the host can switch to the playback presenter.
     */
    private VideoViewPresenterImplCallBack videoCallBack;
    /**
     * 伪直播使用的PlaybackVideoViewPresenterImpl
     */
    private VideoViewPresenterImpl playbackVideoPresenter;
    /**
     * init时传入的视频presenter
     */
    private VideoViewPresenterImpl videoPresenter;

    public LiveManagerV2(Context context) {
        super(context);
    }

    @Override
    public void init(WhiteboardDispatcher whiteboardPresenter, VideoDispatcher videoPresenter, LiveOperatorsDispatcher liveOperatorsDispatcher) {
        super.init(whiteboardPresenter, videoPresenter, liveOperatorsDispatcher);
        // Kept as the concrete type because fakeLive copies its containers and listeners into the
        // playback presenter. A VideoDispatcher of another type throws ClassCastException here.
        this.videoPresenter = (VideoViewPresenterImpl) videoPresenter;
    }

    @Override
    public void fakeLive() {
        ZalreRexLogger.i("初始化伪直播");
        ZalreRexLogger.i("seekTime:" + initInfo.seekTime + "timeToStart:" + initInfo.timeToStart + "timeToStop:" + initInfo.timeToStop);
        // A positive timeToStart means the session has not begun. The room is marked wait, the
        // countdown later switches it to start, and init reports success without loading any data.
        if (initInfo.timeToStart > 0) {
            if (waitTimer == null) {
                waitTimer = initWaitTimer(initInfo.timeToStart);
            }
            waitTimer.start();
            action = "wait";
            if (roomData.getRoomInfo() != null) {
                roomData.getRoomInfo().setAction("wait");
            }
            if (liveListener != null) liveListener.onInitSuccess();
            return;
        }
        // A timeToStop of zero means the session has ended, so init succeeds with action stop and
        // nothing is loaded.
        if (initInfo.timeToStop == 0) {
            action = "stop";
            if (liveListener != null) liveListener.onInitSuccess();
            return;
        }
        // A new playback presenter is built when none exists or the current one is the live kind.
        // It takes over the containers and listeners of the init presenter before that presenter
        // is released, so the copying must come first.
        if (playbackVideoPresenter == null || playbackVideoPresenter instanceof LiveVideoViewPresenterImpl) {
            playbackVideoPresenter = new PlaybackVideoViewPresenterImpl(context);
            playbackVideoPresenter.setVideoContainer(videoPresenter.getVideoViewContainer());
            playbackVideoPresenter.setDesktopVideoContainer(videoPresenter.getDesktopVideoContainer());
            playbackVideoPresenter.setOnVideoChangeListener(videoPresenter.getOnVideoChangeListener());
            playbackVideoPresenter.setVideoPlaybackStatus(videoPresenter.getVideoPlaybackStatusListener());
            ((PlaybackVideoViewPresenterImpl) playbackVideoPresenter).setOnUpdatePlayTimeListener(playTimeListener);
            videoPresenter.release();
            if (videoCallBack != null) {
                videoCallBack.resetVideoViewPresenter(playbackVideoPresenter);
            }
        }
        // Fresh section and command presenters are created on every call that reaches this point.
        // The dispatcher routes whiteboard commands to the whiteboardPresenter given to init.
        this.initModel = new PlaybackInitModel();
        this.videoSection = new PlaybackVideoSectionPresenterImpl();
        this.cameraSection = new PlaybackCameraSectionPresenterImpl();
        this.whiteboardCmd = new PlaybackWhiteboardCmdPresenterImpl();
        this.cmdDispatcher = new PlaybackCmdDispatcher(whiteboardPresenter);
        this.initModel.initPlayback(token, initInfo.isVodLive, new PlaybackInitModel.OnInitPlaybackListener() {
            @Override
            public void success(PlaybackInfoBean bean) {
                ZalreRexLogger.i("加载伪直播数据成功");
                // These static fields are written before the commands are fetched. fillAvatar and
                // other code read MtConfig, so the host, id and avatar values must be in place
                // before entities arrive.
                MtConfig.hostGroup = bean.data.hostGroup;
                IdGenerator.hostGroup = MtConfig.hostGroup;
                MtConfig.cid = bean.data.id;
                MtConfig.rid = bean.data.rid;
                MtConfig.pid = bean.data.pid;
                MtConfig.xid = bean.data.user.getXid();
                MtConfig.uid = bean.data.user.getUid();
                MtConfig.avatarHost = bean.data.avatarHost;
                MtConfig.defaultAvatar = bean.data.defaultAvatar;
                // A data.type of -1 falls back to the outer bean.type; for example, data.type -1
                // with type 2 gives a ctype of 2.
                MtConfig.ctype = bean.data.type == -1 ? bean.type : bean.data.type;
                MtConfig.useP2p = bean.data.p2p == 1;
                getPlaybackCommands(bean.data.commandsV3);
                videoSection.setData(context.getApplicationContext(), bean);
            }

            @Override
            public void error(int code, String msg) {
                ZalreRexLogger.i("加载数据失败：" + msg);
                if (liveListener != null) liveListener.onInitFail(msg);
            }
        });
    }

    /**
     * 获取点播指令
     *
     * @param url 地址
     */
    public void getPlaybackCommands(final String url) {
        ZalreRexLogger.i("获取伪直播指令：" + url);
        initModel.getPlaybackCommands(url, new PlaybackInitModel.OnGetPlaybackCommandsListener() {
            @Override
            public void success(PlaybackCommandBean bean) {
                ZalreRexLogger.i("获取伪直播指令成功");
                String drawUrl;
                // The draw base is the directory of the commands URL. For prefix/dir/cmd?x=1,
                // preUrl is prefix/dir, params is x=1 (stored globally in playbackVParame) and
                // drawUrl is prefix/dir/draw, since File.separator is "/" on Android.
                String preUrl = url.substring(0, url.lastIndexOf("/"));
                String params = url.indexOf("?") < 0 ? "" : url.substring(url.indexOf("?") + 1, url.length());
                MtConfig.playbackVParame = params;
                // Draw resources are fetched over http only when ApiClient forces http.
                if (ApiClient.forceHttp() && preUrl.contains("https://")) {
                    preUrl = preUrl.replace("https://", "http://");
                }
                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append(preUrl).append(File.separator).append("draw");
                drawUrl = urlBuilder.toString();
                cameraSection.setData(bean.cameras);
                whiteboardCmd.setData(bean.pages, drawUrl, cmdDispatcher);

                if (playbackVideoPresenter != null) {
                    ((PlaybackVideoViewPresenterImpl) playbackVideoPresenter).setCurrentTime(initInfo.seekTime * 1000);
                    playbackVideoPresenter.play();
                }
                // onInitSuccess fires only after the commands are loaded. liveStart follows at
                // once only when timeToStart is exactly zero, because no countdown exists to fire
                // it in that case.
                if (liveListener != null) {
                    liveListener.onInitSuccess();
                    if (initInfo != null && initInfo.timeToStart == 0) {
                        action = "start";//如果已经开始直播
                        if (roomData.getRoomInfo() != null) {
                            roomData.getRoomInfo().setAction("start");
                        }
                        liveListener.liveStart();
                    }
                }
            }

            @Override
            public void error(int code, String msg) {
                ZalreRexLogger.i(String.format("获取点播指令失败,code:%d,msg:%s", code, msg));
                // A failed command fetch is reported to the listener as liveStop, not as an init
                // failure.
                if (liveListener == null) return;
                liveListener.liveStop();
            }
        });
    }

    //伪直播开始前的倒计时
    private CountDownTimer initWaitTimer(int timeToStart) {
        // Counts down timeToStart seconds in one-second ticks, so 5 gives 5000 ms. Only onFinish
        // acts: it sets action to start and calls liveStart, but it loads no playback data itself.
        // action changes even with no listener, while the room info is updated only when a
        // listener exists.
        return new CountDownTimer(timeToStart * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                action = "start";
                if (liveListener == null) return;
                if (roomData.getRoomInfo() != null) {
                    roomData.getRoomInfo().setAction("start");
                }
                liveListener.liveStart();
            }
        };
    }

    public void setVideoViewPresenterImplCallBack(VideoViewPresenterImplCallBack videoCallBack) {
        this.videoCallBack = videoCallBack;
    }

    private PlaybackVideoViewPresenterImpl.OnUpdatePlayTimeListener playTimeListener = new PlaybackVideoViewPresenterImpl.OnUpdatePlayTimeListener() {

        @Override
        public void onUpdatePlayTime(int currentPlayTime) {
            if (whiteboardCmd != null) {
                // Playback time arrives in milliseconds and the whiteboard works in whole seconds,
                // so 90500 becomes 90. The null check covers updates that arrive after release()
                // clears whiteboardCmd.
                whiteboardCmd.updateWhiteboardDrawByTime(currentPlayTime / 1000);
            }
        }
    };

    @Override
    public void release() {
        super.release();
        // These globals were set in the init success path, and resetting them keeps a later
        // session from inheriting ctype or P2P mode.
        MtConfig.ctype = -1;
        MtConfig.useP2p = false;
        if (waitTimer != null) {
            waitTimer.cancel();
            waitTimer = null;
        }
        if (initModel != null) {
            initModel = null;
        }
        if (videoSection != null) {
            videoSection.release();
        }
        if (cameraSection != null) {
            cameraSection = null;
        }
        if (whiteboardCmd != null) {
            whiteboardCmd = null;
        }
        if (cmdDispatcher != null) {
            cmdDispatcher = null;
        }
        if (whiteboardPresenter != null) {
            whiteboardPresenter.release();
        }

        if (playbackVideoPresenter != null) {
            playbackVideoPresenter.release();
        }
    }

    /**
     * Implemented by the host to receive the playback presenter that replaced the one passed to
     * init.
     */
    public interface VideoViewPresenterImplCallBack {
        void resetVideoViewPresenter(VideoViewPresenterImpl playbackVideoPresenter);
    }

}
