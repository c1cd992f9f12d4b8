/*
 * Drives HtSdk playback against the class server process playing room 1001's recording and checks
 * init, transport controls, whiteboard frames, timed messages, speed, lines, albums and the
 * pre-class AD. One server is shared by the whole class. Each test calls start with a token, which
 * initialises the HtSdk singleton and records callbacks as strings in events and reported play
 * times in times, then calls onResume to trigger init. Assertions poll these lists with runUntil,
 * which advances real time and the main looper together. tearDown pauses and releases the SDK and
 * drops the playback data, so every test needs start to have run.
 */
package com.zalrerex.sdk;

import static com.zalrerex.sdk.LiveRoomServer.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.zalrerex.sdk.config.ADConfig;
import com.zalrerex.sdk.consts.TFMode;
import com.zalrerex.sdk.data.PlaybackDataManage;
import com.zalrerex.sdk.event.HtBroadcastListener;
import com.zalrerex.sdk.event.OnADVideoListener;
import com.zalrerex.sdk.event.PlaybackListener;
import com.zalrerex.sdk.event.playbackMsgListener.HtDispatchPlaybackMsgListener;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.module.AlbumItemEntity;
import com.zalrerex.sdk.module.PlaybackInfo;
import com.zalrerex.sdk.widget.MtVideoView;
import com.zalrerex.whiteboard.listener.OnWhiteboardPageFrameListener;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The playback jobs through HtSdk, against the class server stand-in playing room 1001's recording
 * (stubs/class-server/room.json): 120 s, pages at 0/40/80 s, chat at 8/15/70 s, questions at 30/90 s,
 * a broadcast at 20 s, album item room 1002 (30 s, a 5 s skippable AD first). The play time the tests
 * read comes from HtSdk.setUpdatePlayTimeListener.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackControlTest {
    /**
     * Started once for the whole class; individual tests never stop it.
     */
    private static LiveRoomServer server;

    private HtSdk sdk;
    /**
     * Written by SDK callbacks and read by the polling test thread; copy-on-write lets both happen
     * at the same time.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Every play time HtSdk reports, in order; now() reads the last one.
     */
    private final List<Integer> times = new CopyOnWriteArrayList<>();
    private final FrameLayout board = new FrameLayout(RuntimeEnvironment.getApplication());
    /**
     * The SDK puts its MtVideoView here as the first child, which playing() reads.
     */
    private final FrameLayout video = new FrameLayout(RuntimeEnvironment.getApplication());

    @BeforeClass
    public static void startServer() throws Exception {
        server = LiveRoomServer.standIn();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private void start(String token) throws Exception {
        // HttpApi.baseUrl is a static field that other test classes also set, so it is pointed
        // back at this server on every start.
        HttpApi.baseUrl = server.base;
        sdk = HtSdk.getInstance();
        sdk.init(RuntimeEnvironment.getApplication(), board, video, token, TFMode.PLAYBACK_NORMAL);
        sdk.setPlaybackListener(new PlaybackListener() {
            @Override
            public void initSuccess() {
                // Gives for example "init 1001 120" for the 120 s recording and "init 1002 30" for
                // the album or AD class.
                events.add("init " + sdk.getPlaybackInfo().getLiveId() + " " + sdk.getPlaybackInfo().getDurationLong());
            }

            @Override
            public void onInitFail(String msg) {
                events.add("fail " + msg);
            }

            @Override
            public void onConnectNetFail() {
            }

            @Override
            public void onLocalDataLost(String msg) {
            }
        });
        // Appends each tick so that the tests can check both the latest time and whether a value
        // ever appeared.
        sdk.setUpdatePlayTimeListener(time -> times.add(time));
    }

    private void resumeUntilInit() throws Exception {
        sdk.onResume();
        // Waits up to 10 s (200 rounds) for the 1001 init, so callers can only use this with
        // tokens for room 1001.
        assertTrue(runUntil(() -> events.contains("init 1001 120"), 10000));
    }

    private String playing() {
        // Returns null while no video view exists yet.
        return video.getChildCount() == 0 ? null : ((MtVideoView) video.getChildAt(0)).getVideoPath();
    }

    private int now() {
        // Throws on an empty list, so callers make sure a time has been reported first, as
        // playPause does with !times.isEmpty().
        return times.get(times.size() - 1);
    }

    @After
    public void tearDown() throws Exception {
        sdk.onPause();
        sdk.release();
        // answers still on their way land in a fresh PlaybackDataManage: drop it
        runUntil(() -> false, 500);
        PlaybackDataManage.getInstance().releaseAll();
    }

    @Test
    public void initGivesThePlaybackInfoAndABadTokenFails() throws Exception {
        // "nobody" is not a token in the room file, so the first event must be onInitFail carrying
        // the server's invalid access_token message.
        start("nobody");
        sdk.onResume();
        assertTrue(runUntil(() -> !events.isEmpty(), 10000));
        assertEquals("fail 无效的access_token", events.get(0));
        // The singleton is paused and released before it is initialised again with a valid token.
        sdk.onPause();
        sdk.release();

        start("student-token-1");
        resumeUntilInit();
        // The user behind student-token-1 has xid 10001.
        assertEquals("10001", PlaybackInfo.getInstance().getUser().getXid());
    }

    @Test
    public void playPauseResumeSeekStopAndReplay() throws Exception {
        start("student-token-1");
        resumeUntilInit();
        assertTrue(runUntil(() -> !times.isEmpty() && now() >= 2, 5000));

        sdk.playbackPause();
        // The first 1.2 s lets the last tick before the pause arrive; the second 1.2 s proves that
        // the video time no longer moves.
        runUntil(() -> false, 1200);
        int paused = now();
        runUntil(() -> false, 1200);
        assertEquals(paused, sdk.getVideoCurrentTime());
        sdk.playbackResume();
        // After resume the time must advance at least 2 s past the paused value within 5 s.
        assertTrue(runUntil(() -> now() >= paused + 2, 5000));

        sdk.playbackImmediatelySeekTo(60);
        // An immediate seek changes the video time synchronously, before any looper run.
        assertEquals(60, sdk.getVideoCurrentTime());
        // Two seeks in quick succession: after 700 ms only 50 may have been reported and 30 never,
        // so the later seek replaces the earlier one.
        sdk.playbackSeekTo(30);
        sdk.playbackSeekTo(50);
        runUntil(() -> false, 700);
        assertTrue(times.contains(50) && !times.contains(30));

        sdk.playbackStop();
        // Stop resets the time to 0, and the second check after 1 s shows that it stays there.
        assertEquals(0, sdk.getVideoCurrentTime());
        runUntil(() -> false, 1000);
        assertEquals(0, sdk.getVideoCurrentTime());
        sdk.replayVideo();
        // Replay starts from 0 and must reach 1 s within 5 s.
        assertTrue(runUntil(() -> sdk.getVideoCurrentTime() >= 1, 5000));
    }

    @Test
    public void theWhiteboardFollowsThePlayTime() throws Exception {
        start("student-token-1");
        final List<Rect> frames = new CopyOnWriteArrayList<>();
        sdk.setWhiteboardPageFrameListener((OnWhiteboardPageFrameListener) frames::add);
        // The board is sized before init so frames are computed at 800x800. An 800x600 page scaled
        // to width 800 keeps a height of 600 and is centred with a top of (800-600)/2=100, giving
        // the frame 0,100,800,700.
        board.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        board.layout(0, 0, 800, 800);
        resumeUntilInit();
        // page 1: an 800x600 document page in the middle of the board
        assertTrue(runUntil(() -> frames.contains(new Rect(0, 100, 800, 700)), 5000));
        // page 10001 from 80 s on: a plain board page over the whole view
        sdk.playbackImmediatelySeekTo(81);
        // Only the last frame counts, since page 1's frame was reported earlier.
        assertTrue(runUntil(() -> frames.get(frames.size() - 1).equals(new Rect(0, 0, 800, 800)), 5000));
    }

    @Test
    public void chatQuestionsChaptersAndBroadcastsComeAtTheirTimes() throws Exception {
        start("student-token-1");
        PlaybackDataManage data = PlaybackDataManage.getInstance();
        // The listeners are set before onResume, so the loaded sizes are logged as "<type>
        // <size>".
        data.setChatListener(msgListener("chat"));
        data.setQuestionListener(msgListener("question"));
        data.setChapterListener(msgListener("chapter"));
        // Records the video time at which the broadcast fires; the broadcast is at 20 s.
        sdk.setHtBroadcastListener((HtBroadcastListener) broadcast -> events.add("broadcast at " + sdk.getVideoCurrentTime()));
        resumeUntilInit();
        // Checked without waiting, so the three chapters (pages at 0/40/80 s) must be loaded by
        // the time initSuccess fires.
        assertTrue(events.contains("chapter 3"));
        assertEquals(40f, Float.parseFloat(data.getChapterList().get(1).getShowTime()), 0f);
        assertEquals("二分之一", data.getChapterList().get(1).getCourseName());
        assertTrue(runUntil(() -> events.contains("chat 2") && events.contains("question 1"), 5000));
        assertEquals("q001", data.getQuestionList().get(0).getId());
        assertEquals("分母是什么？", data.getQuestionList().get(0).getContent());
        assertEquals("q002", data.getQuestionList().get(1).getId());

        final List<Integer> scrolled = new CopyOnWriteArrayList<>();
        // Reports chat list positions as play time passes them, matching chat at 8/15/70 s: from
        // 14 s play reaches position 1 at 15 s, and from 69 s position 2 at 70 s.
        data.startAutoScroll(scrolled::add, PlaybackDataManage.DataType.CHAT);
        sdk.playbackImmediatelySeekTo(14);
        assertTrue(runUntil(() -> scrolled.contains(1), 5000));
        sdk.playbackImmediatelySeekTo(18);
        // Seeking to 18 s lets play run on to the 20 s broadcast.
        assertTrue(runUntil(() -> events.contains("broadcast at 20"), 5000));
        sdk.playbackImmediatelySeekTo(69);
        assertTrue(runUntil(() -> scrolled.contains(2), 5000));
        // Position 2 is the 70 s message, read as nickname and text.
        assertEquals("小红 一半就是二分之一吗？", data.getChatList().get(2).getNickname() + " " + data.getChatList().get(2).getMsg());
    }

    private HtDispatchPlaybackMsgListener msgListener(final String type) {
        return new HtDispatchPlaybackMsgListener() {
            @Override
            public void getPlaybackMsgSuccess(int msgSize) {
                events.add(type + " " + msgSize);
            }

            @Override
            public void getPlaybackMsgFail(String msg) {
                events.add(type + " failed " + msg);
            }
        };
    }

    @Test
    public void speedIsSetAndReadAndTheTimeRunsFaster() throws Exception {
        start("student-token-1");
        resumeUntilInit();
        // The speed is 1 before any call.
        assertEquals(1f, sdk.getPlaybackPlaySpeed(), 0f);
        sdk.playbackImmediatelySeekTo(10);
        sdk.setPlaybackPlaySpeed(2f);
        assertEquals(2f, sdk.getPlaybackPlaySpeed(), 0f);
        // At speed 2, 3 s starting from 10 s should end near 16; requiring at least 15 leaves 1 s
        // of slack.
        runUntil(() -> false, 3000);
        // 3 s at speed 1 would end at 13
        assertTrue(sdk.getVideoCurrentTime() >= 15);
    }

    @Test
    public void linesAreListedAndSwitched() throws Exception {
        start("student-token-1");
        resumeUntilInit();
        assertTrue(runUntil(() -> sdk.getPlaybackNetworkLines().size() == 2 && playing() != null, 5000));
        // The line names come back in this order, and the first one is played by default.
        assertEquals(Arrays.asList("10000", "10001"), sdk.getPlaybackNetworkLines());
        assertTrue(playing().endsWith("/media/1001.mp4?duration=120"));
        sdk.setPlaybackNetworkLine("10001");
        // The second line's path differs only by the trailing &line=2.
        assertTrue(runUntil(() -> playing() != null && playing().endsWith("&line=2"), 5000));
    }

    @Test
    public void anAlbumVideoIsPlayed() throws Exception {
        start("student-token-1");
        resumeUntilInit();
        AlbumItemEntity item = PlaybackDataManage.getInstance().getAlbumList().get(0);
        // Playing the first album item initialises again, so a second initSuccess reports room
        // 1002 with 30 s.
        sdk.playAlbum(item);
        assertTrue(runUntil(() -> events.contains("init 1002 30"), 10000));
    }

    @Test
    public void theAdVideoPlaysBeforeTheClassUntilSkipped() throws Exception {
        // student-token-3's class is room 1002, with a 5 s skippable AD in front of it.
        start("student-token-3");
        FrameLayout adBox = new FrameLayout(RuntimeEnvironment.getApplication());
        // The container and listener must be in place before onResume starts the AD.
        sdk.setADVideoContainer(adBox);
        sdk.setADVideoListener(new OnADVideoListener() {
            @Override
            public void onADPrepare(ADConfig adConfig) {
                events.add("ad " + adConfig.getDuration() + " " + adConfig.isSkipAD());
            }

            @Override
            public void onADVideoStatusChange(int status, String msg) {
                events.add("ad status " + status);
            }

            @Override
            public void OnADCountDownTime(int seconds) {
                events.add("ad left " + seconds);
            }
        });
        sdk.onResume();
        // The countdown begins at 5, so reaching 3 proves the AD is running. onADPrepare came
        // first with duration 5 and skip allowed, and the class has not been initialised yet.
        assertTrue(runUntil(() -> events.contains("ad left 3"), 8000));
        assertEquals("ad 5 true", events.get(0));
        assertEquals(1, adBox.getChildCount());
        assertFalse(events.contains("init 1002 30"));

        sdk.skipAD();
        // Skipping moves straight on to the class init, reports AD status 5 and removes the AD
        // view from its container.
        assertTrue(runUntil(() -> events.contains("init 1002 30"), 8000));
        assertTrue(events.contains("ad status 5"));
        assertEquals(0, adBox.getChildCount());
    }
}
