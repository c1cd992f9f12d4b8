/*
 * Keeps the drawing state shared by every whiteboard shape (a Paint, type code, id, visibility,
 * color, stroke width and two point lists) and declares draw, encode and decode for subclasses to
 * implement. Geometry is stored unscaled: scaleRatio is applied at draw time and folded into the
 * Paint's stroke width, while subclasses read cmdScaleRatio and cmdPPTRatio when converting values
 * to protocol units. The color, stroke width and alpha setters write straight through to the Paint
 * when one is present.
 */
package com.zalrerex.sdk.whiteboard.shape;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.TextUtils;

import com.zalrerex.sdk.log.ZalreRexLogger;

import java.util.List;

/**
 * 图形基类
 *
 */
public abstract class BaseShape {

    /**
     * The default constructor fills this with an antialiased red paint with round caps and joins.
     * The Paint constructor stores whatever is passed, including null, which is why the setters
     * check for null.
     */
    public Paint paint;     // 画笔
    private int drawType;   // 图形类型：0线条 1直线 2矩形 3椭圆 5文字
    public String id = "";        // 图形的id
    public boolean isShow = true; // 是否显示
    private int color;      // 颜色
    public float scaleRatio = 1f; // 用于缩放时，对各种属性进行缩放
    public float cmdScaleRatio = 0.625f;//命令系统缩放比
    public float cmdPPTRatio = 0.625f;//ppt画板缩放比
    public float strokeWidth; // 笔宽
    public List<Point> pointList;
    public List<String> drawList;

    public BaseShape() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.RED);
    }

    public BaseShape(Paint paint) {
        this.paint = paint;
    }

    public Paint getPaint() {
        return paint;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    public void setDrawType(int drawType) {
        this.drawType = drawType;
    }

    public int getDrawType() {
        return drawType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setIsShow(boolean isShow) {
        this.isShow = isShow;
    }

    public boolean getIsShow() {
        return this.isShow;
    }

    /**
     * Paint.setColor also replaces the paint's alpha with the color value's top byte, so any alpha
     * set earlier is lost; call setAlpha after this.
     */
    public void setColor(int color) {
        this.color = color;
        if (paint != null)
            paint.setColor(this.color);
    }

    public int getColor() {
        return this.color;
    }

    public void setScaleRatio(float scaleRatio) {
        // The new ratio is stored only when it differs and a paint exists, so with a null paint
        // the call leaves scaleRatio unchanged. Example: strokeWidth 4 and ratio 1.5 give a paint
        // width of 6.
        if (this.scaleRatio != scaleRatio && paint != null) {
            this.scaleRatio = scaleRatio;
            paint.setStrokeWidth(strokeWidth * scaleRatio);
        }
    }

    public float getScaleRatio() {
        return scaleRatio;
    }

    /**
     * The paint width is kept as the base width times scaleRatio, which is why the encoders divide
     * paint.getStrokeWidth() by scaleRatio to get the base width back.
     */
    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
        if (paint != null)
            paint.setStrokeWidth(strokeWidth * scaleRatio);
    }

    /**
     * ppt画板缩放比
     */
    public float getCmdPPTRatio() {
        return cmdPPTRatio;
    }

    public void setCmdPPTRatio(float cmdPPTRatio) {
        this.cmdPPTRatio = cmdPPTRatio;
    }

    public float getCmdScaleRatio() {
        return cmdScaleRatio;
    }

    public void setCmdScaleRatio(float cmdScaleRatio) {
        this.cmdScaleRatio = cmdScaleRatio;
    }

    public float getStrokeWidth() {
        return this.strokeWidth;
    }

    /**
     * 设置图像的透明度
     *
     * @param alpha 透明度，范围在[0,255]
     */
    public void setAlpha(int alpha) {
        if (paint != null)
            paint.setAlpha(alpha);
    }

    public int getAlpha() {
        return 0;
    }

    public List<Point> getPointList() {
        return pointList;
    }

    public void setPointList(List<Point> pointList) {
        this.pointList = pointList;
    }

    /**
     * ArrayList<String> 元素示例：“34,45”  M, 34,45,L,34,45,c,34,45,f,45,45
     */
    public List<String> getDrawList() {
        return drawList;
    }

    public void setDrawList(List<String> drawList) {
        this.drawList = drawList;
    }

    public abstract void draw(Canvas canvas);

    /**
     * 将自己编码为协议字符串
     *
     * @return 协议字符串
     */
    public abstract String encode();

    /**
     * 根据协议，初始化本对象
     *
     * @param encodeStr 协议字符串
     * @throws IllegalArgumentException 解析失败
     */
    public abstract void decode(String encodeStr) throws IllegalArgumentException;

    /**
     * 转换透明度
     *
     * @return 0-255
     */
    public static int convertAlpha(String alphaStr) {
        // Input is a 0–1 fraction. Null, empty or unparsable input falls back to 1, meaning fully
        // opaque. Example: "0.5" gives 127, because the cast truncates 127.5.
        float alpha = 1f;
        if (!TextUtils.isEmpty(alphaStr)) {
            try {
                alpha = Float.parseFloat(alphaStr);
            } catch (NumberFormatException e) {
                alpha = 1f;
                e.printStackTrace();
                ZalreRexLogger.e(e.getMessage());
            }
        }
        return convertAlpha(Float.valueOf(alpha));
    }

    public static int convertAlpha(Float alpha) {
        // The result is not clamped: 2 gives 510, and a negative fraction gives a negative result.
        return (int) (alpha * 255);
    }
}
