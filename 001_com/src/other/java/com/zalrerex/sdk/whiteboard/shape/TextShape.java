/*
 * Draws multi-line text and serializes it to a "t"-prefixed, eight-field message. textSize, x and
 * y are kept unscaled: draw scales them by scaleRatio, while encode turns the size into
 * scaled-density pixels when the Context is still reachable and then divides by cmdPPTRatio and
 * cmdScaleRatio. decode reverses the field layout, scaling the size by the ratio carried in the
 * matrix field and taking the position from that field.
 */
package com.zalrerex.sdk.whiteboard.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import com.zalrerex.media.player.stats.ConvertUtils;
import com.zalrerex.sdk.whiteboard.util.IdGenerator;

import java.lang.ref.WeakReference;

public final class TextShape extends BaseShape {
    private String text;
    private int textSize = 15;
    private int x = 0;
    private int y = 0;
    /**
     * 弱引用Context以回收
     */
    private WeakReference<Context> contextRef;

    public TextShape() {
        this("", 0, 0);
    }

    /**
     * This delegates with a null context, so shapes built this way get null from contextRef, and
     * encode writes the raw textSize.
     */
    private TextShape(String text, int x, int y) {
        this(null, text, 0, 0, null);
    }


    public TextShape(Context context, String text, int x, int y, Paint paint) {
        contextRef = new WeakReference<>(context);
        setDrawType(5);
        this.text = text;
        this.y = y;
        this.x = x;
        // A given paint is copied into a new TextPaint, so later size and color changes do not
        // touch the caller's paint. Fill style is forced because text drawn with a stroke style
        // comes out outlined.
        this.paint = paint == null ? new TextPaint() : new TextPaint(paint);
        this.paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setAntiAlias(true);
    }

    public final void setTextSize(int textSize) {
        this.textSize = textSize;
        paint.setTextSize(this.textSize);
    }

    @Override
    public final void draw(Canvas canvas) {
        // The size is rescaled on every draw, overriding the unscaled value that setTextSize
        // wrote.
        paint.setTextSize(textSize * scaleRatio);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float lineSpacing = fontMetrics.bottom - fontMetrics.top + fontMetrics.leading;
        // Subtracting the negative top metric puts the top of the first line at y. Example: top
        // −20, bottom 5 and leading 0 give a spacing of 25, and with y = 10 the baselines fall at
        // 30 and 55.
        drawTextLines(text, x * scaleRatio, y * scaleRatio - fontMetrics.top, paint, canvas, lineSpacing);
    }

    /**
     * 绘制多行文字
     */
    private void drawTextLines(String textStr, float startX, float startY, Paint paint, Canvas canvas, float lineSpacing) {
        String[] text = textStr.split("\n");
        for (int i = 0; i < text.length; i++) {
            canvas.drawText(text[i], startX, startY + lineSpacing * i, paint);
        }
    }

    @Override
    public final String encode() {
        int color = ConvertUtils.convertColor(paint.getColor());
        Context context;
        // With a context, the size becomes pixels rounded to the nearest whole number: 15 at
        // scaledDensity 2 gives 30, and 30 / 0.625 / 0.625 = 76.8. Without a context, 15 gives
        // 38.4.
        float density = (context = contextRef.get()) == null ? textSize : (int) (textSize * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
        float size = density / cmdPPTRatio / cmdScaleRatio;
        StringBuilder textStr = new StringBuilder();
        textStr.append("t" + id + "|");
        // The text is written as is, and decode splits on '|', so a '|' inside the text would
        // shift all later fields.
        textStr.append(text + "|");
        textStr.append(color + "|");
        textStr.append(size + "|");
        textStr.append((getIsShow() ? "1" : "0") + "|");
        // Field 5 is fixed at 1. The next field is the matrix cmdPPTRatio,0,0,cmdPPTRatio followed
        // by the protocol x and y, and the trailing 0 is field 7, which makes decode pass the text
        // through ConvertUtils.convertStr.
        textStr.append("1|");
        textStr.append(cmdPPTRatio + ",0,0," + cmdPPTRatio + ",");
        textStr.append((x / cmdScaleRatio + IdGenerator.offsetX) + ",");
        textStr.append((y / cmdScaleRatio + IdGenerator.offsetY));
        textStr.append("|0");
        return textStr.toString();
    }

    @Override
    public final void decode(String encodeStr) throws IllegalArgumentException {
        String[] items = encodeStr.split("\\|");
        // Eight items are required, otherwise IllegalArgumentException is thrown; non-numeric
        // values in the numeric fields throw NumberFormatException.
        if (items != null && items.length >= 8) {
            String textId = items[0];
            String content = items[1];
            int color = Integer.parseInt(items[2]);
            int checked = Integer.parseInt(items[4]);
            // 仅校验格式，结果不使用
            Integer.parseInt(items[5]);
            String ratioAry[] = items[6].split(",");
            int isEncrypt = Integer.parseInt(items[7]);
            if (isEncrypt == 0) {
                content = ConvertUtils.convertStr(content);
            }
            //将"\r"转化为"\n"
            if (!TextUtils.isEmpty(content)) {
                // Both \r\n and a lone \r become \n, so drawTextLines, which splits on \n, gets
                // one line per break with no stray \r.
                content = content.replace("\r\n", "\n");
                content = content.replace("\r", "\n");
            }

            float ratio;
            float size = Float.parseFloat(items[3]);
            float _x;
            float _y;

            // With six or more matrix values, the size is scaled by the first value and the
            // position is taken from the fifth and sixth: size 40 with ratio 0.625 gives 25.
            // Otherwise x and y keep their previous values and the size is used unscaled.
            if (ratioAry.length >= 6) {
                // PPT文字缩放比
                ratio = Float.parseFloat(ratioAry[0]);
                _x = Float.parseFloat(ratioAry[4]);
                _y = Float.parseFloat(ratioAry[5]);
                size = (int) (size * ratio);
                this.y = (int) _y;
                this.x = (int) _x;
            }
            this.text = content;
            setColor(ConvertUtils.toColor(color));
            setIsShow(checked == 1);
            setId(textId);
            // setTextSize takes an int, so the cast truncates the size: 24.9 becomes 24.
            setTextSize((int) size);
        } else {
            throw new IllegalArgumentException();
        }
    }
}
