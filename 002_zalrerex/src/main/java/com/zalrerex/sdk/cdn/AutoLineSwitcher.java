package com.zalrerex.sdk.cdn;

import com.zalrerex.sdk.presenter.VideoViewPresenterImpl;
import com.zalrerex.sdk.presenter.playback.PlaybackVideoViewPresenterImpl;

/**
 * 自动线路切换 for recorded video (playback, and live rooms of play type 3 that play recorded
 * segments): a failed segment is played from its next line, so each other line of the segment is
 * tried once. A presenter that plays no segments has no lines to switch.
 */
public class AutoLineSwitcher extends RetryPolicy {

    public AutoLineSwitcher(VideoViewPresenterImpl presenter) {
        super(presenter);
    }

    @Override
    protected int maxRetries() {
        if (presenter instanceof PlaybackVideoViewPresenterImpl) {
            return ((PlaybackVideoViewPresenterImpl) presenter).getCurrentVideoUrlSize() - 1;
        }
        return 0;
    }

    @Override
    protected void switchAddress() {
        ((PlaybackVideoViewPresenterImpl) presenter).loadNextUrl();
    }
}
