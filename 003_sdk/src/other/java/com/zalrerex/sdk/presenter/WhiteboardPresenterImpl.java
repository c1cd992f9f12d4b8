/*
 * Creates a WhiteboardView, attaches it to a host container and drives it from page commands and
 * drawing data. gotoPage parses a command string into a PageCmd. It then either clears all
 * drawings (deal number 3), only scrolls when the command repeats the last pid and subPid in
 * playType 1, or loads a page. When MtConfig.isProxy is set, a page load uses an offline cached
 * file if one exists. lastPageCmd is the state shared between calls that decides whether a later
 * command is only a scroll, and clear() resets it. After a page loads, the callback may ask
 * pageCommandCallback to fetch page commands again. For pids above 10000 with deal number 10, it
 * also adds a full-page image through addImageData.
 */
package com.zalrerex.sdk.presenter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.model.bean.PageCmd;
import com.zalrerex.sdk.offline.OfflineFileCache;
import com.zalrerex.sdk.whiteboard.draw.ImageLoader;
import com.zalrerex.sdk.whiteboard.draw.PageDrawable;
import com.zalrerex.sdk.whiteboard.view.WhiteboardView;

import java.io.File;

public class WhiteboardPresenterImpl implements WhiteboardDispatcher {
    protected WhiteboardView whiteboardView;
    private Context context;
    private ViewGroup pptContainer;
    private PageCommandCallback pageCommandCallback;

    /**
     * Read and then incremented, so the first full-page image gets id "0" and the next "1".
     * clear() does not reset it.
     */
    private int imageCounter = 0;/** 每次添加图片自增，用作图片ID */
    /**
     * Most recent command accepted by gotoPage. The next command is compared against it to detect
     * a scroll of the same page.
     */
    private PageCmd lastPageCmd;

    public WhiteboardPresenterImpl(Context context) {
        this.context = context;
        init();
    }

    public void init() {
        whiteboardView = new WhiteboardView(context);
        whiteboardView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The second argument is true only when MtConfig.playType is 1.
        whiteboardView.setDisplayMode(WhiteboardView.DisplayMode.DEFAULT, MtConfig.playType == 1);
    }

    public void setPPTContainer(ViewGroup pptContainer) {
        // Returns early when this container already holds the view, which avoids a needless remove
        // and re-add.
        if (this.pptContainer == pptContainer && this.pptContainer != null && whiteboardView != null
                && this.pptContainer.indexOfChild(whiteboardView) != -1) {
            return;
        }
        ZalreRexLogger.d("设置白板容器");
        // Detaches the view from any current parent first, because an Android View can have only
        // one parent and addView would otherwise throw IllegalStateException.
        removeFromContainer();
        this.pptContainer = pptContainer;
        if (whiteboardView != null) {
            this.pptContainer.addView(whiteboardView);
        }
    }

    public void setWhiteboardLoadFailDrawable(Drawable failDrawable) {
        if (whiteboardView != null) {
            whiteboardView.setPPTLoadFailDrawable(failDrawable);
        }
    }

    public void removeFromContainer() {
        if (whiteboardView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) whiteboardView.getParent();
        if (parent != null) {
            parent.removeView(whiteboardView);
        }
    }

    /**
     * 设置白板背景颜色
     * @param color
     */
    public void setWhiteboardBackgroundColor(int color) {
        if(whiteboardView == null) {
            return;
        }
        ZalreRexLogger.i("设置白板背景颜色，color:" + color);
        whiteboardView.setBackgroundColor(color);
    }

    public void release() {
        // Removes the view only from the recorded container. The view and the container reference
        // are kept, so the view can be attached again later.
        if (pptContainer != null) {
            pptContainer.removeView(whiteboardView);
        }
    }

    /**
     * 翻页
     * @param sPageCmd 页面指令
     * @param isDeleteCache 是否根据参数删除本地缓存
     */
    @Override
    public void gotoPage(String sPageCmd, String isDeleteCache) {
        if (TextUtils.isEmpty(sPageCmd) || whiteboardView == null) {
            return;
        }
        final PageCmd pageCmd = new PageCmd(sPageCmd);
        // The isDeleteCache string is stored as hd. The load callback later compares it with "t".
        pageCmd.setHd(isDeleteCache);

        // Deal number 3 wipes every drawing and forces hd to "f". For pids above 10000 the command
        // is only recorded and no page is loaded.
        if (pageCmd.getDealNum() == 3) {
            ZalreRexLogger.i("whiteboradView clear All");
            whiteboardView.clearAllDraw();
            pageCmd.setHd("f");
            if(pageCmd.getPid() > 10000){//白板页
                lastPageCmd = pageCmd;
                return;
            }
        }

        //滚动翻页
        if (MtConfig.playType == 1 && lastPageCmd != null && lastPageCmd.getPid() == pageCmd.getPid() && lastPageCmd.getSubPid() == pageCmd.getSubPid()) {
            // Reached only in playType 1 when pid and subPid both match the previous command. The
            // view just scrolls to scrollY, and the background colour is reapplied only for pids
            // above 10000 when the colour changed.
            ZalreRexLogger.d("滚动页面");
            whiteboardView.scrollPage(0.0F, pageCmd.getScrollY());
            if(pageCmd.getPid() > 10000 && pageCmd.getColorValue() != lastPageCmd.getColorValue()) {
                whiteboardView.setImageDrawable(pageCmd.getColorValue());
            }
            lastPageCmd = pageCmd;
            return;
        }

        if(pageCmd.getPid() >  10000){//白板
            ZalreRexLogger.d("翻到白板页");
        }else{//PPT
            ZalreRexLogger.d(String.format("翻到第%d页" ,pageCmd.getPid()));
        }

        // Recorded before loading starts, so a matching command that arrives before the load
        // finishes is handled as a scroll of this page.
        lastPageCmd = pageCmd;

        String url = pageCmd.getUrl();
        // With the proxy on, an existing local cache file replaces the remote URL. The deal-10
        // image below still uses pageCmd.getUrl().
        if(MtConfig.isProxy) {
            File localFile = OfflineFileCache.getCacheFile(context, pageCmd.getUrl());
            if (localFile != null && localFile.exists()) {
                url = localFile.getAbsolutePath();
            }
        }

        whiteboardView.gotoPage(pageCmd.getPid(),
                url,
                pageCmd.getColorValue(), pageCmd.getDealNum(), pageCmd.getScrollY(), new WhiteboardView.PageLoadCallback() {
                    @Override
                    public void success() {
                        ZalreRexLogger.i("翻页成功");
                        // Asks for page commands only in playType 1, when hd is "t", the command
                        // is not a clear, and the view has no cached drawing for this pid.
                        if (MtConfig.playType == 1 && "t".equals(pageCmd.getHd()) && pageCmd.getDealNum() != 3 && !whiteboardView.hasPageDrawCache(pageCmd.getPid())) {
                            if(pageCommandCallback != null) {
                                pageCommandCallback.getPageCommand(pageCmd.getPid());
                            }
                            ZalreRexLogger.i("如果是第一次初始化，而PPT又有数据，本地又没有缓存，得重新去拉取数据");
                        }

                        //加载完成后，再设置白板背景颜色
                        if(pageCmd.getPid() > 10000){
                            if(pageCmd.getDealNum() == 10) {
                                ZalreRexLogger.i("图片铺满");
                                whiteboardView.setImageDrawable(Color.WHITE);
                                String imgIndex = String.valueOf(imageCounter++);
                                // With imageCounter 0 and URL U, value becomes
                                // "0|U|001|1|1|1,0,0,1,-1,-1", which is then handed to
                                // addImageData for the same pid.
                                String value = String.format("%s|%s|%s|%d|%d|%s", imgIndex, pageCmd.getUrl(), "001", 1, 1, "1,0,0,1,-1,-1");
                                addImageData(pageCmd.getPid(), value);
                            }
                        }
                    }

                    @Override
                    public void failure(String url, String msg) {
                        // Failure is only logged, and lastPageCmd still points at the page that
                        // failed.
                        ZalreRexLogger.i(String.format("加载页面失败，pid:%d,url:%s", pageCmd.getPid(), url));
                    }
                });
    }

    /**
     * 预加载
     * @param sPageCmd
     */
    @Override
    public void preloadPage(String sPageCmd) {
        if(TextUtils.isEmpty(sPageCmd) || whiteboardView == null) {
            return;
        }
        ZalreRexLogger.d("预加载:" + sPageCmd);
        whiteboardView.preloadPage(sPageCmd);
    }

    @Override
    public void clearPageDraw(int pid) {
        if (whiteboardView == null) {
            return;
        }
        ZalreRexLogger.d(String.format("擦除第%d页涂鸦", pid));
        whiteboardView.clearPageDraw(pid);
    }

    @Override
    public void clearAllDraw() {
        if (whiteboardView == null) {
            return;
        }
        ZalreRexLogger.d("擦除全部涂鸦");
        whiteboardView.clearAllDraw();
    }

    @Override
    public void addDrawData(int pid, int type, String drawData) {
        if (whiteboardView == null) {
            return;
        }
        ZalreRexLogger.d(String.format("添加涂鸦，pid:%d", pid));
        // Nothing is added when DrawFactory returns null for this type and data.
        PageDrawable pageDrawable = DrawFactory.createPageDrawable(type, drawData);
        if (pageDrawable == null) {
            return;
        }
        whiteboardView.addPageDrawable(pid, pageDrawable);
    }

    @Override
    public void addImageData(final int pid, String drawData) {
        if (whiteboardView == null) {
            return;
        }
        ZalreRexLogger.d(String.format("添加图片，pid:%d", pid));
        if (context == null) {
            return;
        }
        // The callback checks whiteboardView and the loader again before adding. Load failures are
        // dropped without any action.
        ImageLoader.load(context, drawData, new ImageLoader.ImageLoadCallback() {
            @Override
            public void complete(ImageLoader imageLoader) {
                if(whiteboardView == null || imageLoader == null) {
                    return;
                }
                whiteboardView.addImage(pid, imageLoader);
            }

            @Override
            public void failure(String url, String msg) {

            }
        });
    }

    @Override
    public void clearPage() {
        if(whiteboardView == null) {
            return;
        }
        ZalreRexLogger.d("擦除");
        whiteboardView.clearPage();
    }

    /**
     * 清空变量记录
     */
    public void clear() {
        // After this, the next gotoPage for the same pid does a full load instead of a scroll.
        lastPageCmd = null;
        if(whiteboardView != null) {
            whiteboardView.clear();
        }
    }

    /**
     * Only one callback is held, and passing null stops page-command requests after loads.
     */
    public void setPageCommandCallback(PageCommandCallback pageCommandCallback) {
        this.pageCommandCallback = pageCommandCallback;
    }

    public interface PageCommandCallback {
        public void getPageCommand(int pid);
    }
}
