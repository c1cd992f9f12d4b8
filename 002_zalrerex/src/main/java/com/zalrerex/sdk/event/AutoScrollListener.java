/*
 * Callback asking a playback list to scroll to one item position.
 */
package com.zalrerex.sdk.event;

/**
 * 回放列表自动滚动：滚动到当前播放时间对应的条目
 */
public interface AutoScrollListener {
    void scrollToItem(int position);
}
