/*
 * Extends BaseLiveManager for CDN live rooms. init keeps the video dispatcher when it is a
 * VideoViewPresenterImpl. initRtc first reads the VodLiveBean from initData. When isVodLive is 1,
 * it sets MtConfig.playType to 3 and takes the fakeLive path instead of the base RTC setup.
 * getOperators stores the host of the current pull URL and setOperator reuses it, so line lookup
 * must happen before a line is switched.
 */
package com.zalrerex.sdk.presenter.live;

import android.content.Context;
import android.net.Uri;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.LiveOperatorsDispatcher;
import com.zalrerex.sdk.model.CdnSwitchModel;
import com.zalrerex.sdk.module.VodLiveBean;
import com.zalrerex.sdk.presenter.BaseLiveManager;
import com.zalrerex.sdk.presenter.VideoDispatcher;
import com.zalrerex.sdk.presenter.VideoViewPresenterImpl;
import com.zalrerex.sdk.presenter.WhiteboardDispatcher;

/**
 * 普通(CDN)直播管理：在基类上加伪直播(course.vodLive)判断和直播线路选择
 */
public class LiveManager extends BaseLiveManager {
    /** init传入的视频presenter(伪直播时被回放播放器替换) */
    protected VideoViewPresenterImpl liveVideoPresenter;
    /** 伪直播参数 */
    protected VodLiveBean vodLiveBean;
    private final CdnSwitchModel cdnSwitchModel = new CdnSwitchModel();
    /**
     * Null until getOperators runs, and also null when that call receives a null pullUrl.
     */
    private String pullHost;

    public LiveManager(Context context) {
        super(context);
    }

    @Override
    public void init(WhiteboardDispatcher whiteboardDispatcher, VideoDispatcher videoDispatcher, LiveOperatorsDispatcher liveListener) {
        super.init(whiteboardDispatcher, videoDispatcher, liveListener);
        if (videoDispatcher instanceof VideoViewPresenterImpl) liveVideoPresenter = (VideoViewPresenterImpl) videoDispatcher;
    }

    /** 伪直播交给fakeLive，其余按普通直播完成初始化 */
    @Override
    protected void initRtc() throws IllegalAccessException {
        // Must run before the check below, because it is what fills vodLiveBean.
        handleLiveData();
        if (vodLiveBean != null && vodLiveBean.isVodLive == 1) {
            MtConfig.playType = 3;
            fakeLive();
            // Returning here skips super.initRtc, so a recorded-live room never starts the normal
            // RTC setup.
            return;
        }
        super.initRtc();
    }

    protected void handleLiveData() {
        vodLiveBean = initData.getVodLiveBean();
    }

    /** 伪直播初始化：LiveManagerV2播放录制的数据；这里没有回放播放器，只报告初始化完成 */
    public void fakeLive() {
        liveAction = liveInfo.getAction();
        // Success is reported at once, with no network step in between.
        if (liveListener != null) liveListener.onInitSuccess();
    }

    /**
     * 获取直播线路
     *
     * @param token   用户在房间内的唯一标识
     * @param pullUrl 当前拉流地址，线路按其域名获取
     */
    public void getOperators(String token, String pullUrl, CdnSwitchModel.OnGetOperatorsListener listener) {
        pullHost = pullUrl == null ? null : Uri.parse(pullUrl).getHost();
        cdnSwitchModel.getOperators(context, token, pullHost, listener);
    }

    /** 切换到getOperators所得列表中position处的线路 */
    public void setOperator(String token, int position, String key, CdnSwitchModel.OnSetOperatorListener listener) {
        // Sends the host stored by the latest getOperators call, or null if that call never ran.
        cdnSwitchModel.setOperator(token, pullHost, position, listener);
    }
}
