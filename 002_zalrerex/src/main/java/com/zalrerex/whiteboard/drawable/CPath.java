/*
 * Records a free-hand stroke twice: as an android Path for drawing and as drawList tokens for
 * encode. moveTo and lineTo update both. decode feeds parsed points back through them, so tokens
 * and path stay in step; it appends to any tokens already present, so it expects a fresh CPath.
 */
package com.zalrerex.whiteboard.drawable;

import android.graphics.Canvas;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 线条(0)：a free-hand path.
 * <p>
 * Format: {id}|{color}|{size}|{checked}|{data}|{alpha}, data being "M,x,y", "L,x,y" and
 * "C,cx,cy,x,y" (a quadratic curve) joined by ','.
 */
public class CPath extends CDrawable {
    private final Path path = new Path();

    public CPath() {
        super(0);
        // Each CPath gets its own token list before any point is added.
        drawList = new ArrayList<>();
    }

    public void moveTo(float x, float y) {
        path.moveTo(x, y);
        drawList.addAll(Arrays.asList("M", String.valueOf(x), String.valueOf(y)));
    }

    public void lineTo(float x, float y) {
        path.lineTo(x, y);
        drawList.addAll(Arrays.asList("L", String.valueOf(x), String.valueOf(y)));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public String encode() {
        StringBuilder data = new StringBuilder();
        for (String token : drawList) {
            data.append(data.length() == 0 ? "" : ",").append(token);
        }
        return id + "|" + rgb() + "|" + strokeWidth + "|" + (isShow ? 1 : 0) + "|" + data + "|" + alpha();
    }

    @Override
    public void decode(String encodeStr) throws IllegalArgumentException {
        String[] items = fields(encodeStr, 6);
        setId(items[0]);
        setColor(items[1], items[5]);
        setStrokeWidth(Float.parseFloat(items[2]));
        setIsShow("1".equals(items[3]));
        String[] t = items[4].split(",");
        // Tokens are scanned by hand: "M,1,2,L,3" gives moveTo(1,2), then the L lacks two numbers,
        // so it and the 3 are skipped one at a time.
        for (int i = 0; i < t.length; ) {
            // A letter whose numbers are missing at the end is skipped.
            if ("M".equals(t[i]) && i + 2 < t.length) {
                moveTo(Float.parseFloat(t[i + 1]), Float.parseFloat(t[i + 2]));
                i += 3;
            } else if ("L".equals(t[i]) && i + 2 < t.length) {
                lineTo(Float.parseFloat(t[i + 1]), Float.parseFloat(t[i + 2]));
                i += 3;
            } else if ("C".equals(t[i]) && i + 4 < t.length) {
                // Curves bypass the helpers, so their five tokens are copied verbatim into
                // drawList to be encoded again.
                path.quadTo(Float.parseFloat(t[i + 1]), Float.parseFloat(t[i + 2]),
                        Float.parseFloat(t[i + 3]), Float.parseFloat(t[i + 4]));
                drawList.addAll(Arrays.asList(t).subList(i, i + 5));
                i += 5;
            } else {
                i++;
            }
        }
    }
}
