/*
 * Keeps one time-ordered run of show-time items, takes its start and end seconds from the first
 * and last item, and writes the run to a cache file on a background task. The saved flag set by
 * that write decides whether load can refill an emptied list and whether clearIfNotSaved drops it;
 * findIndex maps a playback second to a list position.
 */
package com.zalrerex.sdk.data;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.utils.FileUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListSegment<E extends ShowTimeItem> extends TimeSegment {
    /**
     * Copy-on-write, so code iterating the list returned by getEntries is not disturbed when load
     * or clear replaces its contents.
     */
    private List<E> entries = new CopyOnWriteArrayList<>();

    /**
     * Volatile because the AsyncTask thread writes it while callers of load and clearIfNotSaved
     * read it; it stays false until writeObject reports success.
     */
    private volatile boolean saved = false;

    static {
        ListSegment.class.getName();
    }

    public ListSegment(List<E> items, String folderPath) {
        this.folderPath = folderPath;
        entries.clear();
        entries.addAll(items);
        // Items must be non-empty and ordered by show time: an empty list makes get(0) throw, and
        // the first and last items become the segment bounds.
        String firstItemTime = entries.get(0).getShowTime();
        String lastItemTime = entries.get(entries.size() - 1).getShowTime();
        // A show time that isInteger rejects is parsed as a float and rounded, so "12.6" gives 13.
        startTime = PlaybackDataAction.isInteger(firstItemTime) ? Integer.valueOf(firstItemTime) : Math.round(Float.valueOf(firstItemTime));
        endTime = PlaybackDataAction.isInteger(lastItemTime) ? Integer.valueOf(lastItemTime) : Math.round(Float.valueOf(lastItemTime));
        count = entries.size();
        // With startTime 10 and endTime 30 the file is cache_10_30.txt.
        fileName = "cache_" + startTime + "_" + endTime + ".txt";

        save();
    }

    protected final synchronized void save() {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(folderPath) || entries == null) {
            return;
        }
        final String path = folderPath + File.separator + fileName;
        // The lock covers only building the path and scheduling; writeObject runs later on the
        // AsyncTask thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    saved = FileUtils.writeObject(path, entries);
                } catch (Exception e) {
                    ZalreRexLogger.e(e.getMessage());
                    saved = false;
                }
                return null;
            }
        }.execute();
    }

    protected final synchronized void load() {
        if (!saved) return;
        String path = folderPath + File.separator + fileName;
        Object object = FileUtils.readObject(path);
        if (object == null) return;
        List<E> list = (List<E>) object;
        // A null or empty result from the file leaves entries as they are.
        if (list != null && list.size() > 0) {
            if (entries.size() > 0) {
                entries.clear();
            }
            entries.addAll(list);
        }
    }

    public final void clearIfNotSaved() {
        if (!saved) {
            clear();
        }
    }

    public final List<E> getEntries() {
        // An empty list triggers a reload from the cache file; the live list itself is returned,
        // not a copy.
        if (entries.size() <= 0) {
            load();
        }
        return entries;
    }

    /**
     * Returns the last entry whose rounded time is not after the given second. With times 10, 20,
     * 30 and time 25, positions 0 and 1 pass and 30 ends the scan, giving 1; times at or beyond
     * the bounds return 0 or the last index.
     */
    public final int findIndex(int time) {
        if (time <= startTime) {
            return 0;
        }
        if (time >= endTime) {
            return entries.size() - 1;
        }
        int position = 0;
        String showTime = null;
        int entryCount = entries.size();

        for (int i = 0; i < entryCount; i++) {
            E entity = entries.get(i);
            showTime = entity.getShowTime();
            int messageTime = PlaybackDataAction.isInteger(showTime) ? Integer.valueOf(showTime) : Math.round(Float.valueOf(showTime));
            if (messageTime > time) {
                return position;
            }
            position = i;
        }
        return position;
    }

    //清空缓存
    public final void clear() {
        if (entries != null && entries.size() > 0) {
            entries.clear();
        }
    }
}
