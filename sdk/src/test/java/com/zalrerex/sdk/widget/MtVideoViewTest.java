/*
 * Plays an FLV URL from a local server that answers every path with an empty 200. The test expects
 * the view's numbers to follow the URL and the looper clock: the duration query of 60 s gives
 * 60000 ms, and the position is the start offset plus two idled seconds.
 */
package com.zalrerex.sdk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MtVideoViewTest {
    private HttpServer server;
    private MtVideoView view;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A length of -1 sends no body at all.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        view = new MtVideoView(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        view.destroy();
        server.stop(0);
    }

    @Test
    public void streamPlaysAndItsPositionAdvances() throws InterruptedException {
        final int[] duration = {-1};
        view.setOnPreparedListener(new MtVideoView.OnPreparedListener() {
            @Override
            public void onPrepared(int d) {
                duration[0] = d;
            }
        });
        // The offset is in ms. With 2 s of idled looper time, the expected position is 5000 + 2000
        // = 7000.
        view.setStartOffset(5000);
        view.setVideoPath("http://127.0.0.1:" + server.getAddress().getPort() + "/live/s_100.flv?duration=60");

        // Waits up to 500 rounds of 10 ms, about 5 s, for onPrepared to replace the -1
        // placeholder.
        for (int i = 0; i < 500 && duration[0] < 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Moves the looper clock on by 2 s, which the final position assertion counts on.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertEquals(60000, duration[0]);
        assertTrue(view.isVideoPlaying());
        assertEquals(1, view.getCurrentState());
        assertEquals(5000 + 2000, view.getCurrentPosition());
    }
}
