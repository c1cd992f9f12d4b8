/*
 * Runs the real-time-channel flavour of a live session on top of the base live manager, wiring an
 * RtcPresenter, award and interaction emitters, and app listeners fetched from ListenerManager.
 * init() must run first: it registers the socket reconnect hook and creates the emitters and
 * interaction dispatcher. initRtc() then builds the presenter from the init data, and
 * liveStart()/liveStop() connect and disconnect it. Presenter callbacks come back through the
 * implemented interfaces and are forwarded to app listeners. autoApplyToSpeak() is reached from
 * both a socket reconnect and a successful channel join, and requests a seat only when every guard
 * passes.
 */
package com.zalrerex.sdk.rtc;

import android.content.Context;
import android.view.ViewGroup;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.consts.MtConsts;
import com.zalrerex.sdk.event.ListenerManager;
import com.zalrerex.sdk.event.LiveOperatorsDispatcher;
import com.zalrerex.sdk.event.OnVideoChangeListener;
import com.zalrerex.sdk.http.QualityStatistical;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.module.VideoModeType;
import com.zalrerex.sdk.presenter.BaseLiveManager;
import com.zalrerex.sdk.presenter.IMultiMediaViewDispatcher;
import com.zalrerex.sdk.presenter.InterActionDispatcher;
import com.zalrerex.sdk.presenter.InterActionEmitter;
import com.zalrerex.sdk.presenter.VideoDispatcher;
import com.zalrerex.sdk.presenter.WhiteboardDispatcher;
import com.zalrerex.sdk.presenter.WhiteboardPresenterImpl;
import com.zalrerex.sdk.rtc.consts.ApplyStatus;
import com.zalrerex.sdk.rtc.consts.RtcConfig;
import com.zalrerex.sdk.rtc.desktop.DesktopVideoManager;
import com.zalrerex.sdk.rtc.whiteboard.WhiteboardDrawPowerListener;
import com.zalrerex.sdk.rtc.entity.AwardEntity;
import com.zalrerex.sdk.rtc.entity.RtcInfo;
import com.zalrerex.sdk.rtc.entity.RtcInfoRepository;
import com.zalrerex.sdk.rtc.entity.RtcUserEntity;
import com.zalrerex.sdk.rtc.entity.UserCameraInfo;
import com.zalrerex.sdk.rtc.impl.AwardEmitter;
import com.zalrerex.sdk.rtc.interfaces.OnRtcStatusListener;
import com.zalrerex.sdk.rtc.interfaces.OnWhiteboardPowerListener;
import com.zalrerex.sdk.socket.SocketManager;
import com.zalrerex.utils.checkNetUtil.CheckNetSpeed;

import io.socket.emitter.Emitter;

public class LiveRtcManager extends BaseLiveManager implements RtcController.JoinListener,
        DesktopVideoManager.DesktopCallback, AwardEmitter.OnInnerAwardListener, OnRtcStatusListener {
    private UserCameraInfo userCameraInfo;
    private RtcPresenter rtcPresenter;
    private ViewGroup desktopViewContainer;
    private AwardEmitter awardEmitter;
    private OnRtcStatusListener rtcStatusListener;
    private OnWhiteboardPowerListener whiteboardPowerListener;
    private InterActionDispatcher interActionDispatcher;
    private InterActionEmitter interActionEmitter;

    public LiveRtcManager(Context context) {
        super(context);
    }

    @Override
    protected final void initRtc() throws IllegalAccessException {
        if (liveInfo != null) {
            liveAction = liveInfo.getAction();
        }
        if (liveCmdDispatcher != null) {
            liveCmdDispatcher.setIsCmdSync(false);
            liveCmdDispatcher.setIsInterceptVideoCmd(true);
            CheckNetSpeed.getInstance().setType("5");
        }
        // These are static globals, so they change the channel and type for all code that reads
        // MtConfig/MtConsts, not just this instance.
        MtConfig.ctype = 14;
        MtConsts.CHANNEL = MtConsts.RTC;
        userCameraInfo = initData.getUserCameraInfo();
        if (userCameraInfo != null) {
            rtcPresenter = new RtcPresenter();
            rtcPresenter.init(context, liveToken, userCameraInfo, false);
            rtcPresenter.setDesktopVideoContainer(desktopViewContainer);
            rtcPresenter.setOnDesktopModeChangeListener(this);
            rtcPresenter.setLiveCmdDispatcher(liveCmdDispatcher);
            rtcPresenter.setOnRtcJoinAndFirstFrameListener(this);
            rtcPresenter.setOnRtcStatusListener(this);
            // The status and whiteboard-power listeners are looked up once here. Until initRtc
            // runs, and again after release(), the forwarding callbacks below do nothing.
            rtcStatusListener = (OnRtcStatusListener) ListenerManager.getInstance().getListener(4112);
            whiteboardPowerListener = (OnWhiteboardPowerListener) ListenerManager.getInstance().getListener(4101);
            rtcPresenter.setOnInnerDrawPowerListener(new WhiteboardDrawPowerListener(rtcPresenter, (WhiteboardPresenterImpl) whiteboardDispatcher, whiteboardPowerListener));
        }
        if (liveListener != null) {
            liveListener.onInitSuccess();
        }

        afterInitSuccess();
        // The chat history is skipped on reload so existing messages are not dispatched twice. The
        // interaction list is dispatched on every init.
        if (!isReload && chatPresenter != null) {
            chatPresenter.dispatchChatList(initData.getChatList());
        }
        if (interActionDispatcher != null) {
            interActionDispatcher.dispatchInterActionList(initData.getInterActionList());
        }
    }

    @Override
    public void liveStart() {
        super.liveStart();
        if (initData == null || initData.getUserCameraInfo() == null) {//用户数据没初始化完成,直接返回
            return;
        }

        userCameraInfo = initData.getUserCameraInfo();
        liveCmdDispatcher.setIsCmdSync(false);
        liveCmdDispatcher.setIsInterceptVideoCmd(true);
        RtcInfoRepository.getInstance().setAutoUp(userCameraInfo.getAutoUp());
        // MtConfig.xid must be a decimal integer string, or parseInt throws NumberFormatException.
        // The resulting entity may be null when the current user holds no seat, and it is passed
        // to connectRtc unchanged.
        RtcUserEntity userEntity = userCameraInfo == null ? null : userCameraInfo.getUpUserEntity(Integer.parseInt(MtConfig.xid));//获取当前用户上麦信息
        if (rtcPresenter != null) {
            rtcPresenter.handlerInitStatus();
            rtcPresenter.connectRtc(userEntity);
        }
    }

    @Override
    public void liveStop() {
        super.liveStop();
        // Camera info is cleared before disconnecting, so an autoApplyToSpeak triggered during
        // teardown sees no up-users but still has a non-null object.
        if (userCameraInfo != null) {
            userCameraInfo.clear();
        }
        if (rtcPresenter != null) {
            rtcPresenter.disConnectRtc();
            rtcPresenter.clear();
        }
    }

    @Override
    public void init(WhiteboardDispatcher whiteboardDispatcher, VideoDispatcher videoDispatcher, LiveOperatorsDispatcher liveOperatorsDispatcher) {
        super.init(whiteboardDispatcher, videoDispatcher, liveOperatorsDispatcher);
        // A socket reconnect re-runs the auto-apply check, so an auto-up user regains a seat after
        // the broadcast link drops and returns.
        SocketManager.getInstance().on("custom:connect:success", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                autoApplyToSpeak();
            }
        });

        awardEmitter = new AwardEmitter();
        awardEmitter.setAwardListener(this);

        interActionDispatcher = new InterActionDispatcher();
        interActionEmitter = new InterActionEmitter(interActionDispatcher);
    }

    /**
     * This does nothing if called before init(), because the interaction dispatcher is created
     * there.
     */
    public void setMultiMediaDispatcher(IMultiMediaViewDispatcher multiMediaDispatcher) {
        if (interActionDispatcher == null) {
            return;
        }
        interActionDispatcher.setMultiMediaDispatcher(multiMediaDispatcher);
    }

    @Override
    public void onOpen() {
        if (rtcStatusListener == null) {
            return;
        }
        rtcStatusListener.onOpen();
    }

    @Override
    public void onClose() {
        if (rtcStatusListener == null) {
            return;
        }
        rtcStatusListener.onClose();
    }

    @Override
    public void onConnectionInterrupted() {
        //上报质量问题，通知后台RTC断开连接
        QualityStatistical.getInstance().startSendStatistical("", 5);
        if (rtcStatusListener == null) {
            return;
        }
        rtcStatusListener.onConnectionInterrupted();
    }

    @Override
    public void onReConnectSuccess() {
        //上报质量问题，通知后台RTC重新连接成功
        QualityStatistical.getInstance().startSendStatistical("", 1);
        if (rtcStatusListener == null) {
            return;
        }
        rtcStatusListener.onReConnectSuccess();
    }

    /**
     * 自动连麦上麦(广播重连)
     */
    private synchronized void autoApplyToSpeak() {
        if (userCameraInfo == null) {
            return;
        }

        //非自动上麦直接退出
        if (userCameraInfo.getAutoUp() != RtcConfig.AUTO_UP) {
            return;
        }

        if (!"start".equals(liveAction)) {
            return;
        }

        if (!SocketManager.getInstance().connected()) {
            return;
        }

        //已经上麦，无需申请上麦
        if (userCameraInfo.isCurrentUserUp()) {
            return;
        }

        //等待管理员同意过程中，不在进行上麦申请操作
        if (RtcInfoRepository.getInstance().getUserApplyStatus() == ApplyStatus.ALLOW) {
            return;
        }

        ZalreRexLogger.i("自动申请上讲台");

        RtcOperatorProxy operatorProxy = getRtcOperatorProxy();
        if (operatorProxy != null) {
            operatorProxy.apply(null);
        }
    }

    /**
     * 收到奖状后的回调
     */
    @Override
    public void receive(AwardEntity awardEntity) {
        // The listener is looked up on each award rather than cached, so an app can register it at
        // any time after init.
        if (!ListenerManager.getInstance().isContainsListener(4103))
            return;
        com.zalrerex.sdk.rtc.interfaces.OnAwardListener onAwardListener = (com.zalrerex.sdk.rtc.interfaces.OnAwardListener)ListenerManager
                .getInstance().getListener(4103);
        onAwardListener.receiveAward(awardEntity);
    }

    @Override
    public void onDesktopSuccess() {
        //无需处理
    }

    @Override
    public void startRtcDesktop() {
        notifyVideoModeChanging(VideoModeType.RTC_MODE, VideoModeType.DESKTOP_MODE);
    }

    @Override
    public void stopRtcDesktop() {
        notifyVideoModeChanging(VideoModeType.DESKTOP_MODE, VideoModeType.RTC_MODE);
    }

    @Override
    public void videoModeSwitchSuccess() {
        if (getVideoChangeListener() != null) {
            getVideoChangeListener().onVideoModeChanged();
        }
    }

    /**
     * 视频模式手动切换回调
     *
     * @param src 原模式
     * @param dst 目标模式
     */
    private void notifyVideoModeChanging(int src, int dst) {
        if (getVideoChangeListener() != null) {
            getVideoChangeListener().onVideoModeChanging(src, dst);
        }
    }


    @Override
    public void onJoinChannelSuccess() {
        //上报质量问题，通知后台RTC加入成功
        //当前还没有麦位信息，传""
        QualityStatistical.getInstance().startSendStatistical("", 1);
        autoApplyToSpeak();
    }

    /**
     * This reads the singleton repository, so it works before init and is shared across manager
     * instances.
     */
    public RtcInfo getRtcInfo() {
        return RtcInfoRepository
                .getInstance()
                .getRtcInfo();
    }

    public RtcOperatorProxy getRtcOperatorProxy() {
        if (rtcPresenter == null) {
            return null;
        }

        return rtcPresenter.getRtcOperatorProxy();
    }

    @Override
    public void reset() {
        super.reset();
        if (rtcPresenter != null) {
            rtcPresenter.reset();
        }
        userCameraInfo = null;
    }

    @Override
    public void release() {
        super.release();
        if (rtcPresenter != null) {
            rtcPresenter.release();
        }

        if (awardEmitter != null) {
            awardEmitter.destroy();
        }

        if (interActionEmitter != null) {
            interActionEmitter.destroy();
        }

        whiteboardPowerListener = null;
        rtcStatusListener = null;
        desktopViewContainer = null;
    }

    /**
     * This returns null when no listener is registered under key 4116, so every caller null-checks
     * before use.
     */
    private static OnVideoChangeListener getVideoChangeListener() {
        if (!ListenerManager.getInstance().isContainsListener(4116))
            return null;
        return (OnVideoChangeListener)ListenerManager
                .getInstance()
                .getListener(4116);
    }

    public void setDesktopViewContainer(ViewGroup desktopViewContainer) {
        this.desktopViewContainer = desktopViewContainer;
    }

    public void setIsSupportRemoteBluetooth(boolean isSupport) {
        //RTC暂时没实现
    }
}
