/*
 * Presenter that owns two players, one for the camera stream and one for desktop sharing, and
 * places each into a container view supplied by the caller. Callers give it containers, then start
 * or stop a stream by URL; the presenter creates the player on demand, attaches it, sets its path
 * and reports start, stop, show, hide and mode changes to the registered change listener. Player
 * callbacks come back through nested listener classes that hold the presenter weakly, map raw
 * player states to the presenter's own status codes and forward them to the status listener.
 * Shared flags such as reloading, modeChanging, cameraShown and cameraHidden link these paths, so
 * that a reload or a repeated start does not fire duplicate callbacks.
 */
package com.zalrerex.sdk.presenter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.zalrerex.sdk.cdn.RetryPolicy;
import com.zalrerex.sdk.config.HtConfig;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.OnCameraListener;
import com.zalrerex.sdk.event.OnVideoChangeListener;
import com.zalrerex.sdk.event.OnVideoStatusChangeListener;
import com.zalrerex.sdk.event.VideoConnectListener;
import com.zalrerex.sdk.http.LoadErrorReporter;
import com.zalrerex.sdk.http.QualityStatistical;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.module.VideoModeType;
import com.zalrerex.sdk.widget.MtVideoView;
import com.zalrerex.whiteboard.view.WhiteBoardView;

import java.lang.ref.WeakReference;

/**
 * 视频播放presenter类实现
 */

public class VideoViewPresenterImpl implements IShareDesktop {
    protected ViewGroup videoContainer, desktopContainer;//摄像头、桌面播放器容器布局，需要外部设置
    protected MtVideoView videoView, desktopVideoView;//摄像头、桌面播放器
    /**
     * isVideoPlaying reports false while this is true, even if the player itself still reports
     * that it is playing.
     */
    protected boolean paused = false;//播放器状态
    /**
     * Captured by pause and reused by continuePlay; it keeps its last value when pause runs
     * without a player.
     */
    protected int pausePosition = 0;//暂停时的位置
    //摄像头是否显示标志，用于接口回调
    private boolean cameraShow = false;
    private Context context;//上下文对象
    /**
     * Stays -1 until a start method sets CAMERA_MODE or DESKTOP_MODE; release sets it back to -1,
     * and reloadNgbIpUrl reads it when the URL alone does not pick a player.
     */
    private int currentMode = -1;
    private String pullUrl = null, videoPath;//当前播放地址
    public OnVideoChangeListener videoChangeListener;
    /**
     * Starts at 5 and only changes through setCurrentStatus, which drops repeats, so the status
     * listener fires only when the value actually changes.
     */
    private int currentStatus = 5;//播放器状态
    //播放状态监听
    private OnVideoStatusChangeListener playbackStatusListener;
    private VideoConnectListener videoConnectListener;

    /**
     * The index tells the shared listener class which player's path and container to use: 0 for
     * the camera player and 1 for the desktop player.
     */
    private MtVideoView.OnVideoStateChangeListener cameraStateListener = new OnVideoStatusChangeImp(0, this);//视频状态监听
    private MtVideoView.OnVideoStateChangeListener desktopStateListener = new OnVideoStatusChangeImp(1, this);

    /**
     * One prepared listener and one seek listener serve both players, so whichever player prepares
     * first after a mode change reports onVideoModeChanged.
     */
    private MtVideoView.OnPreparedListener preparedListener = new VideoPreparedListener(this);

    private MtVideoView.OnSeekListener seekListener = new VideoSeekListener(this);
    protected RetryPolicy retryPolicy;
    //是否正常调用过隐藏视频接口
    protected boolean cameraHidden = false;
    //是否正常调用过显示视频接口
    protected boolean cameraShown = false;
    /**
     * Set by reloadNgbIpUrl so the start methods skip onVideoStart; each start method that runs to
     * its end clears it again.
     */
    private boolean reloading = false;
    /**
     * 模式切换中，在加载完成后，需要把此模式值置为false，用以解决多次返回ModeChanged的问题
     */
    private boolean modeChanging = false;

    /**
     * With a null context no player is created, so every player call below checks for null first.
     */
    public VideoViewPresenterImpl(Context context) {
        this.context = context;
        initVideoView();
    }

    /**
     * 初始化播放器
     */
    protected void initVideoView() {
        if (context == null) {
            return;
        }
        // The connect listener passed on below may still be null; setVideoConnectListener applies
        // it to the current player and stores it for the players this method creates later.
        videoView = new MtVideoView(context);

        videoView.setOnVideoStateChangeListener(cameraStateListener);
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnSeekListener(seekListener);
        videoView.setVideoConnectListener(videoConnectListener);

        //设置默认为隐藏状态
        videoView.setVisibility(View.INVISIBLE);
    }

    /**
     * 设置视频容器布局
     */
    public void setVideoContainer(ViewGroup container) {
        // The player is detached from its old container first, because an Android view can have
        // only one parent and cannot be added to a second one while still attached.
        removeFromContainer();

        videoContainer = container;
        if (videoView != null) {
            videoView.setContainer(videoContainer);
        }
    }

    public ViewGroup getVideoViewContainer() {
        return videoContainer != null ? videoContainer : null;
    }

    public void setDesktopVideoContainer(ViewGroup container) {
        desktopContainer = container;
    }

    public ViewGroup getDesktopVideoContainer() {
        return desktopContainer;
    }

    public void addVideoViewToContainer() {
        if (videoView != null && videoContainer != null) {
            // Checking indexOfChild makes repeated calls harmless; addView would fail on a view
            // that is already attached.
            int index = videoContainer.indexOfChild(videoView);
            if (index < 0) {
                videoContainer.addView(videoView);
            }
        }
    }

    /**
     * 获取桌面播放器
     */
    public MtVideoView getDesktopVideoView() {
        // The desktop player is created lazily on first request and kept until stopShareDesktop or
        // release sets it back to null.
        if (desktopVideoView == null && context != null) {
            desktopVideoView = new MtVideoView(context);
            desktopVideoView.setOnVideoStateChangeListener(desktopStateListener);
            desktopVideoView.setOnPreparedListener(preparedListener);
            desktopVideoView.setOnSeekListener(seekListener);
        }
        return desktopVideoView;
    }

    /**
     * 播放器事件(进度轮询)交给 listener
     */
    public void setVideoViewEvent(MtVideoView.IMtVideoEvent listener) {
        if (videoView != null) {
            videoView.setVideoViewEvent(listener);
        }
    }

    public MtVideoView getVideoView() {
        return videoView;
    }

    /**
     * 获取播放地址
     */
    public String getPullUrl() {
        return pullUrl;
    }

    /**
     * 设置视频路径
     */
    public void setVideoPath(String path) {
        // The path is stored even without a player, and getVideoPath returns this stored value;
        // stopVideo clears it, and desktop paths never pass through here.
        if (videoView != null) {
            videoView.setVideoPath(path);
        }

        videoPath = path;
    }

    /**
     * 获取当前视频路径
     */
    public String getVideoPath() {
        return videoPath;
    }

    /**
     * 摄像头是否显示
     */
    public boolean getCameraShow() {
        return cameraShow;
    }

    /**
     * 设置摄像头是否显示，外部接口进行了隐藏操作，需调用此方法，以保持逻辑的一致性
     *
     * @param value true：显示，false：隐藏
     */
    public void setCameraShow(boolean value) {
        cameraShow = value;
    }

    /**
     * 显示摄像头
     */
    public void showVideoView() {
        // The visibility test stops the callback from firing again on every call while the view is
        // already visible.
        if (videoView != null && videoView.getVisibility() != View.VISIBLE) {
            videoView.setVisibility(View.VISIBLE);
            if (videoChangeListener != null) {
                videoChangeListener.onCameraShow();
                cameraShow = true;
                //设置说明显示接口被调用过
                cameraShown = true;
            }
        }
        //显示接口未回调过时，补发回调
        if (!cameraShown && videoChangeListener != null) {
            videoChangeListener.onCameraShow();
            cameraShow = true;
            //设置说明显示接口被调用过
            cameraShown = true;
        }
    }

    public void hideVideoView() {
        // This mirrors showVideoView; cameraHidden plays the same role for onCameraHide that
        // cameraShown plays for onCameraShow.
        if (videoView != null && videoView.getVisibility() != View.INVISIBLE) {
            videoView.setVisibility(View.INVISIBLE);
            if (videoChangeListener != null) {
                videoChangeListener.onCameraHide();
                cameraHidden = true;
                cameraShow = false;
            }
        }
        //隐藏接口未回调过时，补发回调
        if (!cameraHidden && videoChangeListener != null) {
            videoChangeListener.onCameraHide();
            cameraHidden = true;
            cameraShow = false;
        }
    }


    /**
     * 播放
     */
    public void play() {
        if (videoView != null) {
            videoView.play();
            paused = false;
        }
    }

    /**
     * 暂停播放
     *
     * @return 暂停时的位置
     */
    public int pause() {
        if (videoView != null) {
            pausePosition = videoView.getCurrentPosition();
            videoView.pause();
            paused = true;
        }

        return pausePosition;
    }

    public boolean isVideoPlaying() {
        // Gives false without a player, and also while the presenter's own pause flag is set.
        return videoView != null ? videoView.isVideoPlaying() && !paused : false;
    }

    /**
     * 继续播放
     */
    public void continuePlay() {
        // The player is moved back to the position that pause stored, and only then is play
        // called.
        seekTo(pausePosition);
        play();
    }

    /**
     * 停止播放，释放资源
     */
    public void stop() {
        // Each stop runs only if its player exists, so the camera flags and videoPath are reset
        // only when a camera player was present.
        if (videoView != null) {
            stopVideo();
        }

        if (desktopVideoView != null) {
            stopShareDesktop();
        }
    }


    /**
     * 开始播放
     *
     * @param pullUrl 视频地址
     */
    public void startVideo(String pullUrl) {
        //存储地址，提供给外部调用
        this.pullUrl = pullUrl;
        // The one-argument form is the only camera start that stores pullUrl for getPullUrl; the
        // offset form below leaves it as it was.
        startVideo(pullUrl, 0);
    }

    /**
     * 开始播放
     *
     * @param pullUrl     视频地址
     * @param startOffset 开始播放偏移量
     */
    public void startVideo(String pullUrl, int startOffset) {
        // An empty URL or a missing context ends the call before anything changes, including the
        // reloading flag.
        if (TextUtils.isEmpty(pullUrl) || context == null) {
            return;
        }
        // A player set to null by stopVideo or resetVideoView is rebuilt here with its listeners
        // wired again.
        if (videoView == null) {
            initVideoView();
        }

        // The comparison has to use the player's path before setVideoPath below replaces it; with
        // the same URL still active, the player is reloaded but no onVideoStart is sent.
        boolean isSameUrl = false;
        //正在播放中，且地址相同，则不进行刷新
        if (isVideoActive(videoView)) {
            //如果是相正在播放的地址，则这里不进行回调
            if (pullUrl.equals(videoView.getVideoPath())) {
                isSameUrl = true;
            }

        }

        currentMode = VideoModeType.CAMERA_MODE;
        videoView.setStartOffset(startOffset);
        addVideoViewToContainer();

        ZalreRexLogger.i("开始播放摄像头视频:" + pullUrl);
        setVideoPath(pullUrl);
        // onVideoStart fires only for a new URL and only when this start does not come from
        // reloadNgbIpUrl.
        if (videoChangeListener != null && !isSameUrl) {
            if (!reloading) {
                videoChangeListener.onVideoStart(VideoModeType.CAMERA_MODE);
            }
        }
        reloading = false;
    }

    /**
     * 开始播放
     *
     * @param pullUrl     视频地址
     * @param startOffset 开始播放偏移量
     * @param seek        跳转播放进度
     */
    public void startVideo(String pullUrl, int startOffset, int seek) {
        // The inner start resets the offset to 0, so the caller's offset and seek have to be
        // applied after it returns.
        startVideo(pullUrl);
        videoView.setStartOffset(startOffset);
        videoView.seekToByOffset(seek);
    }

    @Override
    public void startShareDesktop(String pullUrl) {
        this.pullUrl = pullUrl;
        startShareDesktop(pullUrl, 0);
    }

    public void stopVideo() {
        // Visibility is worked out before the view is removed, because removal changes
        // indexOfChild; onVideoStop fires only if the player was active or still attached.
        boolean isVisible = false;
        //判断播放器是否在显示中
        if (videoView != null) {
            //如果播放器正在播放，或者播放器还在容器中，则为显示状态
            if (isVideoActive(videoView)) {
                isVisible = true;
            } else if (videoContainer != null && videoContainer.indexOfChild(videoView) >= 0) {
                isVisible = true;
            }

            videoView.stop();
            if (videoContainer != null) {
                videoContainer.removeView(videoView);
            }
            videoView.destroy();
            // Dropping the reference means the next startVideo builds a fresh player through
            // initVideoView.
            videoView = null;

            if (videoChangeListener != null && isVisible) {
                ZalreRexLogger.i("停止播放摄像头视频");
                videoChangeListener.onVideoStop(VideoModeType.CAMERA_MODE);
            }
        }
        // The show and hide bookkeeping is cleared so that the next showVideoView or hideVideoView
        // on a new player sends its callback again.
        cameraHidden = false;
        cameraShown = false;
        cameraShow = false;
        videoPath = null;
    }

    /**
     * 开始播放桌面或者插播视频
     *
     * @param pullUrl     视频地址
     * @param startOffset 视频开始播放的偏移量
     */
    public void startShareDesktop(String pullUrl, int startOffset) {
        //判空
        if (context == null) {
            return;
        }
        //判断桌面播放器容器是否存在
        if (desktopContainer == null) {
            ZalreRexLogger.e("桌面播放器窗口为空");
            // The desktop container must be set with setDesktopVideoContainer before any desktop
            // start, or this throws.
            throw new NullPointerException("桌面播放器窗口为空");
        }
        //获取桌面播放器
        desktopVideoView = getDesktopVideoView();
        desktopVideoView.setStartOffset(startOffset);

        addShareDesktop();

        //桌面播放
        currentMode = VideoModeType.DESKTOP_MODE;

        // The comparison comes before setVideoPath below, because that call replaces the path
        // read here.
        boolean isSameUrl = false;
        //正在播放中，且地址相同，则不进行刷新
        if (isVideoActive(desktopVideoView)) {
            //如果是相正在播放的地址，则这里不进行回调
            if (pullUrl.equals(desktopVideoView.getVideoPath())) {
                isSameUrl = true;
            }
        }

        ZalreRexLogger.i("开始播放桌面分享或视频插播视频:" + pullUrl);
        //设置播放地址
        desktopVideoView.setVideoPath(pullUrl);
        // As with the camera path, only a new URL outside a reload sends onVideoStart, here with
        // DESKTOP_MODE.
        if (videoChangeListener != null && !isSameUrl) {
            if (!reloading) {
                videoChangeListener.onVideoStart(VideoModeType.DESKTOP_MODE);
            }
        }

        reloading = false;
    }

    /**
     * 添加为桌面播放器到容器
     */
    public void addShareDesktop() {
        // This requires desktopContainer and desktopVideoView to be non-null, which
        // startShareDesktop ensures before it calls here.
        int index = desktopContainer.indexOfChild(desktopVideoView);
        if (index == -1) {
            int count = desktopContainer.getChildCount();
            int size = 0;
            if (count > 0) {
                View v;
                // The loop runs from the last child to the first, so size ends up just after the
                // lowest-index whiteboard or player. For children [A, WhiteBoard, B, MtVideoView,
                // C], i=3 sets size 4 and then i=1 sets size 2, so the desktop player goes in at
                // index 2.
                for (int i = count - 1; i >= 0; i--) {
                    v = desktopContainer.getChildAt(i);
                    //插入到白板或播放器之后
                    if (v instanceof WhiteBoardView || v instanceof MtVideoView) {
                        size = i + 1;
                    }
                }

                // When no child matches, the player is appended at the end; an empty container
                // leaves size at 0.
                if (size == 0) {
                    size = count;
                }
            }

            //添加桌面播放器
            desktopContainer.addView(desktopVideoView, size);
            //桌面容器背景设置为黑色
            desktopContainer.setBackgroundColor(Color.BLACK);
        }
    }

    /**
     * 开始播放
     *
     * @param pullUrl     视频地址
     * @param startOffset 开始播放偏移量
     * @param seek        跳转位置
     */
    public void startShareDesktop(String pullUrl, int startOffset, int seek) {
        // The inner start sets offset 0, and that is overwritten right after it returns.
        startShareDesktop(pullUrl);
        desktopVideoView.setStartOffset(startOffset);
        desktopVideoView.seekToByOffset(seek);
    }

    @Override
    public void stopShareDesktop() {
        boolean isVisible = false;

        //判断MtVideoView正在显示
        if (desktopVideoView != null) {
            // This follows the same visibility rule as stopVideo, and it also puts the container
            // background back to transparent, undoing the black set in addShareDesktop.
            if (isVideoActive(desktopVideoView)) {
                isVisible = true;
            } else if (desktopContainer != null && desktopContainer.indexOfChild(desktopVideoView) >= 0) {
                isVisible = true;
            }
            if (desktopContainer != null) {
                //回复默认背景颜色
                desktopContainer.setBackgroundColor(Color.TRANSPARENT);
                desktopContainer.removeView(desktopVideoView);
            }
            desktopVideoView.destroy();
            desktopVideoView = null;

            //回调监听
            if (videoChangeListener != null && isVisible) {
                videoChangeListener.onVideoStop(VideoModeType.DESKTOP_MODE);
            }
        }

    }

    public void removeFromContainer() {
        if (videoView != null && videoContainer != null) {
            videoContainer.removeView(videoView);
        }
    }

    /**
     * 跳转视频进度
     */
    public void seekTo(int position) {
        if (videoView != null) {
            videoView.seekTo(position);
        }
    }

    /**
     * 重置播放器
     */
    public void resetVideoView() {
        // Hides the player, takes it out of its container, destroys it and drops the reference.
        // The next startVideo creates a new one.
        if (videoView != null) {
            // Unlike stopVideo, this sends no onVideoStop and leaves videoPath and the camera
            // flags as they were.
            videoView.setVisibility(View.INVISIBLE);
            removeFromContainer();
            videoView.destroy();
            videoView = null;
        }
    }

    /**
     * 释放VideoView
     */
    public void release() {
        // The change listener is cleared before stop() so that tearing down the players during
        // release sends no onVideoStop callbacks.
        videoChangeListener = null;
        cameraStateListener = null;
        preparedListener = null;
        seekListener = null;
        //重置设备模式
        currentMode = -1;
        retryPolicy = null;
        // stop() destroys both players and sets them to null, and it also runs stopVideo, which
        // clears the camera flags and path.
        stop();

        if (context != null) {
            context = null;
        }

        if (videoView != null) {
            //先移除容器
            if (videoContainer != null) {
                videoContainer.removeView(videoView);
                videoContainer = null;
            }

            //释放播放器
            videoView.destroy();
            videoView = null;
        }

        if (desktopVideoView != null) {
            //移除容器
            if (desktopContainer != null) {
                desktopContainer.removeView(desktopVideoView);
                desktopContainer = null;
            }

            //释放播放器
            desktopVideoView.destroy();
            desktopVideoView = null;
        }
    }

    public int getCurrentPosition() {
        return videoView != null ? videoView.getCurrentPosition() : 0;
    }

    /**
     * 重新加载ipurl播放地址
     */
    public void reloadNgbIpUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        reloading = true;
        // The URL markers are checked first and the current mode only as a fallback, and the
        // camera branch wins ties. For example, a URL containing "_video" while currentMode is
        // DESKTOP_MODE restarts the camera player.
        if (url.contains("_video") || currentMode == VideoModeType.CAMERA_MODE) {
            startVideo(url);
        } else if (url.contains("_desktop") || currentMode == VideoModeType.DESKTOP_MODE) {
            startShareDesktop(url);
        }
    }

    /**
     * The listener is both stored for later players and applied to the current one; the desktop
     * player created in getDesktopVideoView does not receive it.
     */
    public void setVideoConnectListener(VideoConnectListener vcl) {
        videoConnectListener = vcl;
        if (videoView != null) {
            videoView.setVideoConnectListener(vcl);
        }
    }

    /**
     * 设置视频播放异常监听
     */
    public void setVideoPlaybackStatusListener(OnVideoStatusChangeListener l) {
        playbackStatusListener = l;
    }

    public OnVideoStatusChangeListener getVideoPlaybackStatusListener() {
        return playbackStatusListener;
    }

    public void setOnVideoChangeListener(OnVideoChangeListener listener) {
        videoChangeListener = listener;
    }

    public void setOnCameraListener(OnCameraListener listener) {

    }

    public OnVideoChangeListener getOnVideoChangeListener() {
        return videoChangeListener;
    }

    /**
     * 模式改变时，通知监听模式切换中
     */
    public void videoModeChange(int currentMode, int changeToMode) {
        //模式没有发生改变时，不需要执行
        if (currentMode == -1 || currentMode == changeToMode) {
            return;
        }

        if (null == videoChangeListener) {
            return;
        }

        if (currentMode == VideoModeType.CAMERA_MODE && currentMode == VideoModeType.DESKTOP_MODE && changeToMode == VideoModeType
                .CAMERA_MODE && changeToMode == VideoModeType.DESKTOP_MODE && currentMode == changeToMode) {
            return;
        }

        // The flag is set before notifying so that the next onPrepared on either player sends
        // onVideoModeChanged exactly once.
        modeChanging = true;
        videoChangeListener.onVideoModeChanging(currentMode, changeToMode);
    }

    static class VideoSeekListener implements MtVideoView.OnSeekListener {

        /**
         * The reference is weak, so the listener held by a player does not keep the presenter
         * reachable.
         */
        private WeakReference<VideoViewPresenterImpl> presenterWR;

        public VideoSeekListener(VideoViewPresenterImpl presenter) {
            presenterWR = new WeakReference<>(presenter);
        }

        @Override
        public void onSeekCompleted() {

        }
    }

    static class VideoPreparedListener implements MtVideoView.OnPreparedListener {

        private WeakReference<VideoViewPresenterImpl> presenterWR;

        public VideoPreparedListener(VideoViewPresenterImpl presenter) {
            presenterWR = new WeakReference<>(presenter);
        }

        @Override
        public void onPrepared(int duration) {
            if (presenterWR == null) {
                return;
            }

            VideoViewPresenterImpl presenter = presenterWR.get();
            if (presenter == null) {
                return;
            }

            // The URL check runs before the mode-change callback, using the duration the player
            // reported.
            presenter.checkIfAvailableUrl(duration);

            //当切换模式的时候，回调视频切换接口
            if (null != presenter.videoChangeListener && presenter.modeChanging) {
                // This fires only when videoModeChange has armed modeChanging, and the flag is
                // cleared on every prepare, even without a listener.
                presenter.videoChangeListener.onVideoModeChanged();
            }

            //确保每次模式切换只会回调一次切换成功的函数
            presenter.modeChanging = false;
        }
    }

    public void setRetryPolicy(RetryPolicy policy) {
        retryPolicy = policy;
    }

    /**
     * Clearing both flags makes the next showVideoView or hideVideoView send its callback even if
     * the view already has that visibility.
     */
    public void reset() {
        cameraShown = false;
        cameraHidden = false;
    }

    /**
     * 获取当前播放状态
     */
    public int getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(Object... args) {
        // Null or empty args are ignored; args[0] must be an Integer, and any other type throws
        // ClassCastException at the cast.
        int count = args != null ? args.length : 0;
        if (count <= 0)
            return;
        int status = (Integer) args[0];
        if (currentStatus == status)
            return;

        currentStatus = status;
        // The tag is optional: with one argument an empty string is passed, and with two or more
        // args[1] must be a String.
        String tag = count < 2 ? "" : (String) args[1];
        if (playbackStatusListener != null) {
            playbackStatusListener.onVideoStatusChange(status, tag);
        }
    }

    /**
     * 判断播放器是否正常播放
     */
    protected static boolean isVideoActive(MtVideoView videoView) {
        // A null player counts as inactive, and only the raw states 1, 2, 5, 7 and 8 count as
        // active.
        int state = 0;
        if (videoView != null) {
            state = videoView.getCurrentState();
        }

        boolean active = false;
        if (videoView != null &&
                (state == 1 || state == 5 ||
                        state == 2 || state == 7 ||
                        state == 8)) {
            active = true;
        }

        return active;
    }

    /**
     * 检测当前地址是否可用
     *
     * @param duration 视频时长
     */
    public void checkIfAvailableUrl(int duration) {

    }

    static class OnVideoStatusChangeImp implements MtVideoView.OnVideoStateChangeListener {

        private int playerIndex = 0;//0代表摄像头，1代表桌面插播
        private WeakReference<VideoViewPresenterImpl> presenterWR;

        /**
         * @param playerIndex 0代表摄像头，1代表桌面插播
         * @param presenter   所属presenter
         */
        public OnVideoStatusChangeImp(int playerIndex, VideoViewPresenterImpl presenter) {
            this.playerIndex = playerIndex;
            presenterWR = new WeakReference<>(presenter);
        }

        @Override
        public void onStateChange(int state, String msg) {
            // The presenter may already have been collected, in which case the event is dropped.
            VideoViewPresenterImpl presenter = presenterWR.get();
            if (null == presenter) {
                return;
            }
            // videoUrl stays empty in proxy mode, and that empty value is also what the error
            // report in case 3 receives.
            String videoUrl = "";
            //需要取到此刻的播放状态并传给统计接口，因此下面代码无法放入下面的switch语句
            if (!MtConfig.isProxy) {//是否是代理模式
                if (playerIndex == 0 && presenter.getVideoView() != null) {
                    videoUrl = presenter.getVideoView().getVideoPath();
                } else if (playerIndex == 1 && presenter.getDesktopVideoView() != null) {
                    videoUrl = presenter.getDesktopVideoView().getVideoPath();
                }
                QualityStatistical.getInstance().startSendStatistical(videoUrl, state);
            }
            // Raw player states map to presenter statuses as follows: 1 to 2, 2 to 1, 3 to 4, 5 to
            // 6, 7 to 7 and 8 to 8. State 0 detaches the view and reports a stop, while 4 and any
            // other value change nothing.
            switch (state) {
                //停止播放后将视频容器从此播放器中移除，否则可能会导致其他地方使用容器时的不可知的异常
                case 0:
                    OnVideoChangeListener l = presenter.getOnVideoChangeListener();
                    ViewGroup container;
                    // The player is only detached here, not destroyed, and the presenter keeps its
                    // reference, so a later stopVideo or stopShareDesktop still cleans it up.
                    if (playerIndex == 0) {
                        container = presenter.getVideoViewContainer();
                        if (container != null && presenter.getVideoView() != null) {
                            container.removeView(presenter.getVideoView());
                        }

                        if (null != l) {
                            l.onVideoStop(VideoModeType.CAMERA_MODE);
                        }
                    } else if (playerIndex == 1) {
                        container = presenter.getDesktopVideoContainer();
                        if (container != null && presenter.getDesktopVideoView() != null) {
                            container.removeView(presenter.getDesktopVideoView());
                        }
                        if (null != l) {
                            l.onVideoStop(VideoModeType.DESKTOP_MODE);
                        }
                    }
                    break;
                case 1:
                    if (presenter != null) {
                        presenter.setCurrentStatus(2, msg);
                    }
                    break;
                case 2:
                    if (presenter != null) {
                        presenter.setCurrentStatus(1, msg);
                    }
                    break;
                //播放出错，上报错误信息
                case 3:
                    if (!MtConfig.isProxy) {//是否是代理模式
                        // The play-type argument is "4" when MtConfig.playType equals
                        // HtConfig.TYPE_LIVE and "5" otherwise, and the other values are passed
                        // through from MtConfig unchanged.
                        LoadErrorReporter.reportError(videoUrl, msg, MtConfig.cid, MtConfig.playType == HtConfig.TYPE_LIVE ? "4" : "5", MtConfig.pid, MtConfig.rid, MtConfig.xid, MtConfig.hostGroup);
                    }
                    if (presenter != null) {
                        presenter.setCurrentStatus(4, msg);
                    }
                    break;
                case 4:
                    break;
                case 5:
                    if (presenter != null) {
                        presenter.setCurrentStatus(6, msg);
                    }
                    break;
                case 7:
                    if (presenter != null) {
                        presenter.setCurrentStatus(7, msg);
                    }
                    break;
                case 8:
                    if (presenter != null) {
                        presenter.setCurrentStatus(8, msg);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
