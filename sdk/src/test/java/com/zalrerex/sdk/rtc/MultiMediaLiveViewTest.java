/*
 * Runs mixed-mode scenarios, TFMode.LIVE_MIX, through HtSdk against a LiveRoomServer started once
 * for the class, with a teacher socket that sends room events. One test checks that interaction
 * messages reach the multi-media status listener, including one sent before the user joined. The
 * other checks that rtc:up puts the user on stage with a view and status 2, and that down answers
 * ok and sets the status back to 0. tearDown releases the SDK and has the teacher stop RTC after
 * each test.
 */
package com.zalrerex.sdk.rtc;

import static com.zalrerex.sdk.LiveRoomServer.await;
import static com.zalrerex.sdk.LiveRoomServer.send;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.zalrerex.sdk.HtSdk;
import com.zalrerex.sdk.LiveRoomServer;
import com.zalrerex.sdk.consts.TFMode;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.rtc.entity.RtcUserEntity;
import com.zalrerex.sdk.rtc.interfaces.OnRtcMemberListener;

import io.socket.client.Socket;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * RTC jobs of a mixed live class (TFMode.LIVE_MIX, room mode 6: CDN video, RTC once on stage), through
 * HtSdk, against the class server stand-in; the teacher is a second client of the room.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiMediaLiveViewTest {
    /**
     * One room, 4001, with modetype 6 and an rtc block whose video profile is an empty string;
     * users t1 and m1.
     */
    private static final String ROOMS = "{\"users\":{"
            + "\"t1\":{\"room\":\"4001\",\"xid\":\"1\",\"uid\":\"t-1\",\"nickname\":\"T\",\"role\":\"spadmin\",\"gid\":0},"
            + "\"m1\":{\"room\":\"4001\",\"xid\":\"20001\",\"uid\":\"m-1\",\"nickname\":\"M\",\"role\":\"user\",\"gid\":0}},"
            + "\"rooms\":{\"4001\":{\"title\":\"mix\",\"teacher\":\"t1\",\"action\":\"start\",\"modetype\":\"6\","
            + "\"hostGroup\":[[\"127.0.0.1\"]],\"flower\":{\"time_interval\":180,\"amount\":3},\"modules\":{},"
            + "\"rtc\":{\"appID\":\"local-rtc\",\"autoUp\":0,\"rtcVideoProfile\":\"\"}}}}";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A thread-safe list, because await reads it while callbacks add to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private static LiveRoomServer room;
    private static Socket teacher;
    private HtSdk sdk;

    @Before
    public void setUp() throws Exception {
        // Only the first test starts the server, sets HttpApi.baseUrl and joins the teacher; the
        // second test reuses them.
        if (room == null) {
            room = LiveRoomServer.withRooms(ROOMS);
            HttpApi.baseUrl = room.base;
            teacher = room.join("t1", true);
        }
        // Drops earlier broadcasts so room.seen only matches this test's traffic.
        room.broadcasts.clear();
        sdk = HtSdk.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        sdk.release();
        // The on-stage test goes down but never stops RTC, so the teacher stops it here.
        send(teacher, "rtc:stop", "{}");
    }

    @AfterClass
    public static void stopRoom() {
        room.stop();
        room = null;
    }

    @Test
    public void interactionsReachTheMultiMediaListener() throws Exception {
        // Sent before the user joins, so status 1 has to come from the state found on joining.
        send(teacher, "interaction", "{\"uniqid\":\"i1\",\"type\":\"video\",\"status\":1}");
        // The listener is set before init, and the view container after it.
        sdk.setMultiMediaStatusChangeListener(status -> events.add("status " + status));
        sdk.init(context, new FrameLayout(context), new FrameLayout(context), "m1", TFMode.LIVE_MIX);
        sdk.setMultiMediaViewContainer(new FrameLayout(context));
        sdk.onResume();
        // Waits for both the reported status and the server seeing the join.
        await(() -> events.contains("status 1") && room.seen("member:join:other"));
        send(teacher, "interaction", "{\"uniqid\":\"i1\",\"type\":\"video\",\"status\":0}");
        await(() -> events.contains("status 0"));
        // Exactly these two lines: the first interaction is reported once, and no other status is
        // added.
        assertEquals(Arrays.asList("status 1", "status 0"), events);
    }

    @Test
    public void userTakenOnStageJoinsRtcAndLeavesIt() throws Exception {
        sdk.setRtcMemberListener(new OnRtcMemberListener() {
            @Override
            public void onKick(RtcUserEntity user) {
            }

            @Override
            public void onUp(RtcUserEntity user, View view) {
                events.add("up " + user.getXid() + " " + (view != null));
            }

            @Override
            public void onDown(RtcUserEntity user) {
            }

            @Override
            public void onInvite() {
            }

            @Override
            public void onOffline(RtcUserEntity user, int reason) {
            }
        });
        sdk.init(context, new FrameLayout(context), new FrameLayout(context), "m1", TFMode.LIVE_MIX);
        sdk.onResume();
        await(() -> room.seen("member:join:other"));
        send(teacher, "rtc:start", "{}");
        send(teacher, "rtc:up", "{\"xid\":\"20001\"}");
        await(() -> events.contains("up 20001 true"));
        // 2 once the user is on stage.
        assertEquals(2, sdk.getRtcInfo().userApplyStatus);
        LiveRoomServer.Result down = new LiveRoomServer.Result();
        sdk.getRtcOperatorProxy().down(down);
        await(down::done);
        // ok from down's callback, and userApplyStatus back to 0.
        assertEquals("ok 0", down + " " + sdk.getRtcInfo().userApplyStatus);
    }
}
