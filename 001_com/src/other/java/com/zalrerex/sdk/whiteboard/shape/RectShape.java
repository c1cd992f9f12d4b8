/*
 * Draws an axis-aligned rectangle and serializes it to an "r"-prefixed, '|'-separated message.
 * setBounds keeps unscaled bounds with ordered corners, draw scales them by scaleRatio, and encode
 * converts them with cmdScaleRatio and the offsets. decode reads the bounds from fields 2 to 5
 * after the parent class has handled the fields.
 */
package com.zalrerex.sdk.whiteboard.shape;

import android.graphics.Canvas;

import com.zalrerex.media.player.stats.ConvertUtils;
import com.zalrerex.sdk.presenter.CShape;
import com.zalrerex.sdk.whiteboard.util.IdGenerator;

public final class RectShape extends CShape {
    private float left;
    private float top;
    private float right;
    private float bottom;

    public RectShape() {
        setDrawType(2);
    }

    @Override
    public final void draw(Canvas canvas) {
        // The corners go straight to Canvas.drawRect, relying on setBounds to keep left ≤ right
        // and top ≤ bottom.
        canvas.drawRect(left * scaleRatio, top * scaleRatio, right * scaleRatio, bottom * scaleRatio, paint);
    }

    public final void setBounds(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        // The swaps use the parameters, so setBounds(30, 40, 10, 5) stores left 10, top 5, right
        // 30, bottom 40.
        if (top > bottom) {
            this.top = bottom;
            this.bottom = top;
        }
        if (left > right) {
            this.left = right;
            this.right = left;
        }
    }

    @Override
    public final String encode() {
        int color = ConvertUtils.convertColor(paint.getColor());
        String rectangle = "r{id}|{checked}|{begin_x}|{begin_y}|{endx}|{endy}|{size}|{color}|{alpha}";
        float bx = left / cmdScaleRatio + IdGenerator.offsetX;
        float by = top / cmdScaleRatio + IdGenerator.offsetY;
        float ex = right / cmdScaleRatio + IdGenerator.offsetX;
        float ey = bottom / cmdScaleRatio + IdGenerator.offsetY;
        // The size is written unrounded: a paint width of 5 at scaleRatio 1 and cmdScaleRatio
        // 0.625 gives "8.0".
        float size = paint.getStrokeWidth() / scaleRatio / cmdScaleRatio;
        return rectangle.replace("{checked}", isShow ? "1" : "0")
                .replace("{begin_x}", (int) bx + "")
                .replace("{begin_y}", (int) by + "")
                .replace("{endx}", (int) ex + "")
                .replace("{endy}", (int) ey + "")
                .replace("{size}", size + "")
                .replace("{color}", color + "").replace("{alpha}", paint.getAlpha() + "")
                .replace("{id}", String.valueOf(id));
    }


    @Override
    public final void decode(String[] encodeStr) throws IllegalArgumentException {

            super.decode(encodeStr);

        // Fields 2 to 5 are parsed as floats. A missing field throws
        // ArrayIndexOutOfBoundsException, and a non-numeric one throws NumberFormatException.
        setBounds(Float.parseFloat(encodeStr[2]), Float.parseFloat(encodeStr[3]),
                Float.parseFloat(encodeStr[4]), Float.parseFloat(encodeStr[5]));

    }
}
