/*
 * Wraps a WhiteBoardView that is created on construction, attached to a caller's container, and
 * driven by page, drawing and image commands. gotoPage parses each URL into a PageCmd and keeps
 * the last one, so a later command can be told apart as a scroll on the same page or a real page
 * change. When a page finishes loading, gotoPage may ask the PageCommandCallback for page data or
 * queue an image. addImageData runs image loads one at a time and holds later requests in
 * pendingImages until the current load ends. The drawing setters forward to the view, and
 * setIsDraw decides whether local strokes are sent out through DrawSender.
 */
package com.zalrerex.sdk.presenter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.zalrerex.sdk.config.HtConfig;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.drawing.DrawSender;
import com.zalrerex.sdk.event.ListenerManager;
import com.zalrerex.sdk.http.LoadErrorReporter;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.model.bean.PageCmd;
import com.zalrerex.sdk.offline.PlaybackCacheUtils;
import com.zalrerex.whiteboard.drawable.CBitmap;
import com.zalrerex.whiteboard.drawable.CDrawable;
import com.zalrerex.whiteboard.drawable.CDrawableGroup;
import com.zalrerex.whiteboard.listener.OnWhiteboardOperateListener;
import com.zalrerex.whiteboard.listener.OnWhiteboardPageFrameListener;
import com.zalrerex.whiteboard.model.PageBean;
import com.zalrerex.whiteboard.presenter.draw.IWhiteBoardOperator;
import com.zalrerex.whiteboard.view.WhiteBoardView;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class WhiteboardPresenterImpl implements WhiteboardDispatcher, IWhiteBoardOperator {
    private ViewGroup    container;
    private Context      context;
    private PageCommandCallback pageCommandCallback;
    /**
     * Gives each image built in gotoPage's success callback its own id. It is incremented on every
     * use and is not reset, not even by clear.
     */
    private int imageIndex = 0;

    protected WhiteBoardView whiteboardView;
    /**
     * Last page command accepted by gotoPage. In live mode it is compared with the next command to
     * detect a scroll on the same page, and clear sets it to null.
     */
    private   PageCmd        pageCmd;

    /**
     * Each entry is {pageId, imgUrl} for an image request that arrived while another load was
     * running. The load callbacks drain these entries one at a time.
     */
    private final ConcurrentLinkedQueue<Object[]> pendingImages = new ConcurrentLinkedQueue<Object[]>();
    /**
     * True while a CBitmap load started by addImageData is in flight. It is checked and set under
     * its own monitor, so a second caller queues its request instead of starting a parallel load.
     */
    private AtomicBoolean imageLoading = new AtomicBoolean ();

    public WhiteboardPresenterImpl(Context context) {
        this.context = context;
        init();
    }

    /**
     * Builds the view so it fills its parent. Live mode is read from MtConfig.playType only here.
     */
    public void init() {
        whiteboardView = new WhiteBoardView (context);
        whiteboardView.setLayoutParams (new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        whiteboardView.setWhiteboardMode (MtConfig.playType == HtConfig.TYPE_LIVE);
        whiteboardView.setOnPageFrameListener (new OnWhiteboardPageFrameHandler ());
    }

    public void setPPTContainer(ViewGroup ppt) {
        if (ppt == null) {
            return;
        }
        // Nothing to do when the view is already a child of this same container; adding it again
        // would throw, because the view already has a parent.
        if (container == ppt && !(container == null || whiteboardView == null) && container.indexOfChild
                (whiteboardView) != -1) {
            return;
        }
        // The view is detached from whatever parent holds it before it is added, because an
        // Android view can have only one parent.
        removeFromContainer ();
        container = ppt;
        if (!(container == null || whiteboardView == null)) {
            container.addView (whiteboardView);
        }
    }

    public void setWhiteboardLoadFailDrawable(Drawable failDrawable) {
        if (whiteboardView != null) {
            whiteboardView.setPPTLoadFailDrawable (failDrawable);
        }
    }

    public void removeFromContainer() {
        if (whiteboardView == null) {
            return;
        }
        // Uses the view's actual parent rather than the container field, so this also works when
        // the view was added somewhere else.
        ViewGroup whiteboardViewParent = (ViewGroup) whiteboardView.getParent ();
        if (whiteboardViewParent != null) {
            whiteboardViewParent.removeView (whiteboardView);
        }
    }

    public void setWhiteboardBackgroundColor(int color) {
        if (whiteboardView == null) {
            return;
        }
        whiteboardView.setBackgroundColor (color);
    }

    @Override
    public void gotoPage(String url, final String hd) {
        if (!TextUtils.isEmpty (url) && whiteboardView != null) {
            final PageCmd cmd = new PageCmd (url);
            cmd.setHd (hd);
            // A deal number of 3 wipes all drawing and forces hd to "f", which stops the success
            // callback below from requesting page data. For pids above 10000 the command is only
            // stored and no page is loaded.
            if (cmd.getDealNum () == 3) {
                whiteboardView.clearAll ();
                cmd.setHd ("f");
                if (cmd.getPid () > 10000) {
                    pageCmd = cmd;
                    return;
                }
            }
            // In live mode, a command for the same pid and subPid as the current one is a scroll,
            // not a page change. For example, with current pid 5 subPid 0, a new command for pid 5
            // subPid 0 with scrollY 300 just scrolls to y 300 without reloading.
            if (MtConfig.playType == HtConfig.TYPE_LIVE
                    && pageCmd != null && pageCmd.getPid () == cmd.getPid () && pageCmd.getSubPid () == cmd
                    .getSubPid ()) {
                whiteboardView.doScrollTo (0, cmd.getScrollY ());
                // For pids above 10000 the page is drawn from the color value, so a changed color
                // is applied directly.
                if (cmd.getPid () > 10000 && cmd.getColorValue () != pageCmd.getColorValue ()) {
                    whiteboardView.setImageDrawable (cmd.getColorValue ());
                }
                pageCmd = cmd;
                return;
            }
            if (cmd.getPid () > 10000) {
                ZalreRexLogger.d ("翻到白板页");
            } else {
                ZalreRexLogger.d (String.format ("翻到第%d页", cmd.getPid ()));
            }
            pageCmd = cmd;
            String path = cmd.getUrl ();
            // With the proxy setting on, a cached copy of the page is used if it exists on disk;
            // otherwise the original URL is loaded.
            if (MtConfig.isProxy) {
                File file = PlaybackCacheUtils.resolveDefaultCacheFile (context, cmd.getUrl ());
                if (file != null && file.exists ()) {
                    path = file.getAbsolutePath ();
                }
            }
            whiteboardView.gotoPage (cmd.getPid (), path, cmd.getColorValue (), cmd.getScrollY (), new WhiteBoardView
                    .OnGotoPageListener () {
                @Override
                public void success(Object... objects) {
                    // Page data is requested through the callback only when all of these hold:
                    // live mode, an hd value of "t", and no draw data in the view for this pid
                    // yet. This keeps pages that already have data from being fetched again.
                    if (MtConfig.playType == HtConfig.TYPE_LIVE && "t".equals (cmd.getHd ()) && cmd.getDealNum () != 3 &&
                            !whiteboardView.hasPageDrawData (cmd.getPid ())) {
                        if (pageCommandCallback != null) {
                            pageCommandCallback.getPageCommand (cmd.getPid ());
                        }
                    }
                    // For pids above 10000 with deal number 10, the URL is shown as an image on a
                    // white page. For example, with imageIndex 4 the data becomes
                    // "4|<url>|001|1|1,0,0,1,-1,-1" and goes through the image queue.
                    if (cmd.getPid () > 10000 && cmd.getDealNum () == 10) {
                        WhiteboardPresenterImpl.this.whiteboardView.setImageDrawable (Color.WHITE);
                        String id = String.valueOf (imageIndex++);
                        String data = String.format ("%s|%s|001|1|1,0,0,1,-1,-1", id, cmd.getUrl ());
                        WhiteboardPresenterImpl.this.addImageData (cmd.getPid (), data);
                    }
                }

                // A failed page load is not handled here; only the failures of individual items
                // are reported, in the method below.
                @Override
                public void failure(String error, String url) {
                }

                @Override
                public void onLoadItemFail(String url, String message) {
                    // Item failures are reported with "4" in live mode and "5" otherwise, together
                    // with the current session values from MtConfig.
                    LoadErrorReporter.report (url, message, MtConfig.cid, MtConfig.playType == HtConfig.TYPE_LIVE ? "4" : "5",
                            MtConfig.pid, MtConfig.rid, MtConfig.xid, MtConfig
                            .hostGroup);
                }
            });
        }
    }

    @Override
    public void preloadPage(String url) {
        if (!TextUtils.isEmpty (url) && whiteboardView != null) {
            whiteboardView.preloadPage (url);
        }
    }

    @Override
    public void clearPage() {
        if (whiteboardView == null) {
            return;
        }
        whiteboardView.clearPage ();
    }

    @Override
    public void clearPageDraw(int page) {
        if (whiteboardView == null) {
            return;
        }
        whiteboardView.clearPageDraw (page);
    }

    @Override
    public void clearAllDraw() {
        if (whiteboardView == null) {
            return;
        }
        whiteboardView.clearAll ();
    }

    @Override
    public void addDrawData(int page, int type, String data) {
        if (whiteboardView == null) {
            return;
        }
        // When DrawFactory yields null for the given type and data, nothing is added.
        CDrawable cDrawable = DrawFactory.createPageDrawable (type, data);
        if (cDrawable == null) {
            return;
        }
        // transfer() is called on drawables whose id contains this client's xid before they are
        // added.
        if (!TextUtils.isEmpty (cDrawable.getId ()) && cDrawable.getId ().contains (MtConfig.xid)) {
            cDrawable.transfer ();
        }
        whiteboardView.addDrawData (page, cDrawable);
    }

    @Override
    public void addImageData(final int pageId, final String imgUrl) {
        if (whiteboardView == null || context == null) {
            return;
        }
        // Only one image load runs at a time. A call made while imageLoading is true queues its
        // arguments; otherwise it claims the flag and starts loading. Example: calls for A, B and
        // C in quick succession load A and queue B and C; A's callback then starts B, and B's
        // starts C.
        synchronized (this.imageLoading) {
            if (imageLoading.get ()) {
                pendingImages.add(new Object[]{pageId, imgUrl});
                return;
            }
            imageLoading.set(true);
        }
        CBitmap.create (context, imgUrl, new CBitmap.OnBitmapLoadListener () {
            @Override
            public void complete(CBitmap cBitmap) {
                // The image is added only if it loaded and the view still exists.
                if (whiteboardView != null && cBitmap != null) {
                    whiteboardView.addImage (pageId, cBitmap);
                }
                if (pendingImages.isEmpty()) {
                    imageLoading.set(false);
                }else {
                    // Takes the next queued request and clears the flag before calling
                    // addImageData. That way the call finds the flag false and starts a load,
                    // instead of queueing its request again.
                    synchronized (imageLoading) {
                        Object[] images = pendingImages.poll();
                        imageLoading.set(false);
                        if (images != null && images.length == 2) {
                            addImageData ((int) images[0], (String) images[1]);
                        }
                    }
                }
            }

            @Override
            public void failure(String msg, String url) {
                // A failed load drains the queue the same way a successful one does, so one bad
                // URL does not stall the requests behind it.
                if (pendingImages.isEmpty()) {
                    imageLoading.set(false);
                }else {
                    synchronized (imageLoading) {
                        Object[] images = pendingImages.poll();
                        imageLoading.set(false);
                        if (images != null && images.length == 2) {
                            addImageData ((int) images[0], (String) images[1]);
                        }
                    }
                }
                LoadErrorReporter.report (url, msg, MtConfig.cid, MtConfig.playType == HtConfig.TYPE_LIVE ? "4" : "5",
                        MtConfig.pid, MtConfig.rid, MtConfig.xid,
                        MtConfig.hostGroup);
            }
        });
    }

    public void clear() {
        // Clearing pageCmd makes the next gotoPage a full page load, even for the same page.
        // Queued images are dropped and the flag is cleared, so later image requests start at
        // once.
        pageCmd = null;
        imageLoading.set(false);
        pendingImages.clear();
        if (whiteboardView != null) {
            whiteboardView.reset ();
        }
    }

    /**
     * 设置白板页面命令的回调
     */
    public void setPageCommandCallback(PageCommandCallback pageCommandCallback) {
        this.pageCommandCallback = pageCommandCallback;
    }

    /**
     * 设置白板是否可以画画
     */
    public void setIsDraw(boolean isDraw) {
        // Each call replaces the operate listener. With drawing on, locally drawn drawables are
        // sent out; with drawing off, the listener is removed.
        whiteboardView.setIsDraw (isDraw);
        whiteboardView.startCallOperateListener (false);
        whiteboardView.setOnOperateListener (isDraw ? new OnWhiteboardOperateListener () {
            @Override
            public void addDrawData(int pageId, CDrawable data) {
                if (data == null) {
                    return;
                }
                // A group is sent as its individual drawables, skipping null entries, rather than
                // as one item.
                if (data instanceof CDrawableGroup) {
                    for (CDrawable drawable : ((CDrawableGroup) data).getDrawablesList ()) {
                        if (drawable != null) {
                            DrawSender.getInstance ().sendDraw (MtConfig.xid, pageId, drawable);
                        }
                    }
                    return;
                }
                DrawSender.getInstance ().sendDraw (MtConfig.xid, pageId, data);
            }

            @Override
            public void clearPage(int id) {
            }

            @Override
            public void clearPPT(int id, int page) {
            }

            @Override
            public void addWhiteBoard(int id, int page) {

            }

            @Override
            public void gotoPage(PageBean pageBean, int oldPage, boolean canScrollBack, float scrollX, float scrollY) {

            }
        } : null);
    }

    public interface PageCommandCallback {
        /**
         * 获取页更新数据
         *
         * @param pid 文档编号
         */
        void getPageCommand(int pid);
    }

    @Override
    public void setPaintColor(@ColorInt int color) {
        if (whiteboardView == null) {
            return;
        }
        whiteboardView.setPaintColor (color);
    }

    @Override
    public void setStrokeWidth(int px) {
        if (whiteboardView == null) {
            return;
        }
        whiteboardView.setStrokeWidth (px);
    }

    @Override
    public void setTextSize(int px) {
        if (whiteboardView == null) {
            return;
        }
        whiteboardView.setTextSize (px);
    }

    @Override
    public void setDrawType(int drawType) {
        if (whiteboardView == null) {
            return;
        }
        whiteboardView.setDrawType (drawType);
    }

    @Override
    public void undoDrawable() {
        if (whiteboardView == null) {
            return;
        }
        whiteboardView.undoDrawable ();
    }

    @Override
    public void redoDrawable() {
        if (whiteboardView == null) {
            return;
        }
        whiteboardView.redoDrawable ();
    }

    //设置白板可见性
    public void setWhiteboardViewVisible(int visible) {
        if (whiteboardView != null) {
            whiteboardView.setVisibility (visible);
        }
    }

    //获取白板可见性
    public int getWhiteboardViewVisible() {
        if (whiteboardView != null) {
            return whiteboardView.getVisibility ();
        }
        // Reports VISIBLE when there is no view.
        return View.VISIBLE;
    }

    /**
     * Tears down in this order: detach the view from the container, drop the page command
     * callback, release the view, then reset the DrawSender singleton.
     */
    public void release() {
        if (container != null) {
            container.removeView (whiteboardView);
        }
        pageCommandCallback = null;
        if (whiteboardView != null) {
            whiteboardView.release ();
        }
        DrawSender.getInstance ();
        DrawSender.resetInstance ();
    }

    /**
     * Forwards page frame rectangles from the view to the OnWhiteboardPageFrameListener registered
     * in ListenerManager under key 12289. When no such listener is registered, the rect is
     * dropped.
     */
    static class OnWhiteboardPageFrameHandler implements OnWhiteboardPageFrameListener {
        @Override
        public void onWhiteboardPageFrame(Rect rect) {
            Object o = ListenerManager.getInstance ().getListener (12289);
            if (o != null && o instanceof OnWhiteboardPageFrameListener) {
                ((OnWhiteboardPageFrameListener) o).onWhiteboardPageFrame (rect);
            }
        }
    }
}
