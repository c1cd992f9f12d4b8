/*
 * Runs LiveInitModel.init against a local HTTP server that answers every request with one fixed
 * JSON body, and inspects the LiveInitInfo passed to onInitSuccess. The first test checks which
 * action the room info keeps, how initEvent entries are split by cmd into the broadcast and
 * interaction lists, and that a module missing from modules reads as enabled. The second sends an
 * answer without modules or user, but with a usercamera applyList, and still expects a room info
 * with action "start". The helper init starts the server, points HttpApi.baseUrl at it, and waits
 * for either callback while idling the main looper.
 */
package com.zalrerex.sdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.module.LiveInitInfo;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveInitModelTest {
    /**
     * initEvent holds one interaction and one broadcast entry, and modules names only
     * mod_score_visible, so mod_chat can only be read through the default.
     */
    private static final String ANSWER = "{\"code\":0,\"websocket\":[\"http://127.0.0.1:1\"],\"nowTime\":1700000100,"
            + "\"InitData\":{\"action\":\"wait\",\"title\":\"Algebra\",\"startTime\":1700000000},"
            + "\"user\":{\"xid\":\"21\",\"uid\":\"u21\",\"gid\":3,\"roomid\":\"r1\"},\"zhubo\":{\"nickname\":\"Teacher\"},"
            + "\"announce\":{\"roll\":{\"content\":\"hello\"},\"notice\":{\"content\":\"notice\"}},"
            + "\"course\":{\"vodLive\":{\"timeToStart\":90,\"timeToStop\":3600,\"seekTime\":0},\"info\":{\"action\":\"start\"}},"
            + "\"initEvent\":[{\"cmd\":\"interaction\",\"args\":{\"uniqid\":\"i1\"}},"
            + "{\"cmd\":\"broadcast\",\"args\":{\"uniqid\":\"b1\",\"message\":\"m\",\"auto\":1}}],"
            + "\"room\":{\"modetype\":\"6\",\"pptDisplay\":0,\"chatList\":[{\"xid\":5,\"gid\":3,\"msg\":\"hi\"}]},"
            + "\"modules\":{\"mod_score_visible\":{\"enable\":0}}}";
    private HttpServer server;

    @After
    public void tearDown() {
        // Stops the server that init started for this test; each test binds a fresh port, so no
        // port stays in use across tests.
        server.stop(0);
    }

    @Test
    public void initAnswerSplitsEventsAndDefaultsModules() throws Exception {
        // The cast holds only when onInitSuccess answered. A failure stores a "code msg" String,
        // so the cast throws and the test fails there.
        LiveInitInfo info = (LiveInitInfo) init(ANSWER);
        // course.info's action wins over InitData's
        assertEquals("start", info.getRoomInfo().getAction());
        // The broadcast entry's "auto":1 comes through as the int 1.
        assertEquals(1, info.getBroadcastList().get(0).getAuto());
        // Only the entry whose cmd is "interaction" lands in this list, so its size is 1, not 2.
        assertEquals(1, info.getInterActionList().size());
        assertTrue(info.getModuleConfigHelper().getModuleEnable("mod_chat"));
    }

    @Test
    public void anAnswerWithoutModulesOrUserButWithCameraApplicationsEntersTheRoom() throws Exception {
        String answer = "{\"code\":0,\"websocket\":[\"http://127.0.0.1:1\"],\"InitData\":{\"action\":\"start\"},"
                + "\"zhubo\":{\"nickname\":\"Teacher\"},\"usercamera\":{\"applyList\":[{\"xid\":\"21\",\"status\":1}]}}";
        LiveInitInfo info = (LiveInitInfo) init(answer);
        assertEquals("start", info.getRoomInfo().getAction());
        assertTrue(info.getModuleConfigHelper().getModuleEnable("mod_chat"));
    }

    /** The model's answer to an init that the server answers with answer: the info, or "code msg". */
    private Object init(String answer) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // HttpApi.baseUrl is static, and setting it sends the model's request to this test's
        // server.
        HttpApi.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        final AtomicReference<Object> result = new AtomicReference<>();

        // Either callback stores its answer in result, and the loop below stops as soon as one of
        // them has run.
        new LiveInitModel().init("tok", new LiveInitModel.OnLiveInitCallback() {
            @Override
            public void onInitSuccess(LiveInitInfo liveInitInfo) {
                result.set(liveInitInfo);
            }

            @Override
            public void onInitFail(int code, String msg) {
                result.set(code + " " + msg);
            }
        });
        // Polls for up to 10 s, idling the main looper so callbacks posted there can run. It
        // returns null if neither callback came in time.
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return result.get();
    }
}
