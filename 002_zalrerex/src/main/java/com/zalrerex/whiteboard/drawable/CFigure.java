/*
 * Draws and serializes the two-point shapes, picking line, rectangle, oval or arrow by draw type.
 * WhiteBoardView calls setStart on touch down and setEnd as the finger moves; encode and decode
 * carry the same points as a '|' command.
 */
package com.zalrerex.whiteboard.drawable;

import android.graphics.Canvas;

/**
 * 直线(1)、矩形(2)、椭圆(3)、箭头(4)：a shape given by a start and an end point.
 * <p>
 * Format: {id}|{checked}|{begin_x}|{begin_y}|{end_x}|{end_y}|{size}|{color}|{alpha}
 */
public class CFigure extends CDrawable {
    private float startX, startY, endX, endY;

    public CFigure(int drawType) {
        super(drawType);
    }

    public void setStart(float x, float y) {
        // Start and end coincide until setEnd is called, so a tap alone yields a zero-size shape.
        startX = endX = x;
        startY = endY = y;
    }

    public void setEnd(float x, float y) {
        endX = x;
        endY = y;
    }

    @Override
    public void draw(Canvas canvas) {
        // Normalised bounds let a rectangle or oval be dragged in any direction.
        float left = Math.min(startX, endX), right = Math.max(startX, endX);
        float top = Math.min(startY, endY), bottom = Math.max(startY, endY);
        switch (getDrawType()) {
            case 2:
                canvas.drawRect(left, top, right, bottom, paint);
                break;
            case 3:
                canvas.drawOval(left, top, right, bottom, paint);
                break;
            case 4:
                canvas.drawLine(startX, startY, endX, endY, paint);
                // Two barbs at ±30° from the shaft, 3 stroke widths long (at least 10 units).
                double angle = Math.atan2(endY - startY, endX - startX);
                float len = Math.max(10f, strokeWidth * 3);
                // The barbs sit 150° either side of the shaft and point back: for a shaft heading
                // right (angle 0) they go back-left, one above and one below; a stroke of 5 gives
                // length 15, and a stroke of 2 gets the floor of 10.
                for (double a : new double[]{angle + Math.PI * 5 / 6, angle - Math.PI * 5 / 6}) {
                    canvas.drawLine(endX, endY, endX + (float) (len * Math.cos(a)), endY + (float) (len * Math.sin(a)), paint);
                }
                break;
            default:
                canvas.drawLine(startX, startY, endX, endY, paint);
                break;
        }
    }

    @Override
    public String encode() {
        return id + "|" + (isShow ? 1 : 0) + "|" + startX + "|" + startY + "|" + endX + "|" + endY
                + "|" + strokeWidth + "|" + rgb() + "|" + alpha();
    }

    @Override
    public void decode(String encodeStr) throws IllegalArgumentException {
        String[] items = fields(encodeStr, 9);
        setId(items[0]);
        setIsShow("1".equals(items[1]));
        startX = Float.parseFloat(items[2]);
        startY = Float.parseFloat(items[3]);
        endX = Float.parseFloat(items[4]);
        endY = Float.parseFloat(items[5]);
        // Fields 7 and 8 are colour and alpha, applied together by setColor.
        setStrokeWidth(Float.parseFloat(items[6]));
        setColor(items[7], items[8]);
    }
}
