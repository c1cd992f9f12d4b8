/*
 * Base for a cached time range: subclasses set the bounds, count and file name and implement save
 * and load.
 */
package com.zalrerex.sdk.data;

public abstract class TimeSegment {
    protected String folderPath;
    protected int startTime;
    protected int endTime;
    protected int count = 0;

    protected String fileName;

    protected abstract void save();

    protected abstract void load();

    /**
     * Both bounds are inclusive: with 10 to 30, both 10 and 30 are within, 31 is not.
     */
    public final boolean isWithin(int eventTime) {
        return eventTime >= startTime && eventTime <= endTime;
    }

    public final int getStartTime() {
        return startTime;
    }

    public final int getEndTime() {
        return endTime;
    }

    public final int getCount() {
        return count;
    }
}
