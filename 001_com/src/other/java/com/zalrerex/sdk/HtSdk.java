/*
 * Gives the host app one shared entry point for both live classes and recorded playback, passing
 * each call on to the presenter that init creates. The four-argument init builds either a
 * PlaybackPresenterImpl or a ZalreRexLiveSdk and stores it in sdkPresenter, which common
 * operations use, and also in the field for that mode, which mode-specific calls use. Calls meant
 * for the other mode do nothing and return null, false, an empty string or a default value. Most
 * calls made before init or after release are dropped, apart from those that read or write static
 * config or the listener registries. release removes listeners, frees the presenter and clears the
 * singleton, and the host must forward its page onResume/onPause here.
 */
package com.zalrerex.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.zalrerex.sdk.config.HtConfig;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.data.PlaybackDataManage;
import com.zalrerex.sdk.data.DeviceInfo;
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
import com.zalrerex.sdk.event.OnAccessAuthCallback;
import com.zalrerex.sdk.event.OnAccessAuthFailCallback;
import com.zalrerex.sdk.event.OnGetNetworkChoicesCallback;
import com.zalrerex.sdk.event.OnPlayerLoadStateChangeListener;
import com.zalrerex.sdk.event.OnSetNetworkCallback;
import com.zalrerex.sdk.event.OnVideoChangeListener;
import com.zalrerex.sdk.event.OnVideoStatusChangeListener;
import com.zalrerex.sdk.event.PlaybackListener;
import com.zalrerex.sdk.event.VideoConnectListener;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.model.LiveEventModel;
import com.zalrerex.sdk.module.AlbumItemEntity;
import com.zalrerex.sdk.module.ModuleConfig;
import com.zalrerex.sdk.module.ModuleConfigHelper;
import com.zalrerex.sdk.module.NetItem;
import com.zalrerex.sdk.module.RoomInfo;
import com.zalrerex.sdk.offline.PlaybackDownloader;
import com.zalrerex.sdk.offline.OfflineDownloadManager;
import com.zalrerex.sdk.offline.DownloadKeys;
import com.zalrerex.sdk.offline.mode.DownloadInfoMode;
import com.zalrerex.sdk.presenter.LivePresenter;
import com.zalrerex.sdk.presenter.PlaybackPresenter;

import io.socket.emitter.Emitter;

import java.util.List;

import org.json.JSONObject;

public class HtSdk implements LivePresenter, PlaybackPresenter {
    /**
     * Created lazily by getInstance and set back to null by release, so the next getInstance after
     * a release builds a new object.
     */
    private static HtSdk instance = null;
    /**
     * Base presenter for whichever mode init chose; containers, visibility, lifecycle, network and
     * status views all go through it, and a null value is what isInited reports as not
     * initialised.
     */
    private ZalreRexBaseSdk sdkPresenter;
    /**
     * Holds the same object as sdkPresenter after a live-mode init; every live-only call checks
     * this field, so those calls do nothing in playback mode.
     */
    private LivePresenter livePresenter;
    /**
     * Holds the same object as sdkPresenter after a playback-mode init; every playback-only call
     * checks this field first.
     */
    private PlaybackPresenter playbackPresenter;
    /**
     * Taken from the video container by the four-argument init and read only by the network check
     * in setIsPlayOffline; the three-argument init leaves it unchanged.
     */
    private Context context;

    public static final String VERSION = "3.1.1";

    public static HtSdk getInstance() {
        // The outer check skips locking once the instance exists; the inner check under the class
        // lock stops two threads that both saw null from each creating an instance.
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
     * 初始化
     *
     * @param videoViewContainer 视频容器
     * @param pptViewContainer   ppt容器
     * @param accessToken
     */
    public void init(ViewGroup videoViewContainer, ViewGroup pptViewContainer, String accessToken) {
        // Builds the live presenter and stores it in both the base field and the live field;
        // playbackPresenter is not touched here.
        ZalreRexLiveSdk liveSdk = new ZalreRexLiveSdk(videoViewContainer, pptViewContainer, accessToken);

        sdkPresenter = liveSdk;
        livePresenter = liveSdk;
    }

    /**
     * 初始化
     *
     * @param videoViewContainer  视频容器
     * @param pptViewContainer    ppt容器
     * @param accessToken         access_token
     * @param isPlayback          是否为点播
     */
    public void init(ViewGroup videoViewContainer, ViewGroup pptViewContainer, String accessToken, boolean isPlayback) {
        // The context is captured before branching so both modes have it; a null
        // videoViewContainer throws NullPointerException here.
        this.context = videoViewContainer.getContext();
        // Playback mode fills sdkPresenter and playbackPresenter, while live mode goes through the
        // three-argument init and fills sdkPresenter and livePresenter.
        if (isPlayback) {
            PlaybackPresenterImpl playbackSdk = new PlaybackPresenterImpl(videoViewContainer, pptViewContainer, accessToken);
            sdkPresenter = playbackSdk;
            playbackPresenter = playbackSdk;
        } else {
            init(videoViewContainer, pptViewContainer, accessToken);
        }
    }

    /**
     * 鉴权并初始化
     * @param videoViewContainer  视频容器
     * @param pptViewContainer    ppt容器
     * @param accessKey           access_key
     * @param isPlayback          是否为点播
     * @param cb
     */
    public void initWithAccessKey(final ViewGroup videoViewContainer, final ViewGroup pptViewContainer, final String accessKey, final boolean isPlayback, final OnAccessAuthFailCallback cb) {
        // Initialises with a null token so the presenter and containers exist at once; the real
        // token only reaches the presenter through setAccessToken once the auth request succeeds.
        init(videoViewContainer, pptViewContainer, null, isPlayback);

        HttpApi.accessAuth(accessKey, new OnAccessAuthCallback() {
            @Override
            public void onSuccess(String accessToken) {
                // Skips the token when release already cleared the presenter before the auth
                // result arrived.
                if (sdkPresenter != null)
                    sdkPresenter.setAccessToken(accessToken);
            }

            @Override
            public void onFail(String info) {
                // The failure text is logged and then passed to the caller's callback, which may
                // be null.
                ZalreRexLogger.i(info);
                if (cb != null)
                    cb.onAccessAuthFail(info);
            }
        });
    }

    /**
     * 是否已完成初始化
     *
     * @return
     */
    public boolean isInited() {
        // True from the first init until release, in either mode.
        return !(sdkPresenter == null);
    }

    /**
     * ppt容器切换
     *
     * @param whiteboardContainer
     */
    public void setWhiteboardViewContainer(ViewGroup whiteboardContainer) {
        // Container changes made before init are dropped; the same holds for the video and desktop
        // container setters below.
        if (sdkPresenter != null)
            sdkPresenter.setPptContainer(whiteboardContainer);
    }

    /**
     * 视频容器切换
     *
     * @param videoContainer
     */
    public void setVideoViewContainer(ViewGroup videoContainer) {
        if (sdkPresenter != null)
            sdkPresenter.setVideoContainer(videoContainer);
    }

    /**
     * 切换桌面共享容器
     *
     * @param desktopVideoContainer
     */
    public void setDesktopVideoContainer(ViewGroup desktopVideoContainer) {
        if (sdkPresenter != null)
            sdkPresenter.setDesktopVideoContainer(desktopVideoContainer);
    }

    /**
     * 切换视频与ppt容器
     */
    public void exchangeVideoAndWhiteboard() {
        ZalreRexLogger.d("白板与视频容器切换");
        if (sdkPresenter != null) {
            // Delegates the swap to the base presenter, so it works in live and playback mode
            // alike.
            sdkPresenter.swapVideoAndPpt();
        }
    }

    /**
     * 视频是否显示
     *
     * @return
     */
    public boolean isVideoShow() {
        // Reports false before init and logs the value that is returned.
        boolean flag = false;
        if (sdkPresenter != null) {
            flag = sdkPresenter.isCameraShow();
        }
        ZalreRexLogger.d("视频是否已显示:" + (flag ? "true" : "false"));
        return flag;
    }

    /**
     * 显示视频容器
     */
    public void showVideo() {
        ZalreRexLogger.d("显示视频");
        if (sdkPresenter != null) {
            sdkPresenter.showVideo();
        }
    }

    /**
     * 隐藏视频容器
     */
    public void hideVideo() {
        ZalreRexLogger.d("隐藏视频");
        if (sdkPresenter != null) {
            sdkPresenter.hideVideo();
        }
    }

    /**
     * 加载数据并播放
     */
    public void load() {
        ZalreRexLogger.d("加载数据");
        if (sdkPresenter != null) {
            // Starts loading only after init; calling it before init does nothing, so init must
            // come first.
            sdkPresenter.loadData();
        }
    }

    /**
     * 视频是否正在播放
     *
     * @return
     */
    public boolean isVideoPlaying() {
        boolean flag = false;
        if (sdkPresenter != null) {
            flag = sdkPresenter.isVideoPlaying();
        }

        ZalreRexLogger.d("视频是否正在播放:" + (flag ? "true" : "false"));
        return flag;
    }

    /**
     * 页面onResume时，需要调用该方法
     */
    public void onResume() {
        ZalreRexLogger.d("调用onResume方法");
        // The host page must forward its lifecycle here; before init the call is ignored.
        if (sdkPresenter != null)
            sdkPresenter.onResume();
    }

    /**
     * 页面onPause时,需要调用该方法
     */
    public void onPause() {
        ZalreRexLogger.d("调用onPause方法");
        if (sdkPresenter != null)
            sdkPresenter.onPause();
    }

    /**
     * 页面onStop时调用，只记录日志
     */
    public void onStop() {
        ZalreRexLogger.d("调用onStop方法");
    }


    /**
     * 当onDestory调用,释放资源
     */
    public void release() {
        ZalreRexLogger.d("调用release方法");
        // The mode fields are cleared and every ListenerManager listener is removed before the
        // presenter is freed, so the load-state and broadcast listeners must be set again after
        // the next init. The ErrorEvent listener is not cleared here.
        playbackPresenter = null;
        livePresenter = null;
        ListenerManager.getInstance().clearAllListener();
        if (sdkPresenter != null) {
            // Frees the presenter's resources through release2 and then drops it, which makes
            // isInited false.
            sdkPresenter.release2();
            sdkPresenter = null;
        }
        context = null;
        // A caller that still holds the old reference keeps an object whose presenters are all
        // null, so its presenter-based calls do nothing; getInstance must be called again.
        instance = null;
    }

    /**
     * 发生错误时，可以调用刷新来重新加载
     */
    public void reload() {
        ZalreRexLogger.d("刷新重新加载");
        // Resets the presenter so it loads again after an error; ignored before init.
        if (sdkPresenter != null)
            sdkPresenter.reset();
    }

    public void onConfigurationChanged() {
    }

    /**
     * 点播恢复播放视频
     */
    @Deprecated
    @Override
    public void playbackResumeVideo() {
        // Forwards only in playback mode; in live mode nothing happens.
        ZalreRexLogger.d("点播播放视频");
        if (playbackPresenter != null) {
            playbackPresenter.playbackResumeVideo();
        }
    }

    /**
     * 继续播放
     */
    public void playbackResume() {
        // Current name for resuming, which reuses the deprecated method so logging and the null
        // check live in one place.
        playbackResumeVideo();
    }

    /**
     * 点播暂停视频
     */
    @Deprecated
    @Override
    public void playbackPauseVideo() {
        ZalreRexLogger.d("点播暂停视频");
        if (playbackPresenter != null) {
            playbackPresenter.playbackPauseVideo();
        }
    }

    /**
     * 暂停播放
     */
    public void playbackPause() {
        // Same pattern as playbackResume, built on the deprecated pause method.
        playbackPauseVideo();
    }

    /**
     * 点播停止播放
     */
    @Override
    public void playbackStop() {
        ZalreRexLogger.d("点播停止播放");
        if (playbackPresenter != null) {
            playbackPresenter.playbackStop();
        }
        // Auto-scroll of playback data is paused even when there is no playback presenter, for
        // example in live mode or before init.
        PlaybackDataManage.getInstance().pauseAutoScroll();
    }

    /**
     * 点播跳转视频
     *
     * @param second 要播放的秒数
     */
    @Override
    public void playbackSeekTo(long second) {
        // Logs the requested position in seconds and then forwards it only in playback mode.
        ZalreRexLogger.d("点播跳转视频(秒):" + second);
        if (playbackPresenter != null) {
            playbackPresenter.playbackSeekTo((int) second);
        }
    }

    @Override
    public void playbackImmediatelySeekTo(long milliSecond) {
        // The argument is forwarded unchanged to the playback presenter; nothing happens in live
        // mode.
        ZalreRexLogger.d("立即跳转到播放时间(秒):" + milliSecond);
        if (playbackPresenter != null) {
            playbackPresenter.playbackImmediatelySeekTo(milliSecond);
        }
    }

    /**
     * 点播从头开始播放
     */
    @Override
    public void replayVideo() {
        ZalreRexLogger.d("重新播放");
        if (playbackPresenter != null) {
            playbackPresenter.replayVideo();
        }
    }

    /**
     * 播放专辑另一条视频
     *
     * @param albumItemEntity
     */
    public void playAlbum(AlbumItemEntity albumItemEntity) {
        // Before init the album item is ignored without being read.
        if (sdkPresenter == null)
            return;

        // Only a playback presenter can switch videos, so in live mode the item is ignored. The
        // switch uses the item's own access token, so a null item throws only in playback mode.
        if (sdkPresenter instanceof PlaybackPresenterImpl) {
            ZalreRexLogger.d("播放专辑");
            ((PlaybackPresenterImpl) sdkPresenter).switchVideo(albumItemEntity.getAccessToken());
        }
    }

    /**
     * 设置视频状态改变监听
     *
     * @param listener
     */
    public void setOnVideoStatusChangeListener(OnVideoStatusChangeListener listener) {
        // Registrations made before init are dropped, so listeners must be set after init; the
        // same holds for every presenter-backed setter below.
        if (sdkPresenter != null) {
            ZalreRexLogger.d("设置视频状态改变事件监听");
            sdkPresenter.setVideoStatusListener(listener);
        }
    }

    /**
     * 设置视频切换事件监听
     *
     * @param videoChangeListener
     */
    public void setOnVideoChangeListener(OnVideoChangeListener videoChangeListener) {
        if (sdkPresenter != null) {
            ZalreRexLogger.d("设置视频切换事件监听");
            sdkPresenter.setVideoChangeListener(videoChangeListener);
        }
    }

    /**
     * 视频连接监听
     *
     * @param listener
     */
    @Override
    public void setVideoConnectListener(VideoConnectListener listener) {
        // Live-only; in playback mode the listener is never stored.
        if (livePresenter != null) {
            ZalreRexLogger.d("设置视频连接事件监听");
            livePresenter.setVideoConnectListener(listener);
        }
    }

    /**
     * 设置点播事件监听
     *
     * @param listener
     */
    @Override
    public void setPlaybackListener(PlaybackListener listener) {
        // Playback-only; the same listener is also given to the offline download manager so that
        // local playback reports through it.
        if (playbackPresenter != null) {
            ZalreRexLogger.d("设置点播事件监听");
            playbackPresenter.setPlaybackListener(listener);
            //设置点播离线播放事件
            OfflineDownloadManager.setPlaybackListener(listener);
        }
    }

    /**
     * 设置是否过滤问答中的提问消息
     *
     * @param mode
     */
    @Override
    public void setFilterQuestionFlag(boolean mode) {
        // Only the playback presenter applies this filter; in live mode the flag is dropped.
        if (playbackPresenter != null) {
            playbackPresenter.setFilterQuestionFlag(mode);
        }
    }

    /**
     * 发送消息
     *
     * @param cmd      消息cmd
     * @param jsStr 消息体js String类型
     */
    @Override
    public void emit(String cmd, String jsStr, Callback cb) {
        // The message is logged even when no live presenter exists, but it is sent only in live
        // mode.
        ZalreRexLogger.d(String.format("发送消息(cmd:%s,msg:%s)", cmd, jsStr));
        if (livePresenter != null)
            livePresenter.emit(cmd, jsStr, cb);
    }

    /**
     * 发送消息
     *
     * @param cmd         消息cmd
     * @param jsonObject 消息体js JsonObject类型
     */
    @Override
    public void emit(String cmd, JSONObject jsonObject, Callback cb) {
        // jsonObject.toString() runs for the log line before the presenter check, so a null
        // jsonObject throws NullPointerException even before init or in playback mode.
        ZalreRexLogger.d(String.format("发送消息(cmd:%s,data:%s)", cmd, jsonObject.toString()));
        if (livePresenter != null)
            livePresenter.emit(cmd, jsonObject, cb);
    }

    /**
     * 注册监听事件
     *
     * @param cmd
     * @param listener
     * @deprecated 该方法已废弃，替换为on(String cmd, Emitter.Listener listener)
     */
    @Deprecated
    @Override
    public void on(String cmd, HtMessageListener listener) {
        // Deprecated form that takes the SDK's own listener type; it registers only in live mode.
        ZalreRexLogger.d("注册监听事件,cmd:" + cmd);
        if (livePresenter != null)
            livePresenter.on(cmd, listener);
    }

    @Override
    public void on(String cmd, Emitter.Listener listener) {
        ZalreRexLogger.d("注册监听事件,cmd:" + cmd);
        // Takes a socket.io Emitter.Listener and registers it with the live presenter; nothing
        // happens in playback mode.
        if (livePresenter != null) {
            livePresenter.on(cmd, listener);
        }
    }

    /**
     * 反注册监听事件
     *
     * @param cmd
     */
    @Override
    public void off(String cmd) {
        // Removal happens only in live mode; in playback mode the call only logs.
        ZalreRexLogger.d("注销监听事件,cmd:" + cmd);
        if (livePresenter != null)
            livePresenter.off(cmd);
    }

    @Override
    public void off(String cmd, Emitter.Listener listener) {
        ZalreRexLogger.d("注销监听事件,cmd:" + cmd);
        // Passes both the command and the listener instance to the live presenter.
        if (livePresenter != null)
            livePresenter.off(cmd, listener);
    }

    /**
     * 反注册所有监听事件
     */
    @Override
    public void off() {
        ZalreRexLogger.d("注销所有监听事件");
        // Passes the remove-all request to the live presenter; in playback mode it only logs.
        if (livePresenter != null)
            livePresenter.off();
    }

    /**
     * 发送投票消息
     *
     * @param vid  投票的vid
     * @param opts 投票的结果
     */
    @Override
    public void sendVote(String vid, String opts, Callback cb) {
        ZalreRexLogger.d(String.format("发送投票,vid:%s,opts:%s", vid, opts));
        // The vote is sent only in live mode; in other modes cb is never called.
        if (livePresenter != null)
            livePresenter.sendVote(vid, opts, cb);
    }

    /**
     * 发送送花消息
     */
    @Override
    public void sendFlower() {
        ZalreRexLogger.d("发送送花消息");
        // Sends only in live mode; otherwise the call just logs.
        if (livePresenter != null)
            livePresenter.sendFlower();
    }


    @Deprecated
    public void setHtSdkListener(LiveInListener listener) {
        // Deprecated twin of setLiveListener with the same live-only behaviour.
        if (livePresenter != null)
            livePresenter.setLiveListener(listener);
    }

    /**
     * SDK侦听
     *
     * @see com.zalrerex.sdk.event.LiveInListener
     */
    @Override
    public void setLiveListener(LiveInListener listener) {
        if (livePresenter != null)
            livePresenter.setLiveListener(listener);
    }

    /**
     * 发送回答问题成绩
     *
     * @param type      测试类型
     * @param score     得分
     * @param answerNum 答对的题数
     * @param serialNumber 题目序号或名称
     */
    @Override
    public void sendScore(int type, int score, int answerNum, String serialNumber, Callback cb) {
        // Live-only and not logged, unlike the other send methods; cb is never called outside live
        // mode.
        if (livePresenter != null)
            livePresenter.sendScore(type, score, answerNum, serialNumber, cb);
    }

    /**
     * 获取视频当前播放时间
     *
     * @return
     */
    public long getVideoCurrentTime() {
        // Returns 0 before init; otherwise it returns whatever position the presenter reports, in
        // its own units.
        if (sdkPresenter == null)
            return 0;
        return sdkPresenter.getPlayPosition();
    }

    /**
     * 设置聊天信息监听
     *
     * @param listener
     */
    @Override
    public void setHtDispatchChatMessageListener(HtDispatchChatMessageListener listener) {
        // Live-only, like the other dispatch-listener setters that follow.
        if (livePresenter != null) {
            ZalreRexLogger.d("设置聊天信息事件监听");
            livePresenter.setHtDispatchChatMessageListener(listener);
        }
    }

    /**
     * 设置问答信息监听
     *
     * @param listener
     */
    @Override
    public void setHtDispatchQuestionListener(HtDispatchQuestionListener listener) {
        if (livePresenter != null) {
            ZalreRexLogger.d("设置问答信息事件监听");
            livePresenter.setHtDispatchQuestionListener(listener);
        }
    }

    /**
     * 设置鲜花信息监听
     *
     * @param listener
     */
    @Override
    public void setHtDispatchFlowerListener(HtDispatchFlowerListener listener) {
        if (livePresenter != null) {
            ZalreRexLogger.d("设置鲜花信息事件监听");
            livePresenter.setHtDispatchFlowerListener(listener);
        }
    }

    /**
     * 设置公告事件监听
     *
     * @param listener
     */
    @Override
    public void setHtDispatchNoticeListener(HtDispatchNoticeListener listener) {
        if (livePresenter != null) {
            ZalreRexLogger.d("设置公告事件监听");
            livePresenter.setHtDispatchNoticeListener(listener);
        }
    }

    /**
     * 设置滚动通知事件监听
     *
     * @param listener
     */
    @Override
    public void setHtDispatchRollAnnounceListener(HtDispatchRollAnnounceListener listener) {
        if (livePresenter != null) {
            ZalreRexLogger.d("设置滚动通知事件监听");
            livePresenter.setHtDispatchRollAnnounceListener(listener);
        }
    }

    /**
     * 设置观看人数信息监听
     *
     * @param listener
     */
    @Override
    public void setHtDispatchRoomMemberNumListener(HtDispatchRoomMemberNumListener listener) {
        if (livePresenter != null) {
            ZalreRexLogger.d("设置观看人数事件监听");
            livePresenter.setHtDispatchRoomMemberNumListener(listener);
        }
    }

    /**
     * 设置抽奖事件监听
     *
     * @param listener
     */
    @Override
    public void setHtLotteryListener(HtLotteryListener listener) {
        if (livePresenter != null) {
            ZalreRexLogger.d("设置抽奖事件监听");
            livePresenter.setHtLotteryListener(listener);
        }
    }

    /**
     * 设置投票事件监听
     *
     * @param listener
     */
    @Override
    public void setHtVoteListener(HtVoteListener listener) {
        if (livePresenter != null) {
            ZalreRexLogger.d("设置投票事件监听");
            livePresenter.setHtVoteListener(listener);
        }
    }

    /**
     * 设置播放错误监听
     *
     * @param listener
     */
    public void setOnErrorListener(ErrorEvent.OnErrorListener listener) {
        // Stored statically through ErrorEvent, so it can be set before init and it outlives
        // release.
        ErrorEvent.setOnErrorListener(listener);
    }

    /**
     * 视频播放缓冲状态监听
     *
     * @param listener
     */
    public void setOnPlayerLoadStateChangeListener(OnPlayerLoadStateChangeListener listener) {
        ZalreRexLogger.d("设置视频缓冲状态监听");
        // Stored in ListenerManager under a fixed string key, so it works before init; any code
        // reading it must use the identical key, and release removes it.
        ListenerManager.getInstance().setListener("playerLoadStateChangeListener", listener);
    }

    /**
     * 广播信息监听
     *
     * @param listener
     */
    public void setHtBroadcastListener(HtBroadcastListener listener) {
        ZalreRexLogger.d("设置广播事件监听");
        // Also kept in ListenerManager under its own string key and removed by release.
        ListenerManager.getInstance().setListener("htBroadcastListener", listener);
    }

    /**
     * 获取初始的直播状态，非直播时返回空字符串
     */
    @Override
    public String getInitLiveStatus() {
        // Checks the type of the base presenter rather than livePresenter, and returns an empty
        // string before init or when the presenter is not a LivePresenter.
        if (sdkPresenter != null && (sdkPresenter instanceof LivePresenter)) {
            return ((LivePresenter) sdkPresenter).getInitLiveStatus();
        }

        return "";
    }

    /**
     * 获取直播间信息
     * @return
     */
    @Override
    public RoomInfo getRoomInfo() {
        // Null outside live mode, so callers must null-check the result.
        if (livePresenter != null) {
            return livePresenter.getRoomInfo();
        }

        return null;
    }

    @Deprecated
    @Override
    public ModuleConfig getModuleConfig() {
        // Deprecated; like getModuleConfigHelper it returns null outside live mode.
        if (livePresenter != null) {
            return livePresenter.getModuleConfig();
        }
        return null;
    }

    @Override
    public ModuleConfigHelper getModuleConfigHelper() {
        if (livePresenter != null) {
            return livePresenter.getModuleConfigHelper();
        }

        return null;
    }

    /**
     * 获取直播网络选择项
     * @param cb
     */
    @Deprecated
    public void getLiveNetworkChoiceItems(OnGetNetworkChoicesCallback cb) {
        // Deprecated alias of getNetworkList.
        getNetworkList(cb);
    }

    /**
     * 获取直播网络列表
     * @param cb
     */
    public void getNetworkList(OnGetNetworkChoicesCallback cb) {
        // Nothing happens and cb is never called before init or after release().
        if (sdkPresenter == null)
            return;

        sdkPresenter.getNetworkChoices(cb);
    }

    @Deprecated
    public void switchLiveNetItem(int index, NetItem item, OnSetNetworkCallback cb) {
        // Deprecated alias; the index is passed on as the network id.
        setNetwork(index, item, cb);
    }

    /**
     * 网络切换
     * @param networkId
     * @param line
     * @param cb
     */
    public void setNetwork(int networkId, NetItem line, OnSetNetworkCallback cb) {
        // Before init nothing happens and cb is never called.
        if (sdkPresenter == null)
            return;

        sdkPresenter.switchNetwork(networkId, line, cb);
    }

    /**
     * 设置是否默认播放本地资源
     * @param playbackId   点播id
     * @param isPlayOffline true:默认播放本地资源  false:在线模式
     */
    public void setIsPlayOffline(String playbackId, boolean isPlayOffline) {
        // Before init the call returns before MtConfig is written, so the offline preference is
        // lost.
        if (sdkPresenter == null)
            return;

        ZalreRexLogger.d(String.format("设置是否默认播放本地资源，playbackId:%s,isPlayOffline:%s", playbackId, isPlayOffline ? "true" : "false"));

        //没有网络，则只能走离线模式
        if (!DeviceInfo.isNetworkConnected(context)) {
            // Example: setIsPlayOffline("p1", false) with no connection ends up storing true and,
            // in playback mode, starting the local server for p1.
            isPlayOffline = true;
        }

        // Written to shared static config before the mode check, so the flag changes even in live
        // mode; passing false only clears the flag and nothing here stops a server that was
        // started earlier.
        MtConfig.isPlayOffline = isPlayOffline;

        if (isPlayOffline) {
            // In live mode the call stops after setting the flag. In playback mode the id recorded
            // next is the one isPlayLocal later looks up.
            if (!(sdkPresenter instanceof PlaybackPresenterImpl))
                return;

            //开启服务
            DownloadKeys.currentPlaybackId = playbackId;
            ((PlaybackPresenterImpl) sdkPresenter).startLocalServer();
        }
    }

    /**
     * 获取点播切换线路列表
     * @return
     */
    @Deprecated
    public List<String> getPlaybackSwitchLines() {
        // Deprecated twin of getPlaybackNetworkLines with the same null results.
        if (sdkPresenter == null)
            return null;

        if (sdkPresenter instanceof PlaybackPresenterImpl) {
            return ((PlaybackPresenterImpl) sdkPresenter).getPlaybackNetworkLines();
        }

        return null;
    }

    /**
     * 获取点播切换线路列表
     * @return
     */
    @Override
    public List<String> getPlaybackNetworkLines() {
        // Returns null before init or in live mode, so callers must null-check it.
        if (sdkPresenter == null)
            return null;

        if (sdkPresenter instanceof PlaybackPresenterImpl) {
            return ((PlaybackPresenterImpl) sdkPresenter).getPlaybackNetworkLines();
        }

        return null;
    }

    /**
     * 切换线路
     * @param line
     */
    @Deprecated
    public void switchPlaybackVideoLine(String line) {
        if (sdkPresenter == null)
            return;

        // Deprecated twin of setPlaybackNetworkLine.
        if (sdkPresenter instanceof PlaybackPresenterImpl) {
            ((PlaybackPresenterImpl) sdkPresenter).setPlaybackNetworkLine(line);
        }
    }

    /**
     * 设置点播线路
     * @param line 点播网络区域线路
     */
    @Override
    public void setPlaybackNetworkLine(String line) {
        // Outside playback mode or before init the line is ignored.
        if (sdkPresenter == null)
            return;

        if (sdkPresenter instanceof PlaybackPresenterImpl) {
            ((PlaybackPresenterImpl) sdkPresenter).setPlaybackNetworkLine(line);
        }
    }

    /**
     * 设置点播视频播放速度
     * @param speed 播放速度
     */
    @Override
    public void setPlaybackPlaySpeed(float speed) {
        // Before init or in live mode the speed is dropped without logging.
        if (sdkPresenter == null)
            return;

        if (sdkPresenter instanceof PlaybackPresenterImpl) {
            ZalreRexLogger.d("设置点播视频播放倍速:" + speed);
            ((PlaybackPresenterImpl) sdkPresenter).setPlaybackPlaySpeed(speed);
        }
    }

    /**
     * 获取点播视频播放速度
     */
    @Override
    public float getPlaybackPlaySpeed() {
        // Returns 1 as the normal speed whenever there is no playback presenter.
        if (sdkPresenter == null)
            return 1;

        if (sdkPresenter instanceof PlaybackPresenterImpl) {
            return ((PlaybackPresenterImpl) sdkPresenter).getPlaybackPlaySpeed();
        }

        return 1;
    }

    /**
     * 是否正在直播
     *
     * @return true:直播中，false:非直播
     */
    @Override
    public boolean isLiving() {
        // False before init and in playback mode.
        if (livePresenter != null) {
            return livePresenter.isLiving();
        }

        return false;
    }

    /**
     * 设置退到后台时是否暂停播放
     */
    public void setPauseInBackground(boolean flag) {
        // The flag is forwarded unchanged to setActive; before init it is dropped without logging.
        if (sdkPresenter == null)
            return;

        ZalreRexLogger.d("设置是否退出后台暂停播放:" + (flag ? "true" : "false"));
        sdkPresenter.setActive(flag);
    }

    /**
     * 设置直播未开始展示的view
     *
     * @param view
     */
    @Override
    public void setLiveWaitView(View view) {
        // Only the live presenter receives this view; the log line is written in every mode.
        ZalreRexLogger.d("设置直播未开始提示view");
        if (livePresenter != null) {
            livePresenter.setLiveWaitView(view);
        }
    }

    /**
     * 设置直播已结束展示的view
     *
     * @param view
     */
    @Override
    public void setLiveOverView(View view) {
        // Same as setLiveWaitView: applied only in live mode.
        ZalreRexLogger.d("设置直播已结束提示view");
        if (livePresenter != null) {
            livePresenter.setLiveOverView(view);
        }
    }

    /**
     * 设置数据加载时展示的view
     *
     * @param view
     */
    public void setLoadingView(View view) {
        ZalreRexLogger.d("设置正在加载提示view");
        // Goes through the base presenter, so it applies in both modes once init has run.
        if (sdkPresenter != null) {
            sdkPresenter.setWaitView(view);
        }
    }

    /**
     * 设置错误时展示的view
     *
     * @param view
     */
    public void setLoadFailView(View view) {
        ZalreRexLogger.d("设置加载失败提示view");
        // Also goes through the base presenter, so it applies in both modes after init.
        if (sdkPresenter != null) {
            sdkPresenter.setOverView(view);
        }
    }

    /**
     * 设置白板加载失败时展示的drawable
     *
     * @param drawable
     */
    public void setWhiteboardLoadFailDrawable(Drawable drawable) {
        // Saved in shared static config first, so it is kept even when no presenter exists yet,
        // and then passed to the current presenter if there is one.
        MtConfig.pptLoadFailDrawable = drawable;
        if (sdkPresenter != null) {
            sdkPresenter.setWhiteboardLoadFailDrawable(drawable);
        }
    }

    /**
     * 设置白板背景颜色
     *
     * @param color 背景色
     */
    public void setWhiteboardBackgroudColor(int color) {
        // Unlike the fail drawable, the colour is not stored anywhere before init and is simply
        // dropped.
        if (sdkPresenter == null)
            return;

        sdkPresenter.setWhiteboardBackgroundColor(color);
    }

//  **************************************点播和直播都可使用的接口*****************************************

    /**
     * 获取当前播放类型
     */
    public int getPlayType() {
        // Read from shared static config rather than from which init ran, so it reflects whatever
        // last set MtConfig.playType.
        return MtConfig.playType;
    }

    /**
     * 是否是点播
     *
     * @return 点播返回true直播返回false
     */
    public boolean isPlayback() {
        // 播放类型2为点播
        return getPlayType() == HtConfig.TYPE_PLAYBACK;
    }

//  **************************************点播和直播都可使用的接口*****************************************

//  **************************************获取投票列表*****************************************
    /**
     * 获取未提交的投票列表,将获取到的数据存在回调
     */
    public void getVotesUnreceived(Callback cb) {
        // Nothing happens and cb is never called before init or after release(). The same holds
        // for the three vote and broadcast getters below.
        if (sdkPresenter == null)
            return;

        // true requests only votes not yet submitted and false requests all of them; the token
        // used is the one the presenter holds at call time, which after initWithAccessKey stays
        // null until auth succeeds.
        LiveEventModel.getInstance().getVotes(true, sdkPresenter.accessToken, -1, cb);
    }

    /**
     * 获取全部的投票列表,将获取到的数据存在回调
     */
    public void getAllVotes(Callback cb) {
        if (sdkPresenter == null)
            return;

        // Same request as getVotesUnreceived, with false so that every vote is returned.
        LiveEventModel.getInstance().getVotes(false, sdkPresenter.accessToken, -1, cb);
    }

    /**
     * 获取未响应的广播列表,将获取到的数据存在回调
     */
    public void getBroadcastsUnreceived(Callback cb) {
        if (sdkPresenter == null)
            return;

        // Broadcast counterpart of the vote query; true limits it to broadcasts not yet responded
        // to.
        LiveEventModel.getInstance().getBroadcasts(true, sdkPresenter.accessToken, -1, cb);
    }

    /**
     * 获取全部的广播列表,将获取到的数据存在回调
     */
    public void getAllBroadcasts(Callback cb) {
        if (sdkPresenter == null)
            return;

        // false asks for every broadcast, and the result is delivered only through cb.
        LiveEventModel.getInstance().getBroadcasts(false, sdkPresenter.accessToken, -1, cb);
    }

//  **************************************获取投票列表*****************************************

    /**
     * 当前是否使用本地服务播放
     * @return
     */
    public boolean isPlayLocal() {
        // Both conditions come from static config, so this can be checked without a presenter.
        if (isPlayback() && MtConfig.isPlayOffline) {
            DownloadInfoMode downloadInfoMode = PlaybackDownloader.getInstance().getDownLoadInfo(DownloadKeys.currentPlaybackId);
            // Local playback counts only when the download record for the id saved by
            // setIsPlayOffline exists and its state equals 5; a missing record gives false.
            if (downloadInfoMode != null && downloadInfoMode.state == 5) {
                return true;
            }
        }
        return false;
    }
}
