/*
 * Runs RtcController against the RtcEngine stub and a local HTTP server that answers the rtc
 * action path with initAnswer. Everything that reaches the error, member and join listeners is
 * logged as strings in events. connect() starts the controller for user 7, and await() pumps the
 * Robolectric main looper until enough events have arrived. A second stub engine then acts as a
 * remote broadcaster in the same channel, so its join and leave come back through the controller's
 * member listener. tearDown resets the static config, the listeners and the repository.
 */
package com.zalrerex.sdk.rtc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.ListenerManager;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.rtc.desktop.DesktopVideoManager;
import com.zalrerex.sdk.rtc.entity.RtcInfoRepository;
import com.zalrerex.sdk.rtc.entity.RtcUserEntity;
import com.zalrerex.sdk.rtc.interfaces.OnRtcErrorListener;
import com.zalrerex.sdk.rtc.interfaces.OnRtcMemberListener;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RtcControllerTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String initAnswer;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into HttpApi.baseUrl so the
        // controller's requests land here.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request to this path gets initAnswer, whatever its job or method, so initAnswer
        // must be set before connect(); otherwise getBytes fails on null.
        server.createContext("/live/rtc/action", exchange -> {
            byte[] bytes = initAnswer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        HttpApi.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        // These are static settings read by the code under test, so tearDown puts them back.
        MtConfig.xid = "7";
        MtConfig.isLiving = true;
        ListenerManager.getInstance().setListener(4099, (OnRtcErrorListener) (code, msg) -> events.add("error:" + code + ":" + msg));
        ListenerManager.getInstance().setListener(4114, new OnRtcMemberListener() {
            @Override
            public void onKick(RtcUserEntity entity) {
            }

            @Override
            public void onUp(RtcUserEntity user, View view) {
                // Logs the xid and whether a view came with it, for example "up:7:true".
                events.add("up:" + user.getXid() + ":" + (view != null));
            }

            @Override
            public void onDown(RtcUserEntity user) {
            }

            @Override
            public void onInvite() {
            }

            @Override
            public void onOffline(RtcUserEntity user, int reason) {
                events.add("offline:" + user.getXid());
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
        MtConfig.xid = "";
        MtConfig.isLiving = false;
        ListenerManager.getInstance().release();
        RtcInfoRepository.getInstance().release();
    }

    @Test
    public void upUserJoinsTheChannelAndSeesAnUpBroadcasterComeAndGo() throws Exception {
        // The answer names app "app", channel "room1", key "k" and xid 7, and the test expects the
        // controller to join with them.
        initAnswer = "{\"code\":0,\"data\":{\"appID\":\"app\",\"channel\":\"room1\",\"channelKey\":\"k\",\"xid\":\"7\"}}";
        RtcController controller = connect();
        // Two events are expected in this order: user 7's own up report carrying a view, then the
        // join listener's call.
        await(2);
        assertEquals(Arrays.asList("up:7:true", "joined"), events);

        // Registers xid 9 as an up user before the remote engine appears, so the test expects its
        // join to be reported as an up event.
        controller.addUpUserEntity(RtcUserEntity.parseData("{\"xid\":9}"));
        // A second stub engine stands for another device; stub engines in one process that join
        // the same channel name see each other.
        RtcEngine remote = RtcEngine.create(context, "app", new IRtcEngineEventHandler() {
        });
        // Both values are 1 in the stub's Constants: live broadcasting and the broadcaster role.
        // Set before joining, they fire nothing, but they make the stub count this engine as
        // publishing once it is in the channel.
        remote.setChannelProfile(1);
        remote.setClientRole(1);
        // Uid 9 matches the up user added above. The stub reports onUserJoined to the controller's
        // engine, then a video-muted callback, because this engine never enabled video.
        remote.joinChannel("k", "room1", "", 9);
        // Leaving while publishing sends onUserOffline with USER_OFFLINE_QUIT to every peer, which
        // the test expects to surface as "offline:9".
        remote.leaveChannel();
        // Four events in all: the two earlier ones plus user 9's up and offline.
        await(4);
        assertEquals(Arrays.asList("up:7:true", "joined", "up:9:true", "offline:9"), events);
        controller.release();
    }

    private RtcController connect() {
        RtcController controller = new RtcController(context, "room1", null);
        controller.setDesktopPresenter(new DesktopVideoManager());
        controller.setOnRtcJoinAndFirstFrameListener(new RtcController.JoinListener() {
            @Override
            public void onJoinChannelSuccess() {
                events.add("joined");
            }

            @Override
            public void onDesktopSuccess() {
            }
        });
        controller.connectRtc(RtcUserEntity.parseData("{\"xid\":7,\"video\":11,\"audio\":11}"));
        return controller;
    }

    /**
     * Idles the paused main looper and yields until events holds count entries or ten seconds
     * pass. It then idles once more so work posted by the last event also runs. A timeout does not
     * fail here; the assertEquals that follows reports it.
     */
    private void await(int count) {
        long end = System.currentTimeMillis() + 10000;
        while (events.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
