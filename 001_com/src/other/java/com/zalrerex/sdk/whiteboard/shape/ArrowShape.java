/*
 * Draws an arrow as a straight shaft from the start point to the end point, plus a triangular head
 * whose tip sits on the end point, and serializes it to an "a"-prefixed, '|'-separated message.
 * setStart and setEnd feed draw, which scales them by scaleRatio, while encode reads the first two
 * entries of pointList instead, so both must be filled for drawing and encoding. decode hands the
 * split fields to the parent class first and then takes the endpoints from fields 2 to 5.
 */
package com.zalrerex.sdk.whiteboard.shape;

import android.graphics.Canvas;
import android.graphics.Path;

import com.zalrerex.media.player.stats.ConvertUtils;
import com.zalrerex.sdk.presenter.CShape;
import com.zalrerex.sdk.whiteboard.util.IdGenerator;

public final class ArrowShape extends CShape {
    private float endX;
    private float endY;
    private float startX;
    private float startY;
    private Path path;

    public ArrowShape() {
        setDrawType(0);
    }

    @Override
    public final void draw(Canvas canvas) {
        //箭头尖角部分长度
        double arrowLength = Math.sqrt(3d);
        //箭头尖角部分和直线夹角的一半
        double degrees;
        float strokeWidth = paint.getStrokeWidth();
        // Stroke widths below 7.2 are treated as 5, so thin lines still get a visible head.
        strokeWidth = strokeWidth >= 7.2f ? paint.getStrokeWidth() : 5;
        final int startX = (int) (this.startX * scaleRatio);
        final int startY = (int) (this.startY * scaleRatio);
        final int endX = (int) (this.endX * scaleRatio);
        final int endY = (int) (this.endY * scaleRatio);

        // The head is sized from the width w: the back length is √3·w, the half-angle is
        // atan(w/(√3·w)) = 30°, and the hypotenuse computed below is exactly 2w. With w = 5, each
        // barb is 10 px long at ±30° from the shaft.
        arrowLength *= strokeWidth;
        degrees = Math.atan(strokeWidth / arrowLength);

        //斜边
        double hypotenuse = Math.sqrt((double) strokeWidth * strokeWidth + arrowLength * arrowLength);
        // The shaft vector is turned by ±30° and rescaled to the barb length, and subtracting it
        // from the tip places each barb point behind the end point. Example: a shaft of (100, 0)
        // with w = 5 puts the barbs at about (endX − 8.66, endY − 5) and (endX − 8.66, endY + 5).
        double[] point1 = rotatePoint(endX - startX, endY - startY, degrees, true, hypotenuse);
        double[] point2 = rotatePoint(endX - startX, endY - startY, -degrees, true, hypotenuse);
        double point1x = endX - point1[0];
        double point1y = endY - point1[1];

        double point2x = endX - point2[0];
        double point2y = endY - point2[1];

        // Double.intValue truncates toward zero, so the barb points snap to whole pixels.
        final Double point1xD = new Double(point1x);
        final int point1xI = point1xD.intValue();
        final Double point1yD = new Double(point1y);
        final int point1yI = point1yD.intValue();

        final Double point2xD = new Double(point2x);
        final int point2xI = point2xD.intValue();

        final Double point2yD = new Double(point2y);
        final int point2yI = point2yD.intValue();

        // A new Path is built on every draw. close() joins the second barb back to the tip to form
        // the triangle.
        path = new Path();
        path.moveTo(endX, endY);
        path.lineTo(point1xI, point1yI);
        path.lineTo(point2xI, point2yI);
        //第四点为起点
        path.close();


        canvas.drawLine(startX, startY, endX, endY, paint);
        canvas.drawPath(path, paint);
    }

    public final void setEnd(float endX, float endY) {
        this.endX = endX;
        this.endY = endY;
    }

    public final void setStart(float startX, float startY) {
        this.startX = startX;
        this.startY = startY;
    }

    /**
     * 则如果绕原点顺时针旋转a角度，变换后的点的坐标为(mcos(a+b),msin(a+b))
     *
     * @param isClockwise 未使用
     * @param newLen      旋转后的点的长度
     */
    private static double[] rotatePoint(int cx, int cy, double angle, boolean isClockwise, double newLen) {
        double[] point = new double[2];
        // This is a standard 2-D rotation by angle, after which the result is scaled to newLen.
        // The vector (cx, cy) must be non-zero, because its length is the divisor.
        point[0] = cx * Math.cos(angle) - cy * Math.sin(angle);
        point[1] = cx * Math.sin(angle) + cy * Math.cos(angle);
        double axc = Math.sqrt(point[0] * point[0] + point[1] * point[1]);
        point[0] = (point[0] / axc) * newLen;
        point[1] = (point[1] / axc) * newLen;
        return point;
    }

    @Override
    public final String encode() {
        int color = ConvertUtils.convertColor(paint.getColor());
        // Placeholders are filled in turn, with {id} last, so an id that contains placeholder text
        // is left untouched. Coordinates become protocol units: x = 100 with cmdScaleRatio 0.625
        // gives 160 plus offsetX, truncated to int.
        String linegradient = "a{id}|{checked}|{begin_x}|{begin_y}|{endx}|{endy}|{size}|{color}|{alpha}";
        float size;
        float bx = pointList.get(0).x / cmdScaleRatio + IdGenerator.offsetX;
        float by = pointList.get(0).y / cmdScaleRatio + IdGenerator.offsetY;
        float ex = pointList.get(1).x / cmdScaleRatio + IdGenerator.offsetX;
        float ey = pointList.get(1).y / cmdScaleRatio + IdGenerator.offsetY;
        // This removes the display scale from the paint width and then converts it: width 5 at
        // scaleRatio 1 and cmdScaleRatio 0.625 gives 8 after rounding.
        size = paint.getStrokeWidth() / scaleRatio / cmdScaleRatio;
        return linegradient.replace("{checked}", isShow ? "1" : "0")
                .replace("{begin_x}", (int) bx + "")
                .replace("{begin_y}", (int) by + "")
                .replace("{endx}", (int) ex + "")
                .replace("{endy}", (int) ey + "")
                .replace("{size}", Math.round(size) + "").replace("{color}", color + "").replace("{alpha}", paint.getAlpha() + "")
                .replace("{id}", String.valueOf(id));
    }


    @Override
    public final void decode(String[] encodeStr) throws IllegalArgumentException {
        super.decode(encodeStr);
        // Fields 2 to 5 must be integers. Integer.parseInt throws NumberFormatException, itself an
        // IllegalArgumentException, for values such as "12.5", and fewer than six fields throw an
        // index error.
        setStart(Integer.parseInt(encodeStr[2]), Integer.parseInt(encodeStr[3]));
        setEnd(Integer.parseInt(encodeStr[4]), Integer.parseInt(encodeStr[5]));
    }

}
