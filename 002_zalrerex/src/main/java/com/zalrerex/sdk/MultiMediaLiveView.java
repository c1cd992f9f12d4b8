/*
 * Extends the live player with RTC interaction by supplying an RTC live manager through the
 * factory override and adding a multimedia presenter that shares the video container. The
 * presenter is created after the parent constructor finishes and is then bound to the RTC manager.
 * reload, kick, force-out and stopLive each stop the multimedia view before the parent runs, while
 * release releases it after the parent.
 */
package com.zalrerex.sdk;

import android.content.Context;
import android.view.ViewGroup;

import com.zalrerex.sdk.presenter.IMultiMediaView;
import com.zalrerex.sdk.presenter.MultiMediaViewPresenter;
import com.zalrerex.sdk.presenter.live.LiveManager;
import com.zalrerex.sdk.rtc.RtcLiveManager;
import com.zalrerex.sdk.rtc.RtcOperatorProxy;
import com.zalrerex.sdk.rtc.entity.RtcInfo;

/**
 * 多媒体直播，使用RTC直播管理
 */
public final class MultiMediaLiveView extends LivePlayerView implements IMultiMediaView {

    /**
     * 多媒体presenter
     */
    private MultiMediaViewPresenter multiMediaPresenter;

    /**
     * @param videoContainer    播放主视频的容器，同时作为多媒体容器
     */
    public MultiMediaLiveView(Context appContext, ViewGroup videoContainer, ViewGroup whiteboardContainer, String liveId) {
        // The parent constructor calls createLiveManager, so liveManager is already an
        // RtcLiveManager when the cast below runs.
        super(appContext, videoContainer, whiteboardContainer, liveId);
        // This runs after the parent constructor, so multiMediaPresenter is null throughout parent
        // initialization.
        createMultiMediaPresenter(appContext);
        addMultiMediaViewContainer(videoContainer);

        //rtc视频互动
        ((RtcLiveManager)liveManager).bindMultiMediaDispatcher(multiMediaPresenter);
    }

    @Override
    protected final LiveManager createLiveManager(Context appContext) {
        // Making this final fixes the manager type that the casts in this class rely on.
        return new RtcLiveManager(appContext);
    }

    /**
     * 获取RTC操作代理，未初始化时返回null
     */
    public final RtcOperatorProxy getRtcOperatorProxy() {
        // Returns null before the manager exists, instead of failing on the cast.
        if (liveManager == null) return null;
        return ((RtcLiveManager)liveManager).getRtcOperatorProxy();
    }

    /**
     * 获取RTC信息，未初始化时返回null
     */
    public final RtcInfo getRtcInfo() {
        if (liveManager == null) return null;
        return ((RtcLiveManager)liveManager).getRtcInfo();
    }

    /**
     * 初始化多媒体presenter
     */
    @Override
    public final void createMultiMediaPresenter(Context appContext) {
        multiMediaPresenter = new MultiMediaViewPresenter(appContext);
    }

    /**
     * 添加多媒体容器
     */
    @Override
    public final void addMultiMediaViewContainer(ViewGroup viewGroup) {
        // A call made before the presenter exists is ignored.
        if (null == multiMediaPresenter) {
            return;
        }
        multiMediaPresenter.addMultiMediaViewContainer(viewGroup);
    }

    @Override
    public final void reload() {
        // The multimedia view is stopped before the parent reload resets the video and room state.
        stopMultiMediaView();
        super.reload();
    }

    @Override
    public final void stopMultiMediaView() {
        if (multiMediaPresenter != null) {
            multiMediaPresenter.stopMultiMediaView();
        }
    }

    @Override
    public final void releaseMultiMediaView() {
        if (multiMediaPresenter != null) {
            multiMediaPresenter.release();
        }
    }

    @Override
    public final void onMemberKick() {
        stopMultiMediaView();
        super.onMemberKick();
    }

    @Override
    public final void OnMemberForceout() {
        stopMultiMediaView();
        super.OnMemberForceout();
    }

    @Override
    protected final void stopLive() {
        stopMultiMediaView();
        super.stopLive();
    }

    @Override
    public final void release() {
        // The parent releases the video side first, then the multimedia presenter is released.
        super.release();
        releaseMultiMediaView();
    }
}
