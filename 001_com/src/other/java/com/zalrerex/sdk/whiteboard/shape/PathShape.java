/*
 * Draws a freehand line from a flat token list and converts it to and from an "l"-prefixed message
 * laid out as header, data, alpha. drawList is the shared state: decode fills it with the
 * comma-split data tokens, draw replays them as Path commands scaled by scaleRatio, and encode
 * writes them back. The one Path object is reset and rebuilt on each draw that has tokens, so the
 * list is the source of the geometry.
 */
package com.zalrerex.sdk.whiteboard.shape;

import android.graphics.Canvas;
import android.graphics.Path;

import com.zalrerex.media.player.stats.ConvertUtils;
import com.zalrerex.sdk.whiteboard.util.IdGenerator;

import java.util.Arrays;

/***
 * 线条
 */
public final class PathShape extends BaseShape {
    private Path path;

    public PathShape() {
        path = new Path();
        setDrawType(0);
    }

    @Override
    public final void draw(Canvas canvas) {
        // With a null or empty list the path is not reset, so the previously built path, which
        // starts out empty, is drawn.
        if (drawList != null && drawList.size() > 0) {
            path.reset();
            int length = drawList.size();
            // Tokens are read as commands: M and L take two numbers, and C takes four and is drawn
            // as a quadratic curve. The bound checks ensure the arguments exist; any other token,
            // or a command too close to the end, is skipped one step at a time. Example:
            // [M,1,2,L,3,4] at scale 1 gives moveTo(1,2) then lineTo(3,4). A non-numeric argument
            // throws NumberFormatException out of draw.
            for (int i = 0; i < length; ) {
                if (drawList.get(i).equals("M") && i <= length - 3) {
                    moveTo(Float.parseFloat(drawList.get(i + 1)) * scaleRatio, Float.parseFloat(drawList.get(i + 2)) * scaleRatio);
                    i += 3;
                } else if (drawList.get(i).equals("L") && i <= length - 3) {
                    lineTo(Float.parseFloat(drawList.get(i + 1)) * scaleRatio, Float.parseFloat(drawList.get(i + 2)) * scaleRatio);
                    i += 3;
                } else if (drawList.get(i).equals("C") && i <= length - 5) {
                    quadTo(Float.parseFloat(drawList.get(i + 1)) * scaleRatio, Float.parseFloat(drawList.get(i + 2)) * scaleRatio, Float.parseFloat(drawList.get(i + 3)) * scaleRatio, Float.parseFloat(drawList.get(i + 4)) * scaleRatio);
                    i += 5;
                } else {
                    i++;
                }
            }
        }
        canvas.drawPath(path, paint);
    }

    public final void lineTo(float x, float y) {
        path.lineTo(x, y);
    }

    public final void moveTo(float x, float y) {
        path.moveTo(x, y);
    }

    public final void quadTo(float x1, float y1, float x2, float y2) {
        path.quadTo(x1, y1, x2, y2);
    }

    @Override
    public final String encode() {
        int color = ConvertUtils.convertColor(paint.getColor());
        // The header order is color, size, checked, matching the indices decode reads.
        String lineStr = "l{id}|{color}|{size}|{checked}|";
        StringBuilder builder = new StringBuilder();
        builder.append(lineStr.replace("{checked}", isShow ? "1" : "0")
                .replace("{size}", Math.round(paint.getStrokeWidth() / scaleRatio / cmdScaleRatio) + "")
                .replace("{color}", color + "")
                .replace("{id}", id + ""));

        // encode expects each entry to be "x,y", or "cx,cy,x,y" for middle entries. Entry 0 is
        // written twice as M, entries 1 and last as L, and the rest as C. For example,
        // ["10,20","30,40","50,60,70,80","90,100"] gives M,M,L,C,L. A decoded list holds the
        // message's tokens one by one, and they are written back as they came.
        for (int i = 0; i < drawList.size(); i++) {
            String pointStr = drawList.get(i);
            String[] points = pointStr.split(",");
            if (points.length == 1) {
                builder.append(i == 0 ? "" : ",").append(pointStr);
            } else if (i == 0) {
                builder.append("M,")
                        .append(Float.parseFloat(points[0]) / cmdScaleRatio + IdGenerator.offsetX)
                        .append(",")
                        .append(Float.parseFloat(points[1]) / cmdScaleRatio + IdGenerator.offsetY)
                        .append(",M,")
                        .append(Float.parseFloat(points[0]) / cmdScaleRatio + IdGenerator.offsetX)
                        .append(",")
                        .append(Float.parseFloat(points[1]) / cmdScaleRatio + IdGenerator.offsetY);
            } else if (i == drawList.size() - 1 || i == 1) {
                builder.append(",L,")
                        .append(Float.parseFloat(points[0]) / cmdScaleRatio + IdGenerator.offsetX)
                        .append(",")
                        .append(Float.parseFloat(points[1]) / cmdScaleRatio + IdGenerator.offsetY);
            } else {
                builder.append(",C,")
                        .append(Float.parseFloat(points[0]) / cmdScaleRatio + IdGenerator.offsetX)
                        .append(",")
                        .append(Float.parseFloat(points[1]) / cmdScaleRatio + IdGenerator.offsetY)
                        .append(",")
                        .append(Float.parseFloat(points[2]) / cmdScaleRatio + IdGenerator.offsetX)
                        .append(",")
                        .append(Float.parseFloat(points[3]) / cmdScaleRatio + IdGenerator.offsetY);
            }

        }

        // The alpha is written as the 0–1 fraction that decode reads.
        builder.append("|" + paint.getAlpha() / 255f);
        return builder.toString();
    }


    @Override
    public final void decode(String encodeStr) throws IllegalArgumentException {
        //数据格式
        /*  l{id}|{color}|{size}|{checked}|{data}|{alpha}
            M,{x1},{y1}
            L,{x2},{y2}
            C,{cx},{cy},{x3},{y3}
        * */
        String[] items = encodeStr.split("\\|");
        // A message written by encode has six items: id, color, size, checked, data and alpha.
        // With exactly five, the last item is the data, and a value such as "M,1,2" does not parse
        // as a float, so alpha falls back to 255.
        if (items != null && items.length >= 5) {
            // A non-numeric color, size or checked field throws NumberFormatException, which is an
            // IllegalArgumentException.
            float strokeWidth = Float.parseFloat(items[2]);
            int rgbColor = Integer.parseInt(items[1]);
            String lineId = items[0];
            int checked = Integer.parseInt(items[3]);
            int alpha = convertAlpha(items[items.length - 1]);
            //点集合
            String data = items[4];
            String[] drawList = data.split(",");

            // setAlpha must follow setColor, because Paint.setColor replaces the alpha with the
            // one in the color value.
            setColor(ConvertUtils.toColor(rgbColor));
            setAlpha(alpha);
            setIsShow(checked == 1);
            setId(lineId);
            setStrokeWidth(strokeWidth);
            if (drawList != null && drawList.length > 0) {
                // Arrays.asList returns a fixed-size list backed by the split array, so entries
                // cannot be added or removed later.
                setDrawList(Arrays.asList(drawList));
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

}
