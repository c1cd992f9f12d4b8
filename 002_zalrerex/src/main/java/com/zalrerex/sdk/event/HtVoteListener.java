/*
 * Vote callbacks: a new vote as VoteEntity, and published results as VotePubEntity.
 */
package com.zalrerex.sdk.event;

import com.zalrerex.sdk.module.VoteEntity;
import com.zalrerex.sdk.module.VotePubEntity;

/**
 * 投票监听：投票开始、投票结果公布
 */
public interface HtVoteListener {
    void voteStart(VoteEntity vote);

    void voteStop(VotePubEntity votePub);
}
