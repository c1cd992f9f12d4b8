/*
 * Question listener in the event package; it takes module.QuestionEntity.
 */
package com.zalrerex.sdk.event;

import com.zalrerex.sdk.module.QuestionEntity;

/**
 * 问答监听
 */
public interface HtDispatchQuestionListener {
    void receiveQuestion(QuestionEntity questionEntity);
}
