/*
 * Implements a process-wide facade over several classroom backends. Each init overload builds one
 * backend, chosen by the mode passed in: playback, RTC live, mixed multimedia live or plain live
 * player. The backend is stored as presenter for calls every mode supports, and as livePresenter
 * or playbackPresenter for mode-specific calls; methods whose backend is absent do nothing or
 * return a fixed default. The int-mode init overloads build a separate web-room backend in
 * basicSdk, and the lifecycle and video methods forward to both backends. Callers init, then set
 * containers and listeners, then load; release() tears everything down, including the singleton
 * itself. Many listeners bypass the backend and go to the shared ListenerManager under integer
 * keys.
 */
package com.zalrerex.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.zalrerex.sdk.config.HtConfig;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.config.VideoViewConfig;
import com.zalrerex.sdk.consts.TFMode;
import com.zalrerex.sdk.data.PlaybackDataManage;
import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.event.ErrorEvent;
import com.zalrerex.sdk.event.HtBroadcastListener;
import com.zalrerex.sdk.event.HtDispatchChatMessageListener;
import com.zalrerex.sdk.event.HtDispatchFlowerListener;
import com.zalrerex.sdk.event.HtDispatchNoticeListener;
import com.zalrerex.sdk.event.HtDispatchQuestionListener;
import com.zalrerex.sdk.event.HtDispatchRollAnnounceListener;
import com.zalrerex.sdk.event.HtDispatchRoomMemberNumListener;
import com.zalrerex.sdk.event.HtLotteryListener;
import com.zalrerex.sdk.event.HtMessageListener;
import com.zalrerex.sdk.event.HtVoteListener;
import com.zalrerex.sdk.event.ListenerManager;
import com.zalrerex.sdk.event.LiveInListener;
import com.zalrerex.sdk.event.OnADVideoListener;
import com.zalrerex.sdk.event.OnAccessAuthCallback;
import com.zalrerex.sdk.event.OnAccessAuthFailCallback;
import com.zalrerex.sdk.event.OnGetNetworkChoicesCallback;
import com.zalrerex.sdk.event.OnLiveDurationListener;
import com.zalrerex.sdk.event.OnMultiMediaStatusChangeListener;
import com.zalrerex.sdk.event.OnPlayerLoadStateChangeListener;
import com.zalrerex.sdk.event.OnSetNetworkCallback;
import com.zalrerex.sdk.event.OnSocketConnectListener;
import com.zalrerex.sdk.event.OnUpdatePlayTimeListener;
import com.zalrerex.sdk.event.OnVideoChangeListener;
import com.zalrerex.sdk.event.OnVideoStatusChangeListener;
import com.zalrerex.sdk.event.PlaybackListener;
import com.zalrerex.sdk.event.VideoConnectListener;
import com.zalrerex.sdk.http.AccessAuthClient;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.model.LiveEventModel;
import com.zalrerex.sdk.module.AlbumItemEntity;
import com.zalrerex.sdk.module.ModuleConfig;
import com.zalrerex.sdk.module.ModuleConfigHelper;
import com.zalrerex.sdk.frame.NetItem;
import com.zalrerex.sdk.module.PlaybackInfo;
import com.zalrerex.sdk.module.RoomInfo;
import com.zalrerex.sdk.module.VoteDetailEntity;
import com.zalrerex.sdk.offline.http.PreDownLoad;
import com.zalrerex.sdk.offline.DownloadConfig;
import com.zalrerex.sdk.offline.mode.DownloadInfoMode;
import com.zalrerex.sdk.presenter.LivePresenter;
import com.zalrerex.sdk.presenter.PlaybackPresenter;
import com.zalrerex.sdk.rtc.LiveRtcSdk;
import com.zalrerex.sdk.rtc.RtcOperatorProxy;
import com.zalrerex.sdk.rtc.entity.RtcInfo;
import com.zalrerex.sdk.rtc.interfaces.OnAwardListener;
import com.zalrerex.sdk.rtc.interfaces.OnRtcErrorListener;
import com.zalrerex.sdk.rtc.interfaces.OnRtcMediaStatusListener;
import com.zalrerex.sdk.rtc.interfaces.OnRtcMemberListener;
import com.zalrerex.sdk.rtc.interfaces.OnRtcStatusListener;
import com.zalrerex.sdk.rtc.interfaces.OnWhiteboardPowerListener;
import com.zalrerex.utils.NetMonitor;
import com.zalrerex.utils.PreventRepeatedUtil;
import com.zalrerex.whiteboard.listener.OnWhiteboardPageFrameListener;
import com.zalrerex.whiteboard.presenter.draw.IWhiteBoardOperator;

import io.socket.emitter.Emitter;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用这个类初始化在线课堂的播放器和白板
 *
 */
public class HtSdk implements LivePresenter, PlaybackPresenter {
    public static final String VERSION = "3.4.4";
    /**
     * Created lazily by getInstance and set back to null by release(), so the next getInstance
     * after a release returns a fresh object with all fields empty.
     */
    private static HtSdk instance = null;
    /**
     * Backend for calls shared by every mode; null before any init and after release(), which is
     * why nearly every forwarding method checks it first.
     */
    private BasePresenter presenter;
    /**
     * Holds the same object as presenter when a live mode was chosen; left untouched by a playback
     * init, so live-only calls are no-ops in playback mode unless an earlier live init set it.
     */
    private LivePresenter livePresenter;
    /**
     * Holds the same object as presenter when playback mode was chosen; a live init leaves it as
     * it was, and release() clears it.
     */
    private PlaybackPresenter playbackPresenter;
    /**
     * Read by setIsPlayOffline for the network check and for building PreDownLoad; set by the
     * Context init and the isVod init, but not by the three-argument live init, and cleared in
     * release().
     */
    private Context context;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check inside the lock stops two threads that both saw null from each creating a
     * facade.
     */
    public static HtSdk getInstance() {
        if (instance == null) {
            synchronized (HtSdk.class) {
                if (instance == null) {
                    instance = new HtSdk();
                }
            }
        }

        return instance;
    }

    /**
     * 用于直播的初始化方法
     *
     * @param ppt
     * @param video
     * @param token
     */
    @Deprecated
    public void init(ViewGroup ppt, ViewGroup video, String token) {
        // One LivePlayerView serves as both presenter and livePresenter; this path does not write
        // the context field, so it keeps whatever an earlier init or the isVod overload stored
        // there.
        LivePlayerView defaultLivePresenter = new LivePlayerView(ppt, video, token);
        presenter = defaultLivePresenter;
        livePresenter = defaultLivePresenter;
    }

    /**
     * 用于播放器的初始化方法
     *
     * @param ppt
     * @param video
     * @param token
     * @param isVod boolean 是否是只播放点播 true只播点播 false只播直播
     */
    @Deprecated
    public void init(ViewGroup ppt, ViewGroup video, String token, boolean isVod) {
        // Reads the context from the whiteboard container, so ppt must be non-null here or a
        // NullPointerException is thrown before any backend is built.
        context = ppt.getContext();
        if (isVod) {
            PlaybackControl playbackControl = new PlaybackControl(ppt, video, token);
            presenter = playbackControl;
            playbackPresenter = playbackControl;
        } else {
            // In the live case the context has already been stored above, and the three-argument
            // overload only builds the LivePlayerView.
            init(ppt, video, token);
        }
    }

    /**
     * 用于sdk的初始化
     *
     * @param ppt
     * @param video
     * @param token
     * @param tfMode                 sdk模式，枚举类型，具体参考{@link TFMode }
     */
    @Deprecated
    public void init(ViewGroup ppt, ViewGroup video, String token, TFMode tfMode) {
        // Uses the whiteboard container's context, so ppt must be non-null; the video container
        // may still be null and be set later.
        init(ppt.getContext(), ppt, video, token, tfMode);
    }

    /**
     * 用于直播sdk的初始化
     *
     * @param whiteboardConteiner    白板容器
     * @param videoPlayerContainer   播放器容器（可传null,后期可通过setVideoViewContainer(ViewGroup container)设置）
     * @param token                  token
     * @param tfMode                 sdk模式，枚举类型，具体参考{@link TFMode }
     */
    public void init(Context context, ViewGroup whiteboardConteiner, ViewGroup videoPlayerContainer, String token, TFMode tfMode){
        // Stored before the switch because every backend constructor below receives it, and
        // setIsPlayOffline reads it later.
        this.context = context;
        switch (tfMode){
            // Playback mode sets playbackPresenter only; livePresenter keeps any value from an
            // earlier init that was not followed by release().
            case PLAYBACK_NORMAL:
                PlaybackControl playbackControl = new PlaybackControl(this.context, whiteboardConteiner, videoPlayerContainer, token);
                presenter = playbackControl;
                playbackPresenter = playbackControl;
                break;
            case LIVE_RTC:
                // The RTC backend receives null instead of videoPlayerContainer, so the video
                // container argument is ignored in this mode; multimedia views are attached later
                // through setMultiMediaViewContainer.
                LiveRtcSdk liveRtcSdk = new LiveRtcSdk(this.context, whiteboardConteiner, null, token);
                presenter = liveRtcSdk;
                livePresenter = liveRtcSdk;
                break;
            case LIVE_MIX:
                // The mixed mode keeps the video container and also supports extra multimedia
                // containers and the RTC getters further down.
                MultiMediaLiveView multiMediaLiveView = new MultiMediaLiveView(this.context, whiteboardConteiner, videoPlayerContainer, token);
                presenter = multiMediaLiveView;
                livePresenter = multiMediaLiveView;
                break;
            // Every TFMode value not listed above, including the plain live mode, falls back to
            // the LivePlayerView backend.
            default:
                LivePlayerView defaultLivePresenter = new LivePlayerView(this.context, whiteboardConteiner, videoPlayerContainer, token);
                presenter = defaultLivePresenter;
                livePresenter = defaultLivePresenter;
                break;
        }
    }

    /**
     * 用于直播sdk的初始化
     *
     * @param whiteboardConteiner    白板容器
     * @param videoPlayerContainer   播放器容器（可传null,后期可通过setVideoViewContainer(ViewGroup container)设置）
     * @param accessKey              accessKey
     * @param isPlayback             是否点播   true:点播  false:直播
     */
    public void initWithAccessKey(ViewGroup whiteboardConteiner, ViewGroup videoPlayerContainer, String accessKey, boolean isPlayback, final OnAccessAuthFailCallback failCallback ) {
        // Builds the backend first with a null token, through the isVod overload, so containers
        // and listeners can be set at once; the real token is pushed in when the access reply
        // arrives. The whiteboard container must be non-null because that overload reads its
        // context.
        init(whiteboardConteiner, videoPlayerContainer, null, isPlayback);

        // Exchanges the access key for a token; on success the token goes to the current backend,
        // and on failure the message goes to the caller's callback.
        AccessAuthClient.requestAccess(accessKey, new OnAccessAuthCallback() {
            @Override
            public void onSuccess(String token) {
                // presenter is read at reply time, not captured at request time, so if release()
                // has run in between the token is dropped, and if a new init has run the new
                // backend receives it.
                if(presenter != null){
                    presenter.setToken(token);
                }
            }

            @Override
            public void onFail(String msg) {
                // failCallback is optional; with null a failure is not reported anywhere from this
                // method.
                if(failCallback != null){
                    failCallback.onAccessAuthFail(msg);
                }
            }
        });
    }
    /**
     * 检查是否成功初始化
     *
     * @return
     */
    public boolean isInited() {
        // Looks only at presenter, so a facade set up solely through the int-mode init overloads
        // (basicSdk) reports false.
        return presenter != null;
    }

    /**
     * 用于重设白板容器
     *
     * @param container 新的白板容器
     */
    public void setWhiteboardViewContainer(ViewGroup container) {
        if(presenter != null){
            presenter.setWhiteboardContainer(container);
        }
    }

    /**
     * 用于重设播放器容器
     *
     * @param container 新的播放器容器
     */
    public void setVideoViewContainer(ViewGroup container) {
        if(presenter != null){
            presenter.setVideoContainer(container);
        }
    }

    /**
     * 用于重设桌面共享的播放器容器
     *
     * @param container 新的桌面共享容器
     */
    public void setDesktopVideoContainer(ViewGroup container) {
        if(presenter != null){
            presenter.setDesktopVideoContainer(container);
        }
    }

    /**
     * 用于重设多媒体的播放器容器
     *
     * @param container 新的多媒体容器
     */
    public void setMultiMediaViewContainer(ViewGroup container) {
        // Valid in LIVE_RTC and LIVE_MIX modes; other modes have no multimedia container and
        // ignore the call.
        if(presenter instanceof MultiMediaLiveView){
            ((MultiMediaLiveView)presenter).addMultiMediaViewContainer(container);
        }else if(presenter instanceof LiveRtcSdk){
            ((LiveRtcSdk)presenter).setMultiMediaViewContainer(container);
        }
    }

    /**
     * 切换播放器和白板的布局
     */
    public void exchangeVideoAndWhiteboard() {
        if(presenter != null){
            presenter.exchangeVideoAndWhiteboard();
        }
    }



    /**
     * 检查播放器是否出现在界面上
     *
     * @return
     */
    public boolean isVideoShow() {
        // && binds tighter than ||, so this reads (presenter shows video) or (basicSdk shows
        // video); either backend alone is enough to return true.
        return presenter != null && presenter.isVideoShow() || (basicSdk != null && basicSdk.isVideoShow());
    }

    /**
     * 显示播放器
     */
    public void showVideo() {
        if(presenter != null){
            presenter.showVideo();
        }
        // The two backends are set by separate init paths and can coexist, so each is told
        // independently.
        if (basicSdk != null) basicSdk.showVideo();
    }

    /**
     * 隐藏播放器
     */
    public void hideVideo() {
        if(presenter != null){
            presenter.hideVideo();
        }
        if (basicSdk != null) basicSdk.hideVideo();
    }

    /**
     * 加载初始数据，建议在有效布局渲染后调用
     */
    public void load() {
        ZalreRexLogger.d("加载数据");
        if(presenter != null){
            // Before init this does nothing, so calling load before init loads no data even if
            // init happens later.
            presenter.load();
        }
    }

    /**
     * 检查视频是否处于播放状态
     *
     * @return
     */
    public boolean isVideoPlaying() {
        // Unlike isVideoShow, this checks only presenter, so basicSdk playback is never reported
        // here.
        return presenter != null && presenter.isPlaying();
    }

    /**
     * 在生命周期onResume时调用
     */
    public void onResume() {
        if(presenter != null){
            presenter.onResume();
        }
        if (basicSdk != null) basicSdk.onResume();
    }

    /**
     * 在生命周期onPause时调用
     */
    public void onPause() {
        if(presenter != null){
            presenter.onPause();
        }
        if (basicSdk != null) basicSdk.onPause();
    }

    /**
     * Same fan-out as onResume and onPause: presenter first, then basicSdk, each only if present.
     */
    public void onStop() {
        if(presenter != null){
            presenter.onStop();
        }
        if (basicSdk != null) basicSdk.onStop();
    }

    /**
     * 退出直播间时调用，释放播放器，销毁白板，关闭socket等所有资源
     */
    public void release() {
        // The mode-specific references go first so that nothing forwards to the backend while it
        // is being released below.
        playbackPresenter = null;
        livePresenter = null;
        // Clears the shared ListenerManager, where listeners set by key in this class are stored,
        // before the backend itself is released.
        ListenerManager.getInstance().release();
        if(presenter != null){
            presenter.release();
            presenter = null;
        }
        // MtConfig fields are static and outlive this facade, so resetting them here, after the
        // backend is released, keeps them from carrying into the next session.
        MtConfig.reset();
        context = null;
        // The web-room backend is released after the main one and nulled so later calls on this
        // object skip it.
        if (basicSdk != null) { basicSdk.release(); basicSdk = null; }
        // Callers that kept a reference to this object still hold the emptied facade; only
        // getInstance yields the new one.
        instance = null;
    }

    /**
     * 重新加载
     */
    public void reload() {
        // Throttles repeated reloads under the key "htsdk_reload"; when PreventRepeatedUtil
        // rejects the call, neither backend reloads and the caller gets no signal.
        if (!PreventRepeatedUtil.canClickable("htsdk_reload"))
            return;
        ZalreRexLogger.d("刷新重新加载");
        if(presenter != null){
            presenter.reload();
        }
        if (basicSdk != null) basicSdk.reload();
    }

    /**
     * 用于适配横竖屏切换的布局，请在横竖屏切换时调用
     */
    public void onConfigurationChanged() {
        if(presenter != null){
            presenter.onConfigurationChanged();
        }
        if (basicSdk != null) basicSdk.onConfigurationChanged();
    }

    /**
     * 恢复播放
     */
    @Override
    @Deprecated
    public void playbackResumeVideo() {
        // Deprecated interface method kept for the interface; playbackResume below is the alias
        // callers should use.
        if(playbackPresenter != null) playbackPresenter.playbackResumeVideo();
    }

    /**
     * 恢复播放
     */
    public void playbackResume(){
        playbackResumeVideo();
    }

    /**
     * 暂停播放
     */
    @Override
    @Deprecated
    public void playbackPauseVideo() {
        if(playbackPresenter != null) playbackPresenter.playbackPauseVideo();
    }

    /**
     * 暂停播放
     */
    public void playbackPause(){
        playbackPauseVideo();
    }

    /**
     * 停止播放
     */
    @Override
    public void playbackStop() {
        if(playbackPresenter != null) playbackPresenter.playbackStop();
        // pauseAutoScroll runs even when no playback backend exists, because PlaybackDataManage is
        // a singleton independent of presenter.
        PlaybackDataManage.getInstance().pauseAutoScroll();
    }

    /**
     * 视频拖动
     *
     * @param progress
     */
    @Override
    public void playbackSeekTo(long progress) {
        // The long is narrowed to int, keeping the low 32 bits: 3_000_000_000L arrives as
        // -1_294_967_296, while values up to Integer.MAX_VALUE pass unchanged.
        if(playbackPresenter != null) playbackPresenter.playbackSeekTo((int) progress);
    }

    /**
     * 视频马上拖动
     *
     * @param progress
     */
    @Override
    public void playbackImmediatelySeekTo(long progress) {
        // Unlike playbackSeekTo, the full long is passed through without narrowing.
        if(playbackPresenter != null) playbackPresenter.playbackImmediatelySeekTo(progress);
    }

    /**
     * 再次播放
     */
    @Override
    public void replayVideo() {
        if(playbackPresenter != null) playbackPresenter.replayVideo();
    }

    /**
     * 请用setPlaybackNetworkLine() 替代此方法
     * 用于切换视频播放接口
     *
     * @param line
     */
    @Deprecated
    public void switchPlaybackVideoLine(String line) {
        // Only PlaybackControl has network lines; live modes and a missing backend both return
        // silently. Same behaviour as setPlaybackNetworkLine below.
        if(presenter == null){
            return;
        }
        if(!(presenter instanceof PlaybackControl)){
            return;
        }
        ((PlaybackControl)presenter).setPlaybackNetworkLine(line);
    }

    /**
     * 用于切换视频播放接口
     *
     * @param line
     */
    @Override
    public void setPlaybackNetworkLine(String line) {
        if(presenter == null){
            return;
        }
        if(!(presenter instanceof PlaybackControl)){
            return;
        }
        ((PlaybackControl)presenter).setPlaybackNetworkLine(line);
    }

    /**
     * 设置视频播放速度
     * @param speed
     */
    @Override
    public void setPlaybackPlaySpeed(float speed) {
        if(presenter == null){
            return;
        }
        if(!(presenter instanceof PlaybackControl)){
            return;
        }
        ((PlaybackControl)presenter).setPlaybackPlaySpeed(speed);
    }

    /**
     * 用于登录到点播sdk后获取播放速度
     * 默认播放速度为1.0
     * @return
     */
    @Override
    public float getPlaybackPlaySpeed() {
        // 1 means normal speed; it is returned both before init and in live modes, so callers
        // cannot tell those cases from a real speed of 1.
        if(presenter == null){
            return 1;
        }
        if(!(presenter instanceof PlaybackControl)){
            return 1;
        }
        return ((PlaybackControl)presenter).getPlaybackPlaySpeed();
    }

    /**
     * 切换专辑视频
     *
     * @param albumItemEntity
     */
    public void playAlbum(AlbumItemEntity albumItemEntity) {
        // Live modes ignore the call. In playback mode albumItemEntity must be non-null, since the
        // log line reads its id before the video is switched by its access token.
        if(presenter == null){
            return;
        }

        if(presenter instanceof PlaybackControl){
            ZalreRexLogger.d("播放专辑,id:" + albumItemEntity.getId());
            ((PlaybackControl)presenter).changeVideoUrl(albumItemEntity.getAccessToken());
        }
    }

    /**
     * 添加播放器状态监听器
     *
     * @param listener
     */
    public void setOnVideoStatusChangeListener(OnVideoStatusChangeListener listener) {
        if(presenter != null){
            presenter.setOnVideoStatusChangeListener(listener);
        }
        // Unlike setOnVideoChangeListener below, this listener is also handed to basicSdk.
        if (basicSdk != null) basicSdk.setOnVideoStatusChangeListener(listener);
    }

    /**
     * 添加视频变化监听器
     *
     * @param listener
     */
    public void setOnVideoChangeListener(OnVideoChangeListener listener) {
        if(presenter != null){
            presenter.setOnVideoChangeListener(listener);
        }
    }

    /**
     * 添加视频链接监听
     *
     * @param listener
     */
    @Override
    public void setVideoConnectListener(VideoConnectListener listener) {
        if(livePresenter != null) livePresenter.setVideoConnectListener(listener);
        // instanceof is false for null and for a PlaybackInSdk, so only a live web-room backend
        // receives the video connect listener.
        if (basicSdk instanceof LiveInSdk) ((LiveInSdk) basicSdk).setVideoConnectListener(listener);
    }

    /**
     * 添加点播播放监听
     *
     * @param listener
     */
    @Override
    public void setPlaybackListener(PlaybackListener listener) {
        if(playbackPresenter != null){
            playbackPresenter.setPlaybackListener(listener);

            // The offline cache utilities get the same listener, but only when a playback backend
            // exists; a null playbackPresenter skips both.
            com.zalrerex.sdk.offline.PlaybackCacheUtils.setPlaybackListener(listener);
        }
        // A LiveInSdk or a null basicSdk fails this check and is skipped.
        if (basicSdk instanceof PlaybackInSdk) ((PlaybackInSdk) basicSdk).setPlaybackListener(listener);
    }

    /**
     * 用于屏蔽问答事件，不推送至讨论
     *
     * @param flag
     */
    @Override
    public void setFilterQuestionFlag(boolean flag) {
        if(playbackPresenter != null) playbackPresenter.setFilterQuestionFlag(flag);
    }

    /**
     * 通过socket发送消息
     *
     * @param type     消息类型
     * @param data     消息内容
     * @param callback 回调
     */
    @Override
    public void emit(String type, String data, Callback callback) {
        // The socket exists only in live modes; in playback mode or before init the message is
        // dropped and callback is never invoked.
        if(livePresenter == null){
            return;
        }

        livePresenter.emit(type, data, callback);
    }

    /**
     * 通过socket发送消息 socket会自动拼凑数据结构发送
     *
     * @param type     ev 数据类型
     * @param data     data  数据
     * @param callback 成功与失败的回调
     */
    @Override
    public void emit(String type, JSONObject data, Callback callback) {
        if(livePresenter == null){
            return;
        }

        livePresenter.emit(type, data, callback);
    }

    /**
     * 监听socket消息
     *
     * @param type     消息类型
     * @param listener 消息监听
     */
    @Override
    @Deprecated
    public void on(String type, HtMessageListener listener) {
        if(livePresenter == null){
            return;
        }

        livePresenter.on(type, listener);
    }

    /**
     * 监听socket消息
     *
     * @param type     消息类型
     * @param listener 消息监听
     */
    @Override
    public void on(String type, Emitter.Listener listener) {
        // Same guard as the other socket calls: without a live backend the listener is never
        // registered and no error is raised.
        if (livePresenter == null) {
            return;
        }

        livePresenter.on(type, listener);
    }

    /**
     * @param type 消息类型
     */
    @Override
    public void off(String type) {
        if(livePresenter != null) livePresenter.off(type);
    }

    /**
     * @param type     消息类型
     * @param listener 消息监听
     */
    @Override
    public void off(String type, Emitter.Listener listener) {
        if(livePresenter != null) livePresenter.off(type, listener);
    }

    /**
     * 取消消息监听，销毁释放socket
     */
    @Override
    public void off() {
        // With no live backend there is no socket to close, so the call is a no-op.
        if(livePresenter != null) livePresenter.off();
    }

    /**
     * 监听socket连接
     *
     * @param listener
     */
    @Override
    public void addSocketConnectionListener(OnSocketConnectListener listener) {
        if(livePresenter != null) livePresenter.addSocketConnectionListener(listener);
    }

    /**
     * 移除socket连接监听
     *
     * @param listener
     */
    @Override
    public void removeSocketConnectionListener(OnSocketConnectListener listener) {
        if(livePresenter == null){
            return;
        }

        livePresenter.removeSocketConnectionListener(listener);
    }

    /**
     * 发送问卷调查结果
     */
    @Override
    public void sendVote(String voteId, String remark, Callback callback) {
        if(livePresenter != null) livePresenter.sendVote(voteId, remark, callback);
    }

    /**
     * 获取问卷调查详情
     * @param voteId
     * @param callback
     */
    @Override
    public void getVoteDetail(String voteId, Callback<VoteDetailEntity> callback) {
        if(livePresenter != null) livePresenter.getVoteDetail(voteId, callback);
    }

    /**
     * 点赞
     */
    @Override
    public void sendFlower() {
        if(livePresenter != null) livePresenter.sendFlower();
    }

    /**
     * 添加直播监听
     *
     * @param listener
     */
    @Deprecated
    public void setHtSdkListener(LiveInListener listener) {
        if(livePresenter != null) livePresenter.setLiveListener(listener);
        // Unlike setLiveListener below, this also reaches a LiveInSdk web-room backend.
        if (basicSdk instanceof LiveInSdk) ((LiveInSdk) basicSdk).setHtSdkListener(listener);
    }

    /**
     * 设置直播监听, 此方法替代 setHtSdkListener 方法
     *
     * @param listener
     */
    @Override
    public void setLiveListener(LiveInListener listener) {
        // Reaches livePresenter only; a web-room LiveInSdk set up through the int-mode init does
        // not get this listener.
        if(livePresenter != null) livePresenter.setLiveListener(listener);
    }

    /**
     * 发送score信息
     */
    @Override
    public void sendScore(int scoreType, int score, int answerCount, String otherData, Callback callback) {
        if(livePresenter != null) livePresenter.sendScore(scoreType, score, answerCount, otherData, callback);
    }

    /**
     * 发送score信息
     *
     * @param map 需要发送的参数
     */
    @Override
    public void sendScore(Map<String, Object> map, Callback callback) {
        if(livePresenter != null) livePresenter.sendScore(map, callback);
    }

    /**
     * 获取视频播放当前时间
     *
     * @return
     */
    public long getVideoCurrentTime() {
        // 0 is returned before init and after release(), the same value a backend would give at
        // the start of playback.
        if(presenter == null){
            return 0;
        }
        return presenter.getVideoCurrentTime();
    }

    /**
     * 获取视频播放当前浮点型时间
     *
     * @return
     */
    public float getVideoFloatCurrentTime() {
        if(presenter == null){
            return 0;
        }
        return presenter.getVideoFloatCurrentTime();
    }

    /**
     * 获取视频播放当前状态
     *
     * @return
     */
    public int getVideoCurrentStatus() {
        // Returns the fixed status 5 when there is no backend, otherwise whatever the backend
        // reports.
        if(presenter == null){
            return 5;
        }
        return presenter.getVideoCurrentStatus();
    }

    /**
     * 添加直播分发聊天消息监听
     *
     * @param listener
     */
    @Override
    public void setHtDispatchChatMessageListener(HtDispatchChatMessageListener listener) {
        if(livePresenter != null) livePresenter.setHtDispatchChatMessageListener(listener);
    }

    /**
     * 监听直播分发提问消息
     *
     * @param listener
     */
    @Override
    public void setHtDispatchQuestionListener(HtDispatchQuestionListener listener) {
        if(livePresenter != null) livePresenter.setHtDispatchQuestionListener(listener);
    }

    @Override
    public void setHtDispatchFlowerListener(HtDispatchFlowerListener listener) {
        if(livePresenter != null) livePresenter.setHtDispatchFlowerListener(listener);
    }

    @Override
    public void setHtDispatchNoticeListener(HtDispatchNoticeListener listener) {
        if(livePresenter != null) livePresenter.setHtDispatchNoticeListener(listener);
    }

    @Override
    public void setHtDispatchRollAnnounceListener(HtDispatchRollAnnounceListener listener) {
        if(livePresenter != null) livePresenter.setHtDispatchRollAnnounceListener(listener);
    }

    @Override
    public void setHtDispatchRoomMemberNumListener(HtDispatchRoomMemberNumListener listener) {
        if(livePresenter != null) livePresenter.setHtDispatchRoomMemberNumListener(listener);
    }

    @Override
    public void setHtLotteryListener(HtLotteryListener listener) {
        if(livePresenter != null) livePresenter.setHtLotteryListener(listener);
    }

    @Override
    public void setHtVoteListener(HtVoteListener listener) {
        if(livePresenter != null) livePresenter.setHtVoteListener(listener);
    }

    /**
     * 设置错误回调
     *
     * @param listener
     */
    public void setOnErrorListener(ErrorEvent.OnErrorListener listener) {
        // Stored statically by ErrorEvent, not on the backend, so it can be set before init;
        // release() in this class does not clear it.
        ErrorEvent.setOnErrorListener(listener);
    }

    /**
     * 设置播放器状态监听
     *
     * @param listener
     */
    public void setOnPlayerLoadStateChangeListener(OnPlayerLoadStateChangeListener listener) {
        // Goes into the shared ListenerManager under key 4096 instead of to the backend, so it can
        // be set before init; release() clears the ListenerManager, so it must be set again for a
        // new session.
        ListenerManager.getInstance().setListener(4096, listener);
    }

    /**
     * 设置广播消息监听
     *
     * @param listener
     */
    public void setHtBroadcastListener(HtBroadcastListener listener) {
        // Same keyed registration as above, under key 4097.
        ListenerManager.getInstance().setListener(4097, listener);
    }

    /**
     * 获取直播开始时记录的直播状态
     *
     * @return
     */
    @Override
    public String getInitLiveStatus() {
        // instanceof is already false for null, so before init or in playback mode the empty
        // string is returned.
        if(presenter != null && presenter instanceof LivePresenter){
            return ((LivePresenter)presenter).getInitLiveStatus();
        }

        return "";
    }

    /**
     * 获取房间信息
     * @return
     */
    @Override
    public RoomInfo getRoomInfo() {
        if(livePresenter != null) return livePresenter.getRoomInfo();

        return null;
    }

    /**
     * 获取点播详细信息
     * @return
     */
    public PlaybackInfo getPlaybackInfo() {
        if(playbackPresenter != null){
            // Returns the process-wide PlaybackInfo singleton, not data from the backend; the
            // playbackPresenter check only gates whether it is exposed.
            return PlaybackInfo.getInstance();
        }
        return null;
    }

    /**
     * 请使用另外一个方法： getModuleConfigHelper
     * 模块配置
     *
     * @return
     */
    @Override
    @Deprecated
    public ModuleConfig getModuleConfig() {
        if(livePresenter != null) return livePresenter.getModuleConfig();

        return null;
    }

    /**
     * 模块配置帮助类
     * @return
     */
    @Override
    public ModuleConfigHelper getModuleConfigHelper() {
        // Live is tried before playback, so if both references are set by successive inits without
        // release(), the live backend's helper wins.
        if(livePresenter != null){
            return livePresenter.getModuleConfigHelper();
        }

        if(playbackPresenter != null){
            return playbackPresenter.getModuleConfigHelper();
        }

        return null;
    }

    /**
     * 调用此方法来跳过广告
     */
    @Override
    public void skipAD() {
        // Advertisements exist only in playback mode; live modes ignore this and the three
        // advertisement setters below.
        if(playbackPresenter != null) playbackPresenter.skipAD();
    }

    /**
     * 用于设置广告默认容器
     * 请在白板初始化之后设置
     *
     * @param container
     */
    @Override
    public void setADVideoContainer(ViewGroup container) {
        if(playbackPresenter != null){
            playbackPresenter.setADVideoContainer(container);
        }
    }

    /**
     * 用于广告视频容器参数配置
     * 请在白板初始化之后设置
     * @param config
     */
    @Override
    public void setADVideoContainerConfig(VideoViewConfig config) {
        if(playbackPresenter != null){
            playbackPresenter.setADVideoContainerConfig(config);
        }
    }

    /**
     * 用于设置广告监听
     * @param listener
     */
    @Override
    public void setADVideoListener(OnADVideoListener listener){
        if(playbackPresenter != null){
            playbackPresenter.setADVideoListener(listener);
        }
    }

    /**
     * 设置更新最大已播放视频时间监听
     * @param listener
     */
    @Override
    public void setUpdatePlayTimeListener(OnUpdatePlayTimeListener listener) {
        if(playbackPresenter != null){
            playbackPresenter.setUpdatePlayTimeListener(listener);
        }
    }

    /**
     * 请使用 getNetworkList() 替换
     * @param callback
     */
    @Deprecated
    public void getLiveNetworkChoiceItems(OnGetNetworkChoicesCallback callback){
        // Deprecated alias that forwards to getNetworkList unchanged.
        getNetworkList(callback);
    }

    /**
     * 获取直播、点播和离线下载的网络线路列表
     * @param callback
     */
    public void getNetworkList(OnGetNetworkChoicesCallback callback){
        if(presenter == null){
            return;
        }
        // Before init the callback is never called, so a caller waiting on it waits forever.
        presenter.getNetworkList(callback);
    }

    /**
     * 请使用 setNetwork() 替换
     * @param code
     * @param netItem
     * @param callback
     */
    @Deprecated
    public void switchLiveNetItem(int code, NetItem netItem, OnSetNetworkCallback callback){
        // Deprecated alias that forwards to setNetwork unchanged.
        setNetwork(code, netItem, callback);
    }

    /**
     * 设置直播和点播的网络状态（切换网络线路）
     * @param code
     * @param netItem      可从 getNetworkList() 中获取NetItem
     * @param callback
     */
    public void setNetwork(int code, NetItem netItem, OnSetNetworkCallback callback){
        if(presenter == null){
            return;
        }

        presenter.setNetwork(code, netItem, callback);
    }


    /**
     * Without network the flag is forced to true whatever the caller passed. The flag goes to
     * MtConfig before the mode check, so in live modes it is still written though nothing else
     * happens. Example: offline=false with no network in playback mode stores the key and starts
     * the local server.
     */
    public void setIsPlayOffline(String key, boolean offline) {
        if (presenter == null) return;
        if(!NetMonitor.isNetworkAvailable(context)) {
            offline = true;
        }
        MtConfig.isPlayOffline = offline;

        if(offline) {   //离线播放
            if (!(presenter instanceof PlaybackControl)) {
                return;
            }
            DownloadConfig.downloadKey = key;
            // A PreDownLoad is constructed only when getInstance() returns null; the new object is
            // not kept here, and isPlayLocal later reads PreDownLoad.getInstance().
            if (PreDownLoad.getInstance() == null) new PreDownLoad(context);
            ((PlaybackControl) presenter).startLocalServer();
        }
    }

    /**
     * 请使用 getPlaybackNetworkLines() 替代
     * 获取点播可切换的视频线路
     * @return
     */
    @Deprecated
    public List<String> getPlaybackSwitchLines(){
        // Deprecated alias with the same result as getPlaybackNetworkLines: null before init or in
        // live modes.
        if(presenter == null){
            return null;
        }

        if(!(presenter instanceof PlaybackControl)){
            return null;
        }
        return ((PlaybackControl)presenter).getPlaybackNetworkLines();
    }

    /**
     * 获取点播可切换的视频线路
     * @return
     */
    @Override
    public List<String> getPlaybackNetworkLines() {
        if(presenter == null){
            return null;
        }

        if(!(presenter instanceof PlaybackControl)){
            return null;
        }
        return ((PlaybackControl)presenter).getPlaybackNetworkLines();
    }

    /**
     * 设置直播到后台是否暂停播放
     * @param pause
     */
    public void setPauseInBackground(boolean pause){
        if(presenter == null){
            return;
        }

        // Before init the preference is dropped, not saved, so it must be set again after init.
        presenter.pauseInBackground(pause);
    }

    /**
     * 检查直播是否在直播中
     * @return
     */
    @Override
    public boolean isLiving() {
        if(livePresenter != null) return livePresenter.isLiving();

        return false;
    }

    /**
     * 设置直播等待页view
     * @param view
     */
    @Override
    public void setLiveWaitView(View view) {
        if(livePresenter != null){
            livePresenter.setLiveWaitView(view);
        }
    }

    /**
     * 设置直播结束页view
     * @param view
     */
    @Override
    public void setLiveOverView(View view) {
        if(livePresenter != null){
            livePresenter.setLiveOverView(view);
        }
    }

    /**
     * 设置直播加载页view
     * @param view
     */
    public void setLoadingView(View view) {
        if(presenter == null){
            return;
        }

        presenter.setLoadingView(view);
    }

    /**
     * 设置直播、点播加载失败页view
     * @param view
     */
    public void setLoadFailView(View view) {
        if(presenter == null){
            return;
        }

        presenter.setLoadFailView(view);
    }

    /**
     * 点播和直播sdk用的是同一套白板，所以直播和点播的配置是互相影响的，使用的时候请注意先后调用顺序
     * 设置白板加载失败自定义图片
     * @param drawable
     */
    public void setWhiteboardLoadFailDrawable(Drawable drawable) {
        // Stored in static MtConfig before the null check, so a drawable set before init is still
        // kept; the same static is shared by live and playback, which is why call order matters.
        MtConfig.pptLoadFailDrawable = drawable;

        if(presenter == null){
            return;
        }

        presenter.setWhiteboardLoadFailDrawable(drawable);
    }

    /**
     * 点播和直播sdk用的是同一套白板，所以直播和点播的配置是互相影响的，使用的时候请注意先后调用顺序
     * 设置白板颜色
     * @param color 颜色值 如 Color.parseColor("#999999") or Color.YELLOW
     */
    public void setWhiteboardBackgroudColor(int color) {
        // Unlike the fail drawable, the colour is not stored statically, so a call before init is
        // lost.
        if(presenter == null){
            return;
        }

        presenter.setWhiteboardBackgroundColor(color);
    }

    /**
     * 获取播放类型
     * 2：点播
     * @return
     */
    public int getPlayType() {
        // Read from static MtConfig, not from the backend, so it answers even before init;
        // release() calls MtConfig.reset().
        return MtConfig.playType;
    }

    /**
     *
     * @return 是否点播
     */
    public boolean isPlayback(){
        // True only when the static play type equals HtConfig.TYPE_PLAYBACK.
        return getPlayType() == HtConfig.TYPE_PLAYBACK;
    }

    /**
     * 获取未收到的投票(不触发投票事件)
     */
    public void getVotesUnreceived(Callback callback) {
        // Before init or after release() nothing happens and the callback is not called. The same
        // holds for the other vote and broadcast queries below.
        if (presenter == null) return;
        // The first argument picks unreceived-only (true) or all (false), and each query passes
        // the current backend's token and -1 unchanged.
        LiveEventModel.getInstance().getVotes(true, presenter.token, -1, callback);
    }

    /**
     * 获取所有投票
     */
    public void getAllVotes(Callback callback) {
        if (presenter == null) return;
        LiveEventModel.getInstance().getVotes(false, presenter.token, -1, callback);
    }

    /**
     * 获取投票
     */
    public void getAllVotes(int[] ids, Callback callback) {
        if (presenter == null) return;
        // Same request as getAllVotes above, plus an id array that limits the result to those
        // votes.
        LiveEventModel.getInstance().getVotes(false, presenter.token, -1, ids, callback);
    }

    /**
     * 获取未收到的广播(不触发广播事件)
     */
    public void getBroadcastsUnreceived(Callback callback) {
        if (presenter == null) return;
        // Same pattern as the vote queries: true limits the result to broadcasts not yet received.
        LiveEventModel.getInstance().getBroadcasts(true, presenter.token, -1, callback);
    }

    /**
     * 获取所有广播
     */
    public void getAllBroadcasts(Callback callback) {
        if (presenter == null) return;
        LiveEventModel.getInstance().getBroadcasts(false, presenter.token, -1, callback);
    }

    public boolean isPlayLocal() {
        // Requires both playback type and the offline flag set by setIsPlayOffline; either missing
        // returns false without touching PreDownLoad.
        if(!isPlayback() || !MtConfig.isPlayOffline) {
            return false;
        }
        // Looks up the download record under the key stored by setIsPlayOffline.
        DownloadInfoMode item = PreDownLoad.getInstance().getDownLoadInfo(DownloadConfig.downloadKey);
        // state 5: the download has finished
        if(item == null || item.state != 5) {
            return false;
        }
        return true;
    }

    public void setWhiteboardPageFrameListener(OnWhiteboardPageFrameListener listener) {
        // Whiteboard page frame events are registered in ListenerManager under key 12289; like the
        // other keyed listeners, release() clears them.
        ListenerManager.getInstance().setListener(12289, listener);
    }

    /**
     * Each RTC-related setter here and below stores its listener under a separate ListenerManager
     * key, so they can be set before init and do not depend on which backend is active.
     */
    public void setRtcStatusListener(OnRtcStatusListener listener) {
        ListenerManager.getInstance().setListener(4112, listener);
    }

    public void setRtcErrorListener(OnRtcErrorListener listener) {
        ListenerManager.getInstance().setListener(4099, listener);
    }

    public void setRtcMemberListener(OnRtcMemberListener listener) {
        ListenerManager.getInstance().setListener(4114, listener);
    }

    public void setRtcMediaStatusListener(OnRtcMediaStatusListener listener) {
        ListenerManager.getInstance().setListener(4100, listener);
    }
    public void setWhiteboardPowerListener(OnWhiteboardPowerListener listener) {
        ListenerManager.getInstance().setListener(4101, listener);
    }
    public void setAwardListener(OnAwardListener listener) {
        ListenerManager.getInstance().setListener(4103, listener);
    }
    public void setLiveDurationListener(OnLiveDurationListener listener) {
        ListenerManager.getInstance().setListener(4104, listener);
    }

    /**
     * Only the mixed and RTC live backends have an RTC operator; playback, plain live and a
     * missing backend all give null.
     */
    public RtcOperatorProxy getRtcOperatorProxy() {
        if(presenter == null) {
            return null;
        }else if(presenter instanceof MultiMediaLiveView){
            return ((MultiMediaLiveView)presenter).getRtcOperatorProxy();
        }else if(presenter instanceof LiveRtcSdk){
            return ((LiveRtcSdk)presenter).getRtcOperatorProxy();
        }else{
            return null;
        }
    }
    /**
     * Same dispatch as getRtcOperatorProxy: RtcInfo exists only for the mixed and RTC live
     * backends.
     */
    public RtcInfo getRtcInfo() {
        if(presenter == null) {
            return null;
        }else if(presenter instanceof MultiMediaLiveView){
            return ((MultiMediaLiveView)presenter).getRtcInfo();
        }else if(presenter instanceof LiveRtcSdk){
            return ((LiveRtcSdk)presenter).getRtcInfo();
        }else{
            return null;
        }
    }

    /**
     * 得到白板操作类
     */
    public IWhiteBoardOperator getWhiteboardOperator() {
        // Only backends that extend BaseLiveSdk expose a whiteboard operator; any other backend,
        // or none, gives null.
        if(presenter != null && presenter instanceof BaseLiveSdk) {
            return ((BaseLiveSdk)presenter).getWhiteboardOperator();
        }else{
            return null;
        }
    }

    public void setMultiMediaStatusChangeListener(OnMultiMediaStatusChangeListener listener) {
        // Registered under key 4118; multimedia state changes come from the mixed and RTC
        // backends.
        ListenerManager.getInstance().setListener(4118, listener);
    }

    /**
     * 网页直播间 / 回放(MtFragment)：LiveInSdk 或 PlaybackInSdk，以下成员转给它
     */
    private BasicSdk basicSdk;

    /**
     * Builds only the web-room backend and leaves presenter untouched, so isInited stays false and
     * presenter-only methods do nothing for it.
     */
    public void init(ViewGroup pptContainer, ViewGroup videoContainer, int mode, String appKey) {
        basicSdk = new LiveInSdk(pptContainer, videoContainer, mode, appKey);
    }

    public void init(ViewGroup pptContainer, ViewGroup videoContainer, int mode, String appKey, boolean isPlayback) {
        // isPlayback chooses PlaybackInSdk or LiveInSdk; this decides which typed listener setters
        // above reach it through instanceof.
        basicSdk = isPlayback ? new PlaybackInSdk(pptContainer, videoContainer, mode, appKey)
                : new LiveInSdk(pptContainer, videoContainer, mode, appKey);
    }

    public void setMtEventListener(com.zalrerex.sdk.event.IMtEventListener listener) {
        // Before the int-mode init this listener is dropped, since only basicSdk receives it.
        if (basicSdk != null) basicSdk.setMtEventListener(listener);
    }

    public void loadMainBoard() {
        // Only the web-room backend loads a main board; the presenter path uses load() instead.
        if (basicSdk != null) basicSdk.loadMainBoard();
    }

    public boolean isVideoStreaming() {
        // Reports false before the int-mode init and after release(), since only basicSdk is
        // asked.
        return basicSdk != null && basicSdk.isVideoStreaming();
    }
}
