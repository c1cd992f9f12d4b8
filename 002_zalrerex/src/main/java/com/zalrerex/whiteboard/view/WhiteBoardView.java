package com.zalrerex.whiteboard.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.zalrerex.whiteboard.drawable.CBitmap;
import com.zalrerex.whiteboard.drawable.CDrawable;
import com.zalrerex.whiteboard.drawable.CFigure;
import com.zalrerex.whiteboard.drawable.CPath;
import com.zalrerex.whiteboard.listener.OnWhiteboardOperateListener;
import com.zalrerex.whiteboard.listener.OnWhiteboardPageFrameListener;
import com.zalrerex.whiteboard.model.PageBean;
import com.zalrerex.whiteboard.util.BitmapLoader;
import com.zalrerex.whiteboard.util.DrawableIDGenerateTool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 白板视图：the current page's background (an image loaded from its url, or a colour for
 * whiteboard pages, pid above 10000) with that page's drawables on top.
 * <p>
 * The page fills the view's width: an image page is as high as its aspect gives (centred when
 * shorter than the view, scrolled when longer), a whiteboard page as high as the view. Drawables
 * live in page units (CDrawable.PAGE_WIDTH wide). Every page keeps its drawables while other pages
 * are shown. Call from the main thread.
 */
public class WhiteBoardView extends View {

    public interface OnGotoPageListener {
        /** @param objects the page id, then the page image when there is one */
        void success(Object... objects);

        void failure(String error, String url);

        /** One url of the page image failed; another host may follow */
        void onLoadItemFail(String url, String message);
    }

    private final Map<Integer, PageBean> pages = new HashMap<>();
    private PageBean currentPage;
    private Bitmap pageBitmap;
    private boolean pageLoadFailed;
    private String loadingUrl;
    private Drawable loadFailDrawable;
    private final Rect pageFrame = new Rect();
    private final Paint pagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private boolean whiteboardMode, isDraw, callOperateListener;
    private int drawType, paintColor = Color.RED, strokeWidth = 4, textSize = 24;
    private CDrawable drawing;
    private OnWhiteboardOperateListener operateListener;
    private OnWhiteboardPageFrameListener pageFrameListener;

    public WhiteBoardView(Context context) {
        super(context);
    }

    /**
     * Live mode: only then may setIsDraw(true) let the user draw.
     */
    public void setWhiteboardMode(boolean live) {
        whiteboardMode = live;
    }

    public void setOnPageFrameListener(OnWhiteboardPageFrameListener listener) {
        pageFrameListener = listener;
    }

    public void setOnOperateListener(OnWhiteboardOperateListener listener) {
        operateListener = listener;
    }

    /**
     * Whether page changes, clears and drawables that arrive from commands are reported to the
     * operate listener too; the user's own drawing is always reported.
     */
    public void startCallOperateListener(boolean call) {
        callOperateListener = call;
    }

    public void setIsDraw(boolean isDraw) {
        this.isDraw = isDraw;
        drawing = null;
    }

    /** Shown in place of a page image that failed to load */
    public void setPPTLoadFailDrawable(Drawable drawable) {
        loadFailDrawable = drawable;
        invalidate();
    }

    /**
     * Shows page pid: the image at url, or for pid above 10000 (or no url) the colour.
     */
    public void gotoPage(final int pid, final String url, int color, float scrollY, final OnGotoPageListener listener) {
        int oldPage = currentPage != null ? currentPage.pid : -1;
        currentPage = page(pid);
        currentPage.url = url;
        currentPage.color = color;
        currentPage.scrollY = scrollY;
        pageBitmap = null;
        pageLoadFailed = false;
        drawing = null;
        if (callOperateListener && operateListener != null) {
            operateListener.gotoPage(currentPage, oldPage, false, 0, scrollY);
        }
        updatePageFrame();
        if (pid > 10000 || TextUtils.isEmpty(url)) {
            loadingUrl = null;
            if (listener != null) {
                listener.success(pid);
            }
            return;
        }
        loadingUrl = url;
        BitmapLoader.load(url, new BitmapLoader.Callback() {
            @Override
            public void onItemFail(String itemUrl, String message) {
                if (listener != null) {
                    listener.onLoadItemFail(itemUrl, message);
                }
            }

            @Override
            public void onLoaded(Bitmap bitmap) {
                // A page left before its image arrived keeps the newer page's state.
                if (!url.equals(loadingUrl)) {
                    return;
                }
                pageBitmap = bitmap;
                updatePageFrame();
                if (listener != null) {
                    listener.success(pid, bitmap);
                }
            }

            @Override
            public void onFailed(String message) {
                if (!url.equals(loadingUrl)) {
                    return;
                }
                pageLoadFailed = true;
                invalidate();
                if (listener != null) {
                    listener.failure(message, url);
                }
            }
        });
    }

    /** Loads a page image into the cache ahead of its page */
    public void preloadPage(String url) {
        BitmapLoader.load(url, null);
    }

    /** Colour of the current page */
    public void setImageDrawable(int color) {
        if (currentPage != null) {
            currentPage.color = color;
            invalidate();
        }
    }

    /** Scrolls the current page; y in page units. The page always fills the width, so x is unused. */
    public void doScrollTo(float x, float y) {
        if (currentPage != null) {
            currentPage.scrollY = y;
            invalidate();
        }
    }

    public boolean hasPageDrawData(int pid) {
        PageBean page = pages.get(pid);
        return page != null && !page.drawables.getDrawablesList().isEmpty();
    }

    /** Adds or replaces (same id) a drawable; a hidden one only removes its namesake. */
    public void addDrawData(int pid, CDrawable drawable) {
        PageBean page = page(pid);
        page.drawables.put(drawable);
        if (drawable.isOwn()) {
            removeById(page.undoList, drawable.getId());
            removeById(page.redoList, drawable.getId());
            (drawable.getIsShow() ? page.undoList : page.redoList).add(drawable);
        }
        if (callOperateListener && operateListener != null) {
            operateListener.addDrawData(pid, drawable);
        }
        invalidate();
    }

    public void addImage(int pid, CBitmap bitmap) {
        addDrawData(pid, bitmap);
    }

    /** Wipes the drawables of the current page */
    public void clearPage() {
        if (currentPage == null) {
            return;
        }
        clearPageDraw(currentPage.pid);
        if (callOperateListener && operateListener != null) {
            operateListener.clearPage(currentPage.pid);
        }
    }

    public void clearPageDraw(int pid) {
        PageBean page = pages.get(pid);
        if (page != null) {
            page.drawables.getDrawablesList().clear();
            page.undoList.clear();
            page.redoList.clear();
            invalidate();
        }
    }

    /** Wipes the drawables of every page */
    public void clearAll() {
        for (int pid : pages.keySet()) {
            clearPageDraw(pid);
        }
    }

    /** Forgets every page and its drawables */
    public void reset() {
        pages.clear();
        currentPage = null;
        pageBitmap = null;
        pageLoadFailed = false;
        loadingUrl = null;
        drawing = null;
        updatePageFrame();
    }

    public void release() {
        reset();
        operateListener = null;
        pageFrameListener = null;
    }

    public void setPaintColor(int color) {
        paintColor = color;
    }

    /** @param width 像素 */
    public void setStrokeWidth(int width) {
        strokeWidth = width;
    }

    /** @param size 像素 */
    public void setTextSize(int size) {
        textSize = size;
    }

    public void setDrawType(int drawType) {
        this.drawType = drawType;
    }

    /** Hides the user's last drawable on the current page */
    public void undoDrawable() {
        if (currentPage == null || currentPage.undoList.isEmpty()) {
            return;
        }
        CDrawable drawable = currentPage.undoList.remove(currentPage.undoList.size() - 1);
        drawable.setIsShow(false);
        currentPage.drawables.put(drawable);
        currentPage.redoList.add(drawable);
        reportOwn(drawable);
    }

    /** Shows again the drawable undone last on the current page */
    public void redoDrawable() {
        if (currentPage == null || currentPage.redoList.isEmpty()) {
            return;
        }
        CDrawable drawable = currentPage.redoList.remove(currentPage.redoList.size() - 1);
        drawable.setIsShow(true);
        currentPage.drawables.put(drawable);
        currentPage.undoList.add(drawable);
        reportOwn(drawable);
    }

    private void reportOwn(CDrawable drawable) {
        if (operateListener != null) {
            operateListener.addDrawData(currentPage.pid, drawable);
        }
        invalidate();
    }

    private PageBean page(int pid) {
        PageBean page = pages.get(pid);
        if (page == null) {
            page = new PageBean(pid);
            pages.put(pid, page);
        }
        return page;
    }

    private static void removeById(List<CDrawable> list, String id) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getId().equals(id)) {
                list.remove(i);
            }
        }
    }

    private float scale() {
        return pageFrame.width() / CDrawable.PAGE_WIDTH;
    }

    private void updatePageFrame() {
        int w = getWidth(), h = getHeight();
        int pageHeight = pageBitmap != null ? Math.round(w * (float) pageBitmap.getHeight() / pageBitmap.getWidth()) : h;
        int top = pageHeight < h ? (h - pageHeight) / 2 : 0;
        if (pageFrame.left != 0 || pageFrame.top != top || pageFrame.right != w || pageFrame.bottom != top + pageHeight) {
            pageFrame.set(0, top, w, top + pageHeight);
            if (pageFrameListener != null) {
                pageFrameListener.onWhiteboardPageFrame(new Rect(pageFrame));
            }
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updatePageFrame();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (currentPage == null) {
            return;
        }
        if (pageLoadFailed && loadFailDrawable != null) {
            loadFailDrawable.setBounds(pageFrame);
            loadFailDrawable.draw(canvas);
            return;
        }
        float s = scale();
        canvas.save();
        canvas.clipRect(pageFrame);
        canvas.translate(0, -currentPage.scrollY * s);
        if (pageBitmap != null) {
            canvas.drawBitmap(pageBitmap, null, pageFrame, pagePaint);
        } else if (currentPage.pid > 10000 || TextUtils.isEmpty(currentPage.url)) {
            pagePaint.setColor(currentPage.color);
            canvas.drawRect(pageFrame, pagePaint);
        }
        canvas.translate(pageFrame.left, pageFrame.top);
        canvas.scale(s, s);
        currentPage.drawables.draw(canvas);
        if (drawing != null) {
            drawing.draw(canvas);
        }
        canvas.restore();
    }

    /**
     * Draws lines (0), straight lines (1), rectangles (2), ovals (3) and arrows (4) in live mode
     * while drawing is allowed; a finished one is added to the page and reported.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!whiteboardMode || !isDraw || currentPage == null || drawType < 0 || drawType > 4 || scale() == 0) {
            return super.onTouchEvent(event);
        }
        float s = scale();
        float x = (event.getX() - pageFrame.left) / s;
        float y = (event.getY() - pageFrame.top) / s + currentPage.scrollY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                drawing = drawType == 0 ? new CPath() : new CFigure(drawType);
                drawing.setId(DrawableIDGenerateTool.generateID());
                drawing.setColor(paintColor);
                drawing.setStrokeWidth(strokeWidth / s);
                if (drawing instanceof CPath) {
                    ((CPath) drawing).moveTo(x, y);
                } else {
                    ((CFigure) drawing).setStart(x, y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (drawing == null) {
                    break;
                }
                if (drawing instanceof CPath) {
                    ((CPath) drawing).lineTo(x, y);
                } else {
                    ((CFigure) drawing).setEnd(x, y);
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    CDrawable done = drawing;
                    drawing = null;
                    currentPage.drawables.put(done);
                    currentPage.undoList.add(done);
                    currentPage.redoList.clear();
                    reportOwn(done);
                }
                break;
            default:
                drawing = null;
                break;
        }
        invalidate();
        return true;
    }
}
