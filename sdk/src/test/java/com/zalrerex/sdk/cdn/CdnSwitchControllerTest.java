/*
 * Drives CdnSwitchController on a type 4 live stream and checks the order of play addresses its
 * retries produce. A JDK HttpServer on a free port answers /live/s_100 with two host:port lines,
 * HttpApi.baseUrl is pointed at it, MediaUrlConfig gets the stream, and the URL it fetches starts
 * the presenter. Each retry can finish later on the main looper, so the test polls until the video
 * path changes. tearDown resets the MediaUrlConfig singleton and stops the server.
 */
package com.zalrerex.sdk.cdn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.http.MediaUrlConfig;
import com.zalrerex.sdk.model.bean.StreamBean;
import com.zalrerex.sdk.presenter.VideoViewPresenterImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CdnSwitchControllerTest {
    /**
     * Bound to port 0 inside the test so the system picks a free port; stopped in tearDown.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        MediaUrlConfig.getInstance().reset();
        server.stop(0);
    }

    @Test
    public void retriesWalkTheResolvedAddressesThenTheFlvAddressUpToTheLimit() throws Exception {
        // The ingb resolver of the stream answers two addresses, one per line.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served: the resolve request goes to /live/ followed by the stream's
        // path value s_100.
        server.createContext("/live/s_100", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "127.0.0.1:1\n127.0.0.1:2".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // Reads back the port the system chose so HttpApi sends the resolve request to this
        // server.
        HttpApi.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();

        final VideoViewPresenterImpl presenter = new VideoViewPresenterImpl(RuntimeEnvironment.getApplication());
        MediaUrlConfig config = MediaUrlConfig.getInstance();
        // The singleton may still hold a stream or addresses from another test, so it is cleared
        // before use.
        config.reset();
        config.setStream(StreamBean.objectFromData("{\"type\":4,\"domain\":\"live.test\",\"app\":\"room\",\"path\":\"s_100\","
                + "\"hosts\":{\"rtmp\":\"r.\",\"flv\":\"f.\"},\"ext\":{\"flv\":\".flv\"}}"));
        // The callback is the only thing that moves a chosen URL into the presenter; the loop
        // below reads it back through getVideoPath().
        config.fetchUrl(new MediaUrlConfig.GetUrlCallback() {
            @Override
            public void onGetUrl(String url) {
                presenter.startVideo(url);
            }
        });
        CdnSwitchController switcher = new CdnSwitchController(presenter);

        List<String> played = new ArrayList<>();
        while (switcher.canRetry()) {
            String before = presenter.getVideoView().getVideoPath();
            switcher.retry();
            // At most 500 rounds of 10 ms, about five seconds, idling the main looper so posted
            // work runs, and leaving as soon as the path differs from the one before the retry.
            for (int i = 0; i < 500 && before.equals(presenter.getVideoView().getVideoPath()); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            played.add(presenter.getVideoView().getVideoPath());
        }

        // Trace: the two resolved addresses in answer order, then https with the f. host and .flv
        // ext, then plain rtmp with the r. host, then the first resolved address again; five
        // retries before canRetry() turns false.
        assertEquals(Arrays.asList(
                "rtmp://127.0.0.1:1/r.live.test/room/s_100",
                "rtmp://127.0.0.1:2/r.live.test/room/s_100",
                "https://f.live.test/room/s_100.flv",
                "rtmp://r.live.test/room/s_100",
                "rtmp://127.0.0.1:1/r.live.test/room/s_100"), played);
        assertFalse(switcher.canRetry());
        // A new stream start resets the policy.
        switcher.reset();
        assertTrue(switcher.canRetry());
    }
}
