/*
 * Runs RTC scenarios of a live class through the HtSdk singleton in TFMode.LIVE_RTC. A
 * LiveRoomServer is started once for the class with two rooms, and the teacher's socket sends room
 * events with send. setUp attaches listeners that write one line of text per callback into events.
 * Each test joins with join, drives the teacher or the SDK's operator proxy, and waits with await
 * on events, on Result objects or on room.seen. tearDown releases the SDK and has the teacher stop
 * RTC, so each test starts with RTC closed.
 */
package com.zalrerex.sdk.rtc;

import static com.zalrerex.sdk.LiveRoomServer.await;
import static com.zalrerex.sdk.LiveRoomServer.send;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zalrerex.sdk.HtSdk;
import com.zalrerex.sdk.LiveRoomServer;
import com.zalrerex.sdk.LiveRoomServer.Result;
import com.zalrerex.sdk.consts.TFMode;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.event.OnVideoChangeListener;
import com.zalrerex.sdk.rtc.consts.RtcConfig;
import com.zalrerex.sdk.rtc.entity.AwardEntity;
import com.zalrerex.sdk.rtc.entity.RtcUserEntity;
import com.zalrerex.sdk.rtc.interfaces.OnRtcMediaStatusListener;
import com.zalrerex.sdk.rtc.interfaces.OnRtcMemberListener;
import com.zalrerex.sdk.rtc.interfaces.OnRtcStatusListener;
import com.zalrerex.sdk.rtc.interfaces.OnWhiteboardPowerListener;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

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
 * RTC jobs of a live class in TFMode.LIVE_RTC, through HtSdk, against the class server stand-in; the
 * teacher is a second client of the room.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveRtcSdkTest {
    /**
     * Room 3001 has an rtc block with autoUp 0 and holds t1, s1 and s2. Room 3002 has no rtc block
     * and holds n1, the user for the refused-channel test. The keys under users are the tokens
     * passed to init.
     */
    private static final String ROOMS = "{\"users\":{"
            + "\"t1\":{\"room\":\"3001\",\"xid\":\"1\",\"uid\":\"t-1\",\"nickname\":\"T\",\"role\":\"spadmin\",\"gid\":0},"
            + "\"s1\":{\"room\":\"3001\",\"xid\":\"10001\",\"uid\":\"s-1\",\"nickname\":\"A\",\"role\":\"user\",\"gid\":0},"
            + "\"s2\":{\"room\":\"3001\",\"xid\":\"10002\",\"uid\":\"s-2\",\"nickname\":\"B\",\"role\":\"user\",\"gid\":0},"
            + "\"n1\":{\"room\":\"3002\",\"xid\":\"10003\",\"uid\":\"s-3\",\"nickname\":\"C\",\"role\":\"user\",\"gid\":0}},"
            + "\"rooms\":{\"3001\":{\"title\":\"rtc\",\"teacher\":\"t1\",\"action\":\"start\",\"modetype\":\"3\","
            + "\"hostGroup\":[[\"127.0.0.1\"]],\"flower\":{\"time_interval\":180,\"amount\":3},\"modules\":{},"
            + "\"pages\":{\"width\":800,\"height\":600,\"color\":16777215},\"rtc\":{\"appID\":\"local-rtc\",\"autoUp\":0,"
            + "\"rtcVideoProfile\":\"{\\\"fps\\\":15,\\\"aspectRatio\\\":{\\\"w\\\":320,\\\"h\\\":240}}\"}},"
            + "\"3002\":{\"title\":\"no rtc\",\"teacher\":\"t1\",\"action\":\"start\",\"hostGroup\":[],\"flower\":{},\"modules\":{}}}}";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A thread-safe list, because await reads it while callbacks add to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * The main container given to init; the draw test lays it out at 800 by 600 and takes its
     * first child as the board.
     */
    private final FrameLayout main = new FrameLayout(context);
    /**
     * room and teacher are static, so all tests share one server and one teacher socket; stopRoom
     * sets room back to null after the class.
     */
    private static LiveRoomServer room;
    private static Socket teacher;
    private HtSdk sdk;

    @Before
    public void setUp() throws Exception {
        // Only the first test starts the server, points HttpApi.baseUrl at it and joins the
        // teacher; later tests reuse all three.
        if (room == null) {
            room = LiveRoomServer.withRooms(ROOMS);
            HttpApi.baseUrl = room.base;
            teacher = room.join("t1", true);
        }
        // Drops broadcasts from earlier tests, so room.seen only matches this test's traffic.
        room.broadcasts.clear();
        // The listeners below are set again on the singleton before every test.
        sdk = HtSdk.getInstance();
        sdk.setRtcStatusListener(new OnRtcStatusListener() {
            @Override
            public void onOpen() {
                events.add("open");
            }

            @Override
            public void onClose() {
                events.add("close");
            }

            @Override
            public void onConnectionInterrupted() {
            }

            @Override
            public void onReConnectSuccess() {
            }
        });
        sdk.setRtcMemberListener(new OnRtcMemberListener() {
            @Override
            public void onKick(RtcUserEntity user) {
            }

            @Override
            public void onUp(RtcUserEntity user, View view) {
                // Records the xid and whether a view came with it; tests wait for the text ending
                // in true.
                events.add("up " + user.getXid() + " " + (view != null));
            }

            @Override
            public void onDown(RtcUserEntity user) {
                events.add("down " + user.getXid());
            }

            @Override
            public void onInvite() {
                events.add("invite");
            }

            @Override
            public void onOffline(RtcUserEntity user, int reason) {
            }
        });
        sdk.setRtcMediaStatusListener(new OnRtcMediaStatusListener() {
            @Override
            public void onVideoClose(RtcUserEntity user) {
                events.add("video off " + user.getXid());
            }

            @Override
            public void onVideoOpen(RtcUserEntity user) {
                events.add("video on " + user.getXid());
            }

            @Override
            public void onAudioClose(RtcUserEntity user) {
                events.add("audio off " + user.getXid());
            }

            @Override
            public void onAudioOpen(RtcUserEntity user) {
                events.add("audio on " + user.getXid());
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Releases the SDK, then the teacher stops RTC on the server side as well.
        sdk.release();
        send(teacher, "rtc:stop", "{}");
    }

    @AfterClass
    public static void stopRoom() {
        room.stop();
        room = null;
    }

    /**
     * Applying twice while the request is pending succeeds both times and leaves userApplyStatus
     * at 1; cancelling sends rtc:cancel and brings it back to 0.
     */
    @Test
    public void applyIsSentAgainWhilePendingAndCancelled() throws Exception {
        join("s1");
        send(teacher, "rtc:start", "{}");
        await(() -> events.contains("open"));
        // Each Result is filled by the proxy's callback; done tells await that it is set, and its
        // text is ok on success.
        Result first = new Result(), again = new Result(), cancel = new Result();
        sdk.getRtcOperatorProxy().apply(first);
        await(first::done);
        sdk.getRtcOperatorProxy().apply(again);
        await(again::done);
        assertEquals("ok ok", first + " " + again);
        assertEquals(1, sdk.getRtcInfo().userApplyStatus);
        sdk.getRtcOperatorProxy().cancel(cancel);
        // Waits for both the callback and the server receiving rtc:cancel.
        await(() -> cancel.done() && room.seen("rtc:cancel"));
        assertEquals(0, sdk.getRtcInfo().userApplyStatus);
        // Stops RTC inside the test so that onClose can be checked, which the other tests do not
        // do.
        send(teacher, "rtc:stop", "{}");
        await(() -> events.contains("close"));
    }

    @Test
    public void invitedUserRefusesThenAcceptsAndGoesUp() throws Exception {
        join("s1");
        send(teacher, "rtc:start", "{}");
        send(teacher, "rtc:invite", "{\"xid\":\"10001\",\"inviteStatus\":\"await\"}");
        await(() -> events.contains("invite"));
        Result refuse = new Result(), accept = new Result();
        sdk.getRtcOperatorProxy().respondInvite("refuse", refuse);
        // The server must see this exact text, with the user's xid and the type.
        await(() -> refuse.done() && room.seen("rtc:respondinvite {\"xid\":\"10001\",\"type\":\"refuse\"}"));
        sdk.getRtcOperatorProxy().respondInvite("accept", accept);
        await(() -> accept.done() && room.seen("rtc:respondinvite {\"xid\":\"10001\",\"type\":\"accept\"}"));
        send(teacher, "rtc:up", "{\"xid\":\"10001\"}");
        await(() -> events.contains("up 10001 true"));
        // 2 on stage, compared with 1 while applying and 0 after a cancel or down in the other
        // tests.
        assertEquals(2, sdk.getRtcInfo().userApplyStatus);
    }

    @Test
    public void userOnStageSwitchesCameraAndMicrophoneAndGoesDown() throws Exception {
        join("s1");
        send(teacher, "rtc:start", "{}");
        send(teacher, "rtc:up", "{\"xid\":\"10001\"}");
        await(() -> events.contains("up 10001 true"));
        RtcOperatorProxy proxy = sdk.getRtcOperatorProxy();
        Result closeVideo = new Result(), closeAudio = new Result(), openVideo = new Result(), down = new Result();
        proxy.closeVideo(closeVideo);
        await(closeVideo::done);
        // The state text is built one flag at a time, after each switch has finished.
        String state = "" + ((RtcUserEntity) closeVideo.value).isVideoOpen();
        proxy.closeAudio(closeAudio);
        await(closeAudio::done);
        state += " " + ((RtcUserEntity) closeAudio.value).isAudioOpen();
        proxy.openVideo(openVideo);
        await(openVideo::done);
        // false false true: video closed, audio closed, video open again.
        assertEquals("false false true", state + " " + ((RtcUserEntity) openVideo.value).isVideoOpen());
        // The server must see this exact rtc:media text after the switches; the job and status
        // values are compared as sent.
        await(() -> room.seen("rtc:media {\"xid\":10001,\"job\":4,\"status\":10}"));
        proxy.down(down);
        await(() -> down.done() && room.seen("rtc:down"));
        // down's value is the user who left, 10001.
        assertEquals(10001, ((RtcUserEntity) down.value).getXid());
        assertEquals(0, sdk.getRtcInfo().userApplyStatus);
    }

    @Test
    public void anotherMemberComesUpSwitchesMediaAndGoesDown() throws Exception {
        join("s1");
        send(teacher, "rtc:start", "{}");
        send(teacher, "rtc:up", "{\"xid\":\"10002\"}");
        // Uses the same appID as the room's rtc block.
        RtcEngine other = RtcEngine.create(context, "local-rtc", new IRtcEngineEventHandler() {
        });
        other.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
        other.setClientRole(Constants.CLIENT_ROLE_BROADCASTER);
        // Joins as a broadcaster, with the room number as channel name and the member's xid as
        // uid.
        other.joinChannel("", "3001", "", 10002);
        await(() -> events.contains("up 10002 true"));
        send(teacher, "rtc:media", "{\"xid\":10002,\"job\":2,\"status\":0}");
        send(teacher, "rtc:media", "{\"xid\":10002,\"job\":3,\"status\":1}");
        send(teacher, "rtc:down", "{\"xid\":\"10002\"}");
        await(() -> events.contains("down 10002"));
        // Compares only the last three events in order; earlier lines such as up are not part of
        // the check.
        assertEquals(Arrays.asList("video off 10002", "audio on 10002", "down 10002"), events.subList(events.size() - 3, events.size()));
    }

    @Test
    public void drawPowerLetsTheWhiteboardOperatorDrawUntilTaken() throws Exception {
        final List<String> power = new CopyOnWriteArrayList<>();
        sdk.setWhiteboardPowerListener(new OnWhiteboardPowerListener() {
            @Override
            public void onDrawEnable(RtcUserEntity user) {
                power.add("enable " + user.getXid());
            }

            @Override
            public void onDrawDisable(RtcUserEntity user) {
                power.add("disable " + user.getXid());
            }
        });
        join("s1");
        // Measuring and laying out give the container the room's 800 by 600 page size, so the
        // board has a size when touched.
        main.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        main.layout(0, 0, 800, 600);
        send(teacher, "rtc:start", "{}");
        send(teacher, "rtc:up", "{\"xid\":\"10001\"}");
        // A live:cmd whose p is the user's xid is sent before the power grant.
        send(teacher, "live:cmd", "{\"t\":1,\"p\":10001}");
        send(teacher, "rtc:power", "{\"xid\":10001,\"job\":1}");
        await(() -> power.contains("enable 10001"));
        sdk.getWhiteboardOperator().setDrawType(1);
        // The first child of main is taken as the board view.
        View board = main.getChildAt(0);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // ACTION_DOWN is 0 and ACTION_UP is 1, so the stroke goes from (100,100) to (200,200).
            board.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100 + action * 100, 100 + action * 100, 0));
        }
        // The prefix shows that the command carries both x and p as 10001.
        await(() -> room.seen("live:cmd [{\"x\":10001,\"p\":10001"));
        send(teacher, "rtc:power", "{\"xid\":10001,\"job\":2}");
        await(() -> power.contains("disable 10001"));
    }

    @Test
    public void awardReachesTheAwardListener() throws Exception {
        final List<AwardEntity> awards = new CopyOnWriteArrayList<>();
        sdk.setAwardListener(awards::add);
        join("s1");
        send(teacher, "award:send", "{\"toXid\":10001,\"goodsId\":3,\"amount\":2,\"score\":5}");
        await(() -> awards.size() == 1);
        // Joins five fields into one string so that a single assertion checks them all.
        assertEquals("1 10001 2 5 A", awards.get(0).getSendXid() + " " + awards.get(0).getToXid() + " " + awards.get(0).getAmountTotal()
                + " " + awards.get(0).getScore() + " " + awards.get(0).getToNick());
    }

    @Test
    public void desktopShareSwitchesTheVideoMode() throws Exception {
        // Calls init directly with null where join passes a second FrameLayout, and registers the
        // video listener before resuming.
        sdk.init(context, main, null, "s1", TFMode.LIVE_RTC);
        sdk.setOnVideoChangeListener(new OnVideoChangeListener() {
            @Override
            public void onCameraShow() {
            }

            @Override
            public void onCameraHide() {
            }

            @Override
            public void onVideoStart(int mode) {
            }

            @Override
            public void onVideoStop(int mode) {
            }

            @Override
            public void onVideoModeChanging(int from, int to) {
                events.add("changing " + from + ">" + to);
            }

            @Override
            public void onVideoModeChanged() {
                events.add("changed");
            }
        });
        sdk.onResume();
        RtcEngine desktop = RtcEngine.create(context, "local-rtc", new IRtcEngineEventHandler() {
        });
        desktop.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
        desktop.setClientRole(Constants.CLIENT_ROLE_BROADCASTER);
        // Video is enabled so the desktop uid publishes a video stream.
        desktop.enableVideo();
        desktop.joinChannel("", "3001", "", RtcConfig.DESKTOP_ID);
        // Waits for the first mode change after the desktop joined and for the server seeing the
        // join.
        await(() -> events.contains("changed") && room.seen("member:join:other"));
        send(teacher, "live:cmd", "{\"t\":151,\"c\":\"0|2\"}");
        await(() -> events.contains("changing 3>2"));
        send(teacher, "live:cmd", "{\"t\":151,\"c\":\"2|0\"}");
        await(() -> events.contains("changing 2>3"));
        // Requires a changed after changing 2>3, not only the earlier one from the desktop join.
        await(() -> events.lastIndexOf("changed") > events.indexOf("changing 2>3"));
    }

    @Test
    public void refusedRtcChannelReachesTheErrorListener() throws Exception {
        sdk.setRtcErrorListener((code, msg) -> events.add("error " + code + " " + msg));
        sdk.init(context, main, null, "n1", TFMode.LIVE_RTC);
        sdk.onResume();
        await(() -> events.contains("error 10050 rtc:本房间没有连麦"));
    }

    /**
     * Inits LIVE_RTC for the given user key with a second container, resumes, and waits until the
     * server has seen the member join before the test goes on.
     */
    private void join(String token) throws Exception {
        sdk.init(context, main, new FrameLayout(context), token, TFMode.LIVE_RTC);
        sdk.onResume();
        await(() -> room.seen("member:join:other"));
    }
}
