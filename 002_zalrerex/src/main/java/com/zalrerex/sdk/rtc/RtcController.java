/*
 * Drives one RTC session for a room. It lazily builds an RtcEngineHandler and fetches channel
 * credentials through RtcModel. On success it initializes the engine, sets the role and video
 * profile, opens the caller's video and joins the channel. Video requests made before that point
 * are parked in pendingUsers with a placeholder SurfaceView and replayed once engineReady is set.
 * userCacher holds the up-user list: media toggles update the engine only for the local user, but
 * always update the cache, and engine events become calls on the error, member, status and join
 * listeners. disconnectRtc tears the engine down so a later connectRtc starts fresh.
 */
package com.zalrerex.sdk.rtc;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

import com.zalrerex.rtc.RtcEngineHandler;
import com.zalrerex.rtc.openlive.config.RtcVideoType;
import com.zalrerex.rtc.openlive.event.RtcEventListener;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.ErrorEvent;
import com.zalrerex.sdk.event.ListenerManager;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.model.RtcModel;
import com.zalrerex.sdk.rtc.consts.ApplyStatus;
import com.zalrerex.sdk.rtc.consts.MediaStatus;
import com.zalrerex.sdk.rtc.consts.RtcConfig;
import com.zalrerex.sdk.rtc.desktop.DesktopVideoManager;
import com.zalrerex.sdk.rtc.entity.RtcEntity;
import com.zalrerex.sdk.rtc.entity.RtcInfoRepository;
import com.zalrerex.sdk.rtc.entity.RtcUserCacher;
import com.zalrerex.sdk.rtc.entity.RtcUserEntity;
import com.zalrerex.sdk.rtc.entity.VideoProfile;
import com.zalrerex.sdk.rtc.interfaces.OnRtcErrorListener;
import com.zalrerex.sdk.rtc.interfaces.OnRtcMemberListener;
import com.zalrerex.sdk.rtc.interfaces.OnRtcStatusListener;
import com.zalrerex.utils.VideoEncoderTransferUtils;
import com.zalrerex.utils.checkNetUtil.CheckNetSpeed;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RtcController implements RtcEventListener {
    private Context context;

    /**
     * Cache of users currently up and their audio, video, score and draw-power state; isUserUp and
     * contains on this cache decide which remote videos and offline events are handled.
     */
    private RtcUserCacher userCacher = new RtcUserCacher();
    /**
     * Created lazily in connectRtc and set to null in disconnectRtc; most methods return early
     * while it is null, so calls made before connect or after disconnect only touch the cache.
     */
    private RtcEngineHandler engineHandler;
    private VideoProfile videoProfile;                                     //视频质量
    private boolean isMix = false;                                         //上麦后是否开启混流
    private OnRtcErrorListener errorListener;                              //rtc回调监听错误码
    private OnRtcMemberListener memberListener;                            //rtc回调监听会议回调，例如：上下麦
    private JoinListener joinListener;                                     //rtc回调监听加入频道和入会回调，
    private String roomId;
    private OnRtcStatusListener statusListener;
    /**
     * Users whose local or remote video was requested before engineReady; each got a placeholder
     * view and is replayed through up() in onInitSuccess, or dropped by disconnectRtc.
     */
    private ConcurrentLinkedQueue<RtcUserEntity> pendingUsers;             //待处理的用户队列
    /**
     * Volatile so a value written in the init callback is seen by the next read on any thread;
     * reset to false by disconnectRtc.
     */
    private volatile boolean engineReady = false;                          //引擎初始化状态标记
    private DesktopVideoManager desktopPresenter;

    public RtcController(Context context, String roomId, VideoProfile videoProfile) {
        this.roomId = roomId;
        this.context = context;
        this.videoProfile = videoProfile;
        this.pendingUsers = new ConcurrentLinkedQueue<>();
        // The error and member listeners are read only here from the shared ListenerManager and
        // have no setters, so a listener registered later is not seen by this instance.
        errorListener = (OnRtcErrorListener) ListenerManager.getInstance().getListener(4099);
        memberListener = (OnRtcMemberListener) ListenerManager.getInstance().getListener(4114);
        ListenerManager.getInstance().getListener(4100);
    }

    /**
     * 初始化RTC并加入频道
     * @param rtcUser 上麦用户，为空时以观众身份加入
     */
    public void connectRtc(final RtcUserEntity rtcUser) {
        // The handler is reused while set, so a second connectRtc before disconnectRtc keeps the
        // same handler and its event listener.
        if(engineHandler == null) {
            engineHandler = new RtcEngineHandler(context);
            engineHandler.setRtcEventListener(this);
        }
        RtcModel rtcModel = new RtcModel();
        rtcModel.initRtcData(roomId, new RtcModel.OnRtcInitCallback() {
            @Override
            public void onInitSuccess(RtcEntity rtcEntity) {
                if(rtcEntity != null && engineHandler != null) {
                    // Set before up() runs below so createLocalVideo and createRemoteVideo build
                    // real views instead of queuing the users again.
                    engineReady = true; // 添加引擎就绪标记

                    ZalreRexLogger.i("rtc初始化成功");
                    engineHandler.init(rtcEntity.getAppID());                              //初始化引擎，
                    engineHandler.setVideoProfile(VideoEncoderTransferUtils.transferVideoEncoder(videoProfile));          //设置视频格式
                    // Role value 2 when there is no user to put up, 1 otherwise; createLocalVideo
                    // and switchAudience pass the same two values.
                    engineHandler.configEngine(rtcUser == null ? 2 : 1);             //根据判断是否上麦来设置角色主播还是观众

                    if (rtcUser != null) {                                                                 // 如果rtcUser为 null 就只是初始化引擎，不产生摄像头画面，否则操作摄像头
                        SurfaceView surfaceView = up(rtcUser.isMe(),rtcUser);                              //上麦开启摄像头
                        if (memberListener != null) {
                            memberListener.onUp(rtcUser, surfaceView);
                        }
                    }

                    engineHandler.enableWebSdkInteroperability(true);                                      // Web SDK 互通

                    // Channel key, name and uid come from the fetched RtcEntity; getXid must hold
                    // a decimal integer, or Integer.parseInt throws before the pending queue is
                    // drained.
                    engineHandler.joinChannel(rtcEntity.getChannelKey(), rtcEntity.getChannel(),
                            Integer.parseInt(rtcEntity.getXid()));                                         //进入加入频道
                    // 处理引擎就绪前缓存的用户
                    if (pendingUsers != null) {
                        RtcUserEntity user;
                        // poll empties the queue as it goes, and up() cannot re-queue because
                        // engineReady is already true, so the loop ends. Example: two remote users
                        // queued earlier each get a real view and one onUp call here.
                        while ((user = pendingUsers.poll()) != null) {
                            SurfaceView surfaceView = up(user.isMe(), user);
                            if (memberListener != null) {
                                memberListener.onUp(user, surfaceView);
                            }
                        }
                    }
                } else {
                    if (errorListener != null) {
                        // Reached when the callback gives no entity, or when disconnectRtc nulled
                        // the handler while the request was pending; engineReady is not set and
                        // the engine is not initialized.
                        errorListener.onError(10010,"rtc:rtcEngineHandler:值为空");
                    }
                }
            }

            @Override
            public void onInitFail(int code, String msg) {
                ZalreRexLogger.i("rtc初始化失败,code=" + code+",msg="+msg);
                if (errorListener != null) {
                    errorListener.onError(code,"rtc:"+msg);
                }
            }
        });
    }

    @Deprecated
    public void setIsSupportRemoteBluetooth(boolean audioRouting) {
    }

    /**
     * 设置rtc是否开启混流
     *
     * @param isMix
     */
    public void setIsMix(boolean isMix) {
        this.isMix = isMix;
    }

    public boolean getIsMix() {
        return isMix;
    }

    public void setDesktopPresenter(DesktopVideoManager desktopPresenter) {
        this.desktopPresenter = desktopPresenter;
    }

    public void setOnRtcStatusListener(OnRtcStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * 开启关闭麦克风
     *
     * @param openOrClose
     * @return
     */
    public RtcUserEntity switchAudio(boolean openOrClose) {
        if (engineHandler != null) {
            // The engine call takes a mute flag, so opening the mic passes false and closing it
            // passes true.
            engineHandler.muteLocalAudioStream(!openOrClose);                                    //开启,关闭本地静音
        }

        RtcUserEntity user = null;
        if (userCacher != null) {                                                        //更新cache中用户对应的麦克风状态
            // The local user's cache entry is keyed by MtConfig.xid, which must parse as an int or
            // this throws; the method returns whatever updateAudio gives back.
            user = userCacher.updateAudio(Integer.parseInt(MtConfig.xid), openOrClose ? MediaStatus.OPEN_FOR_USER : MediaStatus.CLOSE_FOR_USER);
        }
        return user;
    }

    /**
     * 切换摄像头,点击切换摄像头时调用
     */
    public void switchCamera() {
        if (engineHandler == null) {
            return;
        }
        engineHandler.switchCamera();
    }

    /**
     * 开启关闭摄像头
     *
     * @param openOrClose
     * @return
     */
    public RtcUserEntity switchVideo(boolean openOrClose) {
        if (engineHandler != null) {
            engineHandler.enableLocalVideo(openOrClose);
        }

        //修改用户所有的摄像头状态
        RtcUserEntity user = null;
        if (userCacher != null) {
            // Same cache update as switchAudio, applied to the video state of the local xid.
            user = userCacher.updateVideo(Integer.parseInt(MtConfig.xid), openOrClose ? MediaStatus.OPEN_FOR_USER : MediaStatus.CLOSE_FOR_USER);
        }
        return user;
    }

    /**
     * 失去上麦权限，切为观众模式
     */
    public void switchAudience() {
        if (engineHandler != null) {
            // Only the engine role changes; the channel stays joined and the cache is not touched.
            engineHandler.configEngine(2);                                    //切换为听课模式
        }
    }

    /**
     * 被下讲台时调用
     * @param isMe
     * @param rtcUser
     */
    public void kicked(boolean isMe, RtcUserEntity rtcUser) {
        ZalreRexLogger.i("被下讲台");
        if (rtcUser == null) {
            return;
        }

        // The user leaves the up list whether or not it is the local one, so a later onUserJoined
        // for that uid no longer builds a view.
        removeUpUserEntity(rtcUser.getXid());

        if (isMe) {
            RtcInfoRepository.getInstance().setUserApplyStatus(ApplyStatus.NO_APPLY);
            // With mixing on, the whole engine is released; otherwise only the role drops to
            // audience. Example: with isMix false the channel stays joined and the engine stays
            // alive.
            if(isMix) {
                disconnectRtc();
            } else{
                switchAudience();
            }
        }
    }

    /**
     * 上麦开启摄像头调用
     * @param isMe
     * @param rtcUser
     * @return
     */
    public SurfaceView up(boolean isMe, RtcUserEntity rtcUser) {
        if (rtcUser == null) {
            return null;
        }
        ZalreRexLogger.i("上讲台");
        // The user is added to the cache before the engine check, so a call before connectRtc
        // still records the user even though no view is returned.
        addUpUserEntity(rtcUser);

        if (engineHandler == null)  {
            return null;
        }

        SurfaceView surfaceView = null;
        if (isMe) {
            surfaceView = createLocalVideo(rtcUser);
        } else {
            // A remote view is only built for a user the cache reports as up.
            if (userCacher.isUserUp(rtcUser.getXid())) {                                    //判断是否在上麦用户列表，如果在就建立窗口
                surfaceView = createRemoteVideo(rtcUser);
            }
        }

        return surfaceView;
    }

    /**
     * 下讲台
     * @param isMe
     * @param rtcUser
     */
    public void down(boolean isMe, RtcUserEntity rtcUser) {
        if (rtcUser == null) {
            return;
        }

        ZalreRexLogger.i("下讲台");

        // Same sequence as kicked: remove from the cache, then for the local user reset the apply
        // status and either disconnect or drop to audience.
        removeUpUserEntity(rtcUser.getXid());

        if (isMe) {
            RtcInfoRepository.getInstance().setUserApplyStatus(ApplyStatus.NO_APPLY);
            if(isMix) {
                disconnectRtc();
            } else{
                switchAudience();
            }
        }
    }

    /**
     * 关闭摄像头，是自己时同时关闭本地视频
     * @param xid
     * @param isMe
     * @param status
     * @return
     */
    public RtcUserEntity closeVideo(int xid, boolean isMe, int status) {
        // Only the local user's capture is touched. For others, only the cached video state
        // changes to the given status.
        if (isMe && engineHandler != null) {
            engineHandler.enableLocalVideo(false);                                              //暂停本地视频
        }

        if (userCacher != null) {
            return userCacher.updateVideo(xid, status);
        }
        return null;
    }

    /**
     * 打开摄像头，是自己时同时开启本地视频
     * @param xid
     * @param isMe
     * @param status
     * @return
     */
    public RtcUserEntity openVideo(int xid, boolean isMe, int status) {
        // Mirror of closeVideo; the returned entity is the one updateVideo produces for the given
        // xid and status.
        if (isMe && engineHandler != null) {
            engineHandler.enableLocalVideo(true);
        }

        if (userCacher != null) {
            return userCacher.updateVideo(xid, status);
        }
        return null;
    }

    /**
     * 打开麦克风，是自己时同时取消本地静音
     * @param xid
     * @param isMe
     * @param status
     * @return
     */
    public RtcUserEntity openAudio(int xid, boolean isMe, int status) {
        if (isMe && engineHandler != null) {
            engineHandler.muteLocalAudioStream(false);                                          //关闭本地静音
        }

        // The cache update does not depend on isMe, so remote audio state is recorded without
        // touching the engine.
        if (userCacher != null) {
            return userCacher.updateAudio(xid, status);
        }
        return null;
    }

    /**
     * 关闭麦克风，是自己时同时开启本地静音
     * @param xid
     * @param isMe
     * @param status
     * @return
     */
    public RtcUserEntity closeAudio(int xid, boolean isMe, int status) {
        if (isMe && engineHandler != null) {
            engineHandler.muteLocalAudioStream(true);                                           //开启本地静音
        }

        if (userCacher != null) {
            return userCacher.updateAudio(xid, status);
        }
        return null;
    }

    public void adjustPlaybackSignalVolume(int volume) {
        if (engineHandler != null) {
            engineHandler.adjustPlaybackSignalVolume(volume);                                   //调整订阅流音量
        }
    }

    /**
     * 具有上麦权限的本地用户，用于创建本地视频窗口（用户上麦时创建）
     * @param mine
     * @return
     */
    public SurfaceView createLocalVideo(RtcUserEntity mine) {
        if(mine == null) {
            return null;
        }

        // The apply status becomes ALLOW before the engine check, so it changes even when no view
        // is returned.
        RtcInfoRepository.getInstance().setUserApplyStatus(ApplyStatus.ALLOW);

        if(engineHandler == null) {
            return null;
        }

        SurfaceView surfaceView = null;

        // Before init, the user is queued and the caller gets an empty placeholder view.
        // onInitSuccess later calls up() again and delivers a newly created real view through
        // memberListener.onUp.
        if (engineReady) {
            engineHandler.configEngine(1);                                    //设置为主播模式
            surfaceView = engineHandler.createLocalVideo(mine.getXid(), mine.isAudioOpen(), mine.isVideoOpen());
        } else {
            // 保存到待处理队列
            pendingUsers.add(mine);
            surfaceView = new SurfaceView(context); // 创建占位视图
        }

        return surfaceView;
    }

    /**
     * 创建远程视频窗口
     *
     * @param user
     */
    private SurfaceView createRemoteVideo(RtcUserEntity user) {

        if (engineHandler == null) {
            return null;
        }

        SurfaceView surface = null;
        // Same deferral as createLocalVideo; the queued entity is replayed through up(), which
        // builds the remote view only if the user is still up.
        if (engineReady) {
            // 引擎就绪，立即创建远程视频
            surface = engineHandler.setUpVideo(user.getXid(), RtcVideoType.VIDEO_REMOTE);
        } else {
            // 引擎未就绪，添加到待处理队列
            pendingUsers.add(user);
            surface = new SurfaceView(context); // 返回占位视图
        }
        return surface;
    }

    /**
     * 创建桌面视图
     *
     */
    public View createDesktopVideo() {
        if (engineHandler == null) {
            return null;
        }

        ZalreRexLogger.i("创建桌面视频");
        // The desktop share is shown as a remote stream under the fixed RtcConfig.DESKTOP_ID;
        // onUserJoined skips that id, so it never gets a member view.
        return engineHandler.setUpVideo(RtcConfig.DESKTOP_ID, RtcVideoType.VIDEO_REMOTE);
    }

    /**
     * 加入频道成功
     * @param channel
     * @param uid
     * @param elapsed
     */
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        // Only the local user's own join is reported; join events for other uids are ignored here.
        if (joinListener != null) {
            // 自己加入频道成功
            if (uid == Integer.parseInt(MtConfig.xid)) {
                //通知加入频道成功
                joinListener.onJoinChannelSuccess();
            }
        }

    }

    /**
     * 用户离线回调
     *
     * @param uid  离线用户uid,当uid=2时，为桌面共享视频
     * @param reason
     */
    @Override
    public void onUserOffline(int uid, int reason) {
        // Offline events are dropped while MtConfig.isLiving is false.
        if (!MtConfig.isLiving) {
            return;
        }

        // 用户离线回调，在此匹配当前讲台用户还在不在
        if (memberListener != null) {
            // Only uids present in the cache are reported, so offline events for users who were
            // never up are ignored.
            if (userCacher.contains(uid)) {
                RtcUserEntity user = userCacher.getUpUserEntity(uid);
                memberListener.onOffline(user, reason);
            }
        }
    }

    /**
     * 加入频道后监听其他用户的加入
     * @param uid     用户ID
     * @param elapsed
     */
    @Override
    public void onUserJoined(int uid, int elapsed) {
        // The desktop share stream is handled by createDesktopVideo and onFirstRemoteVideoDecoded,
        // not here.
        if (uid == RtcConfig.DESKTOP_ID) {
            return;
        }

        userCacher.addRtcCmd(uid);                                         // 保存rtc指令

        // 同时判断上麦列表，当有该用户才能远程写这个视频
        if (userCacher.isUserUp(uid)) {
            RtcUserEntity entity = userCacher.getUpUserEntity(uid);
            if (entity == null) {
                return;
            }

            // If the engine is not ready yet, this returns a placeholder view, which still passes
            // the null check below and is sent to onUp.
            SurfaceView surfaceView = createRemoteVideo(entity);     // 创建远程视频
            // 回调会议成员状态
            if (memberListener != null && entity != null  && surfaceView != null) {
                memberListener.onUp(entity, surfaceView);
            }
        }
    }

    @Override
    public void onUserMuteVideo(int uid, boolean muted) {
    }

    @Override
    public void onUserMuteAudio(int uid, boolean muted) {
    }

    @Override
    public void onError(int err) {
        // 通知rtc错误
        if (errorListener != null) {
            // The listener receives the raw code together with the text that ErrorEvent.contains
            // returns for it.
            errorListener.onError(err,ErrorEvent.contains(err));
        }
    }

    @Override
    public void onWarning(int warn) {
    }

    @Override
    public void onFirstLocalVideoFrame() {
    }

    @Override
    public void onConnectionLost() {
    }

    @Override
    public void onConnectionInterrupted() {
        if(statusListener != null) {
            statusListener.onConnectionInterrupted();
        }
    }

    @Override
    public void onRejoinChannelSuccess() {
        if(statusListener != null) {
            statusListener.onReConnectSuccess();
        }
    }

    @Override
    public void onStreamPublish(int errCode) {
    }

    @Override
    public void onFirstRemoteVideoDecoded(int firstDecodeUid) {
        // Only the first decoded frame of the desktop uid triggers onDesktopSuccess; first frames
        // from other users are ignored.
        if (firstDecodeUid == RtcConfig.DESKTOP_ID) {
            if (joinListener != null) {
                joinListener.onDesktopSuccess();
            }
        }
    }

    @Override
    public void onNetworkQuality(int quality) {
        // Quality is stored in the shared CheckNetSpeed singleton rather than passed to a
        // listener.
        CheckNetSpeed.getInstance().setRtcNetWorkQuality(quality);
    }

    /**
     * 老师视频快照
     * @param zhubo
     */
    public void addZhuboEntity(RtcUserEntity zhubo) {
        if (userCacher == null || zhubo == null) {
            return;
        }
        userCacher.addZhuboEntity(zhubo);
    }

    /**
     * 添加上麦用户
     * @param user
     */
    public void addUpUserEntity(RtcUserEntity user) {
        if (userCacher == null || user == null) {
            return;
        }
        userCacher.addUpUser(user);
    }

    /**
     * 上麦人数列表快照用
     * @param map
     */
    public void addUpUserMap(Map<Integer, RtcUserEntity> map) {
        if (userCacher == null || map == null) {
            return;
        }
        userCacher.addUpUserMap(map);
    }

    /**
     * 删除上麦用户
     * @param xid
     */
    public RtcUserEntity removeUpUserEntity(int xid) {
        return userCacher.remove(xid);
    }

    /**
     * 更新上麦用户分数
     * @param xid
     * @param score
     */
    public void updateScore(int xid, int score) {
        userCacher.updateScore(xid, score);
    }

    /**
     * 更新上麦用户画笔权限
     * @param xid
     * @param power
     */
    public RtcUserEntity updateDrawPower(int xid, int power) {
        return userCacher.updateDrawPower(xid, power);
    }

    public RtcUserEntity getUpUserEntity(int xid) {
        return userCacher.getUpUserEntity(xid);
    }

    /**
     * 清空上麦用户
     */
    public void rtcUpUserListClear() {
        if(userCacher != null) {
            userCacher.clearRtcUpUser();
        }
    }

    /**
     * clearAll, unlike clearRtcUpUser above, is what release() uses to empty the cache.
     */
    public void clearRtcUpUserCache() {
        if(userCacher != null) {
            userCacher.clearAll();
        }
    }



    /**
     * 加入频道成功和接收到远端第一帧图像回调封装接口
     */
    public void setOnRtcJoinAndFirstFrameListener(JoinListener joinListener) {
        this.joinListener = joinListener;
    }

    /**
     * 释放所有资源
     */
    public void disconnectRtc() {
        // Reset before the queue is cleared so that a later connectRtc starts with no pending
        // users to replay.
        engineReady = false;
        pendingUsers.clear();

        // desktopPresenter must have been set through setDesktopPresenter before this is called.
        if(desktopPresenter.isStartedRtcDesktop()) {
            desktopPresenter.stopRtcDesktop();
        }

        if(engineHandler == null) {
            return;
        }

        // Leave before release; the handler is then nulled so engine calls in between are skipped
        // and the next connectRtc builds a new handler.
        engineHandler.leaveChannel();
        engineHandler.release();
        engineHandler = null;
    }

    public void release() {
        // The cache and the mix flag are reset first, so the disconnect below is the last step of
        // teardown.
        clearRtcUpUserCache();
        isMix = false;
        disconnectRtc();
    }

    /**
     * Set through setOnRtcJoinAndFirstFrameListener; both methods are called from the engine event
     * callbacks above.
     */
    public interface JoinListener {
        /**
         * 加入频道成功
         */
        void onJoinChannelSuccess();

        /**
         * 收到第一帧远程桌面共享数据
         */
        void onDesktopSuccess();
    }

}
