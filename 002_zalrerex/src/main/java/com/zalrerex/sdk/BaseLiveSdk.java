/*
 * Runs a room through three flags. onLoad sets started and asks the manager to init. The subclass
 * reports the result through handleInitSuccess or handleInitFail, which sets initialized.
 * handleLiveStart and handleLiveStop then switch playing together with the static
 * MtConfig.isLiving and ConfigFlags.classStarted. playing gates the emit methods and sendFlower.
 * Every call that needs liveManager checks it for null first, so it is dropped silently until a
 * subclass sets the field.
 */
package com.zalrerex.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.zalrerex.sdk.config.ConfigFlags;
import com.zalrerex.sdk.config.HtConfig;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.event.HtDispatchChatMessageListener;
import com.zalrerex.sdk.event.HtDispatchFlowerListener;
import com.zalrerex.sdk.event.HtDispatchNoticeListener;
import com.zalrerex.sdk.event.HtDispatchQuestionListener;
import com.zalrerex.sdk.event.HtDispatchRollAnnounceListener;
import com.zalrerex.sdk.event.HtDispatchRoomMemberNumListener;
import com.zalrerex.sdk.event.HtLotteryListener;
import com.zalrerex.sdk.event.HtMessageListener;
import com.zalrerex.sdk.event.HtVoteListener;
import com.zalrerex.sdk.event.LiveInListener;
import com.zalrerex.sdk.event.OnGetNetworkChoicesCallback;
import com.zalrerex.sdk.event.OnMemberForceoutListener;
import com.zalrerex.sdk.event.OnMemberKickListener;
import com.zalrerex.sdk.event.OnSetNetworkCallback;
import com.zalrerex.sdk.event.OnSocketConnectListener;
import com.zalrerex.sdk.event.VideoConnectListener;
import com.zalrerex.sdk.frame.NetItem;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.model.ScoreModel;
import com.zalrerex.sdk.module.ModuleConfig;
import com.zalrerex.sdk.module.ModuleConfigHelper;
import com.zalrerex.sdk.module.RoomInfo;
import com.zalrerex.sdk.module.VoteDetailEntity;
import com.zalrerex.sdk.presenter.BaseLiveManager;
import com.zalrerex.sdk.presenter.LivePresenter;
import com.zalrerex.sdk.presenter.WhiteboardPresenterImpl;
import com.zalrerex.sdk.widget.PptContainerWidget;
import com.zalrerex.sdk.widget.VideoContainerWidget;
import com.zalrerex.whiteboard.presenter.draw.IWhiteBoardOperator;

import io.socket.emitter.Emitter;

import java.util.Map;

import org.json.JSONObject;

/**
 * 直播sdk基类：持有直播管理类，处理加载、上下课、初始化结果、被踢和挤下线，把LivePresenter的调用转给直播管理类
 */
public abstract class BaseLiveSdk<T extends BaseLiveManager> extends BasePresenter implements LivePresenter,
        WhiteboardPresenterImpl.PageCommandCallback, OnMemberKickListener, OnMemberForceoutListener {
    /**
     * Not assigned in this class. While it is null, each forwarding method does nothing, and the
     * getters return null or "wait".
     */
    protected T liveManager;
    /**
     * The application context, so keeping it here does not hold an activity in memory; a null
     * context gives null rather than throwing.
     */
    protected Context appContext;
    protected VideoContainerWidget videoContainerWidget;
    /** 主容器上的直播等待页、结束页 */
    protected PptContainerWidget pptContainerWidget;
    /**
     * initViews points both at the main container; setDesktopVideoContainer can later move
     * desktopContainer to a view of its own.
     */
    protected ViewGroup pptContainer, desktopContainer;
    /** 已开始加载房间，onPause拆除房间后为false */
    protected boolean started = false;
    /** 直播初始化成功 */
    protected boolean initialized = false;
    /** 正在上课 */
    protected boolean playing = false;
    protected LiveInListener liveListener;
    private ScoreModel scoreModel;

    protected void init(Context context, String id) {
        super.init(context, id);
        appContext = context == null ? null : context.getApplicationContext();
    }

    @Override
    protected void setVideoType() {
        // Static, so it sets the play type for the whole process, not just this object.
        MtConfig.playType = HtConfig.TYPE_LIVE;
    }

    @Override
    protected void onLoad() {
        // started is set before initLive, so an onResume that comes during loading does not start
        // a second load.
        started = true;
        if (liveManager != null) liveManager.initLive(token);
    }

    /**
     * @param first  主容器(白板、桌面共享、状态页)
     * @param second 摄像头视频容器
     */
    protected void setupViews(ViewGroup first, ViewGroup second) {
        // The inherited initView runs first, then initViews, which subclasses can override to
        // record more containers.
        initView(first, second);
        initViews(first, second);
    }

    protected void initViews(ViewGroup first, ViewGroup second) {
        pptContainer = first;
        desktopContainer = first;
        // setLiveWaitView and setLiveOverView do nothing until this widget exists.
        pptContainerWidget = new PptContainerWidget(context, first);
    }

    @Override
    public void setDesktopVideoContainer(ViewGroup container) {
        desktopContainer = container;
        super.setDesktopVideoContainer(container);
    }

    /** 首次进入或onPause拆除房间后重新加载 */
    @Override
    public void onResume() {
        super.onResume();
        // Example: on the first resume with a token, started is false, so load() runs; on a second
        // resume with no pause between, started is true and this returns.
        if (TextUtils.isEmpty(token) || started) return;
        load();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing both flags makes the next onResume load the room again and treat initialization
        // as pending.
        started = false;
        initialized = false;
    }

    @Override
    public void reload() {
        // Manager and whiteboard are reset and the flags cleared before super.reload runs, so a
        // new init and a new start are needed to play again.
        if (liveManager != null) liveManager.reset();
        if (mWhiteboardPresenter != null) mWhiteboardPresenter.clear();
        initialized = false;
        playing = false;
        super.reload();
    }

    @Override
    public void release() {
        // The manager is released before the parent's release. classStarted is static, so it is
        // reset here or it would outlive this object.
        if (liveManager != null) liveManager.release();
        super.release();
        if (pptContainerWidget != null) pptContainerWidget.release();
        liveListener = null;
        started = initialized = playing = false;
        ConfigFlags.classStarted = false;
    }

    protected void handleInitSuccess() {
        ZalreRexLogger.i("直播初始化成功");
        initialized = true;
        if (loadingTip != null) loadingTip.onLoadSuccess();
        // With no manager the status is "wait". Any status other than "start" clears playing,
        // while "start" leaves playing as it is; for example "stop" makes playing false and shows
        // the stop state.
        String status = getInitLiveStatus();
        if (!"start".equals(status)) playing = false;
        if (pptContainerWidget != null) pptContainerWidget.showLiveStatus(status);
        if (liveListener != null) liveListener.onLaunch();
    }

    protected void handleInitFail(String err) {
        ZalreRexLogger.e("直播初始化失败:" + err);
        if (loadingTip != null) loadingTip.onLoadFail();
        // started stays true, so a plain onResume does not retry; only onPause followed by
        // onResume starts a new load.
        if (liveListener != null) liveListener.onInitFail(err);
    }

    protected void handleLiveStart(JSONObject jsonObject) {
        ZalreRexLogger.i("开始直播");
        // The instance flag gates emit and sendFlower, while the two static flags are read across
        // the process.
        playing = true;
        MtConfig.isLiving = true;
        ConfigFlags.classStarted = true;
        if (pptContainerWidget != null) pptContainerWidget.showLiveStatus("start");
        if (liveListener != null) liveListener.onLiveStart();
    }

    protected void handleLiveStop() {
        ZalreRexLogger.i("停止直播");
        playing = false;
        MtConfig.isLiving = false;
        ConfigFlags.classStarted = false;
        // The whiteboard is cleared at stop, so one class's drawings do not carry into the next
        // start.
        if (mWhiteboardPresenter != null) mWhiteboardPresenter.clear();
        if (pptContainerWidget != null) pptContainerWidget.showLiveStatus("stop");
        if (liveListener != null) liveListener.onLiveStop();
    }

    protected void stopLive() {
        handleLiveStop();
    }

    /** 被踢出：释放直播管理类(断开socket)后通知 */
    @Override
    public void onMemberKick() {
        ZalreRexLogger.i("被踢出课程");
        if (liveManager != null) liveManager.release();
        if (liveListener != null) liveListener.memberKick();
    }

    @Override
    public void OnMemberForceout() {
        ZalreRexLogger.i("强制退出");
        // As with a kick, the manager goes first and the listener second; started and playing keep
        // their values until release or reload.
        if (liveManager != null) liveManager.release();
        if (liveListener != null) liveListener.memberForceout();
    }

    @Override
    public void getPageCommand(int pid) {
        // The whiteboard's page request is passed to the manager and is dropped while there is
        // none.
        if (liveManager != null) liveManager.getPageCommand(pid);
    }

    public IWhiteBoardOperator getWhiteboardOperator() {
        return mWhiteboardPresenter;
    }

    public void setWhiteboardViewVisible(int visible) {
        if (mWhiteboardPresenter != null) mWhiteboardPresenter.setWhiteboardViewVisible(visible);
    }

    /** 没有CDN线路可选(RTC直播) */
    @Override
    public void getNetworkList(OnGetNetworkChoicesCallback callback) {
        // This call and setNetwork fail every time with the same message and never offer choices.
        if (callback != null) callback.onGetChoicesError("当前无法进行网络选择!");
    }

    @Override
    public void setNetwork(int code, NetItem netItem, OnSetNetworkCallback callback) {
        if (callback != null) callback.onSwitchError("当前无法进行网络选择!");
    }

    @Override
    public RoomInfo getRoomInfo() {
        return liveManager == null ? null : liveManager.getRoomInfo();
    }

    @Override
    public ModuleConfig getModuleConfig() {
        return liveManager == null ? null : liveManager.getModuleConfig();
    }

    @Override
    public ModuleConfigHelper getModuleConfigHelper() {
        return liveManager == null ? null : liveManager.getModuleConfigHelper();
    }

    @Override
    public boolean isLiving() {
        // Reports the instance flag, not MtConfig.isLiving. reload clears playing but leaves the
        // static flag, so the two can differ.
        return playing;
    }

    @Override
    public String getInitLiveStatus() {
        return liveManager == null ? "wait" : liveManager.getInitLiveStatus();
    }

    /** 空消息不发送；未上课时回调失败 */
    @Override
    public void emit(String action, String data, Callback callback) {
        // Empty or null text returns without calling the callback, unlike the not-in-class case
        // below.
        if (TextUtils.isEmpty(data)) return;
        if (!playing) {
            if (callback != null) callback.failed("还没上课哦!");
            return;
        }
        // If playing is true but there is no manager, the callback is never called.
        if (liveManager != null) liveManager.emit(action, data, callback);
    }

    @Override
    public void emit(String action, JSONObject data, Callback callback) {
        // Unlike the text variant, there is no empty check: a null or empty JSON object is passed
        // on while in class.
        if (!playing) {
            if (callback != null) callback.failed("还没上课哦!");
            return;
        }
        if (liveManager != null) liveManager.emit(action, data, callback);
    }

    @Override
    public void on(String event, HtMessageListener listener) {
        // Listeners registered while liveManager is null are dropped, not queued; the off methods
        // and listener setters below behave the same way.
        if (liveManager != null) liveManager.on(event, listener);
    }

    @Override
    public void on(String event, Emitter.Listener listener) {
        if (liveManager != null) liveManager.on(event, listener);
    }

    @Override
    public void off(String event) {
        if (liveManager != null) liveManager.off(event);
    }

    @Override
    public void off(String event, Emitter.Listener listener) {
        if (liveManager != null) liveManager.off(event, listener);
    }

    @Override
    public void off() {
        if (liveManager != null) liveManager.off();
    }

    @Override
    public void addSocketConnectionListener(OnSocketConnectListener listener) {
        if (liveManager != null) liveManager.addSocketConnectionListener(listener);
    }

    @Override
    public void removeSocketConnectionListener(OnSocketConnectListener listener) {
        if (liveManager != null) liveManager.removeSocketConnectionListener(listener);
    }

    @Override
    public void sendVote(String voteId, String item, Callback callback) {
        // Voting and vote details are not gated on playing, unlike sendFlower and emit.
        if (liveManager != null) liveManager.vote(voteId, item, callback);
    }

    @Override
    public void getVoteDetail(String voteId, Callback<VoteDetailEntity> callback) {
        if (liveManager != null) liveManager.getVoteDetail(voteId, callback);
    }

    /** 上课时才送花 */
    @Override
    public void sendFlower() {
        // Outside class or without a manager the flower is dropped, and there is no callback to
        // tell the caller.
        if (playing && liveManager != null) liveManager.sendFlower();
    }

    @Override
    public void sendScore(int scoreType, int score, int answerCount, String otherData, Callback callback) {
        // The inherited token goes with each score.
        if (scoreDisabled(callback)) return;
        scoreModel().sendScore(token, scoreType, score, answerCount, otherData, callback);
    }

    @Override
    public void sendScore(Map<String, Object> params, Callback callback) {
        if (scoreDisabled(callback)) return;
        scoreModel().sendScore(token, params, callback);
    }

    /** 模块配置关闭了评分时回调失败 */
    private boolean scoreDisabled(Callback callback) {
        ModuleConfigHelper helper = getModuleConfigHelper();
        // A null helper, as when there is no manager, counts as enabled, so the score is sent
        // without a module check.
        if (helper != null && !helper.getModuleEnable(ModuleConfigHelper.KEY_MOD_SCORE_VISIBLE)) {
            if (callback != null) callback.failed("评分功能未开启");
            return true;
        }
        return false;
    }

    private ScoreModel scoreModel() {
        // Created on first use and reused by both sendScore variants.
        if (scoreModel == null) scoreModel = new ScoreModel();
        return scoreModel;
    }

    @Override
    public void setLiveListener(LiveInListener listener) {
        // Read at each lifecycle event; release sets it back to null.
        this.liveListener = listener;
    }

    @Override
    public void setHtDispatchChatMessageListener(HtDispatchChatMessageListener listener) {
        if (liveManager != null) liveManager.setOnDispatchChatListener(listener);
    }

    @Override
    public void setHtDispatchQuestionListener(HtDispatchQuestionListener listener) {
        if (liveManager != null) liveManager.setOnDispatchQuestionListener(listener);
    }

    @Override
    public void setHtDispatchFlowerListener(HtDispatchFlowerListener listener) {
        if (liveManager != null) liveManager.setOnDispatchFlowerListener(listener);
    }

    @Override
    public void setHtDispatchNoticeListener(HtDispatchNoticeListener listener) {
        if (liveManager != null) liveManager.setHtDispatchNoticeListener(listener);
    }

    @Override
    public void setHtDispatchRollAnnounceListener(HtDispatchRollAnnounceListener listener) {
        if (liveManager != null) liveManager.setOnDispatchAnnounceListener(listener);
    }

    @Override
    public void setHtDispatchRoomMemberNumListener(HtDispatchRoomMemberNumListener listener) {
        if (liveManager != null) liveManager.setHtDispatchRoomMemberNumListener(listener);
    }

    @Override
    public void setHtLotteryListener(HtLotteryListener listener) {
        if (liveManager != null) liveManager.setOnDispatchLotteryListener(listener);
    }

    @Override
    public void setHtVoteListener(HtVoteListener listener) {
        if (liveManager != null) liveManager.setOnDispatchVoteListener(listener);
    }

    @Override
    public void setVideoConnectListener(VideoConnectListener listener) {
        // Goes to the inherited video presenter, not to liveManager, and is dropped while that
        // presenter is null.
        if (mVideoPresenter != null) mVideoPresenter.setVideoConnectListener(listener);
    }

    @Override
    public void setLiveWaitView(View view) {
        // A view passed before initViews has created the widget is dropped; setLiveOverView
        // behaves the same.
        if (pptContainerWidget != null) pptContainerWidget.setWaitView(view);
    }

    @Override
    public void setLiveOverView(View view) {
        if (pptContainerWidget != null) pptContainerWidget.setOverView(view);
    }
}
