package com.zalrerex.whiteboard.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.zalrerex.whiteboard.util.BitmapLoader;

/**
 * 图片(6)。
 * <p>
 * Format: {id}|{url}|{kind}|{checked}|{a},{b},{c},{d},{x},{y}. The picture is drawn at (x, y),
 * scaled by a and d; x and y both -1 fill the page width from the top instead.
 */
public class CBitmap extends CDrawable {

    public interface OnBitmapLoadListener {
        void complete(CBitmap cBitmap);

        void failure(String msg, String url);
    }

    private String url, kind;
    private float[] matrix = new float[6];
    private Bitmap bitmap;

    private CBitmap() {
        super(6);
    }

    /**
     * Parses the image data and loads its picture off the main thread; the listener is called on
     * the main thread. Data that does not parse fails at once.
     */
    public static void create(Context context, String data, final OnBitmapLoadListener listener) {
        final CBitmap cBitmap = new CBitmap();
        try {
            cBitmap.decode(data);
        } catch (IllegalArgumentException e) {
            listener.failure(e.getMessage(), data);
            return;
        }
        BitmapLoader.load(cBitmap.url, new BitmapLoader.Callback() {
            @Override
            public void onItemFail(String url, String message) {
            }

            @Override
            public void onLoaded(Bitmap bitmap) {
                cBitmap.bitmap = bitmap;
                listener.complete(cBitmap);
            }

            @Override
            public void onFailed(String message) {
                listener.failure(message, cBitmap.url);
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        float x = matrix[4], y = matrix[5];
        RectF dst = x == -1 && y == -1
                ? new RectF(0, 0, PAGE_WIDTH, PAGE_WIDTH * bitmap.getHeight() / bitmap.getWidth())
                : new RectF(x, y, x + bitmap.getWidth() * matrix[0], y + bitmap.getHeight() * matrix[3]);
        canvas.drawBitmap(bitmap, null, dst, paint);
    }

    @Override
    public String encode() {
        StringBuilder m = new StringBuilder();
        for (float v : matrix) {
            m.append(m.length() == 0 ? "" : ",").append(v);
        }
        return id + "|" + url + "|" + kind + "|" + (isShow ? 1 : 0) + "|" + m;
    }

    @Override
    public void decode(String encodeStr) throws IllegalArgumentException {
        String[] items = fields(encodeStr, 5);
        String[] m = items[4].split(",");
        if (m.length < 6) {
            throw new IllegalArgumentException("image matrix: " + items[4]);
        }
        setId(items[0]);
        url = items[1];
        kind = items[2];
        setIsShow("1".equals(items[3]));
        for (int i = 0; i < 6; i++) {
            matrix[i] = Float.parseFloat(m[i]);
        }
    }
}
