package com.zalrerex.sdk.rtc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.http.HttpApi;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test support: the class server stand-in (stubs/class-server, on the test classpath) run as a child
 * process on 127.0.0.1 with a room file of the test's own, and the teacher as a second socket.io
 * client of the room.
 */
final class ClassRoom {
    /** the room's _broadcast events the teacher received, as "cmd args" */
    final List<String> events = new CopyOnWriteArrayList<>();
    private final Process server;
    private final int socketPort;
    private Socket teacher;

    ClassRoom(String roomFile) throws Exception {
        File dir = Files.createTempDirectory("classroom").toFile();
        File room = new File(dir, "room.json");
        Files.write(room.toPath(), roomFile.getBytes(StandardCharsets.UTF_8));
        int httpPort = freePort();
        socketPort = freePort();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "com.zalrerex.classserver.ClassServer", room.getPath(), "" + httpPort, "" + socketPort)
                .redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
        HttpApi.baseUrl = "http://127.0.0.1:" + httpPort;
        await(() -> {
            try {
                return ((HttpURLConnection) new URL(HttpApi.baseUrl + "/live/init").openConnection()).getResponseCode() > 0;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Joins the room as the teacher of the token. */
    void teacher(String token) throws Exception {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.transports = new String[]{"websocket"};
        options.query = "access_token=" + token;
        teacher = IO.socket("http://127.0.0.1:" + socketPort, options);
        teacher.on("_broadcast", args -> events.add(((JSONObject) args[0]).optString("cmd") + " " + ((JSONObject) args[0]).opt("args")));
        teacher.connect();
        await(teacher::connected);
    }

    /** The teacher sends a room command, as its page does: income {cmd, args:[args]}; returns the ack. */
    JSONObject send(String cmd, String args) throws Exception {
        final JSONObject[] ack = new JSONObject[1];
        teacher.emit("income", new JSONObject().put("cmd", cmd).put("args", new JSONArray().put(new JSONObject(args))),
                (Ack) a -> ack[0] = (JSONObject) a[0]);
        await(() -> ack[0] != null);
        return ack[0];
    }

    /** Whether the teacher received an event that starts with the prefix. */
    boolean seen(String prefix) {
        for (String s : events) if (s.startsWith(prefix)) return true;
        return false;
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    void stop() {
        if (teacher != null) teacher.close();
        server.destroy();
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Records a callback's outcome: "ok" or "failed: msg". */
    static class Result implements Callback {
        volatile String outcome;
        volatile Object value;

        @Override
        public void success(Object o) {
            value = o;
            outcome = "ok";
        }

        @Override
        public void failed(String msg) {
            outcome = "failed: " + msg;
        }

        boolean done() {
            return outcome != null;
        }

        @Override
        public String toString() {
            return outcome;
        }
    }
}
