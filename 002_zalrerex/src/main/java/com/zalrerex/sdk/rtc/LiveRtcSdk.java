/*
 * Public entry point for an RTC live room. It builds the LiveRtcManager, whiteboard presenter,
 * video and PPT widgets and a multimedia-view presenter, and wires them together in a fixed order
 * inside init. The anonymous operatorsDispatcher receives the manager's lifecycle callbacks and
 * drives the DrawSender start time and the play-time counter. Pause, reload, kick and force-out
 * each stop the multimedia view before handing off to the base SDK.
 */
package com.zalrerex.sdk.rtc;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.zalrerex.sdk.BaseLiveSdk;
import com.zalrerex.sdk.drawing.DrawSender;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.LiveOperatorsDispatcher;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.presenter.IMultiMediaView;
import com.zalrerex.sdk.presenter.MultiMediaViewPresenter;
import com.zalrerex.sdk.presenter.WhiteboardPresenterImpl;
import com.zalrerex.sdk.rtc.entity.RtcInfo;
import com.zalrerex.sdk.widget.PptContainerWidget;
import com.zalrerex.sdk.widget.VideoContainerWidget;
import com.zalrerex.utils.CurrentPlayTimeCount;

import org.json.JSONObject;

public class LiveRtcSdk extends BaseLiveSdk<LiveRtcManager> implements IMultiMediaView {
    private MultiMediaViewPresenter multiMediaPresenter;

    private LiveOperatorsDispatcher operatorsDispatcher = new LiveOperatorsDispatcher() {
        @Override
        public final void liveStart(JSONObject jsonObject) {
            LiveRtcSdk.super.handleLiveStart(jsonObject);
            // A missing room info gives a start time of 0 rather than throwing.
            DrawSender.getInstance().setStartTime(LiveRtcSdk.this.liveManager.getRoomInfo() == null ? 0L : LiveRtcSdk.this.liveManager.getRoomInfo().getStartTime());
            CurrentPlayTimeCount.getInstance().startCount(LiveRtcSdk.this.liveManager.getCurrentPlayTotalTime());
        }

        @Override
        public final void liveStop() {
            // The multimedia view is stopped before the base stop handling runs.
            LiveRtcSdk.this.stopMultiMediaView();
            LiveRtcSdk.super.handleLiveStop();
            CurrentPlayTimeCount.getInstance().stopCount();
        }

        @Override
        public final void onInitSuccess() {
            LiveRtcSdk.super.handleInitSuccess();
        }

        @Override
        public final void onInitFail(String err) {
            LiveRtcSdk.this.handleInitFail(err);

        }
    };

    public LiveRtcSdk(ViewGroup rtcContainer, ViewGroup wbContainer, String suid) {
        // The context is taken from rtcContainer, so that container must not be null.
        init(rtcContainer, wbContainer, suid);
    }

    public LiveRtcSdk(Context context, ViewGroup rtcContainer, ViewGroup wbContainer, String suid) {
        init(context, rtcContainer, wbContainer, suid);
    }

    public void init(ViewGroup rtcContainer, ViewGroup wbContainer, String suid) {
        init(rtcContainer.getContext(), rtcContainer, wbContainer, suid);
    }

    public void init(Context context, ViewGroup rtcContainer, ViewGroup wbContainer, String suid) {
        // The order matters. initViews uses mWhiteboardPresenter, so it must follow its creation.
        // desktopContainer is only assigned inside initViews, and the manager needs it before
        // initRtc. liveManager.init creates the interaction dispatcher, so setMultiMediaDispatcher
        // must come after it. The multimedia presenter must exist before it is attached or handed
        // to the manager, otherwise both calls would see null.
        super.init(context, suid);
        ZalreRexLogger.i("直播初始化");
        this.liveManager = new LiveRtcManager(context);
        this.mWhiteboardPresenter = new WhiteboardPresenterImpl(context);
        this.mWhiteboardPresenter.setPageCommandCallback(this);
        this.videoContainerWidget = new VideoContainerWidget(context, rtcContainer);

        initViews(rtcContainer, wbContainer);
        this.liveManager.setDesktopViewContainer(this.desktopContainer);
        // No video dispatcher is supplied for the RTC flavour.
        this.liveManager.init(mWhiteboardPresenter, null, operatorsDispatcher);
        createMultiMediaPresenter(context);
        addMultiMediaViewContainer(rtcContainer);
        this.liveManager.setMultiMediaDispatcher(multiMediaPresenter);
        liveManager.setOnMemberKickListener(this);
        liveManager.setOnMemberForceoutListener(this);
    }

    @Override
    protected final void initViews(ViewGroup rtcContainer, ViewGroup wbContainer) {
        ZalreRexLogger.i("初始化视图");
        // The same rtcContainer serves as the PPT, desktop and multimedia-view container.
        this.pptContainer = rtcContainer;
        this.desktopContainer = rtcContainer;
        this.mWhiteboardPresenter.setPPTContainer(rtcContainer);
        this.mWhiteboardPresenter.setWhiteboardLoadFailDrawable(MtConfig.pptLoadFailDrawable);
        this.pptContainerWidget = new PptContainerWidget(this.context, rtcContainer);
    }


    @Override
    public void setDesktopVideoContainer(ViewGroup desktopVideoContainer) {
        super.setDesktopVideoContainer(desktopVideoContainer);
        // The manager passes the container to its presenter only inside initRtc, so a container
        // set later takes effect on the next init.
        if (liveManager != null) {
            liveManager.setDesktopViewContainer(desktopVideoContainer);
        }
    }

    /**
     * 手动重新请求直播数据（如重试请求）
     */
    @Override
    public void reload() {
        // The counter and multimedia view are stopped first, so nothing from the old session keeps
        // running during the reload.
        CurrentPlayTimeCount.getInstance().stopCount();
        stopMultiMediaView();
        super.reload();
    }

    @Override
    public void createMultiMediaPresenter(Context context) {
        multiMediaPresenter = new MultiMediaViewPresenter(context);
    }

    @Override
    public void addMultiMediaViewContainer(ViewGroup multiMediaViewContainer) {
        if (multiMediaPresenter != null) {
            multiMediaPresenter.addMultiMediaViewContainer(multiMediaViewContainer);
        }
    }

    @Override
    public void stopMultiMediaView() {
        if (multiMediaPresenter != null) {
            multiMediaPresenter.stopMultiMediaView();
        }
    }

    @Override
    public void releaseMultiMediaView() {
        if (multiMediaPresenter != null) {
            multiMediaPresenter.release();
        }
    }

    @Override
    public void onPause() {
        // Pausing before a token is set or before initialization finishes is a no-op.
        if (TextUtils.isEmpty(token)) {
            return;
        }

        if (!this.initialized) {
            return;
        }

        super.onPause();
        stopMultiMediaView();
        // reset drops the manager's camera info and resets the presenter, so returning from pause
        // needs a fresh liveStart to reconnect.
        liveManager.reset();
        if (mWhiteboardPresenter != null) {
            mWhiteboardPresenter.clear();
        }
        CurrentPlayTimeCount.getInstance().stopCount();
    }

    /**
     * Returns null before the manager exists or before its initRtc has built a presenter.
     */
    public RtcOperatorProxy getRtcOperatorProxy() {
        if (liveManager == null) {
            return null;
        }
        return liveManager.getRtcOperatorProxy();
    }

    public RtcInfo getRtcInfo() {
        if (liveManager == null) {
            return null;
        }
        return liveManager.getRtcInfo();
    }

    @Override
    public void release() {
        super.release();
        releaseMultiMediaView();
        // The dispatcher is dropped after the base release, so any later manager callback through
        // it has nothing to reach.
        operatorsDispatcher = null;
        CurrentPlayTimeCount.getInstance().release();
    }

    public void setIsSupportRemoteBluetooth(boolean isSupport) {
        if (liveManager == null)
            return;
        liveManager.setIsSupportRemoteBluetooth(isSupport);
    }

    @Override
    public void onMemberKick() {
        ZalreRexLogger.i("被踢出课程");
        stopMultiMediaView();
        super.onMemberKick();
    }

    @Override
    public void OnMemberForceout() {
        stopMultiMediaView();
        super.OnMemberForceout();
    }

    public void setMultiMediaViewContainer(ViewGroup multiMediaViewContainer) {
        // A null container is ignored rather than passed on.
        if (multiMediaViewContainer == null) {
            return;
        }

        addMultiMediaViewContainer(multiMediaViewContainer);
    }
}
