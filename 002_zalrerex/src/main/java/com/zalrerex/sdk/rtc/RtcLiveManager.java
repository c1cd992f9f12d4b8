/*
 * Adds co-hosting ("mix" mode) to the live manager. When live data is handled in MIX mode, it
 * builds an RtcPresenter from the user camera info and connects it to the video, whiteboard and
 * command dispatchers. It then registers itself as the presenter's user, desktop and status
 * listener. liveStart either connects the current user to RTC, switching camera playback to RTC
 * mode, or registers the users already up. Later up, down and kicked events toggle the command
 * dispatcher between syncing and intercepting video commands and switch the recorded video mode.
 * Calls run in the order initModules, handleLiveData, liveStart; liveStop, reset and release undo
 * that work.
 */
package com.zalrerex.sdk.rtc;

import android.content.Context;
import android.text.TextUtils;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.ListenerManager;
import com.zalrerex.sdk.http.QualityStatistical;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.module.VideoModeType;
import com.zalrerex.sdk.presenter.IMultiMediaViewDispatcher;
import com.zalrerex.sdk.presenter.InterActionDispatcher;
import com.zalrerex.sdk.presenter.InterActionEmitter;
import com.zalrerex.sdk.presenter.VideoViewPresenterImpl;
import com.zalrerex.sdk.presenter.WhiteboardPresenterImpl;
import com.zalrerex.sdk.presenter.live.LiveManager;
import com.zalrerex.sdk.presenter.live.LiveVideoViewPresenterImpl;
import com.zalrerex.sdk.rtc.consts.ModeType;
import com.zalrerex.sdk.rtc.desktop.DesktopVideoManager;
import com.zalrerex.sdk.rtc.whiteboard.WhiteboardDrawPowerListener;
import com.zalrerex.sdk.rtc.entity.RtcInfo;
import com.zalrerex.sdk.rtc.entity.RtcUserEntity;
import com.zalrerex.sdk.rtc.entity.UserCameraInfo;
import com.zalrerex.sdk.rtc.interfaces.OnRtcStatusListener;
import com.zalrerex.sdk.rtc.interfaces.OnWhiteboardPowerListener;

import java.util.Map;

public final class RtcLiveManager extends LiveManager implements RtcController.JoinListener, DesktopVideoManager.DesktopCallback, OnRtcStatusListener, RtcEventDispatcher.UserListener {
    /**
     * The value -1 means no mode has been chosen yet. switchVideoMode sets this field, release
     * restores -1, and onDown reads it to choose between the desktop and the camera recovery path.
     */
    private int currentVideoMode = -1;
    private RtcPresenter rtcPresenter;
    private OnRtcStatusListener statusListener;
    private UserCameraInfo userCameraInfo; //连麦时需要的数据
    /**
     * Copied from liveInfo in handleLiveData. liveStart returns early unless it equals
     * ModeType.MIX.
     */
    private String modeType;
    private InterActionDispatcher interActionDispatcher;
    private InterActionEmitter interActionEmitter;

    public RtcLiveManager(Context context) {
        super(context);
    }

    @Override
    protected final void initModules() {
        super.initModules();
        // The dispatcher is created first because the emitter is built around it. Before this
        // runs, bindMultiMediaDispatcher drops its argument instead of storing it.
        interActionDispatcher = new InterActionDispatcher();
        interActionEmitter = new InterActionEmitter(interActionDispatcher);
    }

    public final void bindMultiMediaDispatcher(IMultiMediaViewDispatcher dispatcher){
        if(interActionDispatcher == null) return;
        interActionDispatcher.setMultiMediaDispatcher(dispatcher);
    }

    @Override
    protected final void handleLiveData() {

        super.handleLiveData();

        if(liveInfo != null) {
            // The chained assignment stores the mode both here and in the shared MtConfig. When
            // liveInfo is null, modeType keeps whatever value it had before.
            modeType = MtConfig.modeType = liveInfo.getModeType();
        }

        // Only MIX mode builds rtcPresenter. In other modes it stays null, so getRtcOperatorProxy
        // and getRtcInfo return null.
        if(TextUtils.equals(modeType,ModeType.MIX)) { // 连麦
            if (initData != null)  userCameraInfo = initData.getUserCameraInfo();

            if(liveCmdDispatcher != null) liveCmdDispatcher.setModeType(ModeType.MIX);

            // Without camera info no presenter is built. liveStart also returns early while
            // userCameraInfo is null.
            if(userCameraInfo == null) {
                ZalreRexLogger.e("UserCameraInfo is null");
                return;
            }

            if (interActionDispatcher != null)
                interActionDispatcher.dispatchInterActionList(initData.getInterActionList());

            rtcPresenter = new RtcPresenter();
            // autoUp is true here, and RtcPresenter.init passes it to controller.setIsMix. That
            // selects the mix branches of RtcPresenter.onUp, onClose and takeDownUser.
            rtcPresenter.init(context,liveToken,userCameraInfo,true);
            // videoPresenter must be a LiveVideoViewPresenterImpl, or the cast throws.
            rtcPresenter.setDesktopVideoContainer(((LiveVideoViewPresenterImpl)videoPresenter).getDesktopVideoContainer());
            // This is called after init, so setLiveCmdDispatcher can hand the desktop share
            // handler created in init to the command dispatcher straight away.
            rtcPresenter.setLiveCmdDispatcher(liveCmdDispatcher);
            rtcPresenter.setOnRtcJoinAndFirstFrameListener(this);

            // Fetches the listener registered under key 4112, which may be null. Every
            // OnRtcStatusListener callback below checks it before forwarding.
            statusListener =(OnRtcStatusListener) ListenerManager.getInstance().getListener(4112);

            OnWhiteboardPowerListener powerListener = (OnWhiteboardPowerListener) ListenerManager.getInstance().getListener(4101);
            // whiteboardDispatcher must be a WhiteboardPresenterImpl, or the cast throws.
            WhiteboardDrawPowerListener whiteboardDrawPowerListener = new WhiteboardDrawPowerListener(rtcPresenter,(WhiteboardPresenterImpl)whiteboardDispatcher,powerListener);
            rtcPresenter.setOnInnerDrawPowerListener(whiteboardDrawPowerListener);

            // RtcPresenter calls this inner listener last in onUp, onDown and onKicked, after it
            // has updated its controller and member listener.
            rtcPresenter.setOnInnerRtcListener(this);
            rtcPresenter.setOnDesktopModeChangeListener(this);
            rtcPresenter.setOnRtcStatusListener(this);

        }
    }


    @Override
    public final void liveStart() {

        super.liveStart();

        if(!TextUtils.equals(modeType,ModeType.MIX)) return;
        if(userCameraInfo == null) return;

        // When the current user is already up, command sync stops and video commands are
        // intercepted. This keeps command-driven camera playback from competing with the RTC view.
        // The user is then connected and camera playback stopped.
        if(userCameraInfo.isCurrentUserUp()) {
            if(liveCmdDispatcher != null) {
                liveCmdDispatcher.setIsCmdSync(false);
                liveCmdDispatcher.setIsInterceptVideoCmd(true);
            }

            switchVideoMode(VideoModeType.CAMERA_MODE,VideoModeType.RTC_MODE);

            // MtConfig.xid must be numeric; parseInt throws NumberFormatException otherwise.
            int xid = Integer.parseInt(MtConfig.xid);
            RtcUserEntity userEntity = userCameraInfo.getUpUserEntity(xid);
            if(rtcPresenter != null) rtcPresenter.connectRtc(userEntity);

            if(videoPresenter != null) videoPresenter.cameraVideoStop();

        }else if(userCameraInfo.getUpUserEntityHashMap() != null && !userCameraInfo.getUpUserEntityHashMap().isEmpty()){

            // Otherwise each user already up is added with notify set to true. RtcPresenter then
            // calls memberListener.onUp with a null surface for every non-null entity.
            for (Map.Entry entry : userCameraInfo.getUpUserEntityHashMap().entrySet()) {
                RtcUserEntity entity = (RtcUserEntity) entry.getValue();
                if(rtcPresenter != null && entity != null) rtcPresenter.addUpUserEntity(entity,true);
            }
        }

        // Runs after the entities are registered, so the initial open/close status, draw power and
        // pending invite are replayed against a filled controller.
        if(rtcPresenter != null) rtcPresenter.handlerInitStatus();
    }


    @Override
    public final void liveStop() {
        super.liveStop();
        // liveStop disconnects and clears caches but keeps the presenter. reset and release tear
        // it down further.
        if(userCameraInfo != null) userCameraInfo.clear();
        if(rtcPresenter != null) {
            rtcPresenter.disConnectRtc();
            rtcPresenter.clear();
        }
    }

    private void switchVideoMode(int previousMode, int curMode){
        // The mode is recorded before the instanceof check, so currentVideoMode is updated even
        // when videoPresenter cannot be told about the change.
        currentVideoMode = curMode;
        if(videoPresenter != null && videoPresenter instanceof VideoViewPresenterImpl) {
            ((VideoViewPresenterImpl) videoPresenter).videoModeChange(previousMode, curMode);
        }
    }

    public final RtcOperatorProxy getRtcOperatorProxy(){

        if(rtcPresenter != null){
            return rtcPresenter.getRtcOperatorProxy();
        }
        return null;
    }

    public final RtcInfo getRtcInfo(){
        if(rtcPresenter != null){
            return rtcPresenter.getRtcInfo();
        }
        return null;
    }

    @Override
    public final void reset() {

        super.reset();

        if(rtcPresenter != null) {
            rtcPresenter.reset();
        }

        // With userCameraInfo null, liveStart does nothing until handleLiveData fills it again.
        userCameraInfo = null;
    }


    @Override
    public final void release() {

        super.release();

        currentVideoMode = -1;

        chatPresenter.destroy();
        announcePresenter.destroy();
        questionPresenter.destroy();
        votePresenter.destroy();
        flowerPresenter.destroy();
        if(interActionEmitter != null) interActionEmitter.destroy();

        if(userCameraInfo != null) userCameraInfo.clear();

        if (rtcPresenter != null) rtcPresenter.release();

    }

    //--------------  DesktopVideoManager.DesktopCallback start ----------------///
    @Override
    public final void startRtcDesktop(){
        // Called through RtcPresenter when desktop sharing starts; stopRtcDesktop reverses the
        // switch.
        switchVideoMode(VideoModeType.RTC_MODE, VideoModeType.DESKTOP_MODE);
    }

    @Override
    public final void stopRtcDesktop(){
        switchVideoMode(VideoModeType.DESKTOP_MODE, VideoModeType.RTC_MODE);
    }

    @Override
    public final void videoModeSwitchSuccess(){
        // Only VideoViewPresenterImpl exposes videoChangeListener, so other presenter types
        // receive no mode-change notice.
        if(videoPresenter instanceof VideoViewPresenterImpl){
            VideoViewPresenterImpl presenter = (VideoViewPresenterImpl)videoPresenter;
            if(presenter.videoChangeListener != null) presenter.videoChangeListener.onVideoModeChanged();
        }
    }
    //--------------  DesktopVideoManager.DesktopCallback end ----------------///


    //--------------  RtcController.JoinListener start ----------------///
    @Override
    public final void onJoinChannelSuccess() {

        // Reports statistics with code 1, the same code onReConnectSuccess sends.
        QualityStatistical.getInstance().startSendStatistical("", 1);
        videoModeSwitchSuccess();
    }

    @Override
    public final void onDesktopSuccess() {

    }
    //--------------  RtcController.JoinListener end ----------------///


    //--------------  RtcEventDispatcher.UserListener start ----------------///
    @Override
    public final void onKicked(boolean isMe, RtcUserEntity userEntity) {

        // Only the current user's own kick changes local playback. Kicks of other users are
        // handled by RtcPresenter's member listener.
        if(!isMe) return;

        // This undoes onUp: command sync is turned back on, video commands are no longer
        // intercepted, and camera playback resumes from the last MtConfig.videoCmd.
        if(liveCmdDispatcher != null) {
            liveCmdDispatcher.setIsCmdSync(true);
            liveCmdDispatcher.setIsInterceptVideoCmd(false);
        }

        switchVideoMode(VideoModeType.RTC_MODE, VideoModeType.CAMERA_MODE);

        if(videoPresenter != null) {
            videoPresenter.cameraVideoStart(MtConfig.videoCmd);
            videoPresenter.openCamera();
        }

    }

    @Override
    public final void onUp(boolean isMe, RtcUserEntity userEntity) {

        if(!isMe) return;

        switchVideoMode(VideoModeType.CAMERA_MODE, VideoModeType.RTC_MODE);

        if(liveCmdDispatcher != null) {
            liveCmdDispatcher.setIsCmdSync(false);
            liveCmdDispatcher.setIsInterceptVideoCmd(true);
        }

        if(videoPresenter != null) videoPresenter.cameraVideoStop();
    }

    @Override
    public final void onDown(boolean isMe, RtcUserEntity userEntity) {

        if(!isMe) return;

        if(liveCmdDispatcher != null) {
            liveCmdDispatcher.setIsCmdSync(true);
            liveCmdDispatcher.setIsInterceptVideoCmd(false);
        }

        if(VideoModeType.DESKTOP_MODE == currentVideoMode){ //连麦者下麦后，如果正开启屏幕共享，则切换到接收数据模式

            // Desktop playback restarts from MtConfig.videoCmd, and the desktop mode is applied
            // both before and after that restart.
            switchVideoMode(VideoModeType.RTC_MODE, VideoModeType.DESKTOP_MODE);

            if(videoPresenter != null) videoPresenter.startShareDesktopVideo(MtConfig.videoCmd);

            switchVideoMode(VideoModeType.RTC_MODE, VideoModeType.DESKTOP_MODE);

        }else if(VideoModeType.RTC_MODE == currentVideoMode) {

            // Reached only in RTC_MODE. In CAMERA_MODE, or at -1, a down event changes only the
            // command dispatcher flags.
            switchVideoMode(VideoModeType.RTC_MODE, VideoModeType.CAMERA_MODE);

            if(videoPresenter != null) {
                videoPresenter.cameraVideoStart(MtConfig.videoCmd);
                videoPresenter.openCamera();
            }

            switchVideoMode(VideoModeType.RTC_MODE, VideoModeType.CAMERA_MODE);
        }
    }
    //--------------  RtcEventDispatcher.UserListener end ----------------///


    //------------  OnRtcStatusListener start -----------------///
    @Override
    public final void onOpen() {
        if(statusListener == null) return;
        statusListener.onOpen();
    }

    @Override
    public final void onClose() {
        if(statusListener == null) return;
        statusListener.onClose();
    }

    @Override
    public final void onConnectionInterrupted() {
        // Code 5 is sent before the listener check, so the statistic is reported even when no
        // status listener is registered.
        QualityStatistical.getInstance().startSendStatistical("", 5);
        if(statusListener == null) return;
        statusListener.onConnectionInterrupted();
    }

    @Override
    public final void onReConnectSuccess() {
        QualityStatistical.getInstance().startSendStatistical("", 1);
        if(statusListener == null) return;
        statusListener.onReConnectSuccess();
    }
    //------------  OnRtcStatusListener end -----------------///
}
