/*
 * Abstract base for the live and playback presenters: a subclass creates mVideoPresenter and
 * mWhiteboardPresenter and supplies onLoad, setVideoType and the network calls. init stores the
 * token and sets the play type, then initView hands the containers to those presenters and builds
 * the LoadingTip on the main container, so both presenters must exist before initView. load shows
 * the loading view and then runs the subclass load. Most public methods pass straight to one
 * presenter and do nothing when it is null. Token and living state are also written to the static
 * MtConfig, which release partly clears.
 */
package com.zalrerex.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.ListenerManager;
import com.zalrerex.sdk.event.OnGetNetworkChoicesCallback;
import com.zalrerex.sdk.event.OnSetNetworkCallback;
import com.zalrerex.sdk.event.OnVideoChangeListener;
import com.zalrerex.sdk.event.OnVideoStatusChangeListener;
import com.zalrerex.sdk.frame.NetItem;
import com.zalrerex.sdk.http.QualityStatistical;
import com.zalrerex.sdk.presenter.VideoViewPresenterImpl;
import com.zalrerex.sdk.presenter.WhiteboardPresenterImpl;

/**
 * 直播、点播presenter的基类：持有视频和白板presenter，HtSdk通过它转发容器、生命周期和播放器调用
 */
public abstract class BasePresenter {
    /**
     * Set by init; not cleared by release.
     */
    protected Context context;
    /** 直播/点播的token，load()用它加载数据 */
    protected String token;
    /**
     * Created by the subclass; every method here null-checks it, so calls made before it exists
     * are ignored rather than failing.
     */
    protected VideoViewPresenterImpl mVideoPresenter;
    protected WhiteboardPresenterImpl mWhiteboardPresenter;
    protected boolean isPlaybackMode = false;
    /** initView之后为true */
    protected boolean isCreate = false;
    /**
     * Null until initView, so load() before initView shows nothing and setLoadingView or
     * setLoadFailView before initView is dropped.
     */
    LoadingTip loadingTip;
    /**
     * Tracks the container the whiteboard currently sits in, which exchangeVideoAndWhiteboard
     * swaps and onConfigurationChanged re-lays out.
     */
    private ViewGroup whiteboardContainer;
    /**
     * Defaults to true, so onStop pauses the video unless pauseInBackground(false) was called.
     */
    private boolean pauseInBackground = true;

    /**
     * 保存context和token并设置播放类型，必须在创建白板presenter之前调用(白板按播放类型初始化)
     */
    protected void init(Context context, String token) {
        this.context = context;
        this.token = token;
        // Mirrors the token into shared static config, where MtConfig.reset() later sets it back
        // to null.
        MtConfig.token = token;
        // Runs after the token is stored, so the subclass can rely on it when choosing the play
        // type.
        setVideoType();
    }

    /**
     * @param whiteboardContainer 主容器(HtSdk传入的第一个容器)，放白板、桌面共享和加载提示
     * @param videoContainer      摄像头视频容器
     */
    protected void initView(ViewGroup whiteboardContainer, ViewGroup videoContainer) {
        this.whiteboardContainer = whiteboardContainer;
        if (mWhiteboardPresenter != null) {
            mWhiteboardPresenter.setPPTContainer(whiteboardContainer);
            // Applies the drawable configured at view-creation time; later changes must go through
            // setWhiteboardLoadFailDrawable.
            mWhiteboardPresenter.setWhiteboardLoadFailDrawable(MtConfig.pptLoadFailDrawable);
        }
        if (mVideoPresenter != null) {
            mVideoPresenter.setVideoContainer(videoContainer);
            // Desktop sharing is drawn in the main container, the same one as the whiteboard.
            mVideoPresenter.setDesktopVideoContainer(whiteboardContainer);
        }
        // Each call builds a fresh tip, so loading views set on an earlier tip are not moved to
        // the new one.
        loadingTip = new LoadingTip(whiteboardContainer);
        isCreate = true;
    }

    /** 加载数据 */
    protected abstract void onLoad();

    /** 设置MtConfig.playType */
    protected abstract void setVideoType();

    public abstract void getNetworkList(OnGetNetworkChoicesCallback callback);

    public abstract void setNetwork(int code, NetItem netItem, OnSetNetworkCallback callback);

    public void load() {
        // Shows the loading view and hides any fail view before the subclass starts its load.
        if (loadingTip != null) loadingTip.onLoadStart();
        onLoad();
    }

    public void reload() {
        // Repeats load, so the loading view is shown again each time.
        load();
    }

    /** 用新的token重新加载 */
    public void setToken(String token) {
        this.token = token;
        MtConfig.token = token;
        // Reloads straight away, even if initView has not run yet.
        reload();
    }

    public void setWhiteboardContainer(ViewGroup container) {
        // A null container is ignored, so this never clears the board container; setVideoContainer
        // has no such check.
        if (container == null) return;
        whiteboardContainer = container;
        if (mWhiteboardPresenter != null) mWhiteboardPresenter.setPPTContainer(container);
    }

    public void setVideoContainer(ViewGroup container) {
        if (mVideoPresenter != null) mVideoPresenter.setVideoContainer(container);
    }

    public void setDesktopVideoContainer(ViewGroup container) {
        if (mVideoPresenter != null) mVideoPresenter.setDesktopVideoContainer(container);
    }

    /** 白板与视频互换容器，任一容器未设置时不换 */
    public void exchangeVideoAndWhiteboard() {
        if (mVideoPresenter == null) return;
        ViewGroup videoContainer = mVideoPresenter.getVideoViewContainer();
        ViewGroup boardContainer = whiteboardContainer;
        if (videoContainer == null || boardContainer == null) return;
        // Example: video in A and board in B gives video in B and board in A; since
        // whiteboardContainer is updated, a second call swaps them back. The desktop container is
        // not moved.
        setVideoContainer(boardContainer);
        setWhiteboardContainer(videoContainer);
    }

    public boolean isVideoShow() {
        return mVideoPresenter != null && mVideoPresenter.getCameraShow();
    }

    public void showVideo() {
        if (mVideoPresenter != null) mVideoPresenter.showVideoView();
    }

    public void hideVideo() {
        if (mVideoPresenter != null) mVideoPresenter.hideVideoView();
    }

    public boolean isPlaying() {
        return mVideoPresenter != null && mVideoPresenter.isVideoPlaying();
    }

    public void onResume() {
    }

    public void onPause() {
        // Statistics are stopped here but onResume does not restart them.
        QualityStatistical.getInstance().stopSendStatistical();
    }

    /** 到后台时按pauseInBackground暂停视频 */
    public void onStop() {
        // Only pauses; onResume does not start playback again.
        if (pauseInBackground && mVideoPresenter != null) mVideoPresenter.pause();
    }

    public void pauseInBackground(boolean pause) {
        this.pauseInBackground = pause;
    }

    /** 布局变化后让白板和视频按新尺寸重新布局 */
    public void onConfigurationChanged() {
        // requestLayout makes each container measure again at the new size.
        if (whiteboardContainer != null) whiteboardContainer.requestLayout();
        if (mVideoPresenter != null && mVideoPresenter.getVideoViewContainer() != null) {
            mVideoPresenter.getVideoViewContainer().requestLayout();
        }
    }

    public void release() {
        if (mWhiteboardPresenter != null) mWhiteboardPresenter.release();
        if (mVideoPresenter != null) mVideoPresenter.release();
        if (loadingTip != null) loadingTip.release();
        QualityStatistical.getInstance().stopSendStatistical();
        // Marks the session as no longer live in the shared config.
        MtConfig.isLiving = false;
        isCreate = false;
        // With the container cleared, exchangeVideoAndWhiteboard and onConfigurationChanged skip
        // the board until initView runs again.
        whiteboardContainer = null;
    }

    public void setOnVideoStatusChangeListener(OnVideoStatusChangeListener listener) {
        if (mVideoPresenter != null) mVideoPresenter.setVideoPlaybackStatusListener(listener);
    }

    /** 视频presenter和RTC管理(ListenerManager 4116)都收到视频变化 */
    public void setOnVideoChangeListener(OnVideoChangeListener listener) {
        // Registered globally even when there is no video presenter.
        ListenerManager.getInstance().setListener(4116, listener);
        if (mVideoPresenter != null) mVideoPresenter.setOnVideoChangeListener(listener);
    }

    public void setLoadingView(View view) {
        if (loadingTip != null) loadingTip.setLoadingView(view);
    }

    public void setLoadFailView(View view) {
        if (loadingTip != null) loadingTip.setLoadFailView(view);
    }

    public void setWhiteboardLoadFailDrawable(Drawable drawable) {
        if (mWhiteboardPresenter != null) mWhiteboardPresenter.setWhiteboardLoadFailDrawable(drawable);
    }

    public void setWhiteboardBackgroundColor(int color) {
        if (mWhiteboardPresenter != null) mWhiteboardPresenter.setWhiteboardBackgroundColor(color);
    }

    /** 当前播放位置(秒) */
    public long getVideoCurrentTime() {
        // Integer division drops the fraction: 65400 ms gives 65; the float version below gives
        // 65.4.
        return mVideoPresenter == null ? 0 : mVideoPresenter.getCurrentPosition() / 1000;
    }

    public float getVideoFloatCurrentTime() {
        return mVideoPresenter == null ? 0 : mVideoPresenter.getCurrentPosition() / 1000f;
    }

    public int getVideoCurrentStatus() {
        // With no video presenter a fixed status value is returned instead of a player status.
        return mVideoPresenter == null ? 5 : mVideoPresenter.getCurrentStatus();
    }
}
