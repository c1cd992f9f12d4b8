/*
 * Replays recorded whiteboard commands for a playback time. setData supplies the page list, the
 * base path for draw files and the dispatcher that receives command strings. Each
 * updateWhiteboardDrawByTime call finds the page that is active at that time and sends its page
 * command when the page changes. It then sends that page's draw commands, taken either from its
 * draw list or from a downloaded drawfile. currentTime keeps the previous time, so forward play
 * only sends draws that are new since then, while a jump of timeTolerance or more within one page
 * clears the page and redraws it. The scans stop at the first entry past the time, so they rely on
 * pages and draws being ordered by st.
 */
package com.zalrerex.sdk.presenter.playback;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.http.ApiService;
import com.zalrerex.sdk.http.ApiCallback;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.model.bean.PageCmd;
import com.zalrerex.sdk.model.bean.PlaybackCommandBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;

public class PlaybackWhiteboardCmdPresenterImpl {
    private ArrayList<PlaybackCommandBean.PageData> commandList;
    /**
     * The last page whose command was sent to the dispatcher, and also the anchor for narrowing
     * the next search.
     */
    private PlaybackCommandBean.PageData currentPageData = null;
    /**
     * The time of the previous update, -1 before any update. It is compared with the new time to
     * pick the draws that are not yet shown.
     */
    private int currentTime = -1;
    private PlaybackCmdDispatcher dispatcher;
    private Gson gson = new Gson();
    /**
     * The same unit as time. With 3, a move from 40 to 43 on the same page clears and redraws it,
     * while a move to 42 only adds new draws.
     */
    private int timeTolerance = 3;
    private String basePath = "";

    /**
     * Consecutive entries that share a page number, found during the scan. Their draws are all
     * replayed so none of them is missed.
     */
    private List<PlaybackCommandBean.PageData> pendingPages = new ArrayList<PlaybackCommandBean.PageData>();

    public void setData(ArrayList<PlaybackCommandBean.PageData> commandList, String basePath, PlaybackCmdDispatcher dispatcher) {
        this.commandList = commandList;
        this.basePath = basePath;
        this.dispatcher = dispatcher;
    }

    public void updateWhiteboardDrawByTime(int time) {
        // currentTime is updated only after the search, so during the search it still holds the
        // previous time that the draw filters compare against.
        if (currentTime == time) {
            return;
        }
        findWhiteboardPageCommand(time);
        currentTime = time;
    }

    public void findWhiteboardPageCommand(int time) {
        if (commandList == null || commandList.size() == 0 || dispatcher == null) {
            return;
        }

        boolean isPageChange = false;
        int start = 0;
        int end = commandList.size();
        //如果当前页码已经获取，缩小数据的遍历查找游标，减少数据遍历范围
        if (this.currentPageData != null && this.currentPageData.page != null) {
            //选中区间，提升查找速度
            if (currentPageData.page.st <= time) {
                // When moving forward, the scan starts at the current page, because every page
                // after the time is skipped anyway.
                start = commandList.indexOf(currentPageData);
                if (start == -1) {
                    start = 0;
                }
                end = commandList.size();
            } else {
                // 回播了
                end = commandList.indexOf(currentPageData);

                start = 0;
            }
        }

        // page ends as the last page whose st is not after time. For example, with page st values
        // 0, 10 and 20 and a time of 15, page is the page at 10.
        PlaybackCommandBean.PageData page = commandList.get(start);
        pendingPages.clear();
        // 插值法实时获取需要的页码消息
        for (int i = start + 1; i < end; i++) {
            PlaybackCommandBean.PageData next = commandList.get(i);
            if(next.page.st > time){
                break;
            }
            //两次循环对应的page其实ID一样
            if (page.page.p == next.page.p) {
                //加入两个值就够了
                if (!pendingPages.contains(page)) {
                    pendingPages.add(page);
                }
                pendingPages.add(next);

                String pageC = page.page.c;
                String nextC = next.page.c;
                if (!TextUtils.isEmpty(pageC) && !TextUtils.isEmpty(nextC)) {
                    PageCmd pageCmd = new PageCmd(pageC);
                    PageCmd nextCmd = new PageCmd(nextC);
                    if (pageCmd.getSubPid() == nextCmd.getSubPid()) {
                        //这种情况不需要进行pending
                        pendingPages.clear();
                    }
                }
            } else {
                // 如果pending中存在数据，清空
                if (!pendingPages.isEmpty()) {
                    pendingPages.clear();
                }
            }
            page = next;
        }

        // 第一种场景：page == currentPageData，此时之前的pageData已经广播过了，所以此时不需要再发
        // 第二种场景：page有值，并且currentPageData为null，代表播放器刚拉到页数据
        // 第三种场景：page != currentPageData, currentPageData 为null,此时发送页码更新
        // 第四种场景：page === currentPageData ，判断时间跨度大于允许时间则回退到该页从头绘制
        if (page == null || page == currentPageData) {
            // On the same page, a jump of at least timeTolerance in either direction clears the
            // page. isPageChange then makes every draw up to the time be sent again.
            if (page == currentPageData && Math.abs(time - currentTime) >= timeTolerance) {
                dispatcher.clearPage();
                isPageChange = true;
            }
        } else {
            // Only the page field of the new entry is serialized and sent. isPageChange then
            // replays every draw up to the time onto the new page.
            isPageChange = true;
            currentPageData = page;
            dispatcher.receiverCmd(gson.toJson(currentPageData.page));
        }

        if (pendingPages.size() > 0) {
            // 有两个以上相邻的相同页面但是是有内容的，需要适当放宽绘制时间
            for (PlaybackCommandBean.PageData item : pendingPages) {
                findWhiteboardDrawCommand(time, item, isPageChange);
            }
            pendingPages.clear();
        } else if (currentPageData != null) {
            findWhiteboardDrawCommand(time, currentPageData, isPageChange);
        }
    }

    /**
     * Entries whose drawfile download is in progress, so repeated updates do not request the same
     * file twice. Both callbacks remove the entry when they finish.
     */
    CopyOnWriteArrayList<PlaybackCommandBean.PageData> loadingDrawFiles = new CopyOnWriteArrayList<>();

    /**
     * Draws come from item.draw when it is present, otherwise from downloading item.drawfile. On a
     * page change every draw with st up to time is sent. Otherwise only draws that start after the
     * previous time (currentTime) are sent.
     */
    public void findWhiteboardDrawCommand(final int time, final PlaybackCommandBean.PageData item, boolean isPageChange) {
        if (dispatcher == null) {
            return;
        }
        // The break below stops at the first draw after the time, which assumes the draws are
        // ordered by st.
        if (item.draw != null && item.draw.size() > 0) {
            for (PlaybackCommandBean.PageData.Draw draw : item.draw) {
                //如果到目前为止还没有显示过的
                if (time >= draw.st && (isPageChange || draw.st > currentTime)) {
                    // A draw of type 31 that carries d sends each string in d as its own command
                    // instead of the serialized draw.
                    if (draw.t == 31 && draw.d != null) {
                        for (String d : draw.d) {
                            dispatcher.receiverCmd(d);
                        }
                    } else {
                        dispatcher.receiverCmd(gson.toJson(draw));
                    }
                } else {
                    if (draw.st > time) {
                        break;
                    }
                }
            }
        } else if (!TextUtils.isEmpty(item.drawfile)) {
            // Returns while this entry's file is already downloading.
            if (item == null || TextUtils.isEmpty(item.drawfile) ||
                    loadingDrawFiles.contains(item)) {
                return;
            }
            loadingDrawFiles.add(item);
            StringBuilder sb = new StringBuilder();
            // The URL is basePath, a file separator and drawfile, followed by "?" and
            // MtConfig.playbackVParame when that value is set.
            sb.append(basePath).append(File.separator).append(item.drawfile);
            if (!TextUtils.isEmpty(MtConfig.playbackVParame)) {
                sb.append("?").append(MtConfig.playbackVParame);
            }
            ApiService.requestUrl(sb.toString(), new ApiCallback<ResponseBody>() {
                @Override
                public void onNext(ResponseBody body) {
                    try {
                        if (body == null || dispatcher == null) {
                            return;
                        }
                        String response = body.string();
                        if (!TextUtils.isEmpty(response)) {
                            JSONArray jsonArray = new JSONArray(response);
                            int len = jsonArray.length();
                            ArrayList<PlaybackCommandBean.PageData.Draw> drawList = new ArrayList<>();
                            for (int i = 0; i < len; i++) {
                                PlaybackCommandBean.PageData.Draw draw = gson.fromJson(jsonArray.optString(i),
                                        PlaybackCommandBean.PageData.Draw.class);
                                drawList.add(draw);
                            }
                            // The downloaded draws are stored only if draw is still empty. Later
                            // calls then take the in-memory branch and do not download again.
                            if (item.draw == null || item.draw.size() == 0) {
                                item.draw = drawList;
                            }
                            // Once downloaded, draws are sent only if this entry is still the
                            // current page or shares its page number. The filter uses currentTime
                            // as it stands now, which may differ from the time at which the
                            // request was made.
                            if (currentPageData == item || currentPageData.page.p == item.page.p) {
                                // 下载下来之后, 仅需要绘制应该显示的指令
                                for (PlaybackCommandBean.PageData.Draw draw : item.draw) {
                                    if (draw.st <= currentTime) {
                                        if (draw.t == 31 && draw.d != null) {
                                            for (String d : draw.d) {
                                                dispatcher.receiverCmd(d);
                                            }
                                        } else {
                                            dispatcher.receiverCmd(gson.toJson(draw));
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ZalreRexLogger.e(e.getMessage());
                    } finally {
                        // The entry is removed even when parsing fails, so a later update can try
                        // the download again.
                        loadingDrawFiles.remove(item);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    if (loadingDrawFiles != null) {
                        loadingDrawFiles.remove(item);
                    }
                    ZalreRexLogger.e(e.getMessage());
                }
            });
        }
    }

    /**
     * After release, setData must be called again, because the dispatcher is released and every
     * playback position is reset.
     */
    public void release() {
        if (commandList != null) {
            commandList.clear();
            commandList = null;
        }
        currentTime = -1;
        loadingDrawFiles.clear();
        pendingPages.clear();
        currentPageData = null;
        if (dispatcher != null) {
            dispatcher.release();
            dispatcher = null;
        }
    }
}
