/*
 * Runs a live session: it builds the live manager, a live video presenter and a whiteboard
 * presenter, wires them together through dispatcher callbacks, and exposes messaging, listener
 * registration and network-line switching to the caller. The manager reports the session lifecycle
 * through liveOperatorsDispatcher, and camera or desktop-share changes through
 * videoOperatorsDispatcher. These update the living, cameraPlaying and desktopSharing flags, which
 * gate stopPlayback, emit, sendFlower and switchNetwork. Video status changes pass through an
 * internal listener that handles reconnection and end of stream before forwarding to the caller's
 * listener. restartLoad and onResume reload through loadData, which ends in liveManager.initLive.
 */
package com.zalrerex.sdk;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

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
import com.zalrerex.sdk.model.bean.StreamBean;
import com.zalrerex.sdk.module.CDNItem;
import com.zalrerex.sdk.module.ModuleConfig;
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
import com.zalrerex.sdk.widget.LiveStatusWidget;
import com.zalrerex.utils.checkNetUtil.CheckNetSpeed;

import io.socket.emitter.Emitter;

import java.util.List;

import org.json.JSONObject;

public final class LivePresenterImpl extends BaseZalreRexPresenter implements LivePresenter, WhiteboardPresenterImpl.PageCommandCallback {
    private LiveManager liveManager;

    protected LiveInListener liveListener;
    private LiveStatusWidget liveStatusView;
    /**
     * Set true only by liveStart, and set false by stopPlayback and liveStop. emit, sendFlower and
     * stopPlayback all check it.
     */
    boolean living = false;
    /**
     * Cleared after the first load when inForeground is false, so later resumes skip reloading.
     */
    private boolean initialLoadPending = true;

    OnVideoStatusChangeListener videoStatusListener;
    //直播视频连接监听
    VideoConnectListener videoConnectListener;

    /**
     * These callbacks are invoked by the live manager. Each one updates the flags and widgets here
     * before notifying liveListener, so the listener sees state that has already changed.
     */
    LiveOperatorsDispatcher liveOperatorsDispatcher = new LiveOperatorsDispatcher() {
        @Override
        public final void liveStart() {
            ZalreRexLogger.i("开始直播");
            living = true;
            MtConfig.isLiving = true;
            liveStatusView.hideWait();
            liveStatusView.showLive();
            // Records the state, so getInitLiveStatus reports "start" after a live start event.
            liveManager.setInitLiveStatus("start");
            if (liveListener != null) {
                ZalreRexLogger.d("LiveInListener.onLiveStart()");
                liveListener.onLiveStart();
            }
        }

        @Override
        public final void liveStop() {
            ZalreRexLogger.i("停止直播");
            // Must run while living is still true, because stopPlayback returns at once when it is
            // false and would then leave the video running.
            stopPlayback();
            whiteboardPresenter.clear();
            living = false;
            MtConfig.isLiving = false;
            MediaUrlConfig.getInstance().reset();//重置http url请求参数
            liveManager.resetDurationTime();
            liveManager.setInitLiveStatus("stop");
            if (liveListener != null) {
                ZalreRexLogger.d("LiveInListener.onLiveStop()");
                liveListener.onLiveStop();
            }
            liveStatusView.showStopped();
            QualityStatistical.getInstance().stopSendStatistical();
        }

        @Override
        public final void onInitSuccess() {
            widgetManager.hideLoading();
            ZalreRexLogger.i("直播初始化成功");
            // The init status string picks which widget shows. "wait" shows the waiting view, and
            // "stop" shows the ended view. "start" shows neither here; it sets the static living
            // flag and fetches the question list. The instance living flag stays false until
            // liveStart runs.
            if ("wait".equals(liveManager.getInitLiveStatus())) {
                ZalreRexLogger.i("直播未开始");
                liveStatusView.showWait();
            } else if ("stop".equals(liveManager.getInitLiveStatus())) {
                ZalreRexLogger.i("直播已结束");
                liveStatusView.showStopped();
            }
            if ("start".equals(liveManager.getInitLiveStatus())) {
                MtConfig.isLiving = true;
                liveManager.getQuestionList();
            }
            if (liveListener != null) {
                ZalreRexLogger.d("LiveInListener.onLaunch()");
                liveListener.onLaunch();
            }
        }

        @Override
        public final void onInitFail(String error) {
            // The failure widget replaces the loading widget, and the listener receives the raw
            // error string.
            widgetManager.showLoadFailed();
            if (liveListener != null) {
                ZalreRexLogger.d("LiveInListener.onInitFail()");
                liveListener.onInitFail(error);
            }
        }

    };

    /**
     * Camera and desktop-share events from the video presenter. The flags set here gate
     * switchNetwork on live streams.
     */
    private VideoOperatorsDispatcher videoOperatorsDispatcher = new VideoOperatorsDispatcher() {
        @Override
        public final void cameraVideoStart() {
            cameraPlaying = true;
        }

        @Override
        public final void cameraVideoStop() {
            cameraPlaying = false;
        }

        @Override
        public final void openCamera() {
            if (videoPresenter == null) {
                return;
            }
            videoPresenter.setCameraShow(true);
            // Each event passes a different speed mode to CheckNetSpeed: 0 on camera open, 2 on
            // camera close and 1 on desktop share start. stopShareDesktop leaves the mode
            // unchanged.
            CheckNetSpeed.getInstance().setSpeedMode(0);
        }

        @Override
        public final void closeCamera() {
            CheckNetSpeed.getInstance().setSpeedMode(2);
        }

        @Override
        public final void startShareDesktop() {
            desktopSharing = true;
            CheckNetSpeed.getInstance().setSpeedMode(1);
        }

        @Override
        public final void stopShareDesktop() {
            desktopSharing = false;
        }
    };

    public LivePresenterImpl(ViewGroup pptViewContainer, ViewGroup videoViewContainer, String accessToken) {
        // initialize runs from the constructor body, after every field initializer, so
        // internalVideoStatusListener and both dispatchers are already non-null when it uses them.
        initialize(pptViewContainer, videoViewContainer, accessToken);
    }

    @Override
    public final void initialize(ViewGroup pptViewContainer, ViewGroup videoViewContainer, String accessToken) {
        // super.initialize calls setupPlayType, so MtConfig.playType is already 1 before anything
        // below runs.
        super.initialize(pptViewContainer, videoViewContainer, accessToken);
        ZalreRexLogger.i("直播初始化");

        // 初始化Live数据接口 liveManager
        liveManager = new LiveManagerV2(context);

        // Both presenters must exist before initViews and liveManager.init, which dereference
        // them. The cast to VideoDispatcher below needs LiveVideoViewPresenterImpl to
        // implement it, or it throws ClassCastException.
        videoPresenter = new LiveVideoViewPresenterImpl(context, videoOperatorsDispatcher);
        whiteboardPresenter = new WhiteboardPresenterImpl(context);
        whiteboardPresenter.setPageCommandCallback(this);
        // Built on the ppt container, the same container the base class gave to the loading
        // widget.
        liveStatusView = new LiveStatusWidget(context, pptViewContainer);
        initViews(pptViewContainer, videoViewContainer);

        // liveManager 初始化
        liveManager.init(whiteboardPresenter, (VideoDispatcher) videoPresenter, liveOperatorsDispatcher);
        // On a kick or forced exit, playback is stopped and the manager released before the
        // listener hears of it. Nothing here restarts the session afterwards.
        liveManager.setOnMemberKickListener(new OnMemberKickListener() {
            @Override
            public void onMemberKick() {
                ZalreRexLogger.i("被踢出课程");
                stopPlayback();
                liveManager.release();
                if (liveListener != null) {
                    ZalreRexLogger.i("LiveInListener.memberKick()");
                    liveListener.memberKick();
                }
            }
        });
        liveManager.setOnMemberForceoutListener(new OnMemberForceoutListener() {
            @Override
            public void OnMemberForceout() {
                ZalreRexLogger.i("强制退出");
                stopPlayback();
                liveManager.release();
                if (liveListener != null) {
                    ZalreRexLogger.d("LiveInListener.memberForceout");
                    liveListener.memberForceout();
                }
            }
        });
        ((LiveManagerV2)liveManager).setVideoViewPresenterImplCallBack(new LiveManagerV2.VideoViewPresenterImplCallBack() {
            @Override
            public void resetVideoViewPresenter(VideoViewPresenterImpl videoViewPresenter) {
                videoPresenter = videoViewPresenter;
            }
        });



        // Registered on the video presenter through super, because this class overrides
        // setVideoStatusChangeListener to store the caller's listener instead. The caller's
        // listener is reached only through internalVideoStatusListener.
        super.setVideoStatusChangeListener(internalVideoStatusListener);
    }

    private OnVideoStatusChangeListener internalVideoStatusListener = new OnVideoStatusChangeListener() {
        @Override
        public void onVideoStatusChange(final int status, final String message) {
            ZalreRexLogger.i("status:" + status);
            // Status 4 asks MediaUrlConfig for another address. A non-empty url is reloaded into
            // the current video presenter, and an empty one is reported to videoConnectListener.
            // The return means status 4 is never forwarded to videoStatusListener.
            if (status == 4) {
                ZalreRexLogger.i("直播视频加载失败,正在切换地址重新连接");
                MediaUrlConfig.getInstance().getUrl(new MediaUrlConfig.GetUrlCallback() {
                    @Override
                    public void onGetUrl(String url) {
                        if (TextUtils.isEmpty(url)) {
                            if (videoConnectListener != null) {
                                videoConnectListener.connectVideoError(message);
                            }
                            return;
                        }
                        /**
                         * 通知线路管理器，使用新地址重新连接
                         */
                        videoPresenter.reloadNgbIpUrl(url);
                    }
                });
                return;
            } else {
                // Status 3 ends the session through liveStop, then falls through so the caller
                // still receives the status.
                if (status == 3) {
                    ZalreRexLogger.i(status + "OnVideoStatusChangeListener.STATUS_COMPLETED");
                    if (liveOperatorsDispatcher != null) {
                        liveOperatorsDispatcher.liveStop();
                    }
                }
            }
            if (videoStatusListener != null) {
                ZalreRexLogger.d("OnVideoStatusChangeListener.onVideoStatusChange()");
                videoStatusListener.onVideoStatusChange(status, message);
            }
        }
    };

    @Override
    public final void setVideoStatusChangeListener(OnVideoStatusChangeListener videoStatusChangeListener) {
        this.videoStatusListener = videoStatusChangeListener;
    }

    public final void stopPlayback() {
        // Does nothing unless a live start has been seen, so a repeated call, or one made before
        // the session starts, has no effect.
        if (!living)
            return;
        videoPresenter.stopVideo();
        cameraPlaying = false;
        videoPresenter.stopShareDesktop();
        desktopSharing = false;
        QualityStatistical.getInstance().stopSendStatistical();//结束服务发送
        living = false;
    }

    @Override
    public final void restartLoad() {
        // Order: reset the URL config, stop playback, reset the video and whiteboard, then call
        // loadData. loadData shows loading and calls initLive with the current accessToken.
        MediaUrlConfig.getInstance().reset();
        stopPlayback();
        videoPresenter.reset();
        whiteboardPresenter.clear();
        loadData();
    }

    @Override
    public final RoomInfo getRoomInfo() {
        return liveManager.getRoomInfo();
    }

    @Override
    public final ModuleConfig getModuleConfig() {
        return liveManager.getModuleConfig();
    }

    @Override
    public final void onResume() {
        // With no token there is nothing to load, so resume and pause both return before even the
        // base class work.
        if (TextUtils.isEmpty(accessToken)) {
            return;
        }

        super.onResume();
        // With inForeground false, data loads on the first resume only; with it true, every resume
        // reloads.
        if (!inForeground) {
            // Load the data only once in this mode.
            if (initialLoadPending) {
                loadData();
                initialLoadPending = false;
            }
        } else {
            loadData();
        }
    }

    @Override
    public final void onPause() {
        if (TextUtils.isEmpty(accessToken)) {
            return;
        }
        // With inForeground false, pausing leaves playback and statistics running.
        if (!inForeground)
            return;

        super.onPause();
        stopPlayback();
    }

    @Override
    public final void release2() {
        // The manager is released before super.release2 clears the presenters and context; pending
        // requests are cancelled after that.
        CheckNetSpeed.getInstance().release();
        MediaUrlConfig.getInstance().reset();
        liveManager.release();
        super.release2();
        RequestManager.getInstance().cancelAll();
        if (liveListener != null) {
            liveListener = null;
        }
    }

    @Override
    public final boolean isLiving() {
        return living;
    }

    @Override
    public final void emit(String type, String data, Callback callback) {
        // An empty string payload is dropped without calling the callback.
        if (TextUtils.isEmpty(data)) {
            return;
        }
        // Before a live start, a given callback receives a failure and nothing is sent.
        if (!living && callback != null) {
            callback.failed("还没上课哦!");
            return;
        }
        liveManager.emit(type, data, callback);
    }

    @Override
    public final void emit(String type, JSONObject data, Callback callback) {
        // Same living check as the string overload; the payload itself is not checked here.
        if (!living && callback != null) {
            callback.failed("还没上课哦!");
            return;
        }
        liveManager.emit(type, data, callback);
    }


    @Override
    @Deprecated
    public final void on(String event, HtMessageListener listener) {
        liveManager.on(event, listener);
    }

    @Override
    public final void on(String type, Emitter.Listener listener) {
        liveManager.on(type, listener);
    }

    @Override
    public final void off(String type) {
        liveManager.off(type);
    }

    @Override
    public final void off(String type, Emitter.Listener listener) {
        liveManager.off(type, listener);
    }

    @Override
    public final void off() {
        liveManager.off();
    }

    @Override
    public final void sendVote(String voteId, String optionId, Callback listener) {
        liveManager.vote(voteId, optionId, listener);
    }

    @Override
    public final void sendFlower() {
        // Before a live start, the flower is only logged as an error and no listener is told.
        if (!living) {
            ZalreRexLogger.e("直播未开始，发送送花消息失败");
            return;
        }
        liveManager.sendFlower();
    }

    @Override
    public final void setLiveWaitView(View view) {
        liveStatusView.setWaitView(view);
    }

    @Override
    public final void setLiveOverView(View view) {
        liveStatusView.setOverView(view);
    }

    @Override
    public final void setLiveListener(LiveInListener liveListener) {
        this.liveListener = liveListener;
    }

    @Override
    public final void setHtLotteryListener(HtLotteryListener lotteryListener) {
        liveManager.setOnDispatchLotteryListener(lotteryListener);
    }

    @Override
    public final void setHtVoteListener(HtVoteListener voteListener) {
        liveManager.setOnDispatchVoteListener(voteListener);
    }

    @Override
    public final void setHtDispatchChatMessageListener(HtDispatchChatMessageListener listener) {
        liveManager.setOnDispatchChatListener(listener);
    }

    @Override
    public final void setHtDispatchQuestionListener(HtDispatchQuestionListener listener) {
        liveManager.setOnDispatchQuestionListener(listener);
    }

    @Override
    public final void setHtDispatchFlowerListener(HtDispatchFlowerListener listener) {
        liveManager.setOnDispatchFlowerListener(listener);
    }

    @Override
    public final void setHtDispatchNoticeListener(HtDispatchNoticeListener listener) {
        liveManager.setHtDispatchNoticeListener(listener);
    }

    @Override
    public final void setHtDispatchRollAnnounceListener(HtDispatchRollAnnounceListener listener) {
        liveManager.setOnDispatchAnnounceListener(listener);
    }

    @Override
    public final void setHtDispatchRoomMemberNumListener(HtDispatchRoomMemberNumListener listener) {
        liveManager.setHtDispatchRoomMemberNumListener(listener);
    }

    @Override
    public final void setVideoConnectListener(VideoConnectListener videoConnectListener) {
        this.videoConnectListener = videoConnectListener;
    }

    @Override
    final void initLive() {
        // Called through loadData. It reads accessToken at call time, so a token set through
        // setAccessToken is used on the following reload.
        liveManager.initLive(accessToken);
    }

    @Override
    final void setupPlayType() {
        // Static, so the setting applies process-wide; getNetworkChoices and switchNetwork branch
        // on it.
        MtConfig.playType = 1;
    }

    @Override
    public final void getNetworkChoices(final OnGetNetworkChoicesCallback listener) {

        // With play type 1, the line choices come from the manager for the current pull url. With
        // play type 3, they are read from a playback presenter if one is installed, and otherwise
        // the listener gets an error. Other play types get no reply.
        if (MtConfig.playType == 1) {
            liveManager.getOperators(accessToken, videoPresenter.getPullUrl(), new CdnSwitchModel.OnGetOperatorsListener() {
                @Override
                public void onGetOperationSuccess(NetWorkEntity netWorkEntity) {
                    if (listener != null) {
                        listener.onGetChoicesSuccess(netWorkEntity);
                    }
                }

                @Override
                public void onGetOperationError(int code, String msg) {
                    if (listener != null) {
                        listener.onGetChoicesError(msg);
                    }
                }
            });
        } else if (MtConfig.playType == 3) {
            if (listener == null)
                return;
            if (videoPresenter != null && (videoPresenter instanceof PlaybackVideoViewPresenterImpl)) {
                NetWorkEntity netWork = ((PlaybackVideoViewPresenterImpl)videoPresenter).getNetWork();
                if (netWork != null) {
                    listener.onGetChoicesSuccess(netWork);
                } else {
                    listener.onGetChoicesError("获取不到数据");
                }
            } else {
                listener.onGetChoicesError("获取不到数据");
            }

        }
    }


    @Override
    public final void switchNetwork(int type, NetItem netItem, final OnSetNetworkCallback listener) {
        if (MtConfig.playType == 1) {
            // A live line switch needs camera video or a desktop share running. With both flags
            // false, the listener gets an error before any request is made.
            if (!cameraPlaying && !desktopSharing) {
                if (listener != null) {
                    listener.onSwitchError("vedio is no play");
                }
                return;
            }
            ZalreRexLogger.i("切换网络线路");
            final OnSetNetworkCallback callback = listener;
            //判断NetItem是否有值
            if (netItem == null) {
                if (callback != null) {
                    callback.onSwitchError("NetItem is null ");
                }
                return;
            }
            liveManager.setOperator(accessToken, type, netItem.getKey(), new CdnSwitchModel.OnSetOperatorListener() {
                @Override
                public void onSetOperatorSuccess(CDNItem clickItem, final List<String> pullIps) {
                    //设置MediaUrlConfig的流
                    StreamBean stream = clickItem.getStream();

                    MediaUrlConfig config = MediaUrlConfig.getInstance();

                    // The reset comes before setStream, so only the chosen stream and IPs are in
                    // the config when getUrl runs. A non-empty IP list also sets the retry count
                    // to 5; a null or empty list leaves only the stream set.
                    config.reset();
                    config.setStream(stream);
                    if (pullIps != null && pullIps.size() > 0) {
                        config.setIpList(pullIps);
                        config.setRetryCount(5);
                    }
                    config.getUrl(new MediaUrlConfig.GetUrlCallback() {
                        @Override
                        public void onGetUrl(String url) {
                            // Success is reported only after a non-empty url has been reloaded
                            // into the video presenter.
                            if (!TextUtils.isEmpty(url)) {
                                videoPresenter.reloadNgbIpUrl(url);
                                if (callback != null) {
                                    callback.onSwitchSuccess();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onSwitchError("url is null");
                                }
                            }
                        }
                    });
                }

                @Override
                public void onSetOperatorError(int code, String msg) {
                    if (callback != null) {
                        callback.onSwitchError(msg);
                    }
                }
            });
        } else if (MtConfig.playType == 3) {
            // Play type 3 switches by type alone. netItem is not used here, and success is
            // reported at once.
            if (videoPresenter != null && (videoPresenter instanceof PlaybackVideoViewPresenterImpl)) {
                ((PlaybackVideoViewPresenterImpl)videoPresenter).setNetWork(type);
                if (listener != null) {
                    listener.onSwitchSuccess();
                }
            }
        }

    }

    @Override
    public final String getInitLiveStatus() {
        // Returns "wait" before the manager exists, rather than throwing.
        if (liveManager == null) {
            return "wait";
        }
        return liveManager.getInitLiveStatus();
    }

    @Override
    public final void getPageCommand(int channelId) {
        // Page command callback from the whiteboard, forwarded to the manager; ignored if no
        // manager exists.
        if (liveManager == null) {
            return;
        }

        liveManager.getPageCommand(channelId);
    }

}
