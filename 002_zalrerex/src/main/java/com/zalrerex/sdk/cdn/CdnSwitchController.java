package com.zalrerex.sdk.cdn;

import android.text.TextUtils;

import com.zalrerex.sdk.http.MediaUrlConfig;
import com.zalrerex.sdk.presenter.VideoViewPresenterImpl;

/**
 * 直播CDN切换: a failed live stream is played again from MediaUrlConfig's next address (the
 * stream's resolved addresses, then its FLV address, then the next stream), at most MAX_RETRIES
 * times per stream.
 */
public class CdnSwitchController extends RetryPolicy {
    static final int MAX_RETRIES = 5;

    public CdnSwitchController(VideoViewPresenterImpl presenter) {
        super(presenter);
    }

    @Override
    protected int maxRetries() {
        return MAX_RETRIES;
    }

    @Override
    protected void switchAddress() {
        MediaUrlConfig.getInstance().fetchUrl(new MediaUrlConfig.GetUrlCallback() {
            @Override
            public void onGetUrl(String url) {
                if (!TextUtils.isEmpty(url)) {
                    presenter.reloadNgbIpUrl(url);
                }
            }
        });
    }
}
