/*
 * Serves a Q&A file from a local HttpServer and checks that PlaybackQuestionPresenterImpl, with
 * filtering on, loads it into PlaybackDataManage through the segment that covers the asked time.
 * Of the two questions only the one with an answer is kept, followed by that answer. load calls
 * setData and updateQuestionByTime, then polls the shared list while draining the main looper. The
 * test runs load again after release and clearing to show that the presenter loads a second time.
 */
package com.zalrerex.sdk.presenter.playback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.zalrerex.sdk.data.PlaybackDataManage;
import com.zalrerex.sdk.model.bean.PlaybackCommandBean;
import com.zalrerex.sdk.module.QuestionEntity;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackQuestionPresenterImplTest {
    /**
     * Question id 2 has one answer (id 3, time 20); question id 4 has no answer list.
     */
    private static final String QA_FILE = "{\"list\":["
            + "{\"id\":\"2\",\"xid\":5,\"a\":0,\"role\":\"user\",\"nickname\":\"Ann\",\"content\":\"why?\",\"time\":\"12\","
            + "\"answer\":[{\"id\":\"3\",\"xid\":1,\"role\":\"spadmin\",\"nickname\":\"T\",\"content\":\"because\",\"time\":\"20\"}]},"
            + "{\"id\":\"4\",\"xid\":6,\"role\":\"user\",\"content\":\"open\",\"time\":\"30\"}]}";
    private HttpServer server;

    @After
    public void tearDown() {
        // server is only assigned inside the test, and stop runs on it after each test; the data
        // singleton is emptied as well.
        server.stop(0);
        PlaybackDataManage.getInstance().releaseAll();
    }

    @Test
    public void filteredQaSegmentKeepsAnsweredQuestionsWithTheirAnswers() throws Exception {
        // Port 0 lets the system choose a free port, which load reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /rec/qa/1.json gets the file; every other path gets an empty body.
            byte[] bytes = (exchange.getRequestURI().getPath().equals("/rec/qa/1.json") ? QA_FILE : "")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        PlaybackQuestionPresenterImpl presenter = new PlaybackQuestionPresenterImpl();
        // With filtering on, the unanswered question id 4 is expected to be dropped.
        presenter.setFilter(true);
        List<QuestionEntity> list = load(presenter);

        // Two entries: question 2 and its answer 3 in one flat list.
        assertEquals(2, list.size());
        assertEquals("2", list.get(0).getId());
        assertEquals("3", list.get(1).getId());
        // The answer shows its own time, 20, not the question's 12.
        assertEquals("20", list.get(1).getShowTime());

        // released, then given the recording again: the questions load again
        presenter.release();
        // Both are cleared so the second load starts from an empty list and has to fetch again.
        PlaybackDataManage.getInstance().releaseAll();
        assertEquals(2, load(presenter).size());
    }

    private List<QuestionEntity> load(PlaybackQuestionPresenterImpl presenter) {
        // One segment from 0 to 60 with loc 1.json; joined to the base below it has to hit
        // /rec/qa/1.json, the only path that returns data.
        PlaybackCommandBean bean = new Gson().fromJson(
                "{\"qa\":[{\"start\":0,\"end\":60,\"loc\":\"1.json\"}]}", PlaybackCommandBean.class);
        presenter.setData(bean.qa, "http://127.0.0.1:" + server.getAddress().getPort() + "/rec/qa");
        // 10 falls inside the 0 to 60 segment.
        presenter.updateQuestionByTime(10);
        List<QuestionEntity> list = PlaybackDataManage.getInstance().getQuestionList();
        // The fetch finishes later, so the list is polled for up to 10 seconds; on timeout the
        // empty list is returned and the assertions fail.
        long end = System.currentTimeMillis() + 10000;
        while (list.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
            list = PlaybackDataManage.getInstance().getQuestionList();
        }
        return list;
    }
}
