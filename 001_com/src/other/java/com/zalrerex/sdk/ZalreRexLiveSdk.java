/*
 * Live-broadcast SDK built on the base class. init creates a LiveManagerV2, a live video presenter
 * and a whiteboard presenter, sets up the containers and registers internal callback objects
 * through which the manager and the presenter report back. liveOperators follows broadcast start,
 * stop and the outcome of the initial load: it updates the living flag, static MtConfig.isLiving,
 * the wait and over views and the app's LiveInListener. videoOperators records camera and
 * desktop-share state and sets CheckNetSpeed's speed mode, while videoStatusHandler shows or hides
 * video and forwards events to the app's own status listener. Messaging, votes, flowers, listener
 * registration and line switching mostly go to liveManager, with living gating what may be sent.
 */
package com.zalrerex.sdk;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.zalrerex.sdk.config.HtConfig;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.event.HtDispatchChatMessageListener;
import com.zalrerex.sdk.event.HtDispatchFlowerListener;
import com.zalrerex.sdk.event.HtDispatchNoticeListener;
import com.zalrerex.sdk.event.HtDispatchQuestionListener;
import com.zalrerex.sdk.event.HtDispatchRollAnnounceListener;
import com.zalrerex.sdk.event.HtDispatchRoomMemberNumListener;
import com.zalrerex.sdk.event.HtLotteryListener;
import com.zalrerex.sdk.event.HtMessageListener;
import com.zalrerex.sdk.event.HtVoteListener;
import com.zalrerex.sdk.event.LiveInListener;
import com.zalrerex.sdk.event.LiveOperatorsDispatcher;
import com.zalrerex.sdk.event.OnGetNetworkChoicesCallback;
import com.zalrerex.sdk.event.OnMemberForceoutListener;
import com.zalrerex.sdk.event.OnMemberKickListener;
import com.zalrerex.sdk.event.OnSetNetworkCallback;
import com.zalrerex.sdk.event.OnVideoStatusChangeListener;
import com.zalrerex.sdk.event.VideoConnectListener;
import com.zalrerex.sdk.event.VideoOperatorsDispatcher;
import com.zalrerex.sdk.http.MediaUrlConfig;
import com.zalrerex.sdk.http.QualityStatistical;
import com.zalrerex.sdk.http.RequestManager;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.model.CdnSwitchModel;
import com.zalrerex.sdk.model.ScoreModel;
import com.zalrerex.sdk.module.ModuleConfig;
import com.zalrerex.sdk.module.ModuleConfigHelper;
import com.zalrerex.sdk.module.NetItem;
import com.zalrerex.sdk.module.NetWorkEntity;
import com.zalrerex.sdk.module.RoomInfo;
import com.zalrerex.sdk.presenter.LivePresenter;
import com.zalrerex.sdk.presenter.VideoDispatcher;
import com.zalrerex.sdk.presenter.VideoViewPresenterImpl;
import com.zalrerex.sdk.presenter.WhiteboardPresenterImpl;
import com.zalrerex.sdk.presenter.live.LiveManager;
import com.zalrerex.sdk.presenter.live.LiveManagerV2;
import com.zalrerex.sdk.presenter.live.LiveVideoViewPresenterImpl;
import com.zalrerex.sdk.presenter.playback.PlaybackVideoViewPresenterImpl;
import com.zalrerex.sdk.widget.LiveViewManager;
import com.zalrerex.utils.checkNetUtil.CheckNetSpeed;

import io.socket.emitter.Emitter;

import org.json.JSONObject;

/**
 * 直播SDK
 */

public final class ZalreRexLiveSdk extends ZalreRexBaseSdk implements LivePresenter, WhiteboardPresenterImpl.PageCommandCallback {

    /**
     * Every callback to this listener is null-checked; release2 clears it.
     */
    protected LiveInListener liveListener;                                                          //直播监听
    private LiveViewManager liveViewManager;
    public boolean desktopSharing = false;                                                          //桌面共享是否播放中
    /** 摄像头视频是否播放中 **/
    protected boolean cameraOn = true;
    /**
     * The first onResume loads data without marking it as a reload; every later active resume sets
     * liveManager.isReload first.
     */
    private boolean firstResume = true;

    private ScoreModel scoreModel;
    private LiveManager liveManager;
    /**
     * Set by liveStart and by onInitSuccess on a started broadcast, cleared by liveStop and
     * stopMedia. It gates emit, sendFlower and stopMedia.
     */
    boolean living = false;                                                                        //直播是否在进行
    VideoConnectListener videoConnectListener;                                                      //视频连接状态监听

    /**
     * 直播状态回调
     **/
    LiveOperatorsDispatcher liveOperators = new LiveOperatorsDispatcher() {

        @Override
        public void liveStart() {   //开始直播
            ZalreRexLogger.i("开始直播");
            living = true;
            MtConfig.isLiving = true;
            liveViewManager.hideWaitView();
            liveViewManager.hideOverView();
            // The status strings "wait", "start" and "stop" are shared with onInitSuccess and
            // getInitLiveStatus through liveManager.
            liveManager.setInitLiveStatus("start");
            if (liveListener != null) {
                ZalreRexLogger.d("LiveInListener.onLiveStart()");
                liveListener.onLiveStart();
            }
        }

        @Override
        public void liveStop() {    //停止直播
            ZalreRexLogger.i("停止直播");
            // stopMedia returns early unless living is true, so it must run before living is
            // cleared here, or the video would not be stopped.
            stopMedia();
            whiteboardPresenter.clear();//清除ppt数据
            living = false;
            MtConfig.isLiving = false;
            MediaUrlConfig.getInstance().cancel();

            liveManager.resetDurationTime();//重置
            liveManager.setInitLiveStatus("stop");
            if (liveListener != null) {
                ZalreRexLogger.d("LiveInListener.onLiveStop()");
                liveListener.onLiveStop();
            }

            liveViewManager.showOverView();
            QualityStatistical.getInstance().stopSendStatistical();
        }

        @Override
        public void onInitSuccess() { //初始化成功
            viewManager.hideLoading();

            ZalreRexLogger.i("直播初始化成功");

            // The initial status picks the overlay: "wait" shows the wait view, "stop" shows the
            // over view, and "start" shows neither but marks the broadcast as running.
            if ("wait".equals(liveManager.getInitLiveStatus())) {//直播未开始
                ZalreRexLogger.i("直播未开始");
                liveViewManager.showWaitView();
            } else if ("stop".equals(liveManager.getInitLiveStatus())) {
                ZalreRexLogger.i("直播已结束");
                liveViewManager.showOverView();
            }

            if ("start".equals(liveManager.getInitLiveStatus())) {
                //开播回调
                living = true;
                MtConfig.isLiving = true;
                // The question list is fetched only on a first load; reset and later resumes set
                // isReload so a reload skips it.
                if (!liveManager.isReload)
                    liveManager.getQuestionList();
            }
            if (liveListener != null) {
                ZalreRexLogger.d("LiveInListener.onLaunch()");
                liveListener.onLaunch();
            }
        }

        @Override
        public void onInitFail(String msg) {
            // Only the load-fail view is shown here; liveListener.onLaunch is not called on
            // failure.
            viewManager.showLoadFail();
            if (liveListener != null) {
                ZalreRexLogger.d("LiveInListener.onInitFail()");
                liveListener.onInitFail(msg);
            }
        }

    };
    /** 视频播放服务OperatorsDispatcher **/
    private VideoOperatorsDispatcher videoOperators = new VideoOperatorsDispatcher() {
        @Override
        public void cameraVideoStart() {
            // cameraOn starts as true and, together with desktopSharing, decides whether
            // switchNetwork may change lines.
            cameraOn = true;
        }

        @Override
        public void cameraVideoStop() {
            cameraOn = false;
        }

        @Override
        public void openCamera() {
            if(videoPresenter == null) return ;
            // Only openCamera sets the presenter's camera flag; closeCamera leaves it as it is and
            // only changes the speed mode.
            videoPresenter.setCameraShow(true);
            // Speed modes set here: 0 when the camera opens, 1 when desktop sharing starts, 2 when
            // the camera closes; stopping desktop sharing leaves the mode unchanged.
            CheckNetSpeed.getInstance().setSpeedMode(0);
        }

        @Override
        public void closeCamera() {
            CheckNetSpeed.getInstance().setSpeedMode(2);
        }

        @Override
        public void startShareDesktop() {
            desktopSharing = true;
            CheckNetSpeed.getInstance().setSpeedMode(1);
        }

        @Override
        public void stopShareDesktop() {
            desktopSharing = false;
        }
    };

    /**
     * The app's own listener; the overridden setVideoStatusListener stores it here, while the
     * presenter itself is given videoStatusHandler.
     */
    OnVideoStatusChangeListener videoStatusListener;
    /**
     * 视频状态控制
     */
    private OnVideoStatusChangeListener videoStatusHandler = new OnVideoStatusChangeListener() {
        @Override
        public void onStart() {//开始播放时调用
            // Playback start shows the video, removes the wait and loading overlays, and then
            // tells the app.
            showVideo();

            liveViewManager.hideWaitView();
            viewManager.hideLoading();
            if (videoStatusListener != null)
                videoStatusListener.onStart();
        }

        // Unlike onStart, this only shows the video and neither changes overlays nor notifies the
        // app.
        public void start() {
            showVideo();
        }

        @Override
        public void stop() {
            // Video is hidden only during a live broadcast without desktop sharing, so shared
            // desktop video stays visible; the unsubscribe event is dispatched in every case.
            if (isLiving() && !desktopSharing) hideVideo();//如果正在上课，则隐藏video视频
            LiveInternalEventContainer.getInstance().dispatch("ht_unsubscribe_video");
        }

        @Override
        public void onFirstFrameStart() {
            if (videoStatusListener != null)
                videoStatusListener.onFirstFrameStart();
        }

        @Override
        public void onFailed(String error) {
            if (videoStatusListener != null)
                videoStatusListener.onFailed(error);
        }

        @Override
        public void onMsg(int code, long msg) {
            if (videoStatusListener != null)
                videoStatusListener.onMsg(code, msg);
        }

    };

    /**
     * Instantiate an sdk object.This constructor initializes the video
     * presenter and the whiteboard presenter
     *
     * @param pptContainer   whiteboard and ppt show container
     * @param videoContainer video container
     * @param accessToken    Visits token
     * @throws NullPointerException video container cannot be null
     */
    public ZalreRexLiveSdk(ViewGroup pptContainer, ViewGroup videoContainer, String accessToken) {
        // Runs the full init at once; nothing is loaded until loadData runs, either directly or
        // through onResume.
        init(pptContainer, videoContainer, accessToken);
    }

    @Override
    public final void init(ViewGroup pptContainer, ViewGroup videoContainer, String accessToken) {
        // super.init runs first so that context is already the application context and the play
        // type is set before the presenters are built with it.
        super.init(pptContainer, videoContainer, accessToken);

        ZalreRexLogger.i("直播初始化");

        liveManager = new LiveManagerV2(context);
        videoPresenter = new LiveVideoViewPresenterImpl(context, videoOperators);
        whiteboardPresenter = new WhiteboardPresenterImpl(context);
        // Page jumps on the whiteboard come back through getPageCommand on this object.
        whiteboardPresenter.setPageCommandCallback(this);

        liveViewManager = new LiveViewManager(context,pptContainer);

        // Must follow the presenter creation above, because setContainers passes the containers
        // straight to both presenters.
        setContainers(pptContainer,videoContainer);

        // The live presenter created above is handed to the manager as its VideoDispatcher,
        // together with liveOperators for broadcast status.
        liveManager.init(whiteboardPresenter, (VideoDispatcher) videoPresenter, liveOperators);
        liveManager.setOnMemberKickListener(new OnMemberKickListener() {//监听踢出
            @Override
            public void onMemberKick() {
                ZalreRexLogger.i("被踢出课程");
                // Being kicked out and being forced out by a login elsewhere are handled the same
                // way: stop media, release the manager, then tell the app.
                stopMedia();
                liveManager.release();
                if (liveListener != null) {
                    ZalreRexLogger.i("LiveInListener.memberKick()");
                    liveListener.memberKick();
                }
            }
        });

        liveManager.setOnMemberForceoutListener(new OnMemberForceoutListener() {//监听异地登录
            @Override
            public void OnMemberForceout() {
                ZalreRexLogger.i("强制退出");
                stopMedia();
                liveManager.release();
                if (liveListener != null) {
                    ZalreRexLogger.d("LiveInListener.memberForceout");

                    liveListener.memberForceout();
                }
            }
        });

        ((LiveManagerV2) liveManager).setVideoViewPresenterImplCallBack(new LiveManagerV2.VideoViewPresenterImplCallBack() {
            @Override
            public void resetVideoViewPresenter(VideoViewPresenterImpl videoViewPresenter) {
                // The manager may replace the video presenter; later calls in this class then use
                // the replacement.
                videoPresenter = videoViewPresenter;
            }
        });

        // Calls the base version, which registers the internal handler with the presenter; this
        // class's own override only stores the app's listener, which the handler then forwards to.
        super.setVideoStatusListener(videoStatusHandler);
    }

    @Override
    final void setPlayType() {
        MtConfig.playType = HtConfig.TYPE_LIVE;
    }

    /**
     * 直播初始化
     */
    @Override
    final void initLive() {
        liveManager.initLive(accessToken);
    }

    /**
     * 获取详情
     * @return RoomInfo
     */
    @Override
    public final RoomInfo getRoomInfo() {
        return liveManager.getRoomInfo();
    }

    /**
     * 获取所有模块配置信息
     * @return ModuleConfig
     * @deprecated 请使用{@link #getModuleConfigHelper()}
     */
    @Override
    @Deprecated
    public final ModuleConfig getModuleConfig() {
        return liveManager.getModuleConfig();
    }

    /**
     * 获取所有模块配置 信息拓展类
     *
     * @return ModuleConfigHelper
     */
    @Override
    public final ModuleConfigHelper getModuleConfigHelper() {
        return liveManager.getModuleConfigHelper();
    }

    @Override
    public final void setVideoStatusListener(OnVideoStatusChangeListener onVideoStatusChangeListener) {
        // The app's listener is only stored; events reach it through videoStatusHandler.
        this.videoStatusListener = onVideoStatusChangeListener;
    }

    /**
     * 清除视频相关数据
     */
    public final void stopMedia() {
        // A no-op unless living is true, so it does nothing before a broadcast starts or once it
        // has been stopped.
        if (!living) return;
        videoPresenter.stopVideo();
        cameraOn = false;
        videoPresenter.stopShareDesktop();
        desktopSharing = false;
        QualityStatistical.getInstance().stopSendStatistical();
        living = false;
    }

    /**
     * 重置sdk（模拟重新进入直播间）
     */
    @Override
    public final void reset() {
        // Order: reset the manager, cancel pending media-URL requests, stop media, reset players,
        // clear the whiteboard, then mark a reload so onInitSuccess skips the question list, and
        // load again.
        liveManager.reset();
        //断开网络请求
        MediaUrlConfig.getInstance().cancel();
        stopMedia();    //停止所有视频播放
        videoPresenter.reset();    //重置全部视频播放器
        whiteboardPresenter.clear();    //清除ppt
        liveManager.isReload = true;
        loadData();    //初始化
    }

    @Override
    public final void onResume() {
        // Without a token, resume does nothing at all.
        if (TextUtils.isEmpty(accessToken)) return;
        super.onResume();
        // An inactive instance loads only on its first resume; later resumes return without
        // reloading. An active one reloads on every resume.
        if (!active) {
            if (firstResume) {
                loadData();
                firstResume = false;
            }
            return;
        }
        if (!firstResume) liveManager.isReload = true;
        firstResume = false;
        loadData();
    }

    @Override
    public final void onPause() {
        // Inactive instances or a missing token skip all pause teardown, so nothing is reset.
        if (TextUtils.isEmpty(accessToken) || !active) {
            return;
        }
        super.onPause();

        // Pause tears down much as reset does but does not reload; the next onResume calls
        // loadData.
        liveManager.reset();//直播页面管理器
        MediaUrlConfig.getInstance().cancel();//停止网络请求

        stopMedia();//视频数据
        videoPresenter.reset();
    }

    @Override
    public final void release2() {
        // Speed checking, pending media-URL requests and the manager are released before
        // super.release2 frees the presenters and clears the context.
        CheckNetSpeed.getInstance().release();
        MediaUrlConfig.getInstance().cancel();
        liveManager.release();
        super.release2();
        RequestManager.getInstance().release();
        if (liveListener != null) {
            liveListener = null;
        }
    }

    @Override
    public final boolean isLiving() {
        return living;
    }

    @Override
    public final void emit(String event, String msg, Callback callback) {//开课后，发送消息
        // An empty message is dropped without calling the callback. When not living, the callback
        // gets a failure; with a null callback the message still goes to the manager.
        if (TextUtils.isEmpty(msg)) return;
        if (!living && callback != null) {
            callback.failed("还没上课哦!");
            return;
        }
        liveManager.emit(event, msg, callback);
    }

    @Override
    public final void emit(String event, JSONObject msg, Callback callback) {//开课后，发送消息
        // Same gating as the string version, but with no emptiness check on the JSON body.
        if (!living && callback != null) {
            callback.failed("还没上课哦!");
            return;
        }
        liveManager.emit(event, msg, callback);
    }

    @Override
    @Deprecated
    public final void on(String event, HtMessageListener htMessageListener) {
        liveManager.on(event, htMessageListener);
    }

    @Override
    public final void on(String event, Emitter.Listener listener) {
        liveManager.on(event, listener);
    }

    @Override
    public final void off(String event) {
        liveManager.off(event);
    }

    @Override
    public final void off(String event, Emitter.Listener listener) {
        liveManager.off(event, listener);
    }

    @Override
    public final void off() {
        liveManager.off();
    }

    @Override
    public final void sendVote(String voteId, String item, Callback callback) {
        liveManager.vote(voteId, item, callback);
    }

    @Override
    public final void sendFlower() {//开课后，可发送送花消息
        // Flowers are sent only while living; otherwise the attempt is only logged.
        if (living) {
            liveManager.sendFlower();
        } else {
            ZalreRexLogger.e("直播未开始，发送送花消息失败");
        }
    }

    @Override
    public final void setLiveWaitView(View v) {//将直播等待视图添加到容器上
        liveViewManager.setWaitView(v);
    }

    @Override
    public final void setLiveOverView(View v) {//将直播结束视图添加到容器上
        liveViewManager.setOverView(v);
    }

    @Override
    public final void setLiveListener(LiveInListener listener) {//设置直播监听器
        this.liveListener = listener;
    }

    @Override
    public final void setHtLotteryListener(HtLotteryListener htLotteryListener) {
        liveManager.setOnDispatchLotteryListener(htLotteryListener);
    }

    @Override
    public final void setHtVoteListener(HtVoteListener htVoteListener) {
        liveManager.setOnDispatchVoteListener(htVoteListener);
    }

    @Override
    public final void setHtDispatchChatMessageListener(HtDispatchChatMessageListener htDispatchChatMessageListener) {
        liveManager.setOnDispatchChatListener(htDispatchChatMessageListener);
    }

    @Override
    public final void setHtDispatchQuestionListener(HtDispatchQuestionListener htDispatchQuestionListener) {
        liveManager.setOnDispatchQuestionListener(htDispatchQuestionListener);
    }

    @Override
    public final void setHtDispatchFlowerListener(HtDispatchFlowerListener htDispatchFlowerListener) {
        liveManager.setOnDispatchFlowerListener(htDispatchFlowerListener);
    }

    @Override
    public final void setHtDispatchNoticeListener(HtDispatchNoticeListener htDispatchNoticeListener) {
        liveManager.setHtDispatchNoticeListener(htDispatchNoticeListener);
    }

    @Override
    public final void setHtDispatchRollAnnounceListener(HtDispatchRollAnnounceListener htDispatchRollAnnounceListener) {
        liveManager.setOnDispatchAnnounceListener(htDispatchRollAnnounceListener);
    }

    @Override
    public final void setHtDispatchRoomMemberNumListener(HtDispatchRoomMemberNumListener htDispatchRoomMemberNumListener) {
        liveManager.setHtDispatchRoomMemberNumListener(htDispatchRoomMemberNumListener);
    }

    @Override
    public final void setVideoConnectListener(VideoConnectListener videoConnectListener) {
        this.videoConnectListener = videoConnectListener;
    }

    @Override
    public final void getNetworkChoices(final OnGetNetworkChoicesCallback callback) {
        // setPlayType always sets TYPE_LIVE for this class, so this branch asks the manager for
        // operators using the presenter's pull URL.
        if(MtConfig.playType == HtConfig.TYPE_LIVE) {
            liveManager.getOperators(accessToken, videoPresenter.getPullUrl(), new CdnSwitchModel.OnGetOperatorsListener() {
                @Override
                public void onGetOperationSuccess(NetWorkEntity netWorkEntity) {
                    if(callback != null) {
                        callback.onGetChoicesSuccess(netWorkEntity);
                    }
                }

                @Override
                public void onGetOperationError(int code, String error) {
                    if(callback != null) {
                        callback.onGetChoicesError(error);
                    }
                }
            });
        } else if(MtConfig.playType == 3) {
            // In this branch a null callback returns at once; a missing or non-playback presenter,
            // or null choices, reports the error "获取不到数据".
            if(callback == null) return;
            if(videoPresenter == null || !(videoPresenter instanceof PlaybackVideoViewPresenterImpl)) {
                callback.onGetChoicesError("获取不到数据");
                return;
            }
            NetWorkEntity choices = ((PlaybackVideoViewPresenterImpl)videoPresenter).getNetWork();
            if(choices != null) {
                callback.onGetChoicesSuccess(choices);
                return;
            } else {
                callback.onGetChoicesError("获取不到数据");
            }
        }
    }

    @Override
    public final void switchNetwork(int serial, NetItem item, final OnSetNetworkCallback callback) {
        if(MtConfig.playType == HtConfig.TYPE_LIVE) {
            //如果使用摄像头或桌面共享
            if (cameraOn || desktopSharing) {
                ZalreRexLogger.i("切换网络线路");
                if (item == null) {
                    if (callback != null) callback.onSwitchError("NetItem is null ");
                    return;
                }
                // Only the item's key and the serial are sent; the result goes through a wrapper
                // that null-checks the app callback.
                liveManager.setOperator(accessToken, serial, item.getKey(), new OnSetNetworkCallback() {
                    @Override
                    public void onSwitchSuccess() {
                        if (callback != null) callback.onSwitchSuccess();
                    }

                    @Override
                    public void onSwitchError(String msg) {
                        if (callback != null) callback.onSwitchError(msg);
                    }
                });
            } else {
                if (callback != null) callback.onSwitchError("vedio is no play");
            }
        } else if(MtConfig.playType == 3) {
            // Here only the serial is used and the item is ignored; success is reported right
            // away. A missing or non-playback presenter returns without calling the callback.
            if(videoPresenter == null || !(videoPresenter instanceof PlaybackVideoViewPresenterImpl)) {
                return;
            }
            ((PlaybackVideoViewPresenterImpl)videoPresenter).setNetWork(serial);
            if(callback != null) {
                callback.onSwitchSuccess();
            }
        }

    }

    /**
     * 获取直播初始状态
     *
     * @return
     */
    @Override
    public final String getInitLiveStatus() {
        // Reports "wait" when no manager exists yet.
        if (liveManager == null)
            return "wait";
        return liveManager.getInitLiveStatus();
    }
    /**
     * ppt页面跳转回调
     *
     */
    @Override
    public final void getPageCommand(int time) {
        // Called by the whiteboard presenter, registered in init; the requested time is passed
        // straight to the manager.
        if (liveManager == null) return;
        liveManager.getPageCommand(time);
    }
    /**
     * 发送评分
     *
     * @param type    类型
     * @param uid     对象的UID
     * @param score   分数
     * @param content 评分内容
     */
    @Override
    public final void sendScore(int type, int uid, int score, String content, final Callback callback) {
        // Scoring is refused only when a config helper exists and says the score module is off; a
        // null helper lets the score through. ScoreModel is created on first use and reused after
        // that.
        ModuleConfigHelper configHelper = getModuleConfigHelper();
        if (configHelper != null && !configHelper.getModuleEnable(ModuleConfigHelper.KEY_MOD_SCORE_VISIBLE)) {
            if (callback != null) {
                callback.failed("评分功能未开启");
            }
            return;
        }
        if (scoreModel == null) {
            scoreModel = new ScoreModel();
        }
        scoreModel.sendScore(accessToken, type, uid, score, content, callback);
    }
}
