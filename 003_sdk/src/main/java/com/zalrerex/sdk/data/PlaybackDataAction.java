/*
 * Keeps batches of timed playback items as segments sorted by start time and shows a window of
 * adjacent segments, flattened into dataList. appendList inserts a batch and shows it only when it
 * lands in the window or just after it. The load methods slide the window by one segment, and
 * setCurrentTime moves it to the segment of a play time and scrolls there. Every window change
 * goes through rebuild and then the message listener.
 */
package com.zalrerex.sdk.data;

import com.zalrerex.sdk.event.AutoScrollListener;
import com.zalrerex.sdk.event.playbackMsgListener.HtDispatchPlaybackMsgListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 一类回放数据(聊天、答疑或章节)。每批数据成为一段(ListSegment，按开始时间排序并写入缓存文件)，
 * 对外的列表是连续几段组成的窗口：向上/向下加载相邻段，按播放时间滚动到对应条目
 */
public class PlaybackDataAction<E extends ShowTimeItem> {
    /** 窗口最多显示的段数 */
    private static final int MAX_WINDOW_SEGMENTS = 3;

    private final List<ListSegment<E>> segments = new CopyOnWriteArrayList<>();
    /**
     * getDataList hands out this instance itself, so callers see each rebuild in place.
     */
    private final List<E> dataList = new CopyOnWriteArrayList<>();
    /** 窗口内的段 [first, last]，-1 为空 */
    private int first = -1;
    private int last = -1;
    private int lastPosition = -1;
    private String cachePath;
    private HtDispatchPlaybackMsgListener playbackMsgListener;
    private AutoScrollListener autoScrollListener;

    public static boolean isInteger(String value) {
        return value != null && value.matches("-?\\d+");
    }

    public void setPlaybackMsgListener(HtDispatchPlaybackMsgListener listener) {
        this.playbackMsgListener = listener;
    }

    public void setAutoScrollListener(AutoScrollListener listener) {
        this.autoScrollListener = listener;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public List<E> getDataList() {
        return dataList;
    }

    /**
     * 一批数据成为一段；窗口为空、段落在窗口内或紧接窗口且窗口未满时显示并通知
     */
    public synchronized void appendList(List<E> list) {
        if (list == null || list.isEmpty()) return;
        ListSegment<E> segment = new ListSegment<>(list, cachePath);
        int index = 0;
        // Also steps past equal start times, so batches with the same start keep their arrival
        // order.
        while (index < segments.size() && segments.get(index).getStartTime() <= segment.getStartTime()) {
            index++;
        }
        segments.add(index, segment);
        if (first == -1) {
            first = last = index;
        } else if (index <= first) {
            // 窗口之前的段，向上加载时显示
            first++;
            last++;
            return;
        } else if (index <= last || (index == last + 1 && last - first + 1 < MAX_WINDOW_SEGMENTS)) {
            last++;
        } else {
            return;
        }
        rebuild();
        notifySuccess(list.size());
    }

    public synchronized void loadUpMoreData() {
        // Also catches an empty window, where first is -1.
        if (first <= 0) {
            notifyFail("没有更多数据");
            return;
        }
        first--;
        // Drops the bottom segment to stay within MAX_WINDOW_SEGMENTS; the count notified is the
        // size of the new top segment.
        if (last - first + 1 > MAX_WINDOW_SEGMENTS) last--;
        rebuild();
        notifySuccess(segments.get(first).getEntries().size());
    }

    public synchronized void loadDownMoreData() {
        if (last < 0 || last >= segments.size() - 1) {
            notifyFail("没有更多数据");
            return;
        }
        last++;
        if (last - first + 1 > MAX_WINDOW_SEGMENTS) first++;
        rebuild();
        notifySuccess(segments.get(last).getEntries().size());
    }

    /**
     * 滚动到播放时间(秒)对应的条目；该时间的段不在窗口内时窗口移到该段
     */
    public synchronized void setCurrentTime(int currentTime) {
        if (segments.isEmpty()) return;
        int index = 0;
        // Ends on the last segment starting at or before currentTime; a time before all of them
        // keeps index 0.
        for (int i = 0; i < segments.size(); i++) {
            if (segments.get(i).getStartTime() <= currentTime) index = i;
        }
        if (index < first || index > last) {
            first = last = index;
            rebuild();
            notifySuccess(dataList.size());
        }
        // Adds the sizes of the window segments before index to the offset inside it: sizes 5 and
        // 7 with offset 3 give position 15.
        int position = segments.get(index).findIndex(currentTime);
        for (int i = first; i < index; i++) {
            position += segments.get(i).getEntries().size();
        }
        // rebuild resets lastPosition, so the first call after a window change always scrolls.
        if (position != lastPosition) {
            lastPosition = position;
            if (autoScrollListener != null) autoScrollListener.scrollToItem(position);
        }
    }

    /**
     * @param notify true 时以 0 条通知监听器
     */
    public synchronized void clear(boolean notify) {
        for (ListSegment<E> segment : segments) {
            segment.clear();
        }
        segments.clear();
        dataList.clear();
        first = last = lastPosition = -1;
        if (notify) notifySuccess(0);
    }

    public void release() {
        clear(false);
        playbackMsgListener = null;
        autoScrollListener = null;
    }

    private void rebuild() {
        dataList.clear();
        for (int i = first; i <= last; i++) {
            dataList.addAll(segments.get(i).getEntries());
        }
        lastPosition = -1;
    }

    private void notifySuccess(int size) {
        if (playbackMsgListener != null) playbackMsgListener.getPlaybackMsgSuccess(size);
    }

    private void notifyFail(String msg) {
        if (playbackMsgListener != null) playbackMsgListener.getPlaybackMsgFail(msg);
    }
}
