/*
 * Each test enters a room through the HtSdk singleton and registers listeners that append labelled
 * strings to one events list. It then drives the room either from the SDK or from other members'
 * sockets joined on the server. Every wait polls that list while running the Robolectric main
 * looper, so callbacks posted to the main thread get delivered. The server runs once for the
 * class, and the singleton is released after every test.
 */
package com.zalrerex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.consts.TFMode;
import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.event.HtMessageListener;
import com.zalrerex.sdk.event.LiveInListener;
import com.zalrerex.sdk.event.OnSocketConnectListener;
import com.zalrerex.sdk.event.OnVideoChangeListener;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.widget.MtVideoView;
import com.zalrerex.whiteboard.view.WhiteBoardView;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Access-key sign-in, socket messages by name and the live video, through HtSdk against the class server
 * stand-in on live-room.json (room 2001 is in class; key-2001-a signs in as student-2001-a).
 */
@RunWith(RobolectricTestRunner.class)
public class HtSdkAccessAndVideoTest {
    /**
     * This is started once for the class, so rooms on it carry state from test to test unless the
     * teardown resets them.
     */
    static LiveRoomServer server;
    /**
     * The list is synchronized, and await counts over a copy, so listeners can append while a
     * check is running.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the two containers handed to the SDK; the tests find the whiteboard and player
     * views among their children.
     */
    final FrameLayout board = new FrameLayout(app), video = new FrameLayout(app);
    HtSdk sdk;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LiveRoomServer("/live-room.json");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        // HttpApi.baseUrl is static, so it is set before every test to this class's server.
        HttpApi.baseUrl = "http://127.0.0.1:" + server.httpPort;
    }

    @After
    public void leave() throws Exception {
        // The singleton outlives each test, so it is released here before the next test calls
        // getInstance().
        HtSdk.getInstance().release();
        // a new class: the room forgets this test's video commands
        LiveRoomServer.send(server.join("teacher-2001"), "live:cmd", new JSONObject().put("t", "start"));
        server.leave();
    }

    @Test
    public void accessKeyIsExchangedForTheTokenOrRefused() throws Exception {
        sdk = HtSdk.getInstance();
        // No live listener and no onResume() are set for the unknown key, so the refusal arrives
        // only through the init callback.
        sdk.initWithAccessKey(board, video, "no-such-key", false, msg -> events.add("refused " + msg));
        await("refused access_key无效");
        // Releasing here makes the next getInstance() start the sign-in afresh.
        sdk.release();

        sdk = HtSdk.getInstance();
        sdk.initWithAccessKey(board, video, "key-2001-a", false, msg -> events.add("refused " + msg));
        listenAndResume();
        await("start");
        // The access key has been exchanged for the student's token, which MtConfig keeps in a
        // static field.
        assertEquals("student-2001-a", MtConfig.token);
        assertEquals("四年级语文：古诗两首", sdk.getRoomInfo().getLiveTitle());
        // Only the first three entries are compared, which fixes their order without depending on
        // anything logged after start.
        assertEquals("[refused access_key无效, launch, start]", events.subList(0, 3).toString());
    }

    @Test
    public void messagesAreHeardByNameAndEmitGetsTheServersAck() throws Exception {
        enter();
        // on() takes either listener type. An HtMessageListener gets the message object and reads
        // its args, while an Emitter.Listener gets the raw socket.io arguments, the first of which
        // is that same message object.
        sdk.on("announce:notice", (HtMessageListener) m -> events.add("notice " + m.optJSONObject("args").optString("content")));
        sdk.on("chat:send", (Emitter.Listener) a -> events.add("chat " + ((JSONObject) a[0]).optJSONObject("args").optString("msg")));
        // This waits for the connect callback before other members start sending.
        await("connected");
        Socket teacher = server.join("teacher-2001");
        LiveRoomServer.send(teacher, "announce:notice", new JSONObject().put("content", "背诵全诗"));
        LiveRoomServer.send(server.join("student-2001-b"), "chat:send", new JSONObject().put("msg", "疑是地上霜"));
        await("notice 背诵全诗");
        await("chat 疑是地上霜");
        // The server refuses a student who starts a lottery, and its refusal reaches the
        // callback's failed().
        sdk.emit("lottery:start", "{}", record("lottery"));
        await("lottery failed 没有权限");
        sdk.off("chat:send");
        // The teacher sends the chat before the notice, so by the time the notice is heard the
        // chat has had its chance to arrive; off() must have dropped it.
        LiveRoomServer.send(teacher, "chat:send", new JSONObject().put("msg", "下课"));
        LiveRoomServer.send(teacher, "announce:notice", new JSONObject().put("content", "再见"));
        await("notice 再见");
        assertFalse(events.contains("chat 下课"));
    }

    @Test
    public void liveVideoPlaysShowsSwapsAndReloads() throws Exception {
        enter();
        sdk.setOnVideoStatusChangeListener((status, msg) -> events.add("status " + status));
        sdk.setOnPlayerLoadStateChangeListener(state -> events.add("load " + state));
        sdk.setOnVideoChangeListener(new VideoChanges());
        await("start");
        // This teacher command starts the video here; the load and status values awaited below are
        // what the SDK reports for it.
        LiveRoomServer.send(server.join("teacher-2001"), "live:cmd", new JSONObject().put("t", 103));
        await("load 702");
        assertTrue(sdk.isVideoPlaying());
        long start = sdk.getVideoCurrentTime();
        // Two seconds of both real time and looper time pass, so the player's position, read in
        // seconds, must have moved on by at least 2.
        idleFor(2100);
        assertTrue(sdk.getVideoCurrentTime() >= start + 2);
        assertTrue(events.contains("load 701"));
        assertTrue(events.contains("status 2"));
        assertTrue(events.contains("video start 1"));

        // showVideo and hideVideo flip the flag. Hiding leaves the player view in its container,
        // marked INVISIBLE.
        sdk.showVideo();
        assertTrue(sdk.isVideoShow());
        sdk.hideVideo();
        assertFalse(sdk.isVideoShow());
        assertEquals(View.INVISIBLE, child(video, MtVideoView.class).getVisibility());

        // The same view objects must change containers, checked by identity, and a second exchange
        // puts them back.
        View player = child(video, MtVideoView.class), whiteboard = child(board, WhiteBoardView.class);
        sdk.exchangeVideoAndWhiteboard();
        assertSame(player, child(board, MtVideoView.class));
        assertSame(whiteboard, child(video, WhiteBoardView.class));
        sdk.exchangeVideoAndWhiteboard();
        assertSame(player, child(video, MtVideoView.class));

        // reload restarts the room, so a second start and a second load 702 are counted. A
        // position below 2 shows that playback began again.
        sdk.reload();
        await("start", 2);
        await("load 702", 2);
        assertTrue(sdk.isVideoPlaying());
        assertTrue(sdk.getVideoCurrentTime() < 2);
    }

    @Test
    public void streamThatCannotBeOpenedReachesTheErrorStatus() throws Exception {
        enter();
        sdk.setOnVideoStatusChangeListener((status, msg) -> events.add("status " + status));
        await("start");
        // Both the rtmp and the flv host point at a free port with nothing listening, so the
        // stream cannot be opened.
        String closed = "127.0.0.1:" + LiveRoomServer.freePort();
        JSONObject stream = new JSONObject().put("type", 0).put("domain", "").put("app", "live").put("path", "2001_video")
                .put("hosts", new JSONObject().put("rtmp", closed).put("flv", closed)).put("ext", new JSONObject().put("flv", ".flv"));
        // The stream object goes along with the command, which is how the player receives the
        // unreachable hosts.
        LiveRoomServer.send(server.join("teacher-2001"), "live:cmd", new JSONObject().put("t", 103).put("stream", stream));
        await("status 4");
        assertFalse(sdk.isVideoPlaying());
    }

    // ---------------------------------------------------------------- helpers

    private void enter() {
        // Enters with a token directly in LIVE_NORMAL mode, unlike the access-key sign-in.
        sdk = HtSdk.getInstance();
        sdk.init(app, board, video, "student-2001-a", TFMode.LIVE_NORMAL);
        listenAndResume();
    }

    /**
     * Only the events the tests wait on are logged, and onResume() comes last, after the listeners
     * are in place.
     */
    private void listenAndResume() {
        sdk.setLiveListener(new LiveInListener() {
            public void onLaunch() { events.add("launch"); }
            public void onInitFail(String msg) { events.add("fail " + msg); }
            public void onConnectNetFail() { }
            public void onVideoStart() { }
            public void onVideoStop() { }
            public void onLiveStart() { events.add("start"); }
            public void onLiveStop() { events.add("stop"); }
            public void memberKick() { }
            public void memberForceout() { }
        });
        sdk.addSocketConnectionListener(new OnSocketConnectListener() {
            public void onConnect() { events.add("connected"); }
            public void onDisconnect() { }
        });
        sdk.onResume();
    }

    /**
     * Logs the name plus ok and the result, or the name plus failed and the message, so an await
     * can match either outcome.
     */
    private Callback record(final String name) {
        return new Callback() {
            public void success(Object result) { events.add(name + " ok " + result); }
            public void failed(String msg) { events.add(name + " failed " + msg); }
        };
    }

    /**
     * Returns the first child of the given class, or null when there is none; the swap checks
     * compare these exact instances.
     */
    private static View child(ViewGroup group, Class<?> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) return group.getChildAt(i);
        }
        return null;
    }

    private void await(String event) throws Exception {
        await(event, 1);
    }

    /**
     * Polls up to 200 times with 50 ms of idling each, about ten seconds, then fails with every
     * event seen. times lets a test wait for a repeat of an event that is already logged.
     */
    private void await(String event, int times) throws Exception {
        for (int i = 0; i < 200; i++) {
            // Counts over a copy so the synchronized list is never iterated while listeners add to
            // it.
            if (Collections.frequency(new ArrayList<>(events), event) >= times) return;
            idleFor(50);
        }
        fail("no " + event + " in " + events);
    }

    /** Runs the main looper for about millis of real time, its clock (the player's) moving along. */
    private static void idleFor(long millis) throws InterruptedException {
        // Each 20 ms step advances the main looper's clock by 20 ms and also sleeps 20 ms of real
        // time, so background threads and scheduled looper tasks keep pace; 2100 ms gives about
        // 105 steps.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Labels video start and stop with their mode, so the test can check the reported mode, for
     * example video start 1.
     */
    private class VideoChanges implements OnVideoChangeListener {
        public void onCameraShow() { events.add("camera shown"); }
        public void onCameraHide() { events.add("camera hidden"); }
        public void onVideoStart(int mode) { events.add("video start " + mode); }
        public void onVideoStop(int mode) { events.add("video stop " + mode); }
        public void onVideoModeChanging(int from, int to) { }
        public void onVideoModeChanged() { }
    }
}
