package com.zalrerex.sdk;

import static org.junit.Assert.assertNotNull;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test support: the class server stand-in (stubs/class-server) run as a child process on a room file of
 * the test resources, and other members of its rooms as plain socket.io clients.
 */
final class LiveRoomServer {
    final int httpPort = freePort(), socketPort = freePort();
    private final Process process;
    private final List<Socket> sockets = new ArrayList<>();

    LiveRoomServer(String roomResource) throws Exception {
        String room = new File(LiveRoomServer.class.getResource(roomResource).toURI()).getPath();
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "com.zalrerex.classserver.ClassServer", room, "" + httpPort, "" + socketPort).inheritIO().start();
        for (int i = 0; i < 100; i++) {
            try {
                ((HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/stats/up").openConnection()).getResponseCode();
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
    }

    /** A member of the token's room, connected. */
    Socket join(String token) throws Exception {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.transports = new String[]{"websocket"};
        options.query = "access_token=" + token;
        Socket socket = IO.socket("http://127.0.0.1:" + socketPort, options);
        final LinkedBlockingQueue<Object> connected = new LinkedBlockingQueue<>();
        socket.on(Socket.EVENT_CONNECT, args -> connected.add(true));
        socket.connect();
        sockets.add(socket);
        assertNotNull(connected.poll(10, TimeUnit.SECONDS));
        return socket;
    }

    /** Sends income {cmd, args:[args]} as a page does; returns the ack. */
    static JSONObject send(Socket socket, String cmd, JSONObject args) throws Exception {
        final LinkedBlockingQueue<Object> ack = new LinkedBlockingQueue<>();
        socket.emit("income", new JSONObject().put("cmd", cmd).put("args", new JSONArray().put(args)), (Ack) a -> ack.add(a[0]));
        return (JSONObject) ack.poll(10, TimeUnit.SECONDS);
    }

    void leave() {
        for (Socket s : sockets) s.close();
        sockets.clear();
    }

    void stop() {
        leave();
        process.destroy();
    }

    static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
