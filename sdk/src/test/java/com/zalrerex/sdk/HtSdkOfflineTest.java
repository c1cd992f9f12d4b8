/*
 * Downloads room 1001's recording into a JUnit temporary folder with PreDownLoad, then plays it
 * through HtSdk with setIsPlayOffline. setUp starts the class server process, points HttpApi at
 * it, mounts a fake external storage and roots PreDownLoad under the temporary folder. download
 * appends a task, starts it from the append callback and waits for state 5. playOffline then
 * initialises the HtSdk singleton in PLAYBACK_NORMAL and records its playback callbacks as strings
 * in events. tearDown releases the SDK, the playback data, the downloader and the static download
 * map so that the next test starts empty.
 */
package com.zalrerex.sdk;

import static com.zalrerex.sdk.LiveRoomServer.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.FrameLayout;

import com.zalrerex.sdk.consts.TFMode;
import com.zalrerex.sdk.data.PlaybackDataManage;
import com.zalrerex.sdk.event.PlaybackListener;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.offline.DownloadConfig;
import com.zalrerex.sdk.offline.PlaybackCacheUtils;
import com.zalrerex.sdk.offline.http.DownLoadManager;
import com.zalrerex.sdk.offline.http.PreDownLoad;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Offline play through HtSdk: room 1001's recording (stubs/class-server/room.json, token student-token-1) is
 * downloaded with PreDownLoad from the class server stand-in, then played with setIsPlayOffline.
 */
@RunWith(RobolectricTestRunner.class)
public class HtSdkOfflineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LiveRoomServer server;
    private PreDownLoad preDownLoad;
    private HtSdk sdk;
    /**
     * Filled by SDK and download callbacks while the test thread polls it; copy-on-write lets
     * reads run while entries are added.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = LiveRoomServer.standIn();
        HttpApi.baseUrl = server.base;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers block figures for the external storage directory, so StatFs queries on that
        // path return these numbers instead of none.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        preDownLoad = new PreDownLoad(RuntimeEnvironment.getApplication());
        // Lies under the rule's folder, which JUnit deletes after each test, so downloads never
        // carry over between tests.
        preDownLoad.setRootFolder(folder.getRoot().getAbsolutePath() + "/offline");
    }

    @After
    public void tearDown() throws Exception {
        if (sdk != null) {
            sdk.onPause();
            sdk.release();
        }
        // With a condition that never holds, this only lets 500 ms pass (10 rounds of 50 ms sleep
        // plus main-looper idle) so that callbacks still in flight land before the data is
        // released.
        runUntil(() -> false, 500);
        PlaybackDataManage.getInstance().releaseAll();
        preDownLoad.destroy();
        // The map is static, so entries for off1 or off2 would otherwise survive into the next
        // test.
        DownLoadManager.mDownLoadInfoMaps.clear();
        server.stop();
    }

    /** Downloads room 1001's recording under the given id to its end (state 5). */
    private void download(final String id) throws Exception {
        // startDownload must wait for the append's success callback. A failed append only logs
        // "append failed <code>", and the wait below then times out and fails the assertion.
        preDownLoad.appendDownloadTask("student-token-1", id, null, null, new PreDownLoad.OnappendDownloadListener() {
            @Override
            public void success() {
                preDownLoad.startDownload(id);
            }

            @Override
            public void fail(int code, String msg) {
                events.add("append failed " + code);
            }
        });
        // Checks the info for null before reading state; 15000 ms allows 300 polling rounds.
        assertTrue(runUntil(() -> preDownLoad.getDownLoadInfo(id) != null && preDownLoad.getDownLoadInfo(id).state == 5, 15000));
    }

    private void playOffline(String id) {
        sdk = HtSdk.getInstance();
        sdk.init(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()),
                new FrameLayout(RuntimeEnvironment.getApplication()), "student-token-1", TFMode.PLAYBACK_NORMAL);
        sdk.setPlaybackListener(new PlaybackListener() {
            @Override
            public void initSuccess() {
                // Yields for example "init 1001", the string the first test waits for.
                events.add("init " + sdk.getPlaybackInfo().getLiveId());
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
                events.add("lost " + msg);
            }
        });
        // Must come before onResume, which starts initialisation; the listener is set first so
        // that initSuccess or onLocalDataLost is not missed.
        sdk.setIsPlayOffline(id, true);
        sdk.onResume();
    }

    @Test
    public void aFinishedDownloadPlaysFromTheCacheWithTheServerStopped() throws Exception {
        download("off1");
        // With the server down, whatever initialisation and playback deliver must come from the
        // downloaded files.
        server.stop();
        playOffline("off1");
        assertTrue(runUntil(() -> events.contains("init 1001"), 10000));
        assertTrue(sdk.isPlayLocal());
        // commandsV3 and its qa/ files came through LocalWebServer from the download
        assertTrue(runUntil(() -> PlaybackDataManage.getInstance().getQuestionList().size() > 0, 5000));
        assertEquals("q001", PlaybackDataManage.getInstance().getQuestionList().get(0).getId());
        // the downloaded video plays
        assertTrue(runUntil(() -> sdk.isVideoPlaying() && sdk.getVideoCurrentTime() > 0, 10000));
    }

    @Test
    public void aDownloadWithItsFilesRemovedReachesOnLocalDataLost() throws Exception {
        download("off2");
        // Removes only the files on disk; PreDownLoad's record of off2 as finished stays in place.
        PlaybackCacheUtils.deleteRecursively(DownloadConfig.rootFolderPath + "/off2");
        playOffline("off2");
        // The loss message is expected to name the /live/playback.php path of the data that could
        // not be found.
        assertTrue(runUntil(() -> events.stream().anyMatch(e -> e.startsWith("lost ") && e.contains("/live/playback.php")), 10000));
    }
}
