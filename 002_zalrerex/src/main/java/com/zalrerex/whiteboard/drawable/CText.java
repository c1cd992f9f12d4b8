package com.zalrerex.whiteboard.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * 文字(5)。(x, y) is the top-left of the first line; lines are split on "\n".
 * <p>
 * Format: {id}|{text}|{color}|{size}|{checked}|1|{a},0,0,{d},{x},{y}|{plain}. The size is
 * multiplied by a; plain 0 means the text is URL-encoded (UTF-8), so it may hold '|'.
 */
public class CText extends CDrawable {
    private String text = "";
    private float x, y, textSize;

    public CText() {
        super(5);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setTextSize(textSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineHeight = fm.bottom - fm.top + fm.leading;
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], x, y - fm.top + lineHeight * i, paint);
        }
    }

    @Override
    public String encode() {
        try {
            return id + "|" + URLEncoder.encode(text, "UTF-8") + "|" + rgb() + "|" + textSize + "|" + (isShow ? 1 : 0)
                    + "|1|1,0,0,1," + x + "," + y + "|0";
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void decode(String encodeStr) throws IllegalArgumentException {
        String[] items = fields(encodeStr, 8);
        String[] matrix = items[6].split(",");
        if (matrix.length < 6) {
            throw new IllegalArgumentException("text matrix: " + items[6]);
        }
        setId(items[0]);
        try {
            text = "0".equals(items[7]) ? URLDecoder.decode(items[1], "UTF-8") : items[1];
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        // "\r\n" first, so a CRLF pair makes one line break.
        text = text.replace("\r\n", "\n").replace("\r", "\n");
        setColor(0xFF000000 | Integer.parseInt(items[2]));
        textSize = Float.parseFloat(items[3]) * Float.parseFloat(matrix[0]);
        setIsShow("1".equals(items[4]));
        x = Float.parseFloat(matrix[4]);
        y = Float.parseFloat(matrix[5]);
    }
}
