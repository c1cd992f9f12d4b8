/*
 * Draws a single straight segment and serializes it to an "l"-prefixed message carrying both
 * endpoints. decode stores the four coordinate fields in drawList, which draw reads as x1, y1, x2,
 * y2 scaled by scaleRatio, while encode takes the endpoints from the first two entries of
 * pointList. The class and its draw, encode and decode are not final, so subclasses may replace
 * them.
 */
package com.zalrerex.sdk.whiteboard.shape;

import android.graphics.Canvas;
import android.graphics.Path;

import com.zalrerex.media.player.stats.ConvertUtils;
import com.zalrerex.sdk.presenter.CShape;
import com.zalrerex.sdk.whiteboard.util.IdGenerator;

import java.util.ArrayList;
import java.util.List;

public class PolylineShape extends CShape {
    private Path mPath;

    public PolylineShape() {
        mPath = new Path();
        setDrawType(1);
    }

    @Override
    public void draw(Canvas canvas) {
        // Fewer than four entries leave the path unreset, so the last built segment, or nothing,
        // is drawn. Entries beyond the fourth are ignored.
        if (drawList != null && drawList.size() >= 4) {
            mPath.reset();
            moveTo(Float.parseFloat(drawList.get(0)) * scaleRatio, Float.parseFloat(drawList.get(1)) * scaleRatio);
            lineTo(Float.parseFloat(drawList.get(2)) * scaleRatio, Float.parseFloat(drawList.get(3)) * scaleRatio);
        }
        canvas.drawPath(mPath, paint);

    }

    public final void lineTo(float x, float y) {
        mPath.lineTo(x, y);
    }

    public final void moveTo(float x, float y) {
        mPath.moveTo(x, y);
    }

    public final void reset() {
        mPath.reset();
    }

    @Override
    public String encode() {
        int color = ConvertUtils.convertColor(paint.getColor());
        // The field order is checked, both endpoints, size, color, alpha. The endpoints are
        // truncated to int and the size is rounded.
        String lineStr = "l{id}|{checked}|{begin_x}|{begin_y}|{endx}|{endy}|{size}|{color}|{alpha}";
        float size;
        float bx = pointList.get(0).x / cmdScaleRatio + IdGenerator.offsetX;
        float by = pointList.get(0).y / cmdScaleRatio + IdGenerator.offsetY;
        float ex = pointList.get(1).x / cmdScaleRatio + IdGenerator.offsetX;
        float ey = pointList.get(1).y / cmdScaleRatio + IdGenerator.offsetY;
        size = paint.getStrokeWidth() / scaleRatio / cmdScaleRatio;
        return lineStr.replace("{checked}", isShow ? "1" : "0")
                .replace("{begin_x}", (int) bx + "")
                .replace("{begin_y}", (int) by + "")
                .replace("{endx}", (int) ex + "")
                .replace("{endy}", (int) ey + "")
                .replace("{size}", Math.round(size) + "")
                .replace("{color}", color + "").replace("{alpha}", paint.getAlpha() + "")
                .replace("{id}", String.valueOf(id));
    }

    @Override
    public void decode(String[] encodeStr) throws IllegalArgumentException {
        super.decode(encodeStr);
        List<String> list = new ArrayList<>();
        // The four fields are kept as strings and parsed only in draw, so a malformed value
        // surfaces there as a NumberFormatException rather than here.
        list.add(encodeStr[2]);
        list.add(encodeStr[3]);
        list.add(encodeStr[4]);
        list.add(encodeStr[5]);
        setDrawList(list);

    }
}
