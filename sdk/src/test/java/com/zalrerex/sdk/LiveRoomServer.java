package com.zalrerex.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalrerex.sdk.event.Callback;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test support: the class server stand-in (stubs/class-server) run as a child process on 127.0.0.1 with a room
 * file (of the test resources, the stand-in's own or the test's own), and other members of its rooms as plain
 * socket.io clients.
 */
public final class LiveRoomServer {
    public final int httpPort = freePort(), socketPort = freePort();
    /** the stand-in's http address, for HttpApi.baseUrl */
    public final String base = "http://127.0.0.1:" + httpPort;
    /** the _broadcast events the members joined with hear=true received */
    public final List<JSONObject> broadcasts = new CopyOnWriteArrayList<>();
    private final Process process;
    private final List<Socket> sockets = new ArrayList<>();

    /** On a room file of the test resources, e.g. "/live-room.json". */
    public LiveRoomServer(String roomResource) throws Exception {
        this(new File(LiveRoomServer.class.getResource(roomResource).toURI()));
    }

    private LiveRoomServer(File room) throws Exception {
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "com.zalrerex.classserver.ClassServer", room.getPath(), "" + httpPort, "" + socketPort)
                .redirectErrorStream(true).redirectOutput(File.createTempFile("class-server", ".log")).start();
        for (int i = 0; i < 100; i++) {
            try {
                ((HttpURLConnection) new URL(base + "/stats/up").openConnection()).getResponseCode();
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("class server not up on " + base);
    }

    /** On the stand-in's own room file stubs/class-server/room.json (room 1001's recording, token student-token-1). */
    public static LiveRoomServer standIn() throws Exception {
        File room = new File("stubs/class-server/room.json");
        return new LiveRoomServer(room.exists() ? room : new File("../stubs/class-server/room.json"));
    }

    /** On a room file of the test's own. */
    public static LiveRoomServer withRooms(String roomFile) throws Exception {
        File room = File.createTempFile("room", ".json");
        Files.write(room.toPath(), roomFile.getBytes(StandardCharsets.UTF_8));
        return new LiveRoomServer(room);
    }

    /** A member of the token's room, connected. */
    public Socket join(String token) throws Exception {
        return join(token, false);
    }

    /** A member of the token's room, connected; with hear, what the room broadcasts to it goes to broadcasts. */
    public Socket join(String token, boolean hear) throws Exception {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.transports = new String[]{"websocket"};
        options.query = "access_token=" + token;
        Socket socket = IO.socket("http://127.0.0.1:" + socketPort, options);
        final LinkedBlockingQueue<Object> connected = new LinkedBlockingQueue<>();
        socket.on(Socket.EVENT_CONNECT, args -> connected.add(true));
        if (hear) socket.on("_broadcast", args -> broadcasts.add((JSONObject) args[0]));
        socket.connect();
        sockets.add(socket);
        assertNotNull(connected.poll(10, TimeUnit.SECONDS));
        return socket;
    }

    /** Whether a member heard a broadcast "cmd args" that starts with the prefix. */
    public boolean seen(String prefix) {
        for (JSONObject e : broadcasts) if ((e.optString("cmd") + " " + e.opt("args")).startsWith(prefix)) return true;
        return false;
    }

    /** Sends income {cmd, args:[args]} as a page does; returns the ack. */
    public static JSONObject send(Socket socket, String cmd, JSONObject args) throws Exception {
        final LinkedBlockingQueue<Object> ack = new LinkedBlockingQueue<>();
        socket.emit("income", new JSONObject().put("cmd", cmd).put("args", new JSONArray().put(args)), (Ack) a -> ack.add(a[0]));
        Object answer = ack.poll(10, TimeUnit.SECONDS);
        assertNotNull("no ack of " + cmd, answer);
        return (JSONObject) answer;
    }

    public static JSONObject send(Socket socket, String cmd, String args) throws Exception {
        return send(socket, cmd, new JSONObject(args));
    }

    public void leave() {
        for (Socket s : sockets) s.close();
        sockets.clear();
        broadcasts.clear();
    }

    public void stop() {
        leave();
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets real time and the main looper's clock pass together until done holds, ms at most; whether it holds. */
    public static boolean runUntil(Callable<Boolean> done, int ms) throws Exception {
        for (int i = 0; i < ms / 50 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        return done.call();
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void await(Callable<Boolean> condition) throws Exception {
        assertTrue(runUntil(condition, 10000));
    }

    /** Records a callback's outcome: "ok" or "failed: msg". */
    public static class Result implements Callback {
        public volatile String outcome;
        public volatile Object value;

        @Override
        public void success(Object o) {
            value = o;
            outcome = "ok";
        }

        @Override
        public void failed(String msg) {
            outcome = "failed: " + msg;
        }

        public boolean done() {
            return outcome != null;
        }

        @Override
        public String toString() {
            return outcome;
        }
    }
}
