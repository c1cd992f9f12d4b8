/*
 * Feeds MessageDispatcher one chat command and two question commands and checks, in dispatch
 * order, what its chat and question listeners receive. Both listeners write into one list of
 * strings, so its toString shows the sequence. The test also checks that a QuestionEntity handed
 * back with release() after a field was changed does not carry that change into the next question.
 */
package com.zalrerex.sdk.data;

import static org.junit.Assert.assertEquals;

import com.zalrerex.sdk.module.livein.QuestionEntity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageDispatcherTest {

    @Test
    public void chatAndQuestionsOfThePageReachTheirListeners() throws Exception {
        final List<String> heard = new ArrayList<>();
        final List<QuestionEntity> questions = new ArrayList<>();
        MessageDispatcher dispatcher = new MessageDispatcher(RuntimeEnvironment.getApplication());
        // Each listener adds one line to heard, so chat and questions interleave in the order they
        // were dispatched.
        dispatcher.setDispatchChatMessageListener(chat -> heard.add(chat.getNickname() + ": " + chat.getMsg()));
        dispatcher.setDispatchQuestionListener(question -> {
            questions.add(question);
            heard.add(question.getContent() + " " + question.isHasAnswer() + " " + question.getShowTime());
        });

        // a message with a lone percent sign is shown as it was typed
        dispatcher.dispatch(new JSONObject("{\"cmd\":\"chat:send\",\"args\":{\"nickname\":\"Li\",\"msg\":\"100%+sure\"}}"));
        // The content is percent-encoded and the expected line shows it decoded; question:reply
        // gives isHasAnswer() true and its time becomes getShowTime().
        dispatcher.dispatch(new JSONObject("{\"cmd\":\"question:reply\",\"args\":{\"content\":\"%E5%A5%BD\",\"time\":\"9\"}}"));
        // the app hands the answered question back: the next question parsed into it starts afresh
        questions.get(0).setQuestionTime("10:00");
        // Releasing the entity after setting a question time lets the next parse show whether
        // fields start cleared: the third line reads false and 12, not the values of the first
        // question.
        questions.get(0).release();
        dispatcher.dispatch(new JSONObject("{\"cmd\":\"question:ask\",\"args\":{\"content\":\"why\",\"time\":\"12\"}}"));

        assertEquals("[Li: 100%+sure, 好 true 9, why false 12]", heard.toString());
    }
}
