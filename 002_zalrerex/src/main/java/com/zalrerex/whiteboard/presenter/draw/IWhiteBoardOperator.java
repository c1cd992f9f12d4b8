package com.zalrerex.whiteboard.presenter.draw;

import android.support.annotation.ColorInt;

/**
 * 白板画笔操作
 */
public interface IWhiteBoardOperator {
    void setPaintColor(@ColorInt int color);

    /**
     * @param width 笔宽，像素
     */
    void setStrokeWidth(int width);

    /**
     * @param size 字号，像素
     */
    void setTextSize(int size);

    /**
     * @param drawType 0 线条 1 直线 2 矩形 3 椭圆 4 箭头 5 文字
     */
    void setDrawType(int drawType);

    void undoDrawable();

    void redoDrawable();
}
