/*
 * Question listener that MessageDispatcher calls for both asked and replied questions.
 */
package com.zalrerex.sdk.event.dispatchEvent;

import com.zalrerex.sdk.module.livein.QuestionEntity;

/**
 * 问答
 */
public interface HtDispatchQuestionListener extends BasicDispatchListener {
    void receiveQuestion(QuestionEntity questionEntity);
}
