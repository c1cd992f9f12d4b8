/*
 * Extends the vote listener with a callback for a deleted vote.
 */
package com.zalrerex.sdk.event;

import com.zalrerex.sdk.module.VoteDelEntity;

/**
 * 投票监听的扩展：投票被删除
 */
public interface HtVoteExtListener extends HtVoteListener {
    void voteDel(VoteDelEntity voteDelEntity);
}
