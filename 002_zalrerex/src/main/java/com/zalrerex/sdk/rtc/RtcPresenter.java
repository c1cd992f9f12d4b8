/*
 * Coordinates one RTC session. init builds a controller for the media channel, a desktop video
 * manager and share handler, and an event dispatcher that routes parsed platform events back into
 * this object. It also builds an emitter, plus an operator host and proxy that turn app-side
 * actions (audio, video, camera swap, volume, leaving) into controller calls. An incoming event
 * usually updates the controller first, then reaches the app listeners taken from ListenerManager,
 * then the inner listeners set by the owner. Apply status and auto-up live in the
 * RtcInfoRepository singleton. init must run before connectRtc or addUpUserEntity, because both
 * use controller without a null check.
 */
package com.zalrerex.sdk.rtc;

import android.content.Context;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.ListenerManager;
import com.zalrerex.sdk.module.VideoModeType;
import com.zalrerex.sdk.presenter.live.LiveCmdDispatcher;
import com.zalrerex.sdk.rtc.desktop.DesktopShareHandler;
import com.zalrerex.sdk.rtc.desktop.DesktopVideoManager;
import com.zalrerex.sdk.rtc.consts.ApplyStatus;
import com.zalrerex.sdk.rtc.consts.RtcConfig;
import com.zalrerex.sdk.rtc.entity.RtcInfo;
import com.zalrerex.sdk.rtc.entity.RtcInfoRepository;
import com.zalrerex.sdk.rtc.entity.RtcInviteEntity;
import com.zalrerex.sdk.rtc.entity.RtcRespondInviteEntity;
import com.zalrerex.sdk.rtc.entity.RtcUserEntity;
import com.zalrerex.sdk.rtc.entity.UserCameraInfo;
import com.zalrerex.sdk.rtc.impl.RtcEmitter;
import com.zalrerex.sdk.rtc.interfaces.OnRtcMediaStatusListener;
import com.zalrerex.sdk.rtc.interfaces.OnRtcMemberListener;
import com.zalrerex.sdk.rtc.interfaces.OnRtcStatusListener;
import com.zalrerex.whiteboard.util.DrawableIDGenerateTool;

import java.util.List;

public class RtcPresenter implements RtcController.JoinListener, DesktopVideoManager.DesktopCallback, RtcController2.RtcControllerListener, OnRtcStatusListener, RtcEventDispatcher.DrawPowerListener, RtcEventDispatcher.InviteListener, RtcEventDispatcher.LifecycleListener, RtcEventDispatcher.MediaListener {

    /**
     * May be set before or after init. In both orders, whichever call runs second passes
     * desktopDispatcher to it.
     */
    private LiveCmdDispatcher liveCmdDispatcher;
    private RtcController controller;
    private DesktopVideoManager desktopPresenter;
    private DesktopShareHandler desktopDispatcher;
    private RtcController2 operatorHost;
    private RtcOperatorProxy operatorProxy;
    /**
     * Created once and reused by later init calls. reset sets it to null so the next init builds a
     * new one.
     */
    private RtcEventDispatcher platformParser;
    private RtcEmitter emitter;
    private RtcController.JoinListener joinAndFirstFrameListener;
    private DesktopVideoManager.DesktopCallback desktopModeChangeListener;
    private OnRtcMediaStatusListener mediaStatusListener;
    private OnRtcMemberListener memberListener;
    private OnRtcStatusListener statusListener;
    /**
     * Set by the owning manager. It is called after the controller and the app member listener
     * have handled the event.
     */
    private RtcEventDispatcher.UserListener innerRtcListener;
    private RtcEventDispatcher.DrawPowerListener innerDrawPowerListener;
    private UserCameraInfo cameraInfo;

    public void init(Context context,String mtId, UserCameraInfo userCameraInfo, boolean autoUp){
        init(context,mtId,userCameraInfo,autoUp,false);
    }


    /**
     * The overload without a Bluetooth flag passes false. A null userCameraInfo throws on the
     * first getter.
     */
    public void init(Context context,String mtId, UserCameraInfo userCameraInfo, boolean autoUp,boolean isSupportRemoteBluetooth){
        cameraInfo = userCameraInfo;

        // The parsed apply status goes to the shared repository. onClose and onUp read it later to
        // decide whether the current user was approved (ALLOW).
        setUserApplyStatus(ApplyStatus.parse(userCameraInfo.getUserApplyStatus()));

        RtcInfoRepository.getInstance().setAutoUp(userCameraInfo.getAutoUp());

        // Listeners registered under keys 4114 and 4100, either of which may be null. Every use
        // checks for null first.
        memberListener = (OnRtcMemberListener) ListenerManager.getInstance().getListener(4114);
        mediaStatusListener = (OnRtcMediaStatusListener) ListenerManager.getInstance().getListener(4100);


        controller = new RtcController(context, mtId, userCameraInfo.getVideoProfile());
        controller.setIsSupportRemoteBluetooth(isSupportRemoteBluetooth);
        controller.addZhuboEntity(userCameraInfo.getZhuboEntity());
        controller.addUpUserMap(userCameraInfo.getUpUserEntityHashMap());
        controller.setIsMix(autoUp);
        controller.setOnRtcJoinAndFirstFrameListener(this);
        controller.setOnRtcStatusListener(this);
        // The manager and the controller refer to each other: the manager gets the controller
        // here, and the controller gets the manager through setDesktopPresenter.
        desktopPresenter = new DesktopVideoManager(null, controller);
        desktopPresenter.setListener(this);
        controller.setDesktopPresenter(desktopPresenter);

        desktopDispatcher = new DesktopShareHandler(desktopPresenter,true);
        // Covers the case where setLiveCmdDispatcher ran before init, when no share handler
        // existed yet.
        if(liveCmdDispatcher != null) liveCmdDispatcher.setRtcDesktopDispatcher(desktopDispatcher);

        if(platformParser == null){
            platformParser = new RtcEventDispatcher();
        }
        platformParser.setMediaListener(this);
        platformParser.setDrawPowerListener(this);
        platformParser.setUserListener(this);
        platformParser.setLifecycleListener(this);

        if(emitter == null){
            emitter = new RtcEmitter();
        }
        emitter.setPlatformParser(platformParser);

        // operatorProxy is only rebuilt together with operatorHost, so after reset the next init
        // replaces both.
        if(operatorHost == null){
            operatorHost = new RtcController2();
            operatorProxy = new RtcOperatorProxy(operatorHost);
            operatorHost.setListener(this);
        }

        // Installs a process-wide drawable ID generator; each init replaces the previous one.
        DrawableIDGenerateTool.setIDGenerator(new DrawableIDGenerator());
    }

    /**
     * Replays the initial state. Status START or UP calls onOpen; STOP calls onClose, which takes
     * the user down if already approved. A non-zero draw power is sent for the current user with
     * isPlay true, and an invite for this user is replayed. Example: status UP, draw power 2,
     * invites for xids 7 and the current user: onOpen, then receiveDrawPower(current, 2, true),
     * then onInvite(true, the second entry).
     */
    public void handlerInitStatus(){
        if(cameraInfo == null) return;

        String status = cameraInfo.getStatus();
        if(!TextUtils.isEmpty(status) && (RtcConfig.RTC_STATUS_START.equals(status) || RtcConfig.RTC_STATUS_UP.equals(status))){

            onOpen();

        } else if(RtcConfig.RTC_STATUS_STOP.equals(status)){
            onClose();
        }

        if(cameraInfo.getDrawPower() != 0) {
            receiveDrawPower(Integer.parseInt(MtConfig.xid), cameraInfo.getDrawPower(), true);
        }

        List<RtcInviteEntity> inviteList = cameraInfo == null ? null : cameraInfo.getInviteList();
        if(inviteList == null || inviteList.isEmpty()) return;
        for(RtcInviteEntity entity : inviteList){
            // xids are compared as strings; the break means only the first matching invite is
            // replayed.
            if(TextUtils.equals(MtConfig.xid, entity.getXid())){
                onInvite(true, entity);
                break;
            }
        }
    }

    public void setOnInnerRtcListener(RtcEventDispatcher.UserListener listener){
        innerRtcListener = listener;
    }

    public void setOnRtcJoinAndFirstFrameListener(RtcController.JoinListener listener){
        this.joinAndFirstFrameListener = listener;
    }

    public void setOnInnerDrawPowerListener(RtcEventDispatcher.DrawPowerListener listener){
        innerDrawPowerListener = listener;
    }

    public void setOnDesktopModeChangeListener(DesktopVideoManager.DesktopCallback listener){
        this.desktopModeChangeListener = listener;
    }


    public void setOnRtcStatusListener(OnRtcStatusListener listener){
        statusListener = listener;
    }

    public void setLiveCmdDispatcher(LiveCmdDispatcher liveCmdDispatcher){
        this.liveCmdDispatcher = liveCmdDispatcher;

        if(liveCmdDispatcher != null && desktopDispatcher != null){
            liveCmdDispatcher.setRtcDesktopDispatcher(desktopDispatcher);
        }
    }



    public void connectRtc(RtcUserEntity ue){
        controller.connectRtc(ue);
    }


    public void setUserApplyStatus(int status){
        RtcInfoRepository.getInstance().setUserApplyStatus(status);
    }

    public RtcInfo getRtcInfo(){
        return RtcInfoRepository.getInstance().getRtcInfo();
    }

    public void setDesktopVideoContainer(ViewGroup desktopVideoContainer) {
        if(desktopPresenter != null){
            desktopPresenter.setContainer(desktopVideoContainer);
        }
    }

    /**
     * Returns null before init or after reset.
     */
    public RtcUserEntity updateDrawPower(int xid,int drawPower){
        if(controller != null){
            return controller.updateDrawPower(xid,drawPower);
        }
        return null;
    }

    public void addUpUserEntity(RtcUserEntity ue,boolean notify){
        controller.addUpUserEntity(ue);

        // The member listener gets a null surface here, because no view is created for a user
        // added this way.
        if(notify && memberListener != null){
            memberListener.onUp(ue,null);
        }
    }

    public void clearRtcUpUserCache(){
        if(controller != null){
            controller.clearRtcUpUserCache();
        }
    }

    public RtcOperatorProxy getRtcOperatorProxy(){
        return operatorProxy;
    }




    /**
     * Removes the current user's entity. Without mix mode the controller switches to audience and
     * stays in the channel. In mix mode it disconnects and tells the inner listener, which
     * restores camera or desktop playback. Returns the removed entity, or null if none.
     */
    private RtcUserEntity takeDownUser() {

        if(controller == null) return null;

        int xid = Integer.parseInt(MtConfig.xid);
        RtcUserEntity upUserEntity = controller.removeUpUserEntity(xid);

        if(!controller.getIsMix()) {
            controller.switchAudience();
        } else {

            controller.disconnectRtc();

            if(innerRtcListener != null && upUserEntity != null) innerRtcListener.onDown(upUserEntity.isMe(),upUserEntity);
        }

        return upUserEntity;
    }



    @Override
    public void onOpen() {
        if(statusListener != null) statusListener.onOpen();
    }

    @Override
    public void onClose() {

        // An approved user is taken down before the close is reported. The apply status is then
        // reset to NO_APPLY, so the check does not fire twice.
        if(RtcInfoRepository.getInstance().getUserApplyStatus() == ApplyStatus.ALLOW){
            takeDownUser();
        }

        // Without mix mode, the up-user list is emptied on close. In mix mode it is kept.
        if(!controller.getIsMix()) controller.rtcUpUserListClear();

        setUserApplyStatus(ApplyStatus.NO_APPLY);

        if(statusListener != null) statusListener.onClose();
    }

    @Override
    public void onConnectionInterrupted() {
        if(statusListener != null) statusListener.onConnectionInterrupted();
    }

    @Override
    public void onReConnectSuccess() {
        if(statusListener != null) statusListener.onReConnectSuccess();
    }

    @Override
    public void onJoinChannelSuccess(){
        if(joinAndFirstFrameListener != null) joinAndFirstFrameListener.onJoinChannelSuccess();

        //加入频道后
        if(desktopDispatcher != null) {
            desktopDispatcher.cancelIgnoreFirst(false);
            desktopDispatcher.reset();
        }
    }

    @Override
    public void onDesktopSuccess(){
        // Schedules an immediate (0 ms delay) switch back to RTC mode before telling the join
        // listener.
        desktopPresenter.scheduleModeSwitch(VideoModeType.RTC_MODE, 0L);

        if(joinAndFirstFrameListener != null) joinAndFirstFrameListener.onDesktopSuccess();
    }

    /**
     * This and the following operator-host callbacks do nothing, or return null, once reset has
     * cleared the controller.
     */
    @Override
    public RtcUserEntity onSwitchAudio(boolean status) {

        if(controller == null) return null;

        return controller.switchAudio(status);
    }

    @Override
    public RtcUserEntity onSwitchVideo(boolean status) {

        if(controller == null) return null;

        return controller.switchVideo(status);
    }

    @Override
    public void onSwapVideo() {
        if(controller == null) return;
        controller.switchCamera();
    }

    @Override
    public RtcUserEntity onDown() {
        return takeDownUser();
    }

    @Override
    public void adjustPlaybackSignalVolume(int volume) {
        if(controller == null) return;
        controller.adjustPlaybackSignalVolume(volume);
    }



    @Override
    public void onKicked(boolean isMe, RtcUserEntity userEntity) {

        if(controller == null) return;

        // The controller is updated before either listener hears of the kick.
        controller.kicked(isMe,userEntity);

        if(memberListener != null) memberListener.onKick(userEntity);

        if(innerRtcListener != null) innerRtcListener.onKicked(isMe, userEntity);
    }

    @Override
    public void onUp(boolean isMe, RtcUserEntity userEntity) {

        SurfaceView surfaceView;
        
        if(controller == null) return;
        
        // Without mix mode, controller.up builds the view, and the member listener hears of the
        // user only if a surface comes back.
        if(!controller.getIsMix()) {

            surfaceView = controller.up(isMe, userEntity);

            if(surfaceView != null && memberListener != null) memberListener.onUp(userEntity,surfaceView);

        } else {

            // In mix mode the current user is recorded and connected here, and the owner's onUp
            // switches playback. Another user gets a view only while the current user is approved.
            // Otherwise the user is only recorded and announced with a null surface.
            if(isMe){

                controller.addUpUserEntity(userEntity);
                controller.connectRtc(userEntity);

            }else if(RtcInfoRepository.getInstance().getUserApplyStatus() == ApplyStatus.ALLOW) {

                surfaceView = controller.up(isMe, userEntity);

                if(surfaceView != null && memberListener != null) memberListener.onUp(userEntity,surfaceView);

            }else {

                controller.addUpUserEntity(userEntity);

                if(memberListener != null) memberListener.onUp(userEntity,null);
            }
        }

        // Runs for every branch, whenever the controller exists.
        if(innerRtcListener != null) innerRtcListener.onUp(isMe, userEntity);
    }

    @Override
    public void onDown(boolean isMe, RtcUserEntity userEntity) {
        if(controller == null) return;
        controller.down(isMe, userEntity);
        if(memberListener != null) memberListener.onDown(userEntity);

        if(innerRtcListener != null) innerRtcListener.onDown(isMe, userEntity);
    }

    @Override
    public void onInvite(boolean isMe, RtcInviteEntity inviteEntity) {
        // Only the current user's own invites in status "await" reach the member listener.
        if(memberListener == null) return;

        if(isMe && inviteEntity != null){
            if(TextUtils.equals("await", inviteEntity.getInviteStatus())) {
                memberListener.onInvite();
            }
        }
    }

    @Override
    public void onRespondInvite(boolean isMe, RtcRespondInviteEntity respondEntity) {
    }

    @Override
    public void onOpenVideo(int xid, boolean isMe, int status) {
        if(controller == null) return;
        // The controller returns null when it has nothing to report. In that case, and in the
        // three methods below, the media listener is not told.
        RtcUserEntity userEntity = controller.openVideo(xid,isMe,status);
        if(userEntity == null) return;

        if(mediaStatusListener != null) mediaStatusListener.onVideoOpen(userEntity);

    }

    @Override
    public void onCloseVideo(int xid, boolean isMe, int status) {
        if(controller == null) return;
        RtcUserEntity userEntity = controller.closeVideo(xid, isMe,status);
        if(userEntity == null) return;

        if(mediaStatusListener != null) mediaStatusListener.onVideoClose(userEntity);

    }

    @Override
    public void onOpenAudio(int xid, boolean isMe, int status) {
        if(controller == null) return;
        RtcUserEntity userEntity = controller.openAudio(xid,isMe,status);
        if(userEntity == null) return;

        if(mediaStatusListener != null) mediaStatusListener.onAudioOpen(userEntity);

    }

    @Override
    public void onCloseAudio(int xid, boolean isMe, int status) {
        if(controller == null) return;
        RtcUserEntity userEntity = controller.closeAudio(xid,isMe,status);
        if(userEntity == null) return;

        if(mediaStatusListener != null) mediaStatusListener.onAudioClose(userEntity);
    }

    @Override
    public void receiveDrawPower(int xid, int drawPower, boolean isPlay) {
        if(innerDrawPowerListener != null) innerDrawPowerListener.receiveDrawPower(xid,drawPower,isPlay);
    }


    //--------------  DesktopVideoManager.DesktopCallback start ----------------///
    @Override
    public void startRtcDesktop(){

        if(desktopModeChangeListener != null) desktopModeChangeListener.startRtcDesktop();
    }

    @Override
    public void stopRtcDesktop(){

        // The desktop is stopped only if it was started. The owner is then told, and it switches
        // the mode back to RTC.
        if(desktopPresenter.isStartedRtcDesktop()) desktopPresenter.stopRtcDesktop();

        if(desktopModeChangeListener != null) desktopModeChangeListener.stopRtcDesktop();

    }

    @Override
    public void videoModeSwitchSuccess(){
        if(desktopModeChangeListener != null) desktopModeChangeListener.videoModeSwitchSuccess();
    }
    //--------------  DesktopVideoManager.DesktopCallback end ----------------///

    public void disConnectRtc(){
        if(controller != null) controller.disconnectRtc();
    }

    /**
     * Keeps the controller and components for reuse. It empties the shared repository and up-user
     * cache, and removes the desktop view. liveStop calls it after disconnecting.
     */
    public void clear(){

        RtcInfoRepository.getInstance().release();

        clearRtcUpUserCache();

        if(desktopPresenter != null) desktopPresenter.removeDesktopView();
        if(desktopDispatcher != null) desktopDispatcher.reset();
    }

    /**
     * After reset the controller is null, so init must run again before connectRtc or
     * addUpUserEntity.
     */
    public void reset(){

        clear();

        cameraInfo = null;

        if(controller != null) {
            controller.release();
            controller = null;
        }

        if(emitter != null){
            emitter.destroy();
            emitter = null;
        }
        
        if(operatorHost != null){
            operatorHost.clearListener();
            operatorHost = null;
        }
        if(platformParser != null){
            platformParser.clearListeners();
            platformParser = null;
        }

        if(desktopPresenter != null){
            desktopPresenter.release();
            desktopPresenter = null;
        }
    }

    //资源回收
    public void release(){

        reset();

        // release also drops every listener, so events arriving later reach no one outside this
        // object.
        mediaStatusListener = null;
        memberListener = null;
        statusListener = null;

        //内层清除
        innerRtcListener = null;
        innerDrawPowerListener = null;
        joinAndFirstFrameListener = null;
        liveCmdDispatcher = null;
    }
}
