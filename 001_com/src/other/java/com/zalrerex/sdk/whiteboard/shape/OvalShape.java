/*
 * Draws an ellipse inside a bounding box and serializes it to a "c"-prefixed, '|'-separated
 * message. setBounds stores the box unscaled with its corners ordered, draw scales it by
 * scaleRatio, and encode converts it to protocol units with cmdScaleRatio and the offsets. decode
 * takes the box from fields 2 to 5 after the parent class has handled the fields.
 */
package com.zalrerex.sdk.whiteboard.shape;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.zalrerex.media.player.stats.ConvertUtils;
import com.zalrerex.sdk.presenter.CShape;
import com.zalrerex.sdk.whiteboard.util.IdGenerator;

public final class OvalShape extends CShape {
    private RectF rect;
    private float left;
    private float top;
    private float right;
    private float bottom;

    public OvalShape() {
        setDrawType(3);
    }

    @Override
    public final void draw(Canvas canvas) {
        // A new RectF is allocated on each draw from the scaled bounds.
        rect = new RectF(left * scaleRatio, top * scaleRatio, right * scaleRatio, bottom * scaleRatio);
        canvas.drawOval(rect, paint);
    }

    public final void setBounds(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        // Corners are normalized so that left ≤ right and top ≤ bottom. The comparisons use the
        // parameters, so setBounds(50, 80, 10, 20) stores left 10, top 20, right 50, bottom 80.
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
        String circle = "c{id}|{checked}|{begin_x}|{begin_y}|{endx}|{endy}|{size}|{color}|{alpha}";
        float bx = left / cmdScaleRatio + IdGenerator.offsetX;
        float by = top / cmdScaleRatio + IdGenerator.offsetY;
        float ex = right / cmdScaleRatio + IdGenerator.offsetX;
        float ey = bottom / cmdScaleRatio + IdGenerator.offsetY;
        // Unlike the coordinates, the size is written as an unrounded float, such as "8.0".
        float size = paint.getStrokeWidth() / scaleRatio / cmdScaleRatio;

        return circle.replace("{checked}", isShow ? "1" : "0")
                .replace("{begin_x}", (int) bx + "")
                .replace("{begin_y}", (int) by + "")
                .replace("{endx}", (int) ex + "")
                .replace("{endy}", (int) ey + "")
                .replace("{size}", size + "")
                .replace("{color}", color + "")
                .replace("{alpha}", paint.getAlpha() + "")
                .replace("{id}", String.valueOf(id));
    }


    @Override
    public final void decode(String[] encodeStr) throws IllegalArgumentException {

            super.decode(encodeStr);
        // Fields are parsed as floats, so fractional coordinates are accepted, and setBounds puts
        // them in order.
        setBounds(Float.parseFloat(encodeStr[2]), Float.parseFloat(encodeStr[3]),
                Float.parseFloat(encodeStr[4]), Float.parseFloat(encodeStr[5]));

    }
}
