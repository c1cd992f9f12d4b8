/*
 * Drives live playback on top of BasicSdk. It turns the base class's lifecycle hooks and callbacks
 * into calls on the video and web-view presenters and into notifications to the app's
 * LiveInListener. A "getOperators" call from the web side fills and shows a network choice dialog,
 * and the item the user picks is sent back through setOperator. A "setOperator" call stores the
 * returned IPs, marks operatorsReceived and reloads the stream from the first one. onAudioStart
 * clears that mark, and onMediaStop resets the dialog's selected position while no list has
 * arrived.
 */
package com.zalrerex.sdk;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.zalrerex.sdk.config.HtConfig;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.event.HtLotteryListener;
import com.zalrerex.sdk.event.HtMessageListener;
import com.zalrerex.sdk.event.HtVoteListener;
import com.zalrerex.sdk.event.LiveInListener;
import com.zalrerex.sdk.event.VideoConnectListener;
import com.zalrerex.sdk.event.dispatchEvent.BasicDispatchListener;
import com.zalrerex.sdk.event.dispatchEvent.HtDispatchChatMessageListener;
import com.zalrerex.sdk.event.dispatchEvent.HtDispatchFlowerListener;
import com.zalrerex.sdk.event.dispatchEvent.HtDispatchMessageListener;
import com.zalrerex.sdk.event.dispatchEvent.HtDispatchNoticeListener;
import com.zalrerex.sdk.event.dispatchEvent.HtDispatchQuestionListener;
import com.zalrerex.sdk.event.dispatchEvent.HtDispatchRollAnnounceListener;
import com.zalrerex.sdk.event.dispatchEvent.HtDispatchRoomMemberNumListener;
import com.zalrerex.sdk.frame.NetItem;
import com.zalrerex.sdk.frame.NetworkChoiceFragment;
import com.zalrerex.sdk.http.QualityStatistical;
import com.zalrerex.sdk.module.RoomInfo;
import com.zalrerex.utils.checkNetUtil.CheckNetSpeed;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveInSdk extends BasicSdk implements LiveInApi{

    /**
     * Null until setHtSdkListener is called and again after release(); every callback checks it
     * first, so with no listener the events are dropped.
     */
    private LiveInListener listener = null;//外部调用监听

    private boolean released = false;

    /**
     * Gates onVideoStart and onVideoStop so each fires once per start/stop pair; repeated camera
     * starts without a stop in between notify only once.
     */
    private boolean videoStarted = false;//视频播放开始标记

    /**
     * Created on the first operator list. showNetworkChoiceDialog sets it to null when its
     * referent is gone, so the next getOperators call builds a fresh dialog.
     */
    private WeakReference<NetworkChoiceFragment> networkChoiceFragment;

    /**
     * Non-empty IP strings from the last "setOperator" call, replaced wholesale each time; only
     * the first entry is used to reload the stream.
     */
    private List<String> operatorIps = new ArrayList<>();

    /**
     * 是否接收到操作商ip列表
     */
    private boolean operatorsReceived = false;

    /**
     * All setup goes through init, which only delegates to BasicSdk.init.
     */
    public LiveInSdk(ViewGroup videoContainer, ViewGroup pptContainer, int type, String appKey) {
        init(videoContainer, pptContainer, type, appKey);
    }

    @Override
    public void init(ViewGroup videoContainer, ViewGroup pptContainer, int type, String appKey) {
        super.init(videoContainer, pptContainer, type, appKey);
    }

    @Override
    public void callLaunch() {
        if(listener != null) {
            listener.onLaunch();
        }
    }

    @Override
    public void callInitFail(String errorMsg) {
        if(listener != null) {
            listener.onInitFail(errorMsg);
        }
    }

    @Override
    protected final void onAudioStart(String streamUrl, String appid) {
        hideLoadingView();

        // A new audio start invalidates the previous operator list, so an onMediaStop before the
        // next list arrives resets the dialog selection to the first item.
        operatorsReceived = false;//重置操作商标记

        //开启或恢复音频
        isAudioPlaying = true;
        playVideoFile(streamUrl, appid);

        if(eventListener != null) {
            eventListener.audioStart(streamUrl, appid);
        }

        // 日志上报由 VideoViewPresenterImpl 在播放器状态变化时启动
    }

    @Override
    protected final void onCameraHide() {
        // Only toggles when the camera has started and the view is currently shown, so repeated
        // hide calls do nothing; onCameraShow mirrors this for the hidden state.
        if(isCameraStart && videoShowing) {
            hideVideoView();
        }
    }

    @Override
    protected final void onCameraShow() {
        if(isCameraStart && !videoShowing) {
            showVideoView();
        }
    }

    @Override
    public void callCameraStart(String streamUrl, String appid) {
        // In mode 2 the camera counts as started unless the network is lost, in which case only
        // videoVisibleRequested keeps it started. Mode 1 always marks it started, and any other
        // mode leaves isCameraStart unchanged.
        if(MtConfig.getInstance().mode == 2) {
            isCameraStart = !netLost || videoVisibleRequested;
        }else if(MtConfig.getInstance().mode == 1) {
            isCameraStart = true; //设置摄像头开启标记
        }
        //开启或恢复视频
        playVideoFile(streamUrl, appid);

        // videoStarted is set true only after this check, so the first start after a stop notifies
        // and later starts do not.
        if(!videoStarted && listener != null) {
            listener.onVideoStart(); //回调，视频开始播放
        }

        if(eventListener != null) {
            eventListener.cameraStart(streamUrl, appid);
        }

        //设置视频播放标记
        videoStarted = true;
    }

    @Override
    public void callVideoStop() {
        // Notifies only if a start was reported, then clears the flag so the next callCameraStart
        // reports again.
        if(videoStarted && listener != null) {
            listener.onVideoStop(); //回调，视频停止播放
        }

        videoStarted = false;
    }

    @Override
    final void onMediaStop() {
        // Position 0 is restored only while no operator list has been received since the last
        // audio start.
        if(!operatorsReceived) {
            NetworkChoiceFragment.selectItemPosition = 0;
        }
    }

    @Override
    public void setHtSdkListener(LiveInListener sdkListener) {
        listener = sdkListener;
        // If the dispatcher does not exist yet, the listener is only held here and is not passed
        // to it by this method.
        if(messageDispatcher != null) {
            messageDispatcher.setListener(listener);
        }
    }

    @Override
    final void onLoadError() {
        //加载出错，资源停止播放
        mMtEventListener.mediaStop();

        // The media is stopped for every mode, but the web view is cleared only in mode 1, before
        // the app hears onConnectNetFail.
        if(MtConfig.getInstance().mode == 1) {
            clearWebView();
        }

        if(listener != null) {
            listener.onConnectNetFail(); //回调，网络失败
        }
    }

    @Override
    final void onInitialize() {
        // HtConfig.getPlayType reads this value back.
        MtConfig.getInstance().playType = HtConfig.TYPE_LIVE;
    }

    @Override
    public void reload() {
        //资源停止播放
        mMtEventListener.mediaStop();

        // Stops current media first so that reloading the board does not leave the old stream
        // playing.
        loadMainBoard();
    }

    @Override
    final String getBoardUrl() {
        // Mode 1 uses the default board URL and any other mode the custom one, both built from
        // appKey.
        if(MtConfig.getInstance().mode == 1) {
            return MtConfig.getInstance().getDefaultMainBoardUrl(appKey);
        }else {
            return MtConfig.getInstance().getCustomMainBoardUrl(appKey);
        }
    }

    @Override
    public RoomInfo getRoomInfo() {
        // Returns null while no message dispatcher exists, so callers must handle a missing room.
        if(messageDispatcher == null) {
            return null;
        }

        return messageDispatcher.getRoomInfo();
    }

    @Override
    public void onResume() {
        super.onResume();

        loadMainBoard();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Marks the network as lost, so in mode 2 a later callCameraStart counts the camera as
        // started only if videoVisibleRequested is set.
        netLost = true;

        if(isShareDesktop) {
            stopDesktopShare();
        }

        //停止日志上报
        QualityStatistical.getInstance().stopSendStatistical();
    }

    @Override
    public void onStop() {
        // The web view is cleared before the base class handles the stop.
        webViewPresenter.webviewClear();

        super.onStop();
    }

    @Override
    public void release() {
        super.release();

        CheckNetSpeed.getInstance().release();

        // Dropping the listener stops any later callback from reaching the app after release.
        if(listener != null) listener = null;
        released = true;
    }

    @Override
    public void off(String evt) {
        // Unsubscribing is ignored outside mode 2, and on() applies the same guard; emit, sendVote
        // and getVote have no mode check.
        if (MtConfig.getInstance().mode != 2) {
            return;
        }
        webViewPresenter.off(evt);
    }

    @Override
    public void on(String evt, HtMessageListener listener) {
        if (MtConfig.getInstance().mode != 2) {
            return;
        }

        webViewPresenter.on(evt, listener);
    }

    @Override
    public void emit(String evt, String data, String id, Callback callback) {
        webViewPresenter.emit(evt, data, id, callback);
    }

    @Override
    public void emit(String evt, String data, Callback callback) {
        webViewPresenter.emit(evt, data, callback);
    }

    @Override
    public void emit(JSONObject msg, Callback callback) {
        webViewPresenter.emit(msg, callback);
    }

    @Override
    public void sendVote(String fid, String optionIds, Callback callback) {
        webViewPresenter.sendVote(fid, optionIds, callback);
    }

    @Override
    public void sendFlower() {
        // Flowers are sent only while MtConfig marks live playback as active; otherwise the call
        // does nothing.
        if (MtConfig.getInstance().isPlayLive) {
            webViewPresenter.sendFlower();
        }
    }

    @Override
    public void getVote(String fid, Callback callback) {
        webViewPresenter.getVote(fid, callback);
    }

    @Override
    public void setHtLotteryListener(HtLotteryListener htLotteryListener) {
        // The listener is not registered when cannotInteract() returns true. Every dispatcher setter
        // below uses the same guard.
        if(cannotInteract()) return;

        messageDispatcher.setLotteryListener(htLotteryListener);
    }

    @Override
    public void setHtVoteListener(HtVoteListener htVoteListener) {
        if(cannotInteract()) return;

        messageDispatcher.setVoteListener(htVoteListener);
    }

    @Override
    public void setHtDispatchMessageListener(HtDispatchMessageListener l) {
        if(cannotInteract()) return;

        // l must also be a BasicDispatchListener, or this cast throws ClassCastException.
        messageDispatcher.setDispatchMessageListener((BasicDispatchListener) l);
    }

    @Override
    public void setHtDispatchChatMessageListener(HtDispatchChatMessageListener l) {
        if(cannotInteract()) return;

        messageDispatcher.setDispatchChatMessageListener(l);
    }

    @Override
    public void setHtDispatchQuestionListener(HtDispatchQuestionListener l) {
        if(cannotInteract()) return;

        messageDispatcher.setDispatchQuestionListener(l);
    }

    @Override
    public void setHtDispatchFlowerListener(HtDispatchFlowerListener l) {
        if(cannotInteract()) return;

        messageDispatcher.setDispatchFlowerListener(l);
    }

    @Override
    public void setHtDispatchNoticeListener(HtDispatchNoticeListener l) {
        if(cannotInteract()) return;

        messageDispatcher.setDispatchNoticeListener(l);
    }

    @Override
    public void setHtDispatchRollAnnounceListener(HtDispatchRollAnnounceListener l) {
        if(cannotInteract()) return;

        messageDispatcher.setDispatchRollAnnounceListener(l);
    }

    @Override
    public void setHtDispatchRoomMemberNumListener(HtDispatchRoomMemberNumListener l) {
        if(cannotInteract()) return;

        messageDispatcher.setDispatchRoomMemberNumListener(l);
    }

    @Override
    protected final void handleCall(String name, JSONObject data) {
        // Routes web-side calls by name. Only "getOperators" and "setOperator" are handled, and
        // other names are ignored.
        switch (name) {
            case "getOperators"://获取IP运营商列表
                if(data == null) {
                    return;
                }

                /**
                 * {"data":["\u4e1a\u52a1\u5546ip"]}
                 */
                JSONArray operators = data.optJSONArray("data");
                // A payload without a "data" array leaves the dialog untouched.
                if(operators == null) {
                    break;
                }
                if(networkChoiceFragment == null) {
                    // The selection listener is attached once, when the dialog is created, and
                    // sends the chosen item's key to webViewPresenter.setOperator.
                    networkChoiceFragment = new WeakReference<NetworkChoiceFragment>(new NetworkChoiceFragment(context));
                    networkChoiceFragment.get().setOnSelectedListener(new NetworkChoiceFragment.OnNetworkSelectedListener() {
                        @Override
                        public void onNetworkSelected(NetItem item) {
                            webViewPresenter.setOperator(item.getKey());
                        }
                    });
                }

                // Data is pushed on every call, so an already visible dialog shows the latest
                // list.
                networkChoiceFragment.get().setData(operators);

                FragmentActivity activity = (FragmentActivity) context;
                if(activity == null) {
                    return;
                }

                // Shown only when not already visible, so repeated operator lists refresh the
                // dialog without showing it a second time.
                if(!networkChoiceFragment.get().isVisible()) {
                    networkChoiceFragment.get().show(activity.getSupportFragmentManager(), "NetworkChoiceFragment");
                }

                break;
            case "setOperator"://更新运营商IP列表
                updateOperators(data);
                break;
            default:
                break;
        }
    }

    @Override
    public void showNetworkChoiceDialog() {
        // A null context makes this method throw NullPointerException with its own message, rather
        // than do nothing.
        FragmentActivity activity = (FragmentActivity) context;
        if(activity == null) {
            throw new NullPointerException("当前Context不能转为FragmentActivity");
        }

        // A live dialog is simply shown again with its current data. Otherwise the reference is
        // dropped and a fresh list is requested, which rebuilds the dialog when it arrives.
        if(networkChoiceFragment != null && networkChoiceFragment.get() != null) {
            if(!networkChoiceFragment.get().isVisible()) {
                networkChoiceFragment.get().show(activity.getSupportFragmentManager(), "NetworkChoiceFragment");
            }
        }else {
            networkChoiceFragment = null; //设置数据前置空弹框，用以更新数据
            webViewPresenter.getOperators();//发送获取网络运营商请求
        }
    }

    /**
     * 更新当前运营商IP列表
     * @param data
     */
    private void updateOperators(JSONObject data) {
        // If data or its "data" array is missing, the method returns before operatorsReceived is
        // set, and operatorIps keeps its previous entries.
        if(data == null) {
            return;
        }

        JSONArray array = data.optJSONArray("data");
        if(array == null) {
            return;
        }
        String ip;

        if(operatorIps.size() > 0) {
            operatorIps.clear();
        }
        for(int i = 0, size = array.length(); i < size; i++) {
            ip = array.optString(i);
            // Empty strings are skipped, so ["", "a", "b"] yields [a, b] and the stream is
            // reloaded with "a".
            if(TextUtils.isEmpty(ip)) {
                continue;
            }

            operatorIps.add(ip);
        }

        //设置已接收到操作商列表标记
        operatorsReceived = true;
        // An all-empty or empty array still marks the list as received but reloads with null.
        if(operatorIps.size() > 0) {
            videoViewPresenter.reloadNgbIpUrl(operatorIps.get(0));
        }else {
            videoViewPresenter.reloadNgbIpUrl(null);
        }
    }

    @Override
    final void onPausePlay() {
        videoViewPresenter.pause();
    }

    @Override
    final void onPlay() {
        videoViewPresenter.play();
    }

    @Override
    final void onSeekTo(int time) {

    }

    @Override
    public void setVideoConnectListener(VideoConnectListener connectListener) {
        videoViewPresenter.setVideoConnectListener(connectListener);
    }

    @Override
    protected final void handleDispatch(String evt, Object message) {
        // Only "live:mode:change" is handled. evt must be non-null because equals is called on it.
        if(evt.equals("live:mode:change")) {
            //视频模式切换消息
            JSONObject msg = (JSONObject) message;
            if(msg == null) {
                return;
            }

            // optInt returns 0 for a missing key, so an incomplete message reports mode 0.
            int beforeMode = msg.optInt("beforeMode");
            int currentMode = msg.optInt("currentMode");

            videoViewPresenter.videoModeChange(beforeMode, currentMode);
        }
    }
}
