/*
 * The tests share the HtSdk singleton, which is released after each test, and one server started
 * for the whole class. Listeners and callbacks append labelled strings to events, success payloads
 * to results, and socket connects to connections. Waiting polls these lists while draining the
 * main looper. Several tests compare the whole events list, so its order and the absence of extra
 * entries are part of what is checked. Other room members send their commands through send(),
 * which requires an ack code of 0.
 */
package com.zalrerex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.zalrerex.sdk.cdn.RetryPolicy;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.consts.TFMode;
import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.event.HtDispatchFlowerListener;
import com.zalrerex.sdk.event.HtLotteryListener;
import com.zalrerex.sdk.event.HtVoteListener;
import com.zalrerex.sdk.event.LiveInListener;
import com.zalrerex.sdk.event.OnGetNetworkChoicesCallback;
import com.zalrerex.sdk.event.OnSetNetworkCallback;
import com.zalrerex.sdk.event.OnSocketConnectListener;
import com.zalrerex.sdk.frame.NetItem;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.module.LotteryResult;
import com.zalrerex.sdk.module.NetWorkEntity;
import com.zalrerex.sdk.module.VoteDetailEntity;
import com.zalrerex.sdk.module.VoteEntity;
import com.zalrerex.sdk.module.VotePubEntity;
import com.zalrerex.sdk.widget.MtVideoView;
import com.zalrerex.whiteboard.view.WhiteBoardView;

import io.socket.client.Socket;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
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
 * Live room jobs through HtSdk against the class server stand-in (stubs/class-server), started as a child
 * process on the room file live-room.json: room 2001 is in class, room 2002 waits with scoring turned off, room 2003 plays its recording as live.
 * Other room members (teacher, a second student) are plain socket.io clients.
 */
@RunWith(RobolectricTestRunner.class)
public class HtSdkLiveTest {
    /**
     * One server for the whole class, stopped after the last test.
     */
    static LiveRoomServer server;
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Success payloads of record() callbacks, as strings, in arrival order.
     */
    final List<String> results = Collections.synchronizedList(new ArrayList<String>());
    /**
     * One entry per socket connect; awaitConnected only checks that the list is non-empty.
     */
    final List<Boolean> connections = Collections.synchronizedList(new ArrayList<Boolean>());
    final Application app = RuntimeEnvironment.getApplication();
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
        // The retry test points the static baseUrl at its own server, so each test sets it back
        // here.
        HttpApi.baseUrl = server.base;
    }

    @After
    public void leave() {
        // Releases the singleton so that no listener of this test hears the next one.
        HtSdk.getInstance().release();
        server.leave();
    }

    @Test
    public void entersWaitingRoomWithInfoModulesAndStatus() throws Exception {
        // With an unknown token, the init failure is logged through onInitFail.
        enter("no-such-token");
        await("fail 无效的access_token");
        // Released before entering again, so the second init starts from a clean singleton.
        HtSdk.getInstance().release();

        enter("student-2002-a");
        await("launch");
        assertEquals("五年级英语", sdk.getRoomInfo().getLiveTitle());
        assertEquals("wait", sdk.getInitLiveStatus());
        assertFalse(sdk.isLiving());
        // Room 2002 has scoring turned off, which is why sendScore below is refused.
        assertFalse(sdk.getModuleConfigHelper().getModuleEnable("mod_score_visible"));
        sdk.sendScore(0, 5, 1, "{}", record("score"));
        sdk.emit("chat:send", new JSONObject().put("msg", "hi"), record("chat"));
        // No wait comes before this exact comparison. Both refusals are therefore already recorded
        // when the calls return, and nothing else was logged in between.
        assertEquals("[fail 无效的access_token, launch, score failed 评分功能未开启, chat failed 还没上课哦!]", events.toString());
    }

    @Test
    public void entersStartedRoomAndFollowsTheLifecycle() throws Exception {
        enter("student-2001-a");
        await("start");
        assertEquals("[launch, start]", events.toString());
        assertTrue(sdk.isLiving());
        assertEquals("start", sdk.getInitLiveStatus());
        // The room is in class, but no video command has come yet, so the position is 0.
        assertEquals(0, sdk.getVideoCurrentTime());
        // this mode has no multimedia container: the call changes nothing
        sdk.setMultiMediaViewContainer(new FrameLayout(app));

        // Pausing, stopping and resuming brings the room back, and a second start is logged.
        sdk.onPause();
        sdk.onStop();
        sdk.onResume();
        await("start", 2);
        // Two reloads in a row add only one more start. After the extra idle there are exactly
        // three launches: one for entry, one for resume and one for the pair of reloads.
        sdk.reload();
        sdk.reload();
        await("start", 3);
        idleFor(300);
        assertEquals(3, count("launch"));

        // After release, the singleton reports no live room and no room info.
        sdk.release();
        assertFalse(HtSdk.getInstance().isLiving());
        assertNull(HtSdk.getInstance().getRoomInfo());
    }

    @Test
    public void otherLiveInitFormsEnterTheRoom() throws Exception {
        // Each pass uses fresh containers and releases the SDK, but events keeps growing, so the
        // await asks for form starts in total.
        for (int form = 1; form <= 3; form++) {
            sdk = HtSdk.getInstance();
            FrameLayout board = new FrameLayout(app), video = new FrameLayout(app);
            if (form == 1) sdk.init(board, video, "student-2001-a");
            if (form == 2) sdk.init(board, video, "student-2001-a", false);
            if (form == 3) sdk.init(app, board, video, "student-2001-a", TFMode.LIVE_MIX);
            listenAndResume();
            await("start", form);
            sdk.release();
        }
        assertEquals("[launch, start, launch, start, launch, start]", events.toString());
    }

    @Test
    public void chatGoesToTheRoomAndComesBack() throws Exception {
        enter("student-2001-a");
        // Chat messages reach the listener with the sender's nickname, including the student's own
        // message as echoed back by the room.
        sdk.setHtDispatchChatMessageListener(chat -> events.add("chat " + chat.getNickname() + " " + chat.getMsg()));
        awaitConnected();
        Socket other = server.join("student-2001-b");

        // An empty chat produces no entry: the exact list below holds neither an ok nor a failed
        // for it.
        sdk.emit("chat:send", "", record("empty"));
        sdk.emit("chat:send", new JSONObject().put("msg", "床前明月光"), record("send"));
        await("send ok");
        send(other, "chat:send", new JSONObject().put("msg", "疑是地上霜"));
        await("chat 小丽 疑是地上霜");
        assertEquals("[launch, start, send ok, chat 小刚 床前明月光, chat 小丽 疑是地上霜]", events.toString());
    }

    @Test
    public void questionIsAskedAndAnswered() throws Exception {
        enter("student-2001-a");
        // Keeps the id of each question heard, so the teacher can reply to the first one.
        final List<String> ids = new ArrayList<>();
        sdk.setHtDispatchQuestionListener(q -> {
            ids.add(q.getId());
            events.add("question " + q.getXid() + " " + q.getContent());
        });
        awaitConnected();
        // Here an empty question does reach failed(), unlike the empty chat.
        sdk.emit("question:ask", new JSONObject().put("msg", ""), record("empty"));
        sdk.emit("question:ask", new JSONObject().put("msg", "举头望什么？"), record("ask"));
        await("question 20001 举头望什么？");
        // The teacher's reply comes back through the same question listener.
        send(server.join("teacher-2001"), "question:reply", new JSONObject().put("qid", ids.get(0)).put("msg", "明月"));
        await("question 1 明月");
        assertTrue(events.contains("empty failed 提问内容为空"));
        assertTrue(events.contains("ask ok"));
    }

    @Test
    public void voteIsPublishedSentDetailedAndClosed() throws Exception {
        enter("student-2001-a");
        // Vote ids taken from voteStart are used to vote, to ask for details and to publish.
        final List<String> vids = new ArrayList<>();
        sdk.setHtVoteListener(new HtVoteListener() {
            public void voteStart(VoteEntity vote) { vids.add(vote.getVoteId()); events.add("vote " + vote.getTitle() + " " + vote.getRawOpList()); }
            public void voteStop(VotePubEntity votePub) { events.add("result " + new Gson().toJson(votePub.getStatsList())); }
        });
        awaitConnected();
        Socket teacher = server.join("teacher-2001");
        send(teacher, "vote:new", new JSONObject().put("title", "喜欢哪首？").put("op", new JSONArray().put("A").put("B")));
        await("vote 喜欢哪首？ [A, B]");
        sdk.sendVote(vids.get(0), "B", record("vote"));
        await("vote ok");
        // A second vote on the same vote id is refused.
        sdk.sendVote(vids.get(0), "A", record("again"));
        await("again failed 投票失败");
        final List<VoteDetailEntity> detail = new ArrayList<>();
        sdk.getVoteDetail(vids.get(0), new Callback<VoteDetailEntity>() {
            public void success(VoteDetailEntity result) { detail.add(result); events.add("detail"); }
            public void failed(String msg) { events.add("detail failed " + msg); }
        });
        await("detail");
        // Serialized with Gson, the detail shows option B with one vote and 100%.
        assertTrue(new Gson().toJson(detail.get(0)).contains("{\"op\":\"B\",\"opNum\":1,\"percent\":\"100%\"}"));
        send(teacher, "vote:pub", new JSONObject().put("vid", vids.get(0)));
        // Publishing lists every option in order: A with 0 votes and 0%, then B with 1 vote and
        // 100%.
        await("result [{\"op\":\"A\",\"opNum\":0,\"percent\":\"0%\"},{\"op\":\"B\",\"opNum\":1,\"percent\":\"100%\"}]");
    }

    @Test
    public void flowerIsSentOnceAndCounted() throws Exception {
        enter("student-2001-a");
        sdk.setHtDispatchFlowerListener(new HtDispatchFlowerListener() {
            // Logs only whether the success data holds a total of 1, the count after this single
            // flower.
            public void sendFlowerSuccess(String data) { events.add("flower " + data.contains("\"total\":1")); }
            public void setFlowerNum(int num) { events.add("num " + num); }
            public void setFlowerLeftTime(int leftTime) { events.add("wait " + leftTime); }
        });
        await("start");
        sdk.sendFlower();
        await("flower true");
        // Runs the pending main-looper tasks so the first send has settled before the second one.
        shadowOf(Looper.getMainLooper()).idle();
        sdk.sendFlower();
        // The exact list shows that the second sendFlower got no success, only a wait of 180. num
        // 3 arrives between launch and start.
        assertEquals("[launch, num 3, start, flower true, wait 180]", events.toString());
    }

    @Test
    public void lotteryNoticesAndMemberCountReachTheRoom() throws Exception {
        enter("student-2001-a");
        sdk.setHtLotteryListener(new HtLotteryListener() {
            public void lotteryStart() { events.add("lottery"); }
            public void lotteryStop(LotteryResult result) {
                for (LotteryResult.Winner w : result.getResult()) events.add("winner " + w.getXid() + " " + w.getNickname());
            }
        });
        sdk.setHtDispatchNoticeListener(n -> events.add("notice " + n.getContent()));
        sdk.setHtDispatchRollAnnounceListener(r -> events.add("roll " + r.getContent() + " " + r.getLink() + " " + r.getDuration()));
        // Member counts are logged as they come: the first awaited value is 3, and the teacher
        // joining raises it to 4.
        sdk.setHtDispatchRoomMemberNumListener(total -> events.add("members " + total));
        await("members 3");
        Socket teacher = server.join("teacher-2001");
        await("members 4");
        send(teacher, "lottery:start", new JSONObject());
        // One winner is drawn, and the awaited winner is this student, xid 20001.
        send(teacher, "lottery:stop", new JSONObject().put("num", 1));
        await("winner 20001 小刚");
        assertTrue(events.contains("lottery"));
        // The link is empty, so the logged roll line has two spaces before the duration.
        send(teacher, "announce:roll", new JSONObject().put("content", "明天交作业").put("link", "").put("duration", 30));
        send(teacher, "announce:notice", new JSONObject().put("content", "背诵全诗"));
        await("roll 明天交作业  30");
        await("notice 背诵全诗");
        // A robots message changes the reported total, and after 5 robots the awaited count is 7.
        send(teacher, "member:robots", new JSONObject().put("robots", new JSONObject().put("total", 5)));
        await("members 7");
    }

    @Test
    public void kickedStudentIsTold() throws Exception {
        enter("student-2001-a");
        awaitConnected();
        Socket teacher = server.join("teacher-2001");
        // Kicking another student's xid first logs nothing; only kicking 20001, this student,
        // reaches memberKick.
        send(teacher, "member:kick", new JSONObject().put("xid", "20002"));
        send(teacher, "member:kick", new JSONObject().put("xid", "20001"));
        await("kick");
        assertEquals("[launch, start, kick]", events.toString());
    }

    @Test
    public void scoreIsSentAndKeptByTheServer() throws Exception {
        enter("student-2001-a");
        await("start");
        // The server's replies in results show what it kept: this first send stores score 5 with 2
        // answers.
        sdk.sendScore(0, 5, 2, "{\"right\":2}", record("sum"));
        await("sum ok");
        Map<String, Object> params = new HashMap<>();
        params.put("type", 1);
        params.put("score", 3);
        // The map form sends type 1 with score 3, yet the reply still holds score 5 with
        // answer_count 0.
        sdk.sendScore(params, record("best"));
        await("best ok");
        assertEquals("[{\"score\":5,\"answer_count\":2}, {\"score\":5,\"answer_count\":0}]", results.toString());
    }

    @Test
    public void broadcastsArePushedAndListed() throws Exception {
        // asked before entering a room: nothing happens
        HtSdk.getInstance().getAllBroadcasts(record("early"));
        enter("student-2001-a");
        sdk.setHtBroadcastListener(b -> events.add("broadcast " + b.getUniqid() + " " + b.getMessage() + " " + b.getAuto()));
        awaitConnected();
        send(server.join("teacher-2001"), "broadcast", new JSONObject().put("uniqid", "bc1").put("message", "下课后交作业"));
        await("broadcast bc1 下课后交作业 0");
        sdk.getAllBroadcasts(record("list"));
        await("list ok");
        // Index 0 is the list reply, which shows that the call made before entering added no
        // result.
        assertTrue(results.get(0).contains("下课后交作业"));
    }

    @Test
    public void networkLinesAreListedAndOneIsSet() throws Exception {
        enter("student-2001-a");
        awaitConnected();
        // A null NetItem is refused with the message checked below, trailing space included.
        sdk.setNetwork(0, null, switched("null"));
        // After the teacher's live command, getNetworkList is polled up to 100 times, with 100 ms
        // of idling each, until it reports two lines.
        send(server.join("teacher-2001"), "live:cmd", new JSONObject().put("t", 103));
        for (int i = 0; i < 100 && !events.contains("lines 2"); i++) {
            sdk.getNetworkList(new OnGetNetworkChoicesCallback() {
                public void onGetChoicesSuccess(NetWorkEntity entity) { events.add("lines " + entity.getCdnItems().size()); }
                public void onGetChoicesError(String msg) { }
            });
            idleFor(100);
        }
        sdk.setOnVideoStatusChangeListener((status, msg) -> events.add("status " + status));
        // The status listener is set just before the switch, so a failed load during it would be
        // logged as status 4.
        sdk.setNetwork(1, new NetItem("line2", "unicom"), switched("set"));
        await("set ok");
        assertTrue(events.contains("null failed NetItem is null "));
        // the chosen line's relay address plays at once: no failed load before it
        String line2 = "rtmp://127.0.0.1:" + server.httpPort + "/127.0.0.1:" + server.httpPort + "/live2/2001_video";
        // The expected path is rtmp on the server's HTTP port, followed by the relay address, app
        // live2 and stream 2001_video.
        LiveRoomServer.await(() -> sdk.isVideoPlaying() && line2.equals(child(video, MtVideoView.class).getVideoPath()));
        assertFalse(events.contains("status 4"));
    }

    @Test
    public void pseudoLiveRoomPlaysItsRecordingFromSeekTimeWithItsPages() throws Exception {
        enter("student-2003-a");
        await("start");
        // Room 2003 plays its recording as live from its seek time, so the test waits until the
        // position reaches 30.
        LiveRoomServer.await(() -> sdk.isVideoPlaying() && sdk.getVideoCurrentTime() >= 30);
        // at 30 s the recording shows page 2 with its drawing of 22 s
        LiveRoomServer.await(() -> child(board, WhiteBoardView.class).hasPageDrawData(2));
    }

    @Test
    public void pseudoLiveRoomThatStartsLaterRetriesThePlayerOfItsRecording() throws Exception {
        // a server of its own, so that the room still waits its 5 s when the student enters
        LiveRoomServer own = LiveRoomServer.withRooms("{\"users\":{\"student-2004\":{\"room\":\"2004\",\"xid\":\"50001\","
                + "\"uid\":\"s-50001\",\"nickname\":\"小西\",\"role\":\"user\",\"gid\":0}},\"rooms\":{\"2004\":{\"title\":\"复习\","
                + "\"modetype\":\"3\",\"hostGroup\":[[\"127.0.0.1\"]],\"vodLive\":{\"timeToStart\":5,\"timeToStop\":600,\"seekTime\":0},"
                + "\"playback\":{\"duration\":60,\"commands\":[{\"st\":0,\"t\":1,\"p\":1,\"name\":\"静夜思\"}]}}}}");
        // Room 2004 starts 5 s after the student enters and has one playback command. baseUrl
        // points at this server only until the next test's setup.
        try {
            HttpApi.baseUrl = own.base;
            enter("student-2004");
            await("launch");
            LiveRoomServer.await(() -> sdk.isVideoPlaying());
            // Reflection reads HtSdk's private presenter, which here is the room's LivePlayerView.
            Field presenter = HtSdk.class.getDeclaredField("presenter");
            presenter.setAccessible(true);
            LivePlayerView room = (LivePlayerView) presenter.get(sdk);
            // The test passes only if the RetryPolicy of cdnSwitcher holds the very video
            // presenter the room uses, compared by identity.
            Field retried = RetryPolicy.class.getDeclaredField("presenter");
            retried.setAccessible(true);
            assertSame(room.mVideoPresenter, retried.get(room.cdnSwitcher));
        } finally {
            // Stopped even when an assertion fails, so this server does not outlive the test.
            own.stop();
        }
    }

    // ---------------------------------------------------------------- helpers

    private void enter(String token) {
        sdk = HtSdk.getInstance();
        sdk.init(app, board, video, token, TFMode.LIVE_NORMAL);
        listenAndResume();
    }

    private void listenAndResume() {
        // Unlike in the access test, kick and force-out are logged here too.
        sdk.setLiveListener(new LiveInListener() {
            public void onLaunch() { events.add("launch"); }
            public void onInitFail(String msg) { events.add("fail " + msg); }
            public void onConnectNetFail() { }
            public void onVideoStart() { }
            public void onVideoStop() { }
            public void onLiveStart() { events.add("start"); }
            public void onLiveStop() { events.add("stop"); }
            public void memberKick() { events.add("kick"); }
            public void memberForceout() { events.add("forceout"); }
        });
        sdk.addSocketConnectionListener(new OnSocketConnectListener() {
            // Connects go to connections rather than events, so the exact event lists compared in
            // the tests hold no connect entries.
            public void onConnect() { connections.add(true); }
            public void onDisconnect() { }
        });
        sdk.onResume();
    }

    /**
     * Typed form of the lookup: returns the first child of the class already cast, or null.
     */
    private static <T> T child(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) return type.cast(group.getChildAt(i));
        }
        return null;
    }

    private Callback record(final String name) {
        return new Callback() {
            // On success, name ok goes to events and the result text to results, so payloads are
            // compared apart from order.
            public void success(Object result) { results.add(String.valueOf(result)); events.add(name + " ok"); }
            public void failed(String msg) { events.add(name + " failed " + msg); }
        };
    }

    /**
     * Logs network-switch outcomes in the same name ok or name failed form as record().
     */
    private OnSetNetworkCallback switched(final String name) {
        return new OnSetNetworkCallback() {
            public void onSwitchSuccess() { events.add(name + " ok"); }
            public void onSwitchError(String msg) { events.add(name + " failed " + msg); }
        };
    }

    private static void send(Socket socket, String cmd, JSONObject args) throws Exception {
        // Each member command must be acknowledged with code 0; a reply without a code reads as -1
        // and fails the test.
        assertEquals(0, LiveRoomServer.send(socket, cmd, args).optInt("code", -1));
    }

    /** the room's socket is connected (LiveSocket drops sends made before that) */
    private void awaitConnected() throws Exception {
        // Up to 200 rounds of 50 ms idling, about ten seconds, before the assertion fails.
        for (int i = 0; i < 200 && connections.isEmpty(); i++) idleFor(50);
        assertFalse(connections.isEmpty());
    }

    private void await(String event) throws Exception {
        await(event, 1);
    }

    private void await(String event, int times) throws Exception {
        for (int i = 0; i < 200; i++) {
            // Up to 200 rounds of 50 ms idling, then a failure that lists everything logged.
            if (count(event) >= times) return;
            idleFor(50);
        }
        fail("no " + event + " in " + events);
    }

    private int count(String event) {
        // Counts over a copy so that listeners appending meanwhile don't interfere.
        return Collections.frequency(new ArrayList<>(events), event);
    }

    private static void idleFor(long millis) throws InterruptedException {
        // Drains the main looper, sleeps real time so socket and HTTP threads can post, then
        // drains again to deliver what they posted.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** leaving a pseudo-live room while its recording loads: the late answer finds the room gone */
    @Test
    public void pseudoLiveRoomLeftWhileItsRecordingLoads() throws Exception {
        // Room 2003 again, this time left before its recording arrives.
        enter("student-2003-a");
        // playType turns 3 in the task that asks for the recording
        for (int i = 0; i < 1000 && MtConfig.playType != 3; i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(3, MtConfig.playType);
        // Releasing right after the recording is requested leaves its answer to arrive later.
        sdk.release();
        for (int i = 0; i < 20; i++) idleFor(50);
        // About a second of idling follows, and the list stays empty, so not even the launch
        // reaches the listener once the room is released.
        assertTrue(events.isEmpty());
    }
}
