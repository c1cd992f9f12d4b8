package com.zalrerex.whiteboard.listener;

import android.graphics.Rect;

/**
 * 白板页面区域变化回调
 */
public interface OnWhiteboardPageFrameListener {
    /**
     * @param rect the page's area inside the whiteboard view, in view pixels
     */
    void onWhiteboardPageFrame(Rect rect);
}
