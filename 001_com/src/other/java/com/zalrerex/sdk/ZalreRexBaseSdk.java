/*
 * Holds the setup and container handling shared by the SDK variants. init stores the application
 * context and token, in fields and in static config, and starts the HTTP client and logger. It
 * then builds the user agent, asks the subclass for its play type and creates the view-state
 * manager. Subclasses must create videoPresenter and whiteboardPresenter and then call
 * setContainers, since most public methods here hand straight off to those presenters. loadData
 * shows the loading state and hands control to the subclass's initLive, setAccessToken
 * re-initialises logging and then calls the subclass's reset, and release2 tears down presenters
 * and static singletons and drops the context.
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
import com.zalrerex.sdk.http.ApiClient;
import com.zalrerex.sdk.http.QualityStatistical;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.module.NetItem;
import com.zalrerex.sdk.offline.OfflineDownloadManager;
import com.zalrerex.sdk.presenter.VideoViewPresenterImpl;
import com.zalrerex.sdk.presenter.WhiteboardPresenterImpl;
import com.zalrerex.sdk.widget.ViewStateManager;

import java.lang.ref.SoftReference;

/**
 * SDK基类
 */
public abstract class ZalreRexBaseSdk{
    /**
     * Always the application context, never the view's own context; init sets it and release2 sets
     * it back to null.
     */
    protected Context context;
    protected ViewStateManager viewManager;
    protected String accessToken;
    protected VideoViewPresenterImpl videoPresenter;                //视频呈现器
    protected WhiteboardPresenterImpl whiteboardPresenter;          //白板呈现器

    /** 是否强制显示摄像头 **/
    protected boolean forceShowVideo = false;
    /**
     * Only swapVideoAndPpt uses this lock, so that its two container reassignments happen
     * together.
     */
    private Object lock = new Object();
    /**
     * Tracks the group that currently hosts the whiteboard, which after a swap is the former video
     * container; setPptContainer compares against it to skip a reassignment to the same group.
     */
    private ViewGroup pptContainer;

    /**
     * 初始化数据
     * @param pptContainer ppt及白板容器
     * @param videoContainer 视频容器
     * @param accessToken 直播/回放密钥
     */
    public void init(ViewGroup pptContainer, ViewGroup videoContainer, String accessToken) {
        Context context = pptContainer.getContext();
        if(videoContainer == null) {
            throw new NullPointerException("Video view container can not null");
        }
        if(pptContainer == null) {
            throw new NullPointerException("ppt view container can not null");
        }
        // The application context is kept rather than the container's, so the SDK does not hold on
        // to the activity that owns the views.
        this.context = context.getApplicationContext();

        // Published as a soft reference in static MtConsts so other components can reach a context
        // without an instance of this class.
        MtConsts.contextSoftReference = new SoftReference<Context>(this.context);

        this.accessToken = accessToken;
        // The token is also copied into static MtConfig.token; setAccessToken later updates only
        // the instance field.
        MtConfig.token = accessToken;
        ApiClient.init(this.context);

        //设置日志token
        ZalreRexLogger.init(this.context, this.accessToken);

        // The user agent is the device string followed by the SDK tag. With an empty device string
        // the result is just " Zalrerex-android-sdk/3.1.1", leading space included.
        String deviceInfo = DeviceInfo.getUserAgent(context);
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(deviceInfo)) {
            builder.append(deviceInfo);
        }
        builder.append(" Zalrerex-android-sdk/3.1.1");
        MtConfig.userAgent = builder.toString();

        // setPlayType runs before viewManager and the subclass presenters exist, so an override
        // should only write configuration, as the live subclass does with MtConfig.playType.
        setPlayType();

        viewManager = new ViewStateManager(this.context,pptContainer);
    }

    /**
     * 设置播放类型
     */
    abstract void setPlayType();

    /**
     * 设置视频区容器与白板容器
     * @param pptContainer ppt及白板容器
     * @param videoContainer 视频对象容器
     */
    protected final void setContainers(ViewGroup pptContainer, ViewGroup videoContainer) {
        ZalreRexLogger.i("初始化视频白板");
        this.pptContainer = pptContainer;
        // The whiteboard and the desktop-share video are both given pptContainer, so shared
        // desktop video shows in the whiteboard area while camera video goes to videoContainer.
        whiteboardPresenter.setPPTContainer(pptContainer);
        whiteboardPresenter.setWhiteboardLoadFailDrawable(MtConfig.pptLoadFailDrawable);
        videoPresenter.setVideoContainer(videoContainer);
        videoPresenter.setDesktopVideoContainer(pptContainer);
    }

    /**
     * 设置白板背景色
     * @param color
     */
    public final void setWhiteboardBackgroundColor(int color) {
        whiteboardPresenter.setWhiteboardBackgroundColor(color);
    }

    /**
     * 数据加载
     */
    public final void loadData() {
        ZalreRexLogger.i("开始加载数据");
        // The failure view is hidden before initLive so that a retry after a failed load clears
        // the earlier failure state.
        viewManager.showLoading();
        viewManager.hideLoadFail();
        initLive();
    }

    /**
     * 重置
     */
    abstract void reset();

    /**
     * 初始化资源
     */
    abstract void initLive();

    /**
     * 设置密钥
     *
     * @param accessToken 密钥
     */
    public final void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        // After release2 the context is null, so a new token skips logger setup but still triggers
        // reset.
        if(this.accessToken != null && context != null) {
            ZalreRexLogger.init(context, this.accessToken);
        }

        reset();
    }

    /**
     * 修改摄像头容器
     *
     * @param videoContainer
     */
    public final void setVideoContainer(final ViewGroup videoContainer) {
        if(videoContainer == null) {
            throw new NullPointerException("Video view container can not be null");
        }

        videoPresenter.setVideoContainer(videoContainer);
    }


    /**
     * 修改桌面共享摄像头容器
     */
    public final void setDesktopVideoContainer(final ViewGroup videoContainer) {
        if(videoContainer == null) {
            throw new NullPointerException("Desktop Video view container can not be null");
        }
        videoPresenter.setDesktopVideoContainer(videoContainer);
    }

    /**
     * 修改白板容器
     *
     * @param pptContainer ppt显示视图
     */
    public final void setPptContainer(final ViewGroup pptContainer) {
        // Identity check only; passing the group that already hosts the whiteboard does nothing.
        if(this.pptContainer == pptContainer) return;
        this.whiteboardPresenter.setPPTContainer(pptContainer);
        this.pptContainer = pptContainer;
    }

    /**
     * 视频与白板互换
     */
    public final void swapVideoAndPpt() {
        ViewGroup videoContainer = videoPresenter.getVideoViewContainer();// 视频容器
        // Both groups must be known, because setVideoContainer throws on a null container.
        if(videoContainer == null || this.pptContainer==null) return;

        // Example: video in group A and whiteboard in B becomes video in B and whiteboard in A,
        // with pptContainer now A; a second call swaps them back.
        synchronized (lock){
            // 白板容器设置到视频的surfaceview或者textureview上
            setVideoContainer(this.pptContainer);
            // 视频的surfaceview或者textureview设置到白板容器上
            setPptContainer(videoContainer);
        }
    }

    /**
     * 设置视频播放状态变更回调
     *
     * @param onVideoStatusChangeListener
     */
    public void setVideoStatusListener(OnVideoStatusChangeListener onVideoStatusChangeListener) {
        videoPresenter.setVideoPlaybackStatus(onVideoStatusChangeListener);
    }

    /**
     * 设置视频切换回调
     * @param onVideoChangeListener
     */
    public final void setVideoChangeListener(OnVideoChangeListener onVideoChangeListener) {
        videoPresenter.setOnVideoChangeListener(onVideoChangeListener);
    }

    /**
     * 视频(直播/点播)是否正在播放
     * @return
     */
    protected final boolean isVideoPlaying() {
        return videoPresenter.isVideoPlaying();
    }

    /**
     * 摄像头是否正在播放
     *
     * @return true摄像头正在显示
     */
    public final boolean isCameraShow() {
        // Returns false when the presenter has not been created yet.
        if(videoPresenter != null && videoPresenter.getCameraShow()) {
            return true;
        }
        return false;
    }

    public final void showVideo() {
        if(videoPresenter == null) return;
        // With forceShowVideo false, showVideo acts only while the camera flag is false, and
        // hideVideo only while it is true; with it true, both always act.
        if(forceShowVideo || !videoPresenter.getCameraShow()) {
            videoPresenter.showVideoView();
        }
    }

    /**
     * 隐藏视频（直播/回放）
     */
    public final void hideVideo() {
        if(videoPresenter == null) return;
        if(videoPresenter.getCameraShow() || forceShowVideo) {
            videoPresenter.hideVideoView();
        }
    }

    /**
     * 获取当前播放位置
     * @return 当前播放位置
     */
    public final long getPlayPosition() {
        // Integer division truncates, so a presenter position of 12345 is returned as 12.
        return videoPresenter.getCurrentPosition() / 1000;
    }

    /** 是否随生命周期暂停与重新加载 **/
    protected boolean active = true;
    /**
     * Package-private; the subclass reads active in onResume and onPause to decide whether to
     * reload and reset across the lifecycle.
     */
    final void setActive(boolean active){
        this.active = active;
    }

    /** 生命周期onResume **/
    public void onResume() {}
    /** 生命周期onPause **/
    public void onPause() {
        // The base pause only stops quality statistics; subclasses add their own teardown before
        // or after calling this.
        QualityStatistical.getInstance().stopSendStatistical();
    }

    /**
     * 等待视图
     * @param v
     */
    public final void setWaitView(View v) {
        viewManager.setWaitView(v);
    }

    /**
     * 结束视图
     * @param v
     */
    public final void setOverView(View v) {
        viewManager.setOverView(v);
    }

    /**
     * 释放资源
     */
    public void release2() {
        // Release order: HTTP client, then the whiteboard and video presenters, statistics, the
        // static living flag, offline downloads and error events, with the context cleared last.
        ZalreRexLogger.i("release");

        ApiClient.release();

        pptContainer = null;

        whiteboardPresenter.release();
        videoPresenter.release();
        QualityStatistical.getInstance().stopSendStatistical();
        MtConfig.isLiving = false;
        OfflineDownloadManager.release();
        ErrorEvent.release();
        context = null;
    }

    /**
     * 获取线路信息
     *
     * @param callback
     */
    public abstract void getNetworkChoices(OnGetNetworkChoicesCallback callback);

    /**
     * 切换线路
     *
     * @param serial
     * @param item
     * @param callback
     */
    public abstract void switchNetwork(int serial, NetItem item, OnSetNetworkCallback callback);

    /**
     * 设置白板加载失败图标
     * @param pptLoadFailDrawable
     */
    public final void setWhiteboardLoadFailDrawable(Drawable pptLoadFailDrawable) {
        // Unlike setWhiteboardBackgroundColor, this checks for null and may be called before a
        // presenter exists.
        if(whiteboardPresenter != null)
            whiteboardPresenter.setWhiteboardLoadFailDrawable(pptLoadFailDrawable);
    }

}
