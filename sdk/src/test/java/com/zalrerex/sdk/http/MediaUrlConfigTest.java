/*
 * Checks the order of play addresses MediaUrlConfig hands to successive fetchUrl calls: rtmp then
 * flv for a plain stream, each address set with setUrls before the plain rtmp one, and that a new
 * stream drops the previous stream's addresses and ignores a resolve answer that arrives after the
 * change. One callback collects every address into urls, so assertions index by call order. The
 * config is a singleton, reset at the start of each test and in tearDown.
 */
package com.zalrerex.sdk.http;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zalrerex.sdk.model.bean.StreamBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaUrlConfigTest {
    /**
     * Type 0 with query k=1, which is appended to every address built from it; the host prefixes
     * r. and f. go before the domain and ext.flv after the path.
     */
    private final StreamBean stream = StreamBean.objectFromData("{\"type\":0,\"domain\":\"live.test\",\"app\":\"room\","
            + "\"path\":\"s_100\",\"query\":\"k=1\",\"hosts\":{\"rtmp\":\"r.\",\"flv\":\"f.\"},\"ext\":{\"flv\":\".flv\"}}");
    /**
     * No query, so its addresses end at the path or at .flv.
     */
    private final StreamBean other = StreamBean.objectFromData("{\"type\":0,\"domain\":\"other.test\",\"app\":\"room\","
            + "\"path\":\"s_200\",\"hosts\":{\"rtmp\":\"r.\",\"flv\":\"f.\"},\"ext\":{\"flv\":\".flv\"}}");
    private final List<String> urls = new ArrayList<>();
    private final MediaUrlConfig.GetUrlCallback callback = new MediaUrlConfig.GetUrlCallback() {
        @Override
        public void onGetUrl(String url) {
            urls.add(url);
        }
    };
    private final MediaUrlConfig config = MediaUrlConfig.getInstance();
    private HttpServer server;

    @After
    public void tearDown() {
        config.reset();
        // Only the last test starts a server, so it may be null here.
        if (server != null) server.stop(0);
    }

    @Test
    public void streamOfAVideoCommandGivesRtmpThenFlvAddress() {
        config.reset();
        config.setStream(stream);

        config.fetchUrl(callback);
        config.fetchUrl(callback);

        // Trace: the first call gives rtmp with r. before the domain; the second gives https with
        // f. and .flv before the same query.
        assertEquals("rtmp://r.live.test/room/s_100?k=1", urls.get(0));
        assertEquals("https://f.live.test/room/s_100.flv?k=1", urls.get(1));
    }

    @Test
    public void eachChosenAddressIsTriedThenThePlainOne() {
        config.reset();
        config.setStream(stream);
        config.setUrls(Arrays.asList("127.0.0.1:1", "127.0.0.1:2"));
        // Marked failed before the first fetch, so the three calls walk the two set addresses and
        // then the plain rtmp one.
        config.markUrlFailed(5);

        config.fetchUrl(callback);
        config.fetchUrl(callback);
        config.fetchUrl(callback);

        assertEquals(Arrays.asList("rtmp://127.0.0.1:1/r.live.test/room/s_100?k=1",
                "rtmp://127.0.0.1:2/r.live.test/room/s_100?k=1", "rtmp://r.live.test/room/s_100?k=1"), urls);
    }

    @Test
    public void aNewStreamLeavesTheAddressesAndTheResolveOfTheOneBefore() throws Exception {
        config.reset();
        config.setStream(stream);
        config.setUrls(Arrays.asList("127.0.0.1:1"));
        config.fetchUrl(callback);
        config.fetchUrl(callback);
        assertEquals("rtmp://127.0.0.1:1/r.live.test/room/s_100?k=1", urls.get(1));

        config.setStream(other);
        config.fetchUrl(callback);
        assertEquals("https://f.other.test/room/s_200.flv", urls.get(2));

        // a resolve still under way when the stream changes: its late answer reaches no one
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The resolver answers a single address for s_300.
        server.createContext("/live/s_300", exchange -> {
            byte[] body = "127.0.0.1:3".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        HttpApi.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        config.reset();
        // Type 4, so fetching asks the resolver at baseUrl plus /live/s_300.
        config.setStream(StreamBean.objectFromData("{\"type\":4,\"domain\":\"ingb.test\",\"app\":\"room\","
                + "\"path\":\"s_300\",\"hosts\":{\"rtmp\":\"r.\",\"flv\":\"f.\"},\"ext\":{\"flv\":\".flv\"}}"));
        config.fetchUrl(callback);
        // Of this pair only the plain rtmp address is recorded; the other call waits on the
        // resolve, whose answer comes after the stream change below.
        config.fetchUrl(callback);
        config.setStream(other);
        config.fetchUrl(callback);
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("rtmp://r.ingb.test/room/s_300", "https://f.other.test/room/s_200.flv"),
                urls.subList(3, urls.size()));
    }
}
