/*
 * Gives PlaybackWhiteboardCmdPresenterImpl two pages and a dispatcher that records what it gets,
 * then moves the playback time. A move from 1 to 3 must send the strokes of seconds 2 and 3 in
 * that order. Reaching 10 must fetch page 2's drawfile from a local server, store its two entries
 * in that page's draw list, and send the command packed in the batch entry's d array on its own.
 */
package com.zalrerex.sdk.presenter.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.zalrerex.sdk.model.bean.PlaybackCommandBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackWhiteboardCmdPresenterImplTest {

    @Test
    public void drawsOfSkippedSecondsAndOfADrawFileReachTheBoard() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The file holds one plain stroke and one t 31 entry whose d array carries a JSON command
        // as a string.
        server.createContext("/draw/p2.json", exchange -> {
            byte[] body = "[{\"t\":1,\"st\":10,\"p\":2,\"x\":\"a\"},{\"t\":31,\"st\":10,\"p\":2,\"d\":[\"{\\\"t\\\":9,\\\"x\\\":\\\"b\\\"}\"]}]"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Page 1 starts at 0 with strokes at seconds 1, 2 and 3; page 2 starts at 10 with an empty
        // inline draw list and a drawfile.
        PlaybackCommandBean bean = new Gson().fromJson("{\"pages\":["
                + "{\"page\":{\"t\":3,\"p\":1,\"st\":0},\"draw\":[{\"t\":1,\"st\":1,\"x\":\"s1\"},{\"t\":1,\"st\":2,\"x\":\"s2\"},{\"t\":1,\"st\":3,\"x\":\"s3\"}]},"
                + "{\"page\":{\"t\":3,\"p\":2,\"st\":10},\"draw\":[],\"drawfile\":\"p2.json\"}]}", PlaybackCommandBean.class);
        final List<String> sent = new ArrayList<>();
        PlaybackWhiteboardCmdPresenterImpl presenter = new PlaybackWhiteboardCmdPresenterImpl();
        // receiverCmd is overridden so that every command sent to the board goes into sent; null
        // is passed to the dispatcher's constructor.
        presenter.setData(bean.pages, "http://127.0.0.1:" + server.getAddress().getPort() + "/draw", new PlaybackCmdDispatcher(null) {
            @Override
            public void receiverCmd(String message) {
                sent.add(message);
            }
        });

        presenter.updateWhiteboardDrawByTime(1);
        // Clearing leaves only what the move to 3 adds.
        sent.clear();
        // the time moves on by two seconds: the stroke of the second between is drawn too
        presenter.updateWhiteboardDrawByTime(3);
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).contains("s2") && sent.get(1).contains("s3"));

        // a page whose draws come in a file: they are kept, and a batch draw sends its own commands
        presenter.updateWhiteboardDrawByTime(10);
        // The file arrives off the main thread, so the loop allows up to 250 rounds of 20 ms,
        // about 5 seconds, each draining the main looper.
        for (int i = 0; i < 250 && !sent.contains("{\"t\":9,\"x\":\"b\"}"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop(0);
        assertTrue(sent.toString(), sent.contains("{\"t\":9,\"x\":\"b\"}"));
        // Two: the file's entries now fill the page's draw list, which was empty before.
        assertEquals(2, bean.pages.get(1).draw.size());
    }
}
