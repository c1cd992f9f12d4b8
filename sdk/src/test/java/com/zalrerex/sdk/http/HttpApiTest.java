package com.zalrerex.sdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpApiTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Echoing the path lets the assertion confirm the path is kept when the host changes.
            String answer = "{\"code\":0,\"path\":\"" + exchange.getRequestURI().getPath() + "\"}";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Port 0 above let the system choose; this reads back the chosen port.
        HttpApi.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // The host group is static state; clearing it keeps failover out of other tests.
        HttpApi.setHostGroup(null);
        server.stop(0);
    }

    @Test
    public void failedHostOfGroupMovesToNextHostAndAnswersOnMainThread() {
        final AtomicReference<String> result = new AtomicReference<>();
        HttpApi.setHostGroup(Collections.singletonList(Arrays.asList("127.0.0.2", "127.0.0.1")));
        HttpApi.get("http://127.0.0.2:" + server.getAddress().getPort() + "/qa/1.json", new ApiObserver<ResponseBody>() {
            @Override
            public void onNext(ResponseBody body) {
                // Checks that the callback runs on the main thread's looper.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                try {
                    // Any exception is stored as text instead, so await still returns and the
                    // assertion shows it.
                    result.set(body.string());
                } catch (Exception e) {
                    result.set(e.toString());
                }
            }

            @Override
            public void onError(Throwable e) {
                result.set(e.toString());
            }
        });
        assertEquals("{\"code\":0,\"path\":\"/qa/1.json\"}", await(result));
    }

    private static String await(AtomicReference<String> result) {
        // A ten-second deadline, so a lost callback ends in a failed assertion on null rather than
        // a hang.
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            // Idling runs callbacks posted to the main looper; yield leaves the network threads
            // time between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return result.get();
    }
}
