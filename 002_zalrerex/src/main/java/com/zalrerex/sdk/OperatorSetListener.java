/*
 * Receives the result of a live line switch that setNetwork starts. On success it releases the
 * view's current CDN switcher, resets the shared media URL config to the chosen item's stream and
 * optional URL list, asks it for a URL, and reloads the player with that URL. Every outcome is
 * reported to the caller's callback when one is given, and errors pass only the message.
 */
package com.zalrerex.sdk;

import android.text.TextUtils;

import com.zalrerex.sdk.event.OnSetNetworkCallback;
import com.zalrerex.sdk.http.MediaUrlConfig;
import com.zalrerex.sdk.model.CdnSwitchModel;
import com.zalrerex.sdk.model.bean.StreamBean;
import com.zalrerex.sdk.module.CDNItem;

import java.util.List;

final class OperatorSetListener implements CdnSwitchModel.OnSetOperatorListener {
    final OnSetNetworkCallback callback;
    /**
     * Holds the view so it can reach its package-visible cdnSwitcher and its video presenter.
     */
    final LivePlayerView livePlayerView;

    OperatorSetListener(LivePlayerView liveView, OnSetNetworkCallback callback) {
        this.livePlayerView = liveView;
        this.callback = callback;
    }

    @Override
    public void onSetOperatorSuccess(CDNItem item, List<String> streamLists) {
        // The old switcher is released before the URL config is reset.
        if(livePlayerView.cdnSwitcher != null) livePlayerView.cdnSwitcher.release();
        // 重置地址配置并设置新线路的视频流，有地址列表时一并更新，然后重新获取播放地址
        StreamBean streamBean = item.getStream();
        MediaUrlConfig mediaUrlConfig = MediaUrlConfig.getInstance();
        mediaUrlConfig.reset();
        mediaUrlConfig.setStream(streamBean);
        // The URL list is replaced only when the result carries a non-empty list. Otherwise only
        // the stream is set.
        if (streamLists != null && streamLists.size() > 0) {
            mediaUrlConfig.setUrls(streamLists);
            mediaUrlConfig.markUrlFailed(5);
        }
        mediaUrlConfig.fetchUrl(new MediaUrlConfig.GetUrlCallback() {
            @Override
            public void onGetUrl(String url) {
                // A null or empty URL is reported as an error, and the player is left as it was.
                if (!TextUtils.isEmpty(url)) {
                    // mVideoPresenter is read when the url arrives, so a presenter replaced in the
                    // meantime is the one that gets reloaded.
                    livePlayerView.mVideoPresenter.reloadNgbIpUrl(url);
                    if (callback != null) {
                        callback.onSwitchSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onSwitchError("url is null");
                    }
                }
            }
        });
    }

    @Override
    public void onSetOperatorError(int errCode, String errMsg) {
        // Only the message reaches the caller. The error code is dropped.
        if (callback != null) {
            callback.onSwitchError(errMsg);
        }
    }
}
