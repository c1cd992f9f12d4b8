/*
 * Hosts a slide web view and a video view in two containers supplied by the app, and keeps
 * playback, desktop sharing, loading and network state in step between them. init builds the
 * presenters and sets the built-in key, video and web-view listeners. Web-view events then pass
 * through mMtEventListener into abstract subclass hooks such as onPlay, callLaunch and
 * onLoadError, and on to the app's listener set by setMtEventListener. Shared state includes the
 * playback flags (isCameraStart and isShareDesktop are static), the current ppt container and an
 * optional loading overlay with a 20-second timeout scheduler. Expected order is init, then
 * onResume/onPause with the activity, then release; after release context is null, so init has to
 * run again.
 */
package com.zalrerex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zalrerex.media.player.util.ResourceUtil;
import com.zalrerex.sdk.util.NetworkUtil;
import com.zalrerex.sdk.broadcast.NetStateReceiver;
import com.zalrerex.sdk.config.HtConfig;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.data.MessageDispatcher;
import com.zalrerex.sdk.event.IMtEventListener;
import com.zalrerex.sdk.event.OnVideoChangeListener;
import com.zalrerex.sdk.event.OnVideoStatusChangeListener;
import com.zalrerex.sdk.http.QualityStatistical;
import com.zalrerex.sdk.presenter.DesktopVideoPresenterImpl;
import com.zalrerex.sdk.presenter.VideoViewPresenterImpl;
import com.zalrerex.sdk.presenter.WebViewPresenterImpl;
import com.zalrerex.sdk.widget.MtVideoView;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * sdk基础类
 *
 */
public abstract class BasicSdk {
    /**
     * Taken from the ppt container in init and cast to Activity for orientation changes and
     * UI-thread posts, so a non-Activity context makes those casts throw ClassCastException;
     * release sets it to null.
     */
    protected Context context;
    /**
     * app唯一标识
     */
    protected String appKey;

    protected WebViewPresenterImpl webViewPresenter;//ppt视图内容控制
    protected VideoViewPresenterImpl videoViewPresenter;//视频视图内容控制
    protected MessageDispatcher messageDispatcher;//消息解析分发
    protected IMtEventListener eventListener;//事件回调

    /**
     * Nothing in this class sets it. While it is true in mode 2, most web-view callbacks return
     * without acting. In showVideo and hideVideo it forces the presenter call even when
     * videoShowing already matches.
     */
    protected boolean isBackground = false;//是否在后台
    protected boolean isAudioPlaying = false;
    /**
     * Static, so every instance shares one camera state; release resets it for all of them.
     */
    public static boolean isCameraStart = false;
    /**
     * 视频区是否显示
     */
    protected boolean videoShowing = true;
    /**
     * 是否使用默认loading(true为显示)
     */
    protected boolean useDefaultLoading = false;
    /**
     * 是否共享桌面
     */
    public static boolean isShareDesktop = false;
    /**
     * 用户是否被踢出
     */
    private boolean kicked = false;
    /**
     * 是否没有网络
     */
    protected boolean netLost = false;
    /**
     * 程序请求显示视频
     */
    protected boolean videoVisibleRequested = false;
    /**
     * 0 makes full screen mean portrait and restore mean landscape; any other value, including the
     * initial -1, gives the reverse.
     */
    public int defaultOrient = -1;
    private ViewGroup pptContainer;
    private NetStateReceiver netStateReceiver;

    /**
     * Package-private so LoadingTimeoutTask can swap the spinner for the refresh button when
     * loading times out.
     */
    Button refreshButton;
    ProgressBar loadingProgress;
    private RelativeLayout loadingLayout;

    /**
     * A new single-thread scheduler is made on each showLoadingView; LoadingTimeoutTask treats a
     * shut-down scheduler as a sign that loading has already ended.
     */
    ScheduledExecutorService scheduler;
    ScheduledFuture<?> loadingTimer;

    /**
     * Both containers are required, and the context comes from the ppt container. onInitialize
     * runs after mode and appKey are set but before any presenter exists. The video presenter type
     * follows MtConfig's playType at this moment: TYPE_LIVE gives VideoViewPresenterImpl, and any
     * other value gives DesktopVideoPresenterImpl.
     */
    public void init(ViewGroup pptViewContainer, ViewGroup videoViewContainer, int mode, String appKey) {
        if (videoViewContainer == null) {
            throw new NullPointerException("Video view container can not null");
        }

        if (pptViewContainer == null) {
            throw new NullPointerException("ppt view container can not null");
        }

        context = pptViewContainer.getContext();
        MtConfig.getInstance().mode = mode;
        this.appKey = appKey;
        onInitialize();

        webViewPresenter = new WebViewPresenterImpl(context);
        webViewPresenter.initWebView();
        webViewPresenter.setPPTContainer(pptViewContainer);
        pptContainer = pptViewContainer;

        //初始化videoview
        if (MtConfig.getInstance().playType == HtConfig.TYPE_LIVE) {
            videoViewPresenter = new VideoViewPresenterImpl(context);
        } else {
            videoViewPresenter = new DesktopVideoPresenterImpl(context);
        }
        // The ppt container also serves as the desktop-share target until setDesktopVideoContainer
        // supplies another.
        videoViewPresenter.setVideoContainer(videoViewContainer);
        videoViewPresenter.setDesktopVideoContainer(pptViewContainer);

        messageDispatcher = new MessageDispatcher(context);

        //默认控制事件
        setOnKeyListener(keyListener);
        // The defaults go through the public setters, so an app can replace any of them later by
        // calling the same setter.
        setVideoViewEventListener(videoEventListener);
        setWebViewEventListener(mMtEventListener);
    }

    /**
     * For back, key-down calls goback, which does nothing in mode 2, and returns false so the view
     * still sees it; key-up is consumed with no action. One press gives down (goback, false) then
     * up (true). Other keys return false untouched.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                mMtEventListener.goback();
            }
            return false;
        }
    };

    /**
     * Does nothing when the presenter has no current container. Otherwise it moves the video and
     * sets videoContainerChanged, so the next onInit calls syncTime to realign the slides.
     */
    public void setVideoViewContainer(ViewGroup viewContainer) {
        if (viewContainer == null) {
            throw new NullPointerException("Video view container can not be null");
        }

        if (videoViewPresenter.getVideoViewContainer() == null) {
            return;
        }

        synchronized (lock) {
            applyVideoContainer(viewContainer);
            videoContainerChanged = true;
        }
    }

    /**
     * Serialises container moves between setVideoViewContainer, setPptViewContainer and
     * exchangeVideoAndPpt.
     */
    private Object lock = new Object();

    private void applyVideoContainer(ViewGroup viewContainer) {
        if (viewContainer == null) {
            throw new NullPointerException("Video view container can not be null");
        }

        videoViewPresenter.setVideoContainer(viewContainer);
    }

    public void setDesktopVideoContainer(ViewGroup viewContainer) {
        if (viewContainer == null) {
            throw new NullPointerException("Desktop Video view container can not be null");
        }

        videoViewPresenter.setDesktopVideoContainer(viewContainer);
    }

    public void setPptViewContainer(ViewGroup viewContainer) {
        if (viewContainer == null) {
            throw new NullPointerException("ppt view container can not ne null");
        }

        synchronized (lock) {
            applyPptContainer(viewContainer);
        }
    }

    /**
     * Passing the current container returns early, so the web view is not detached and re-added.
     * pptContainer must follow each move because the loading overlay and exchangeVideoAndPpt read
     * it.
     */
    private void applyPptContainer(ViewGroup viewContainer) {
        if (pptContainer == viewContainer) {
            return;
        }

        webViewPresenter.removeFromContainer();
        webViewPresenter.setPPTContainer(viewContainer);
        pptContainer = viewContainer;
    }

    /**
     * The video container is read before either move so it can become the ppt target. Example:
     * video in A and ppt in B ends with video in B and ppt in A. Unlike setVideoViewContainer,
     * this does not set videoContainerChanged.
     */
    public void exchangeVideoAndPpt() {
        ViewGroup videoViewContainer = videoViewPresenter.getVideoViewContainer();
        if (videoViewContainer == null || pptContainer == null) {
            return;
        }

        synchronized (lock) {
            applyVideoContainer(pptContainer);
            applyPptContainer(videoViewContainer);
        }
    }

    /**
     * Outside mode 2, neither the presenter nor isShareDesktop changes.
     */
    protected final void stopDesktopShare() {
        /* 仅互动模式下处理停止共享桌面 */
        if (MtConfig.getInstance().mode == 2) {
            videoViewPresenter.stopShareDesktop();
            isShareDesktop = false;
        }
    }

    /**
     * True unless the mode is 2 and a dispatcher exists, so after release, when the dispatcher is
     * null, it returns true even in mode 2.
     */
    protected final boolean cannotInteract() {
        return !(MtConfig.getInstance().mode == 2 && messageDispatcher != null);

    }

    public boolean isVideoShow() {
        return videoShowing;
    }

    /**
     * Ignored while netLost is set, so the last request made before the connection dropped is
     * kept; only release clears netLost in this class.
     */
    private void updateVideoVisible(boolean videoVisible) {
        if (!netLost) {
            videoVisibleRequested = videoVisible;
        }
    }

    /**
     * The request is recorded first. The presenter is called only when the view is hidden or the
     * app is in the background.
     */
    public void showVideo() {
        videoVisibleRequested = true;
        if (isBackground || !videoShowing) {
            showVideoView();
        }
    }

    /**
     * The request is recorded first. The presenter is called only when the view is showing or the
     * app is in the background.
     */
    public void hideVideo() {
        videoVisibleRequested = false;
        if (videoShowing || isBackground) {
            hideVideoView();
        }
    }

    public void setMtEventListener(IMtEventListener listener) {
        if (listener == null) {
            return;
        }
        this.eventListener = listener;
    }

    //<editor-fold desc="public method">

    /**
     * 设置是否使用SDK自带的Loading
     *
     * @param useDefaultLoading true为使用
     */
    public void setUseDefaultLoading(boolean useDefaultLoading) {
        this.useDefaultLoading = useDefaultLoading;
    }

    /**
     * 显示SDK自带的Loading
     */
    private void showLoadingView() {
        // Detaching first keeps addView below from failing on a view that already has a parent,
        // which happens when the refresh button calls back in.
        removeLoadingView();
        // Inflated once and reused, with its layout and view ids looked up by name. The refresh
        // handler reloads, brings back the spinner, hides the button and restarts the overlay
        // together with its timeout.
        if (loadingLayout == null) {
            loadingLayout = (RelativeLayout) LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "loading_layout"), null);
            loadingLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            loadingProgress = loadingLayout.findViewById(ResourceUtil.getViewId(context, "progress"));
            refreshButton = loadingLayout.findViewById(ResourceUtil.getViewId(context, "refresh"));
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BasicSdk.this.reload();
                    loadingProgress.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.INVISIBLE);
                    showLoadingView();
                }
            });
        }
        loadingLayout.setVisibility(View.VISIBLE);
        // With no ppt container, the overlay is only made visible, never attached, but the timeout
        // below still starts.
        if (pptContainer != null) {
            pptContainer.addView(loadingLayout);
        }
        // A pending timeout and its scheduler are ended before a new one starts. Each call makes a
        // new single-thread scheduler.
        if (loadingTimer != null && !scheduler.isShutdown()) {
            loadingTimer.cancel(true);
            scheduler.shutdown();
        }
        final LoadingTimeoutTask timeoutTask = new LoadingTimeoutTask(BasicSdk.this);
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // First run after 20 s, then every 20 s until cancelled; LoadingTimeoutTask cancels it on
        // its first run. Example: shown at t=0, the refresh button appears at t=20 s unless
        // hideLoadingView or onInit ran first.
        loadingTimer = scheduler.scheduleAtFixedRate(timeoutTask, 20, 20, TimeUnit.SECONDS);
    }

    /**
     * 隐藏SDK自带的Loading
     */
    protected final void hideLoadingView() {
        // The timer is cancelled and its scheduler shut down.
        if (loadingTimer != null) {
            loadingTimer.cancel(true);
            scheduler.shutdown();
        }
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
        removeLoadingView();
    }

    /**
     * Only removes the overlay from the current ppt container.
     */
    private void removeLoadingView() {
        if (pptContainer != null && loadingLayout != null) {
            pptContainer.removeView(loadingLayout);
        }
    }

    /**
     * 设置视频播放状态回调
     *
     * @param stateListener
     */
    public void setOnVideoStatusChangeListener(OnVideoStatusChangeListener stateListener) {
        // Only playback mode takes a status listener; in live mode the listener is dropped.
        if (MtConfig.getInstance().playType == HtConfig.TYPE_PLAYBACK) {
            videoViewPresenter.setVideoPlaybackStatusListener(stateListener);
        }
    }

    public void setOnVideoChangeListener(OnVideoChangeListener listener) {
        videoViewPresenter.setOnVideoChangeListener(listener);
    }

    /**
     * 设置按键监听
     *
     * @param listener 监听者
     */
    public void setOnKeyListener(View.OnKeyListener listener) {
        // Null is ignored here, so release clears the key listener by calling the presenter
        // directly.
        if (listener != null) {
            webViewPresenter.setOnKeyListener(listener);
        }
    }

    /**
     * 改变视频容器时，需要重新绑定一下视频
     */
    public void addVideoViewToContainer() {
        videoViewPresenter.addVideoViewToContainer();
    }

    /**
     * 加载PPT白板
     */
    public void loadMainBoard() {
        // After setKickStatus(true), no board loads and no overlay appears. The URL comes from the
        // subclass.
        if (kicked) return;
        if (useDefaultLoading) showLoadingView();
        webViewPresenter.loadMainBoard(getBoardUrl());
    }
    //</editor-fold>

    //<editor-fold desc="abstract fun">
    abstract String getBoardUrl();

    abstract void callLaunch();

    abstract void callInitFail(String error);
    //</editor-fold>

    //<editor-fold desc="show video method">

    abstract void onMediaStop();

    abstract void onPlay();

    abstract void onPausePlay();

    abstract void onSeekTo(int currentTime);

    /**
     * 只显示图片（隐藏视频区域）
     */
    public void onlyPicture() {
        // Used when the camera runs without audio; it makes the same presenter call as
        // showVideoView.
        videoViewPresenter.showVideoView();
        videoShowing = true;
    }

    /**
     * 只播放背景音乐（隐藏视频界面，只播放背景图片和音频）
     */
    public void onlyVoice() {
        // Clearing videoShowing lets a later showVideo know it must call the presenter again.
        videoViewPresenter.hideVideoView();
        videoShowing = false;
    }

    /**
     * 显示视频播放，比较普通的视频播放
     */
    public void ordinaryShowVideo() {
        videoViewPresenter.showVideoView();
        videoShowing = true;
    }

    /**
     * 显示视频
     */
    public void showVideoView() {
        videoViewPresenter.showVideoView();
        videoShowing = true;
    }

    /**
     * 隐藏视频
     */
    public void hideVideoView() {
        videoViewPresenter.hideVideoView();
        videoShowing = false;
    }

    /**
     * 更新视频地址
     *
     * @param url
     */
    public void setVideoPath(String url) {
        videoViewPresenter.setVideoPath(url);
    }

    protected final boolean isVideoPlaying() {
        return videoViewPresenter.isVideoPlaying();
    }

    /**
     * 设置视频事件监听
     *
     * @param listener
     */
    public void setVideoViewEventListener(MtVideoView.IMtVideoEvent listener) {
        if (videoViewPresenter != null) videoViewPresenter.setVideoViewEvent(listener);
    }

    /**
     * 设置WebView事件监听
     *
     * @param listener
     */
    public void setWebViewEventListener(IMtEventListener listener) {
        if (webViewPresenter != null) webViewPresenter.setMtEventListener(listener);
    }

    /**
     * 视频停止播放，释放视频资源
     */
    public void videoStop() {
        // Also clears videoShowing, so a later showVideo calls the presenter again.
        videoViewPresenter.stopVideo();
        videoShowing = false;
    }

    public void invalidateVideoView() {
        videoViewPresenter.getVideoView().invalidate();
    }
    //</editor-fold>

    protected final void playVideoFile(String path, String videoName) {
        // The URL is path + platform separator + name, so "/a" and "v.mp4" give "/a/v.mp4". After
        // starting, the view follows the flags. Audio without camera, outside the background,
        // gives voice only and records hidden. Camera without audio gives the picture. Every other
        // mix, including both or neither, gives normal video. Each branch records visibility
        // through updateVideoVisible, which a lost network blocks.
        StringBuilder url = new StringBuilder();
        url.append(path).append(File.separator).append(videoName);
        videoViewPresenter.startVideo(url.toString());
        if (isAudioPlaying && !isCameraStart && !isBackground) {
            onlyVoice();
            updateVideoVisible(false);
        } else if (!isAudioPlaying && isCameraStart) {
            onlyPicture();
            updateVideoVisible(true);
        } else {
            ordinaryShowVideo();
            updateVideoVisible(true);
        }
    }

    abstract void onAudioStart(String url, String path);

    abstract void callCameraStart(String url, String path);

    abstract void onCameraShow();

    abstract void onCameraHide();

    abstract void callVideoStop();

    /**
     * Unlike playVideoFile, audio and camera both active leaves the view as it is, and neither
     * active stops the video. Example: audioStop with the camera on gives onlyPicture; cameraStop
     * with audio off gives videoStop.
     */
    protected final void refreshPlaybackMode() {
        if (isAudioPlaying && !isCameraStart) {
            onlyVoice();
        } else if (!isAudioPlaying && isCameraStart) {
            onlyPicture();
        } else if (!isAudioPlaying) {
            videoStop();
        }
    }

    /**
     * 停止视频播放
     */
    protected final void stopPlayer() {
        if (videoViewPresenter != null) videoViewPresenter.stop();
    }


    /**
     * Empty by default; subclasses override it to handle keyed messages that the web view passes
     * through dispatchMessage.
     */
    protected void handleDispatch(String key, Object object) {

    }

    /**
     * Empty by default; receives the action and payload from the web view's call event.
     */
    protected void handleCall(String key, JSONObject object) {

    }

    /**
     * Runs inside init before either presenter exists, so overrides must not touch
     * webViewPresenter or videoViewPresenter.
     */
    abstract void onInitialize();

    /**
     * 外部调用方法触发
     *
     * @param object
     */
    protected void handleMessage(JSONObject object) {
        // Does nothing after release, when the dispatcher is null. Dispatch exceptions are printed
        // and swallowed, so one bad message does not reach the web-view callback that sent it.
        if (messageDispatcher == null) return;
        try {
            messageDispatcher.dispatch(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更改方向时需调用
     */
    public void onConfigurationChanged() {
        //从新获取pptGetFocus
        pptGetFocus();
        //设置视频大小适应横竖屏
        if (videoViewPresenter != null && videoViewPresenter.getVideoView() != null) {
            videoViewPresenter.getVideoView().requestLayout();
        }
    }

    /**
     * 是否正在推流
     *
     * @return 视频正在推流是返回true
     */
    public boolean isVideoStreaming() {
        // Reads the static camera flag, so it reflects camera state set through any instance.
        return isCameraStart;
    }


    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, for
     * example on a second onPause; that case is swallowed.
     */
    public void onPause() {
        if (netStateReceiver == null || context == null) return;
        try {
            context.unregisterReceiver(netStateReceiver);
        } catch (Exception e) {
            // 未注册时忽略
        }
    }

    /**
     * 释放
     */
    public void release() {
        // Event and key listeners are cleared before the presenters are released. After this,
        // context is null, so onResume does nothing until init runs again. The loading view
        // leaves the container before the container is dropped.
        if (useDefaultLoading) hideLoadingView();
        pptContainer = null;

        webViewPresenter.setMtEventListener(null);
        webViewPresenter.setOnKeyListener(null);
        webViewPresenter.release();

        videoViewPresenter.release();
        // Static, so this resets camera state for every instance.
        isCameraStart = false;

        // The app listener gets one final mediaStop before it is dropped.
        if (eventListener != null) {
            eventListener.mediaStop();
            eventListener = null;
        }
        netStateReceiver = null;
        kicked = false;
        context = null;
        netLost = false;
        // isPlayLive lives in the MtConfig singleton and outlives this object, so it is reset here
        // explicitly.
        MtConfig.getInstance().isPlayLive = false;
        messageDispatcher = null;
    }

    //--------------------------------处理网络监听-----------------------------------
    public void onResume() {
        // The receiver is created once and registered again on each resume, with onPause
        // unregistering it. When a change finds no connection, it reports a load error, clears
        // isPlayLive and sets netLost, which freezes videoVisibleRequested. Regaining the network
        // does not trigger anything here.
        if (context == null) return;
        if (netStateReceiver == null) {
            netStateReceiver = new NetStateReceiver(new NetStateReceiver.OnNetStateChange() {
                @Override
                public void onChange() {
                    if (!NetworkUtil.isNetworkConnected(context)) {
                        //发送网络断开消息
                        onLoadError();
                        MtConfig.getInstance().isPlayLive = false;
                        netLost = true;
                    }
                }
            });
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(netStateReceiver, intentFilter);
    }

    public void onStop() {
        /* 如果是后台进入，那么则不重置视频 */
        if (!isBackground) {
            videoViewPresenter.resetVideoView();
        }
    }

    /**
     * 设置用户是否被踢出，被踢出后不再加载白板
     *
     * @param kicked
     */
    public void setKickStatus(boolean kicked) {
        this.kicked = kicked;
    }

    /**
     * Once set by setVideoViewContainer, it stays true for the rest of this object's life, so
     * every later onInit resyncs the slides.
     */
    private boolean videoContainerChanged = false;
    /**
     * Forwards play-time polling to the web view and, only for the live play type, position
     * updates to the slides; reconnect and reload events are ignored.
     */
    private MtVideoView.IMtVideoEvent videoEventListener = new MtVideoView.IMtVideoEvent() {
        @Override
        public void onReconnected() {

        }

        @Override
        public void onReLoad() {

        }

        @Override
        public void stopPollPlayTime() {
            BasicSdk.this.stopPoll();
        }

        @Override
        public void startPollPlayTime() {
            BasicSdk.this.startPoll();
        }

        @Override
        public void positionUpdate(int position) {
            if (MtConfig.getInstance().playType == HtConfig.TYPE_LIVE) {
                updatePptPosition(position);
            }
        }
    };

    /**
     * Receives web-view events. Most playback handlers return early in mode 2 while in the
     * background, then run a subclass hook and forward to the app's eventListener when one is set.
     */
    public IMtEventListener mMtEventListener = new IMtEventListener() {
        @Override
        public void onLoadingProgress(int newProgress) {
            if (eventListener != null) {
                eventListener.onLoadingProgress(newProgress);
            }
        }

        @Override
        public void onReceivedError(int errorCode, String description, String failingUrl) {
            onLoadError();
        }


        // Ignored in mode 2. With defaultOrient 0, full screen requests portrait and sets
        // isCameraFix false; otherwise it requests landscape and sets isCameraFix true. The
        // orientation is requested only when it differs from the current request.
        @Override
        public void onFullScreen() {
            if (MtConfig.getInstance().mode == 2) {
                return;
            }
            if (defaultOrient == 0) {
                MtConfig.getInstance().isCameraFix = false;
                int ori = ((Activity) context).getRequestedOrientation();
                if (ori != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else {
                MtConfig.getInstance().isCameraFix = true;
                int ori = ((Activity) context).getRequestedOrientation();
                if (ori != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
            if (eventListener != null) eventListener.onFullScreen();
        }

        // Mirror of onFullScreen: with defaultOrient 0 it requests landscape and sets isCameraFix
        // true, otherwise portrait and false; ignored in mode 2.
        @Override
        public void onRestorScreen() {
            if (MtConfig.getInstance().mode == 2) {
                return;
            }
            if (defaultOrient == 0) {
                MtConfig.getInstance().isCameraFix = true;
                int ori = ((Activity) context).getRequestedOrientation();
                if (ori != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else {
                MtConfig.getInstance().isCameraFix = false;
                int ori = ((Activity) context).getRequestedOrientation();
                if (ori != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
            if (eventListener != null) eventListener.onRestorScreen();
        }

        @Override
        public void goback() {
            if (MtConfig.getInstance().mode == 2) {
                return;
            }
            if (eventListener != null) {
                eventListener.goback();
            }
        }

        // Past the guard, the subclass hook runs first. Only when audio was playing are
        // isPlayLive, isAudioPlaying and isCameraStart cleared; refreshPlaybackMode then sees
        // neither active and stops the video before callVideoStop. Desktop sharing and quality
        // reporting stop next, then the app is told.
        @Override
        public void mediaStop() {
            if (isBackground && MtConfig.getInstance().mode == 2)
                return;
            onMediaStop();
            if (isAudioPlaying) {
                MtConfig.getInstance().isPlayLive = false;
                isAudioPlaying = false;
                isCameraStart = false;
                refreshPlaybackMode();
                callVideoStop();
            }

            if (isShareDesktop) stopShareDesktop();

            QualityStatistical.getInstance().stopSendStatistical();

            if (eventListener != null) {
                eventListener.mediaStop();
            }
        }

        // With audio still playing, refreshPlaybackMode switches to voice only; without it, the
        // video stops.
        @Override
        public void cameraStop() {
            if (isBackground && MtConfig.getInstance().mode == 2)
                return;
            isCameraStart = false;
            refreshPlaybackMode();
            callVideoStop();
            if (eventListener != null) {
                eventListener.cameraStop();
            }
        }

        @Override
        public void cameraStart(String url, String path) {
            if (isBackground && MtConfig.getInstance().mode == 2)
                return;

            // Only the subclass hook runs; isCameraStart is not set in this handler.
            callCameraStart(url, path);
        }

        @Override
        public void cameraShow() {
            onCameraShow();
            // Moves the video view above its siblings in its parent.
            videoViewPresenter.getVideoView().bringToFront();
        }

        @Override
        public void cameraHide() {
            onCameraHide();
            webViewPresenter.setWebviewTouchable();
        }

        @Override
        public void audioStop() {
            if (isBackground && MtConfig.getInstance().mode == 2)
                return;
            isAudioPlaying = false;
            refreshPlaybackMode();
            if (eventListener != null) {
                eventListener.audioStop();
            }
        }

        @Override
        public void audioStart(String audio, String bgImg) {
            if (isBackground && MtConfig.getInstance().mode == 2)
                return;

            onAudioStart(audio, bgImg);
            // isPlayLive is set after the hook returns, so the hook still sees the earlier value.
            MtConfig.getInstance().isPlayLive = true;
        }

        @Override
        public void play() {
            if (isBackground && MtConfig.getInstance().mode == 2)
                return;

            onPlay();
        }

        @Override
        public void pause() {
            if (isBackground && MtConfig.getInstance().mode == 2)
                return;
            onPausePlay();
        }

        @Override
        public void seekTo(int currentTime) {
            if (isBackground && MtConfig.getInstance().mode == 2)
                return;

            onSeekTo(currentTime);
        }

        @Override
        public void config(int alignWithReport, int defLineColor, int writeLineWidth, int eraseWidth,
                           int rectLineWidth, int rectFillColor, String defLineColorHex,
                           String defTextColor, String defTextFontFamily, String letterSpacing,
                           String defTextFont, int mobileHeartBeat) {
            // Ignored in mode 2; otherwise the board drawing settings go into the MtConfig
            // singleton, then the video view is laid out again.
            if (MtConfig.getInstance().mode == 2) {
                return;
            }

            MtConfig.getInstance().init(alignWithReport, defLineColor, writeLineWidth,
                    eraseWidth, rectLineWidth, rectFillColor,
                    defLineColorHex, defTextColor, defTextFontFamily,
                    letterSpacing, defTextFont, mobileHeartBeat);

            // The play report is started by VideoViewPresenterImpl on each player state change.

            updateVideoSize();
        }

        @Override
        public void startShareDesktop(String url) {
            // Past the guard, isPlayLive is set in every mode, but only mode 2 starts the share
            // and sets isShareDesktop; the app is told in either case.
            if (isBackground && MtConfig.getInstance().mode == 2) return;
            MtConfig.getInstance().isPlayLive = true;

            if (MtConfig.getInstance().mode == 2) {
                videoViewPresenter.startShareDesktop(url);
                isShareDesktop = true;
            }

            if (eventListener != null) eventListener.startShareDesktop(url);
        }

        @Override
        public void stopShareDesktop() {
            // stopDesktopShare does nothing outside mode 2, but the app is still told.
            if (isBackground && MtConfig.getInstance().mode == 2) return;
            BasicSdk.this.stopDesktopShare();

            if (eventListener != null) eventListener.stopShareDesktop();
        }

        @Override
        public void dispatchMessage(JSONObject obj) {
            handleMessage(obj);
        }

        @Override
        public void dispatchMessage(String key, Object obj) {
            handleDispatch(key, obj);
        }

        // Order matters. The overlay and its timer end first, so the timeout cannot fire after a
        // successful load. Init data then reaches the dispatcher, the slides resync if the video
        // container was moved, and only then does callLaunch run.
        @Override
        public void onInit(JSONObject obj) {
            if (useDefaultLoading) hideLoadingView();
            if (messageDispatcher != null) messageDispatcher.onInitData(obj);

            if (videoContainerChanged) {
                webViewPresenter.syncTime();//外部改变视频容器后，手动同步ppt
            }

            callLaunch();
        }

        @Override
        public void onInitFail(String msg) {
            callInitFail(msg);
        }

        @Override
        public void call(String action, JSONObject obj) {
            handleCall(action, obj);
        }
    };

    /**
     * 更新视频尺寸
     */
    public void updateVideoSize() {
        videoViewPresenter.getVideoView().requestLayout();
    }

//    --------------------------------轮询ppt播放进度----------------------------------------------

    public void startPoll() {
        webViewPresenter.startPoll();
    }

    public void stopPoll() {
        webViewPresenter.stopPoll();
    }


    /**
     * 获取视频当前时间(秒)
     *
     * @return
     */
    public long getVideoCurrentTime() {
        // Integer division truncates the millisecond position, so 12999 ms gives 12.
        return videoViewPresenter.getCurrentPosition() / 1000;
    }

    public void updatePptPosition(int position) {
        if (webViewPresenter != null) webViewPresenter.updatePlayPosition(position);
    }

    public void clearWebView() {
        webViewPresenter.webviewClear();
    }

    abstract void onLoadError();

    abstract void reload();

    //--------------------------------轮询ppt播放进度----------------------------------------------

    /**
     * Makes the ppt webview request focus again.
     */
    public void pptGetFocus() {
        if (webViewPresenter != null) {
            webViewPresenter.webViewGetFocus();
        }
    }
}
