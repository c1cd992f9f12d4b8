/*
 * Checks that LiveSocket, given a list of socket URLs, moves on to the next one when the first
 * can't be used. requestLineAfter listens on a free local port for the second URL and reads the
 * first request line on a worker thread. Meanwhile it pumps the main looper in steps so the
 * client's delayed retries come due. The test expects a socket.io request that carries the access
 * token T1.
 */
package com.zalrerex.sdk.socket;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveSocketTest {

    @Test
    public void movesToNextUrlWhenServerFails() throws Exception {
        // Binding and then closing a socket gives a port that was free a moment ago, so
        // connections to it are expected to be refused.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int deadPort = closed.getLocalPort();
        closed.close();
        String line = requestLineAfter("http://127.0.0.1:" + deadPort);
        assertNotNull(line);
        assertTrue(line, line.contains("/socket.io/") && line.contains("access_token=T1"));
    }

    /** a URL that no socket can be made of is passed over like one that fails to connect */
    @Test
    public void movesToNextUrlWhenUrlIsMalformed() throws Exception {
        String line = requestLineAfter("http://bad host");
        assertTrue(line, line != null && line.contains("/socket.io/"));
    }

    /** connects to the list {first, a listening port} and returns the first line the port reads */
    private static String requestLineAfter(String first) throws Exception {
        final ServerSocket next = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        Future<String> request = Executors.newSingleThreadExecutor().submit(() -> {
            try (Socket s = next.accept()) {
                return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
            }
        });

        LiveSocket liveSocket = new LiveSocket();
        liveSocket.init("T1", null, Arrays.asList(first, "http://127.0.0.1:" + next.getLocalPort()));
        liveSocket.connect();
        // Waits up to 20 s of real time. Each round moves the looper clock on by 200 ms, so
        // reconnect delays pass much faster than real time.
        long end = System.currentTimeMillis() + 20000;
        while (!request.isDone() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // If no request arrived in time, get throws a TimeoutException instead of returning null.
        String line = request.get(1, TimeUnit.SECONDS);
        liveSocket.release();
        next.close();
        return line;
    }
}
