/*
 * Holds the shared state and lifecycle for a presenter that pairs a whiteboard view with a video
 * view. initialize stores the context and token in static config, sets up the logger, API client
 * and user agent, asks the subclass for its play type, then builds the loading widget. Subclasses
 * create the two presenters and call initViews, and loadData shows the loading widget before
 * handing off to initLive. Most public methods forward to the whiteboard or video presenter, so
 * they need those presenters to exist first. release2 tears down the presenters, static services
 * and caches, and drops the context.
 */
package com.zalrerex.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.consts.MtConsts;
import com.zalrerex.sdk.data.DeviceInfo;
import com.zalrerex.sdk.event.ErrorEvent;
import com.zalrerex.sdk.event.OnGetNetworkChoicesCallback;
import com.zalrerex.sdk.event.OnSetNetworkCallback;
import com.zalrerex.sdk.event.OnVideoChangeListener;
import com.zalrerex.sdk.event.OnVideoStatusChangeListener;
import com.zalrerex.sdk.http.ApiService;
import com.zalrerex.sdk.http.QualityStatistical;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.module.NetItem;
import com.zalrerex.sdk.offline.OfflineFileCache;
import com.zalrerex.sdk.presenter.VideoViewPresenterImpl;
import com.zalrerex.sdk.presenter.WhiteboardPresenterImpl;
import com.zalrerex.sdk.widget.PptLoadingWidget;

import java.lang.ref.SoftReference;

public abstract class BaseZalreRexPresenter {
    protected WhiteboardPresenterImpl whiteboardPresenter;
    protected VideoViewPresenterImpl videoPresenter;
    protected PptLoadingWidget widgetManager;
    protected Context context;
    protected String accessToken;
    protected boolean keepVideoVisible = false;
    protected boolean inForeground = true;
    protected boolean cameraPlaying = true;//摄像视频是否正在播放
    /**
     * Static, so the value is shared by every presenter instance in the process rather than kept
     * per presenter.
     */
    public static boolean desktopSharing = false;//是否正在分享桌面端

    /**
     * Guards only the two-step swap in swapContainers; no other method here takes it.
     */
    private Object lock = new Object();
    /**
     * Last container handed to the whiteboard; setPPTContainer compares against it to skip repeat
     * calls, and swapContainers reads it.
     */
    private ViewGroup pptContainer;

    public void initialize(ViewGroup pptViewContainer, ViewGroup videoViewContainer, String accessToken) {
        Context context = pptViewContainer.getContext();
        if (videoViewContainer == null) {
            throw new NullPointerException("Video view container can not null");
        }
        if (pptViewContainer == null) {
            throw new NullPointerException("ppt view container can not null");
        }

        this.context = context;
        // The soft reference lets other code reach the context through MtConsts without stopping
        // it from being collected.
        MtConsts.contextSoftReference = new SoftReference<>(this.context);
        this.accessToken = accessToken;
        MtConfig.token = accessToken;
        ApiService.init(this.context);
        ZalreRexLogger.init(this.context, this.accessToken);
        String userAgent = DeviceInfo.getUserAgent(context);
        StringBuilder stringBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(userAgent)) {
            stringBuilder.append(userAgent);
        }
        // The SDK tag is always appended, so when the device user agent is empty the result begins
        // with a leading space.
        stringBuilder.append(" Zalrerex-android-sdk/3.0.9");
        MtConfig.userAgent = stringBuilder.toString();
        // Runs before the loading widget is built; in the live subclass this sets the static play
        // type that getNetworkChoices and switchNetwork branch on.
        setupPlayType();

        widgetManager = new PptLoadingWidget(this.context, pptViewContainer);
    }

    /**
     * Requires whiteboardPresenter and videoPresenter to be set already. The ppt container is also
     * given to the video presenter as its desktop video container.
     */
    protected final void initViews(ViewGroup pptContainer, ViewGroup videoContainer) {
        ZalreRexLogger.i("初始化视频白板");
        this.pptContainer = pptContainer;
        whiteboardPresenter.setPPTContainer(pptContainer);
        whiteboardPresenter.setWhiteboardLoadFailDrawable(MtConfig.pptLoadFailDrawable);
        videoPresenter.initVideoView();
        videoPresenter.setVideoContainer(videoContainer);
        videoPresenter.setDesktopVideoContainer(pptContainer);
    }

    public final void setWhiteboardBackgroundColor(int color) {
        whiteboardPresenter.setWhiteboardBackgroundColor(color);
    }

    public final void loadData() {
        ZalreRexLogger.i("开始加载数据");
        // Loading is shown before initLive, so it is already visible while the subclass starts
        // fetching.
        widgetManager.showLoading();
        widgetManager.startLoading();
        initLive();
    }

    abstract void initLive();

    public final void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        // The logger is re-initialised only when both the token and the context are non-null.
        // restartLoad runs either way, so passing null still triggers a reload.
        if (this.accessToken != null && context != null) {
            ZalreRexLogger.init(context, this.accessToken);
        }
        restartLoad();
    }

    abstract void setupPlayType();

    abstract void restartLoad();

    public final void setVideoContainer(ViewGroup videoContainer) {
        if (videoContainer == null) {
            throw new NullPointerException("Video view container can not be null");
        }
        videoPresenter.setVideoContainer(videoContainer);
    }

    public final void setDesktopVideoContainer(ViewGroup videoContainer) {
        if (videoContainer == null) {
            throw new NullPointerException("Desktop Video view container can not be null");
        }
        videoPresenter.setDesktopVideoContainer(videoContainer);
    }

    public final void setPPTContainer(ViewGroup pptContainer) {
        // This is a reference comparison: passing the current container does nothing and does not
        // re-attach the whiteboard.
        if (this.pptContainer == pptContainer) {
            return;
        }
        whiteboardPresenter.setPPTContainer(pptContainer);
        this.pptContainer = pptContainer;
    }

    final void setInForeground(boolean inForeground) {
        this.inForeground = inForeground;
    }

    public final void swapContainers() {
        ViewGroup videoContainer = videoPresenter.getVideoViewContainer();
        if (videoContainer == null || pptContainer == null) {
            return;
        }

        // Example: with the video in A and the ppt in B, the video presenter gets B and the
        // whiteboard gets A. setPPTContainer then records A, so a second swap moves them back. If
        // either container is unknown, nothing moves.
        synchronized (lock) {
            setVideoContainer(pptContainer);
            setPPTContainer(videoContainer);
        }
    }


    public void setVideoStatusChangeListener(OnVideoStatusChangeListener listener) {
        videoPresenter.setVideoPlaybackStatus(listener);
    }

    public final void setOnVideoChangeListener(OnVideoChangeListener listener) {
        videoPresenter.setOnVideoChangeListener(listener);
    }

    protected final boolean isVideoPlaying() {
        return videoPresenter.isVideoPlaying();
    }


    public final boolean isCameraShowing() {
        // Returns false when no video presenter exists yet, instead of throwing.
        if (videoPresenter != null && videoPresenter.getCameraShow())
            return true;
        return false;
    }

    public final void showVideo() {
        if (videoPresenter == null)
            return;
        // Shows the view when it is pinned visible or when the camera flag is off.
        if (keepVideoVisible || !videoPresenter.getCameraShow())
            videoPresenter.showVideoView();
    }

    public final void hideVideo() {
        if (videoPresenter == null)
            return;
        // Hides the view only when the camera flag is on or the view is pinned visible; with both
        // false the call does nothing.
        if (videoPresenter.getCameraShow() || keepVideoVisible) {
            videoPresenter.hideVideoView();
        }
    }


    public void onResume() {

    }

    public void onPause() {
        // Subclass overrides that call super stop the statistics sender here.
        QualityStatistical.getInstance().stopSendStatistical();
    }

    public final long getPlaybackSeconds() {
        // Integer division truncates, so a position of 2500 gives 2.
        return videoPresenter.getCurrentPosition() / 1000;
    }

    public void release2() {
        ZalreRexLogger.i("release");
        ApiService.release();
        // The container reference is dropped first, so a later swapContainers returns early. The
        // context is cleared last, after every release above has run.
        pptContainer = null;
        whiteboardPresenter.release();
        videoPresenter.release();
        QualityStatistical.getInstance().stopSendStatistical();//销毁统计服务
        MtConfig.isLiving = false;
        OfflineFileCache.clearCache();
        ErrorEvent.release();//清除错误通知事件
        context = null;
    }

    public final void setWaitView(View view) {
        widgetManager.setWaitView(view);
    }

    public final void setOverView(View view) {
        widgetManager.setOverView(view);
    }

    // 从网络读取数据
    public abstract void getNetworkChoices(OnGetNetworkChoicesCallback listener);

    // 切换网路
    public abstract void switchNetwork(int cdnKey,NetItem info,OnSetNetworkCallback listener);

    public final void setWhiteboardLoadFailDrawable(Drawable drawable) {
        // Unlike most setters here, this tolerates being called before the whiteboard presenter
        // exists.
        if (whiteboardPresenter != null)
            whiteboardPresenter.setWhiteboardLoadFailDrawable(drawable);
    }
}
