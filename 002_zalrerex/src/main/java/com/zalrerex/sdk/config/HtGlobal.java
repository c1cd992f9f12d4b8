/*
 * One shared set; add() returning false means the id was already seen. Iterating still needs a
 * lock on the set.
 */
package com.zalrerex.sdk.config;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 进程内共享的状态：已出现过的投票 id 和广播 uniqid，用来丢弃重复的投票/事件
 */
public class HtGlobal {
    public static final Set<String> voteIdAndBroadcastIdSet = Collections.synchronizedSet(new HashSet<String>());
}
