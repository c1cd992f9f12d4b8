/*
 * Ties the live player to its live manager, its video and whiteboard presenters and a CDN line
 * switcher, and reacts to their events. initLive must run first: it builds the manager through an
 * overridable factory, creates the presenters, wires two internal dispatchers and installs an
 * inner status listener. The live dispatcher reacts to start, stop and init results. The video
 * dispatcher keeps the cameraOn and desktopShared flags that setNetwork checks. The inner status
 * listener retries failed loads through cdnSwitcher, turns end-of-video into a live stop, and
 * forwards the rest to the user's listener. reload, onPause, kicks and stopLive all go through
 * stopVideo before the base class runs.
 */
package com.zalrerex.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.zalrerex.sdk.cdn.AutoLineSwitcher;
import com.zalrerex.sdk.cdn.CdnSwitchController;
import com.zalrerex.sdk.cdn.RetryPolicy;
import com.zalrerex.sdk.config.HtConfig;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.event.HtDispatchFlowerListener;
import com.zalrerex.sdk.event.HtDispatchNoticeListener;
import com.zalrerex.sdk.event.HtDispatchQuestionListener;
import com.zalrerex.sdk.event.HtDispatchRollAnnounceListener;
import com.zalrerex.sdk.event.HtDispatchRoomMemberNumListener;
import com.zalrerex.sdk.event.HtLotteryListener;
import com.zalrerex.sdk.event.LiveOperatorsDispatcher;
import com.zalrerex.sdk.event.OnGetNetworkChoicesCallback;
import com.zalrerex.sdk.event.OnSetNetworkCallback;
import com.zalrerex.sdk.event.OnVideoStatusChangeListener;
import com.zalrerex.sdk.event.VideoConnectListener;
import com.zalrerex.sdk.event.VideoOperatorsDispatcher;
import com.zalrerex.sdk.http.MediaUrlConfig;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.model.CdnSwitchModel;
import com.zalrerex.sdk.model.ScoreModel;
import com.zalrerex.sdk.module.ModuleConfigHelper;
import com.zalrerex.sdk.frame.NetItem;
import com.zalrerex.sdk.module.NetWorkEntity;
import com.zalrerex.sdk.module.RoomInfo;
import com.zalrerex.sdk.presenter.VideoDispatcher;
import com.zalrerex.sdk.presenter.VideoViewPresenterImpl;
import com.zalrerex.sdk.presenter.WhiteboardPresenterImpl;
import com.zalrerex.sdk.presenter.live.LiveManager;
import com.zalrerex.sdk.presenter.live.LiveManagerV2;
import com.zalrerex.sdk.presenter.live.LiveTimeHandler;
import com.zalrerex.sdk.presenter.live.LiveVideoViewPresenterImpl;
import com.zalrerex.sdk.presenter.playback.PlaybackVideoViewPresenterImpl;
import com.zalrerex.sdk.widget.VideoContainerWidget;
import com.zalrerex.utils.checkNetUtil.CheckNetSpeed;

import java.util.Map;

import org.json.JSONObject;

/**
 * 直播sdk视频对象，内部初始化了视频和白板的presenter
 */

public class LivePlayerView extends BaseLiveSdk<LiveManager> {
    /**
     * The caller's listener. Only the inner status listener calls it, after it has handled retries
     * and live stops.
     */
    private OnVideoStatusChangeListener videoStatusListener;
    /**
     * Starts true, so setNetwork can switch lines before any camera event arrives. The video
     * dispatcher clears it, and stopVideo also clears it once playback stops.
     */
    protected boolean cameraOn = true;
    /**
     * Set and cleared by the desktop-share events and cleared by stopVideo. setNetwork allows a
     * switch while either this or cameraOn is true.
     */
    public  boolean desktopShared = false;

    /**
     * Left unset by the constructors until initLive builds it. It can later be replaced by an
     * AutoLineSwitcher, and OperatorSetListener in this package releases it before a manual
     * switch.
     */
    protected RetryPolicy cdnSwitcher;

    /**
     * Created on the first score call and then shared by both sendScore overloads.
     */
    private ScoreModel scoreModel;

    /**
     * The context comes from the video container, or from the whiteboard container if the video
     * one is null. If both are null, initLive gets a null context.
     */
    public LivePlayerView(ViewGroup videoContainer, ViewGroup whiteboardContainer, String liveId) {
        Context appContext = null;
        if(videoContainer != null) appContext = videoContainer.getContext();
        else if(whiteboardContainer != null) appContext = whiteboardContainer.getContext();
        initLive(appContext, videoContainer, whiteboardContainer, liveId);
    }

    /**
     * 直播初始化构造函数
     * @param appContext    上下文
     * @param videoContainer    播放主视频的容器
     * @param whiteboardContainer   白板容器
     * @param liveId    直播id
     */
    public LivePlayerView(Context appContext, ViewGroup videoContainer, ViewGroup whiteboardContainer, String liveId) {
        initLive(appContext, videoContainer, whiteboardContainer, liveId);
    }

    /**
     * 初始化直播，主要包括创建默认VideoPresenter和WhiteboardPresenter，并设置视频控制事件监听
     * @param appContext    上下文
     * @param videoContainer    播放主视频的容器
     * @param whiteboardContainer   白板容器
     * @param liveId    直播id
     */
    public void initLive(Context appContext, ViewGroup videoContainer, ViewGroup whiteboardContainer, String liveId) {
        ZalreRexLogger.i("直播初始化");
        // The base init must run first, because every step below reads this.appContext instead of
        // the parameter.
        super.init(appContext, liveId);
        // This is called while the object is still being constructed, so a subclass override runs
        // before the subclass's own fields are set and must not read them.
        liveManager = createLiveManager(this.appContext);

        // Field initializers run before the constructor body, so videoOperatorsListener is already
        // non-null here.
        mVideoPresenter = new LiveVideoViewPresenterImpl(this.appContext, videoOperatorsListener);
        mWhiteboardPresenter = new WhiteboardPresenterImpl(this.appContext);
        mWhiteboardPresenter.setPageCommandCallback(this); //翻页
        videoContainerWidget = new VideoContainerWidget(this.appContext, videoContainer);

        setupViews(videoContainer, whiteboardContainer);

        //初始化主播CDN切换
        cdnSwitcher = new CdnSwitchController(mVideoPresenter);

        //初始化liveManager
        liveManager.init(mWhiteboardPresenter, (VideoDispatcher) mVideoPresenter, liveOperatorsListener);
        // Kick and force-out events come back to onMemberKick and OnMemberForceout below, which
        // stop the video before the base handling runs.
        liveManager.setOnMemberKickListener(this);
        liveManager.setOnMemberForceoutListener(this);

        // LiveManagerV2 may replace the video presenter later with a player of recorded segments.
        // This callback keeps the mVideoPresenter field and the line switcher on the replacement.
        if(liveManager != null && liveManager instanceof LiveManagerV2) {
            ((LiveManagerV2)liveManager).setVideoViewPresenterImplCallBack(new LiveManagerV2.VideoViewPresenterImplCallBack() {
                @Override
                public void resetVideoViewPresenter(VideoViewPresenterImpl videoViewPresenterImpl) {
                    mVideoPresenter = videoViewPresenterImpl;
                    cdnSwitcher = new AutoLineSwitcher(videoViewPresenterImpl);
                }
            });
        }

        //设置内部视频播放事件管理
        super.setOnVideoStatusChangeListener(innerVideoStatusListener);
    }

    /**
     * 重置视频和房间信息重置
     */
    @Override
    public void reload() {
        // The switcher is released but stays referenced, so later status events can still consult
        // it.
        if(cdnSwitcher != null) cdnSwitcher.release();

        MediaUrlConfig.getInstance().reset();

        stopVideo();

        if (mVideoPresenter != null) mVideoPresenter.reset();

        super.reload();
    }

    /**
     * activity的onPause生命周期处理
     */
    @Override
    public void onPause() {
        // Pausing before a token exists or before start does nothing, which also skips the base
        // onPause.
        if(TextUtils.isEmpty(token)) return;
        if (!started) return;

        super.onPause();
        if (liveManager != null) liveManager.reset();
        if (mWhiteboardPresenter != null) mWhiteboardPresenter.clear();

        MediaUrlConfig.getInstance().reset();

        stopVideo();
        if (mVideoPresenter != null) mVideoPresenter.reset();
    }

    @Override
    public void sendVote(String voteId, String choice, Callback callback) {
        // With no manager the vote is not sent and the callback gets a failure message instead.
        if(liveManager != null){
            liveManager.vote(voteId, choice, callback);
        } else {
            if(callback != null) {
                callback.failed("直播未初始化");
            }
        }
    }

    /**
     * 送花
     */
    @Override
    public void sendFlower() {
        // Ignored unless playback is active.
        if(!playing) return;
        if(liveManager != null) liveManager.sendFlower();
    }

    /**
     * 设置接收抽奖监听器
     * @param listener  抽奖监听器
     */
    @Override
    public void setHtLotteryListener(HtLotteryListener listener) {
        // Like the other listener setters below, this drops the listener without notice when the
        // manager is missing.
        if(liveManager == null) return;
        liveManager.setOnDispatchLotteryListener(listener);
    }

    /**
     * 设置接收问答监听器
     * @param listener  问答监听器
     */
    @Override
    public void setHtDispatchQuestionListener(HtDispatchQuestionListener listener) {
        if(liveManager == null) return;
        liveManager.setOnDispatchQuestionListener(listener);
    }

    /**
     * 设置接收送花监听器
     * @param listener  送花监听器
     */
    @Override
    public void setHtDispatchFlowerListener(HtDispatchFlowerListener listener) {
        if(liveManager == null) return;
        liveManager.setOnDispatchFlowerListener(listener);
    }

    /**
     * 设置接收各种通知监听器
     * @param listener  通知监听器
     */
    @Override
    public void setHtDispatchNoticeListener(HtDispatchNoticeListener listener) {
        if(liveManager == null) return;
        liveManager.setHtDispatchNoticeListener(listener);
    }

    /**
     * 设置滚动公告监听器
     * @param listener  公告监听器
     */
    @Override
    public void setHtDispatchRollAnnounceListener(HtDispatchRollAnnounceListener listener) {
        if(liveManager == null) return;
        liveManager.setOnDispatchAnnounceListener(listener);
    }

    /**
     * 设置接收房间人数监听器
     * @param htDispatchRoomMemberNumListener   房间人数监听器
     */
    @Override
    public void setHtDispatchRoomMemberNumListener(HtDispatchRoomMemberNumListener htDispatchRoomMemberNumListener) {
        if(liveManager == null) return;
        liveManager.setHtDispatchRoomMemberNumListener(htDispatchRoomMemberNumListener);
    }

    /**
     * 创建liveManager
     * @param appContext    上下文
     */
    protected LiveManager createLiveManager(Context appContext) {
        // Subclasses override this to supply a different manager type, as MultiMediaLiveView does.
        return new LiveManagerV2(appContext);
    }

    @Override
    public void setVideoConnectListener(VideoConnectListener listener) {

    }

    @Override
    public void setOnVideoStatusChangeListener(OnVideoStatusChangeListener listener) {
        // Only stores the listener. The inner status listener keeps receiving events and forwards
        // them here.
        this.videoStatusListener = listener;
    }

    @Override
    public void getNetworkList(final OnGetNetworkChoicesCallback callback) {
        // Only the live type and play type 3 are handled. For any other play type the callback is
        // never invoked.
        if (MtConfig.playType == HtConfig.TYPE_LIVE) {
            if (liveManager == null) {
                callback.onGetChoicesError("直播未初始化");
                return;
            }
            // The operator list is requested for the presenter's current pull URL, and each result
            // is passed on only when a callback was given.
            liveManager.getOperators(token, mVideoPresenter.getPullUrl(), new CdnSwitchModel.OnGetOperatorsListener() {
                @Override
                public void onGetOperationSuccess(NetWorkEntity netWorkEntity) {
                    if (callback != null) callback.onGetChoicesSuccess(netWorkEntity);
                }

                @Override
                public void onGetOperationError(int errCode, String errMsg) {
                    if (callback != null) callback.onGetChoicesError(errMsg);
                }
            });
        }else if(MtConfig.playType == 3){
            if (callback == null) return;
            // Play type 3 reads the network list locally from a playback presenter. Any other
            // presenter type gets the same error as an empty list.
            if (mVideoPresenter != null && mVideoPresenter instanceof PlaybackVideoViewPresenterImpl) {
                NetWorkEntity netWork = ((PlaybackVideoViewPresenterImpl) mVideoPresenter).getNetWork();
                if (netWork != null) {
                    callback.onGetChoicesSuccess(netWork);
                } else {
                    callback.onGetChoicesError("获取不到数据");
                }
            }else {
                callback.onGetChoicesError("获取不到数据");
            }
        }
    }

    //切换网络线路 将SDK内部的播放服务器指向提供的地址。
    @Override
    public void setNetwork(int position, NetItem netItem, final OnSetNetworkCallback callback) {
        if (MtConfig.playType == HtConfig.TYPE_LIVE) {
            // A live switch is refused unless the camera is on or the desktop is shared. Both
            // flags are false after stopVideo.
            if (!cameraOn && !desktopShared) {
                if (callback != null)
                    callback.onSwitchError("vedio is no play");
                return;
            }
            if (netItem == null) {
                if (callback != null) callback.onSwitchError("NetItem is null ");
                return;
            }

            // The shared time handler is reset before the operator request is sent.
            // OperatorSetListener then reloads the stream when the result comes back.
            LiveTimeHandler.getInstance().reset();
            liveManager.setOperator(token, position, netItem.getKey(), new OperatorSetListener(this, callback));
        }else if (MtConfig.playType == 3) {
            // Play type 3 switches locally by index and reports success at once. If the presenter
            // is not a playback presenter, the callback is never called.
            if (mVideoPresenter != null && mVideoPresenter instanceof PlaybackVideoViewPresenterImpl) {
                ((PlaybackVideoViewPresenterImpl) mVideoPresenter).setNetWork(position);
                if (callback != null) callback.onSwitchSuccess();
            }
        }
    }

    @Override
    public void sendScore(int scoreType, int score, int answerCount, String otherData, Callback callback) {
        ModuleConfigHelper helper;
        // The score is blocked only when a helper exists and reports the score module disabled.
        // With no helper, the score is sent anyway.
        if((helper = getModuleConfigHelper()) != null && !helper.getModuleEnable(ModuleConfigHelper.KEY_MOD_SCORE_VISIBLE)) {
            if(callback != null) callback.failed("评分功能未开启");
            return;
        }

        if(scoreModel == null) {
            scoreModel = new ScoreModel();
        }
        scoreModel.sendScore(token, scoreType, score, answerCount, otherData, callback);
    }

    @Override
    public void sendScore(Map<String, Object> params, Callback callback) {
        ModuleConfigHelper helper;
        // Applies the same module gate as the other overload, then sends the parameter map with
        // the token.
        if((helper = getModuleConfigHelper()) != null && !helper.getModuleEnable(ModuleConfigHelper.KEY_MOD_SCORE_VISIBLE)) {
            if(callback != null) callback.failed("评分功能未开启");
            return;
        }

        if(scoreModel == null) {
            scoreModel = new ScoreModel();
        }
        scoreModel.sendScore(token, params, callback);
    }


    /**
     * 内部事件分发，用于分发各种直播业务逻辑中的事件
     */
    LiveOperatorsDispatcher liveOperatorsListener = new LiveOperatorsDispatcher() {
        @Override
        public void liveStart(JSONObject jsonObject) {
            // The base start handling runs first, so getRoomInfo below sees whatever it has set.
            LivePlayerView.super.handleLiveStart(jsonObject);

            //判断房间信息是否PPT开启
            RoomInfo roomInfo = getRoomInfo();
            // Example: roomInfo with PPT display off gives INVISIBLE. A null roomInfo, or PPT
            // display on, gives VISIBLE.
            if (roomInfo != null && !roomInfo.isPptDisplay()) {
                setWhiteboardViewVisible(View.INVISIBLE);
            }else{
                setWhiteboardViewVisible(View.VISIBLE);
            }
        }

        @Override
        public void liveStop() {
            stopLive();
        }

        @Override
        public void onInitSuccess() {
            //设置直播开播状态
            if(liveManager != null && "start".equals(liveManager.getInitLiveStatus())) {
                MtConfig.isLiving = true;
                if(!liveManager.isReload) {
                    liveManager.getQuestionList();
                }
            }

            //播放类型为3时使用自动线路切换
            if (MtConfig.playType == 3 && !(cdnSwitcher instanceof AutoLineSwitcher)) {
                cdnSwitcher = new AutoLineSwitcher(mVideoPresenter);
            }

            // The base init-success handling runs last, after the switcher for this play type is
            // in place.
            LivePlayerView.super.handleInitSuccess();
        }

        @Override
        public void onInitFail(String err) {
            LivePlayerView.this.handleInitFail(err);
        }
    };

    /**
     * 视频控制事件接收
     */
    private VideoOperatorsDispatcher videoOperatorsListener = new VideoOperatorsDispatcher() {
        @Override
        public void cameraVideoStart() {
            // These flags are what setNetwork checks before it allows a line switch.
            cameraOn = true;
        }

        @Override
        public void cameraVideoStop() {
            cameraOn = false;
        }

        @Override
        public void openCamera() {
            // Opening the camera shows the camera view on the presenter, then sets the speed
            // checker to mode 0.
            if(mVideoPresenter == null) return;
            mVideoPresenter.setCameraShow(true);
            CheckNetSpeed.getInstance().setSpeedMode(0);
        }

        @Override
        public void closeCamera() {
            CheckNetSpeed.getInstance().setSpeedMode(2);
        }

        @Override
        public void startShareDesktop() {
            // Sharing sets the flag and speed mode 1. Stopping sharing only clears the flag.
            desktopShared = true;
            CheckNetSpeed.getInstance().setSpeedMode(1);
        }

        @Override
        public void stopShareDesktop() {
            desktopShared = false;
        }
    };

    private OnVideoStatusChangeListener innerVideoStatusListener = new OnVideoStatusChangeListener() {
        @Override
        public void onVideoStatusChange(int what, String msg) {
            // For status 4 the event is swallowed while the switcher can still retry. Once retries
            // run out or the switcher is null, the event goes to the caller.
            if (what == 4 && cdnSwitcher != null && cdnSwitcher.canRetry()) {
                ZalreRexLogger.i("直播视频加载失败,正在切换地址重新连接");
                cdnSwitcher.retry();
                return;
            }

            // Status 3 ends the live session through liveStop and is still forwarded to the caller
            // below.
            if (what == 3){
                ZalreRexLogger.i("视频播放结束");
                if(liveOperatorsListener != null) {
                    liveOperatorsListener.liveStop();
                }
            }

            if(videoStatusListener != null) videoStatusListener.onVideoStatusChange(what, msg);
        }
    };

    /**
     * 停止所有的视频播放
     */
    private void stopVideo() {
        // Because of this guard, repeated calls do nothing, and the flags are cleared only when
        // playback was active.
        if(!playing) return;
        if(mVideoPresenter != null) mVideoPresenter.stop();

        desktopShared = false;
        cameraOn = false;
        this.playing = false;
    }

    //成员踢出或者被挤下线时停止视频
    @Override
    public void onMemberKick() {
        // The video is stopped before the base class handles the kick. OnMemberForceout below
        // keeps the same order.
        stopVideo();
        super.onMemberKick();
    }
    @Override
    public void OnMemberForceout() {
        stopVideo();
        super.OnMemberForceout();
    }

    /**
     * 结束直播
     */
    @Override
    protected void stopLive() {
        // Playback stops and the URL state is reset before the base teardown runs.
        stopVideo();
        MediaUrlConfig.getInstance().reset(); //重置地址状态
        super.stopLive();
    }

    /**
     * 释放资源
     */
    @Override
    public void release(){
        // The base release runs first. Nulling the switcher afterwards makes later status events
        // skip the retry branch.
        super.release();
        if(cdnSwitcher != null) {
            cdnSwitcher.release();
            cdnSwitcher = null;
        }
    }
}
