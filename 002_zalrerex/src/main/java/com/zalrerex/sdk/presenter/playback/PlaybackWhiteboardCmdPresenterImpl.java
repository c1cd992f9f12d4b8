/*
 * Replays recorded whiteboard commands against a playback time. setData supplies the pages, which
 * are treated as ordered by page start time because every scan stops at the first later entry.
 * updateWhiteboardDrawByTime skips a repeated time and calls findWhiteboardPageCommand. That
 * method finds the latest page at or before the time, sends a page command or a clear when the
 * page changes or the time jumps, and then has findWhiteboardDrawCommand send the due draw
 * commands. Pages without inline draws download their draw file once and replay it up to the
 * latest drawn time. lastDrawTime is shared state: it is updated only after each pass, so during a
 * pass it holds the previous time.
 */
package com.zalrerex.sdk.presenter.playback;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.http.ApiObserver;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.model.bean.PageCmd;
import com.zalrerex.sdk.model.bean.PlaybackCommandBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;

/**
 * 回放白板命令数据管理类
 */
public class PlaybackWhiteboardCmdPresenterImpl {
    /**
     * Page list from setData; release clears it and nulls it.
     */
    private ArrayList<PlaybackCommandBean.PageData> pages;
    /**
     * The page whose command was last sent to the dispatcher; it bounds where the next search
     * starts.
     */
    private PlaybackCommandBean.PageData currentPage = null;
    //记录上次更新白板的时间
    private int lastDrawTime = -1;

    private PlaybackCmdDispatcher dispatcher;
    private Gson gson = new Gson();

    //清除页面阈值
    private int clearTimeThreshold = 3;

    private String drawPath = "";

    /**
     * 待重绘的页面队列
     */
    private List<PlaybackCommandBean.PageData> pendingDraws = new ArrayList<>();

    /**
     * 加载中的绘制文件
     */
    CopyOnWriteArrayList<PlaybackCommandBean.PageData> loadingFiles = new CopyOnWriteArrayList<>();

    /**
     * 设置白板命令列表
     *
     * @param list 数据列表
     * @param path 绘制文件地址
     */
    public void setData(ArrayList<PlaybackCommandBean.PageData> list, String path, PlaybackCmdDispatcher dispatcher) {
        this.pages = list;
        this.drawPath = path;
        this.dispatcher = dispatcher;
        lastDrawTime = -1;
    }

    public void updateWhiteboardDrawByTime(int position) {
        // A repeated time is ignored, and lastDrawTime is updated only after the pass.
        if (lastDrawTime == position) return;

        findWhiteboardPageCommand(position);
        lastDrawTime = position;
    }

    /**
     * position时间下可重绘区域的命令
     */
    public void findWhiteboardPageCommand(int position) {
        if (pages == null || pages.size() == 0) return;
        if (dispatcher == null) return;

        //是否切换了当前操作的页面
        boolean pageChanged = false;
        int start = 0, end = pages.size();
        // Searches forward from the current page when it starts at or before the time, or else
        // from the first page up to, but excluding, the current one. Example with page starts
        // [0,10,20,30] and the current page at 20: time 25 keeps it, time 15 moves to the page at
        // 10.
        if (currentPage != null && currentPage.page != null) {
            if (currentPage.page.st <= position) {
                start = pages.indexOf(currentPage);
                if (start == -1) start = 0;
                end = pages.size();
            } else {
                start = 0;
                end = pages.indexOf(currentPage);
            }
        }

        PlaybackCommandBean.PageData nextPage, page = pages.get(start);
        pendingDraws.clear();

        //根据当前页面时间与position的先后，在不同范围内查找
        for (int i = start + 1; i < end; i++) {
            nextPage = pages.get(i);
            // Relies on page order: the first page starting after the time ends the search.
            if (nextPage.page.st > position) {
                break;
            }

            // Pages with the same p are queued together. A matching subPid on both commands, or a
            // change of p, empties the queue, so only the latest run is replayed.
            if (page.page.p == nextPage.page.p) {
                if (!pendingDraws.contains(page)) {
                    pendingDraws.add(page);
                }
                pendingDraws.add(nextPage);
                //subPid相同时清空待重绘列表
                String curCmd = page.page.c;
                String nextCmd = nextPage.page.c;
                if (!TextUtils.isEmpty(curCmd) && !TextUtils.isEmpty(nextCmd)) {
                    PageCmd curPageCmd = new PageCmd(curCmd);
                    PageCmd nextPageCmd = new PageCmd(nextCmd);
                    if (curPageCmd.getSubPid() == nextPageCmd.getSubPid()) {
                        pendingDraws.clear();
                    }
                }
            } else {
                if (!pendingDraws.isEmpty()) {
                    pendingDraws.clear();
                }
            }
            page = nextPage;
        }
        // A new page sends its page JSON and forces a full replay of its due draws.
        if (page != null && page != currentPage) {
            pageChanged = true;
            currentPage = page;
            dispatcher.receiverCmd(gson.toJson(currentPage.page));
        } else if (page == currentPage) {
            //页面未变化且与上次时间相隔达到阈值时清空当前页面
            if (Math.abs(position - lastDrawTime) >= clearTimeThreshold) {
                dispatcher.clearPage();
                pageChanged = true;
            }
        }

        // The queued pages are replayed when there are any; otherwise only the current page is.
        if (pendingDraws.size() > 0) {
            for (PlaybackCommandBean.PageData data : pendingDraws) {
                findWhiteboardDrawCommand(position, data, pageChanged);
            }
            pendingDraws.clear();
        } else if (currentPage != null) {
            findWhiteboardDrawCommand(position, currentPage, pageChanged);
        }
    }

    /**
     * position时间下可绘制的白板命令
     */
    public void findWhiteboardDrawCommand(int position, final PlaybackCommandBean.PageData pageData, boolean pageChanged) {
        if (dispatcher == null) return;

        if (pageData.draw != null && pageData.draw.size() > 0) {
            //发送已到时间的绘制命令
            for (PlaybackCommandBean.PageData.Draw draw : pageData.draw) {
                // Sends a due draw on a full redraw, or when it starts after the last drawn time.
                // Assumes draws are sorted by st.
                if (position >= draw.st && (pageChanged || draw.st > lastDrawTime)) {
                    if (draw.t == 31 && draw.d != null) {//批量发送绘制类型
                        for (String json : draw.d) {
                            dispatcher.receiverCmd(json);
                        }
                    } else {
                        dispatcher.receiverCmd(gson.toJson(draw));
                    }
                } else if (draw.st > position) {
                    // Stops at the first future draw, so later draws are sent on later ticks.
                    break;
                }
            }
        } else if (!TextUtils.isEmpty(pageData.drawfile)) {
            //需要请求
            final PlaybackWhiteboardCmdPresenterImpl presenter = this;
            if (pageData == null && TextUtils.isEmpty(pageData.drawfile)) {
                return;
            }

            //正在加载中的文件不再重复加载
            if (loadingFiles.contains(pageData)) {
                return;
            }

            loadingFiles.add(pageData);

            // The URL is drawPath, then the file name, plus MtConfig.playbackVParame as a query
            // string when it is set.
            StringBuilder sb = new StringBuilder(drawPath).append(File.separator).append(pageData.drawfile);

            if (!TextUtils.isEmpty(MtConfig.playbackVParame)) {
                sb.append("?").append(MtConfig.playbackVParame);
            }

            HttpApi.download(sb.toString(), new ApiObserver<ResponseBody>() {
                @Override
                public void onNext(ResponseBody data) {
                    try {
                        if (data == null) {
                            return;
                        }

                        if (presenter.dispatcher == null) {
                            return;
                        }

                        String body = data.string();
                        if (!TextUtils.isEmpty(body)) {
                            JSONArray jsonArray = new JSONArray(body);
                            ArrayList<PlaybackCommandBean.PageData.Draw> list = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                PlaybackCommandBean.PageData.Draw draw = presenter.gson.fromJson(jsonArray.optString(i), PlaybackCommandBean.PageData.Draw.class);
                                list.add(draw);
                            }

                            // The downloaded list is stored only when the page has none yet, so
                            // later calls take the inline path.
                            if (pageData.draw == null || pageData.draw.isEmpty()) {
                                pageData.draw = list;
                            }

                            if (presenter.currentPage != pageData && presenter.currentPage.page.p != pageData.page.p) {
                                return;
                            }

                            for (PlaybackCommandBean.PageData.Draw draw : pageData.draw) {
                                // Draws up to the lastDrawTime at the time the callback runs are
                                // replayed; later ones come from the inline path on later ticks.
                                if (draw.st <= lastDrawTime) {
                                    // Type 31 carries a batch of raw JSON commands, as inline.
                                    if (draw.t == 31 && draw.d != null) {
                                        for (String json : draw.d) {
                                            presenter.dispatcher.receiverCmd(json);
                                        }
                                    } else {
                                        presenter.dispatcher.receiverCmd(presenter.gson.toJson(draw));
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Always clears the loading mark, so a page whose parse failed still has
                        // no draws and is downloaded again on a later pass.
                        presenter.loadingFiles.remove(pageData);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);

                    if (presenter.loadingFiles != null) {
                        presenter.loadingFiles.remove(pageData);
                    }
                }
            });
        }
    }

    /**
     * Resets all state and releases the dispatcher; setData must run again before the next use.
     */
    public void release() {
        if (pages != null) {
            pages.clear();
            pages = null;
        }
        lastDrawTime = -1;
        loadingFiles.clear();
        pendingDraws.clear();
        currentPage = null;
        if (dispatcher != null) {
            dispatcher.release();
            dispatcher = null;
        }
    }
}
