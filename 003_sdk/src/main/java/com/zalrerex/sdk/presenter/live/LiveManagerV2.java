/*
 * Runs a simulated live session from recorded data, building on LiveManager's vodLiveBean,
 * liveToken, liveListener, liveInfo and liveVideoPresenter. fakeLive picks one of three states
 * from the timing fields: a countdown that later calls initLive, an immediate stop, or a running
 * session. In the running case it swaps in a playback video presenter and loads room info through
 * PlaybackInitModel. getPlaybackCommands then fetches the command file, gives cameras and
 * whiteboard pages to their presenters, and starts playback at the seek offset. From then on,
 * player time updates drive whiteboard redraws, and release tears all of it down.
 */
package com.zalrerex.sdk.presenter.live;

import android.content.Context;
import android.os.CountDownTimer;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.OnUpdatePlayTimeListener;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.model.PlaybackInitModel;
import com.zalrerex.sdk.model.bean.PlaybackCommandBean;
import com.zalrerex.sdk.model.bean.PlaybackInfoBean;
import com.zalrerex.sdk.presenter.VideoViewPresenterImpl;
import com.zalrerex.sdk.presenter.playback.PlaybackCameraSectionPresenterImpl;
import com.zalrerex.sdk.presenter.playback.PlaybackCmdDispatcher;
import com.zalrerex.sdk.presenter.playback.PlaybackVideoSectionPresenterImpl;
import com.zalrerex.sdk.presenter.playback.PlaybackVideoViewPresenterImpl;
import com.zalrerex.sdk.presenter.playback.PlaybackWhiteboardCmdPresenterImpl;

import java.io.File;

/**
 * 直播控制器（针对新版伪直播）
 */
public class LiveManagerV2 extends LiveManager {
    //回放初始化数据
    private PlaybackInitModel initModel;
    /**
     * These presenters and the dispatcher are created anew on each running-state call of fakeLive
     * and are dropped or released in release.
     */
    private PlaybackVideoSectionPresenterImpl videoSectionPresenter;
    private PlaybackCameraSectionPresenterImpl cameraSectionPresenter;
    private PlaybackWhiteboardCmdPresenterImpl whiteboardCmdPresenter;
    private PlaybackCmdDispatcher cmdDispatcher;//指令分发
    private VideoViewPresenterImpl videoViewPresenter;
    /**
     * Built on the first waiting-state call and reused on later ones; release cancels it and sets
     * it to null, so the next wait builds a fresh timer.
     */
    private CountDownTimer countDownTimer;

    //监听播放器回调
    private OnUpdatePlayTimeListener onUpdatePlayTimeListener = new OnUpdatePlayTimeListener() {
        @Override
        public void onUpdatePlayTime(int time) {
            if (whiteboardCmdPresenter != null) {
                // The player reports milliseconds and the whiteboard is redrawn by whole seconds,
                // so integer division truncates: 12750 ms draws the state at second 12.
                whiteboardCmdPresenter.updateWhiteboardDrawByTime(time / 1000);
            }
        }
    };
    /**
     * Notified when fakeLive replaces the video presenter, so the owner can switch to the new
     * instance.
     */
    private VideoViewPresenterImplCallBack videoViewPresenterCallBack;

    public LiveManagerV2(Context context) {
        super(context);
    }

    /**
     * 初始化伪直播
     */
    @Override
    public void fakeLive() {
        ZalreRexLogger.i("初始化伪直播");
        ZalreRexLogger.i("seekTime:" + vodLiveBean.seekTime + "timeToStart:" + vodLiveBean.timeToStart
                + "timeToStop:" + vodLiveBean.timeToStop);
        // The branches are checked in order, so a positive timeToStart wins even when timeToStop
        // is 0; both values are in seconds, as the timer's multiply by 1000 shows.
        if (vodLiveBean.timeToStart > 0) {
            //直播未开始，开启倒计时
            int millisInFuture = vodLiveBean.timeToStart;
            if (countDownTimer == null) {
                // Converts seconds to milliseconds with one-second ticks, e.g. 90 becomes 90000
                // ms; onTick does nothing, and onFinish re-enters initialization through initLive
                // with the same token.
                countDownTimer = new CountDownTimer(millisInFuture * 1000, 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        ZalreRexLogger.i("倒计时：onFinish");
                        initLive(liveToken);
                    }
                };
            }
            // millisInFuture is only read when the timer is constructed, so a timer kept from an
            // earlier call restarts with its first duration.
            countDownTimer.start();
            if (liveInfo != null) {
                liveInfo.setAction("wait");
            }
            liveAction = "wait";
            //初始化完成回调
            if (liveListener != null) {
                // The waiting state still counts as a successful init; callers tell the states
                // apart through liveAction and liveInfo.
                liveListener.onInitSuccess();
            }
        } else if (vodLiveBean.timeToStop == 0) {
            //直播结束
            liveAction = "stop";
            if (liveListener != null) {
                liveListener.onInitSuccess();
            }
        } else {
            //直播中
            if (videoViewPresenter == null || videoViewPresenter instanceof LiveVideoViewPresenterImpl) {
                videoViewPresenter = new PlaybackVideoViewPresenterImpl(context);
                videoViewPresenter.setVideoContainer(liveVideoPresenter.getVideoViewContainer());
                videoViewPresenter.setDesktopVideoContainer(liveVideoPresenter.getDesktopVideoContainer());
                videoViewPresenter.setOnVideoChangeListener(liveVideoPresenter.getOnVideoChangeListener());
                videoViewPresenter.setVideoPlaybackStatusListener(liveVideoPresenter.getVideoPlaybackStatusListener());
                ((PlaybackVideoViewPresenterImpl) videoViewPresenter).setOnUpdatePlayTimeListener(onUpdatePlayTimeListener);
                // Released only after its views and listeners have been handed to the new
                // presenter.
                liveVideoPresenter.release();
                if (videoViewPresenterCallBack != null) {
                    videoViewPresenterCallBack.resetVideoViewPresenter(videoViewPresenter);
                }
            }
            initModel = new PlaybackInitModel();
            videoSectionPresenter = new PlaybackVideoSectionPresenterImpl();
            cameraSectionPresenter = new PlaybackCameraSectionPresenterImpl();
            whiteboardCmdPresenter = new PlaybackWhiteboardCmdPresenterImpl();
            // The dispatcher shares the base class's whiteboardCmdParser, which release later
            // releases.
            cmdDispatcher = new PlaybackCmdDispatcher(whiteboardCmdParser);
            initModel.initPlayback(liveToken, vodLiveBean.isVodLive, new PlaybackInitModel.OnInitPlaybackListener() {
                @Override
                public void success(PlaybackInfoBean playbackInfoBean) {
                    // After release the room is gone and initModel is null.
                    if (initModel == null) {
                        return;
                    }
                    ZalreRexLogger.i("加载伪直播数据成功");
                    //初始化MtConfig相关数据
                    MtConfig.hostGroup = playbackInfoBean.data.hostGroup;
                    MtConfig.cid = playbackInfoBean.data.id;
                    MtConfig.rid = playbackInfoBean.data.rid;
                    MtConfig.pid = playbackInfoBean.data.pid;
                    MtConfig.xid = playbackInfoBean.data.user.getXid();
                    MtConfig.uid = playbackInfoBean.data.user.getUid();
                    MtConfig.avatarHost = playbackInfoBean.data.avatarHost;
                    MtConfig.defaultAvatar = playbackInfoBean.data.defaultAvatar;
                    MtConfig.ctype = playbackInfoBean.data.type != -1 ? playbackInfoBean.data.type : playbackInfoBean.type;
                    com.zalrerex.whiteboard.config.WBConfig.hostGroup = MtConfig.hostGroup;
                    // Section data is set after the command request is sent; playback itself
                    // starts only when the commands arrive.
                    getPlaybackCommands(playbackInfoBean.data.commandsV3);
                    videoSectionPresenter.setData(context.getApplicationContext(), playbackInfoBean);
                }

                @Override
                public void error(int code, String msg) {
                    ZalreRexLogger.i("加载数据失败：" + msg);
                    if (liveListener != null) {
                        // Only a room-info failure reports onInitFail; a command failure reports
                        // liveStop instead.
                        liveListener.onInitFail(msg);
                    }
                }
            });
        }
    }

    public interface VideoViewPresenterImplCallBack {
        /**
         * Set不为null并传入新VideoViewPresenterImpl子类实例
         *
         * @param videoViewPresenter 新传入的播放器
         */
        void resetVideoViewPresenter(VideoViewPresenterImpl videoViewPresenter);
    }

    /**
     * 设置videoViewPresenterCallBack回调
     *
     * @param videoViewPresenterCallBack videoViewPresenterCallBack
     */
    public void setVideoViewPresenterImplCallBack(VideoViewPresenterImplCallBack videoViewPresenterCallBack) {
        this.videoViewPresenterCallBack = videoViewPresenterCallBack;
    }

    /**
     * 发送请求获取伪直播各项指令
     *
     * @param url 指令地址
     */
    public void getPlaybackCommands(final String url) {
        ZalreRexLogger.i("获取伪直播指令：" + url);
        // Needs initModel, so this is only usable after the running branch of fakeLive has created
        // it.
        initModel.getPlaybackCommands(url, new PlaybackInitModel.OnGetPlaybackCommandsListener() {
            @Override
            public void success(PlaybackCommandBean playbackCommandBean) {
                if (initModel == null) {
                    return;
                }
                ZalreRexLogger.i("获取伪直播指令成功");
                String baseUrl = url.substring(0, url.lastIndexOf("/"));
                int index = url.indexOf("?");
                MtConfig.playbackVParame = url.substring(index + 1, url.length());
                // When the proxy is enabled, the draw base URL uses http instead of https.
                if (HttpApi.isProxyEnabled() && baseUrl.contains("https://")) {
                    baseUrl = baseUrl.replace("https://", "http://");
                }
                StringBuilder sb = new StringBuilder(baseUrl).append(File.separator).append("draw");
                cameraSectionPresenter.setData(playbackCommandBean.cameras);
                whiteboardCmdPresenter.setData(playbackCommandBean.pages, sb.toString(), cmdDispatcher);

                //播放器
                if (videoViewPresenter != null) {
                    videoViewPresenter.play();
                    // seekTime is in seconds and seekTo takes milliseconds, so 30 seeks to 30000.
                    videoViewPresenter.seekTo(vodLiveBean.seekTime * 1000);
                }
                //初始化完成回调
                if (liveListener != null) {
                    liveListener.onInitSuccess();
                    //没有指定时间点
                    if (vodLiveBean != null && vodLiveBean.timeToStart == 0) {
                        liveAction = "start";
                        if (liveInfo != null) {
                            liveInfo.setAction("start");
                        }
                        liveListener.liveStart(null);
                    }
                }
            }

            @Override
            public void error(int code, String msg) {
                ZalreRexLogger.i(String.format("获取点播指令失败,code:%d,msg:%s", code, msg));
                if (liveListener != null) {
                    // A failed command fetch ends the session through liveStop.
                    liveListener.liveStop();
                }
            }
        });
    }

    @Override
    public void release() {
        // The base class is released first, then this subclass's state.
        super.release();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (initModel != null) {
            // With initModel set to null, pending success callbacks in fakeLive and
            // getPlaybackCommands return before touching presenters that are gone.
            initModel = null;
        }
        if (videoSectionPresenter != null) {
            // This presenter is released but its field is kept; the camera, whiteboard and
            // dispatcher fields are only set to null.
            videoSectionPresenter.release();
        }
        cameraSectionPresenter = null;
        if (whiteboardCmdPresenter != null) {
            whiteboardCmdPresenter = null;
        }
        cmdDispatcher = null;
        if (whiteboardCmdParser != null) {
            // whiteboardCmdParser is released here along with the presenters.
            whiteboardCmdParser.release();
        }
        if (videoViewPresenter != null) {
            // This may be the playback presenter that fakeLive created.
            videoViewPresenter.release();
        }
    }
}
