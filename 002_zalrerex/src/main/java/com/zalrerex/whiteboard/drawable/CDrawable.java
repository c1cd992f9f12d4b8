package com.zalrerex.whiteboard.drawable;

import android.text.TextUtils;

import com.zalrerex.sdk.whiteboard.shape.BaseShape;

/**
 * 白板图形基类。
 * <p>
 * Coordinates and sizes are page units: a page is PAGE_WIDTH wide whatever its size on screen, and
 * the view scales the canvas before drawing. Draw commands carry the shape in the "c" field, '|'
 * separated with the id first; colours are decimal RGB and alpha a 0–1 fraction.
 */
public abstract class CDrawable extends BaseShape {
    /** 页面宽度（页面单位） */
    public static final float PAGE_WIDTH = 1000f;

    private boolean own;

    /**
     * @param drawType 0 线条 1 直线 2 矩形 3 椭圆 4 箭头 5 文字 6 图片
     */
    protected CDrawable(int drawType) {
        super();
        setDrawType(drawType);
    }

    /**
     * Hands the drawable over to this user: it came back from the server but was drawn here, so
     * undo and redo may act on it.
     */
    public void transfer() {
        own = true;
    }

    public boolean isOwn() {
        return own;
    }

    /** 0xRRGGBB of the paint colour */
    protected String rgb() {
        return String.valueOf(paint.getColor() & 0xFFFFFF);
    }

    protected String alpha() {
        return String.valueOf(paint.getAlpha() / 255f);
    }

    /** Colour from decimal RGB and a 0–1 alpha */
    protected void setColor(String rgb, String alpha) {
        setColor(0xFF000000 | Integer.parseInt(rgb));
        setAlpha(Math.round(Float.parseFloat(alpha) * 255));
    }

    protected static String[] fields(String encodeStr, int min) {
        String[] items = TextUtils.isEmpty(encodeStr) ? new String[0] : encodeStr.split("\\|", -1);
        if (items.length < min) {
            throw new IllegalArgumentException("drawable needs " + min + " fields: " + encodeStr);
        }
        return items;
    }
}
