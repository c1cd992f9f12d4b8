/*
 * Splits a list into consecutive chunks by delegating to stats.Utils.partition.
 */
package com.zalrerex.utils;

import com.zalrerex.media.player.stats.Utils;

import java.util.List;

public class ListUtils {
    /** 按每组 100 条切分（stats.Utils.partition） */
    public static <T> List<List<T>> splitList(List<T> list, int size) {
        return Utils.partition(list, size);
    }
}
