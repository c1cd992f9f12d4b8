package com.zalrerex.sdk.cdn;

import com.zalrerex.sdk.presenter.VideoViewPresenterImpl;

/**
 * 播放失败重试策略. A policy serves one video presenter, which resets it whenever a new stream
 * starts or stops. Each retry() moves the player to another address, while canRetry() allows it.
 */
public abstract class RetryPolicy {
    protected final VideoViewPresenterImpl presenter;
    private int retryCount = 0;

    protected RetryPolicy(VideoViewPresenterImpl presenter) {
        this.presenter = presenter;
        if (presenter != null) {
            presenter.setRetryPolicy(this);
        }
    }

    public boolean canRetry() {
        return presenter != null && retryCount < maxRetries();
    }

    public void retry() {
        if (!canRetry()) {
            return;
        }
        retryCount++;
        switchAddress();
    }

    /**
     * 重置重试次数
     */
    public void reset() {
        retryCount = 0;
    }

    /**
     * Stops retrying the current line, when it is left or reloaded: the next stream starts with its
     * full count of retries.
     */
    public void release() {
        reset();
    }

    /**
     * How many retries one stream gets.
     */
    protected abstract int maxRetries();

    /**
     * Plays the next address.
     */
    protected abstract void switchAddress();
}
