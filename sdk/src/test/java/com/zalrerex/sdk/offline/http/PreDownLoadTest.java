/*
 * setUp starts a local server that serves download metadata at /live/preLoad.php, recording files
 * under /rec/, and a code-0 answer at /auth/download. It then points HttpApi.baseUrl at that
 * server, fakes mounted external storage, and creates a PreDownLoad whose root folder is inside a
 * temporary folder. Tests append tasks, then start, pause, cancel or delete them, and poll task
 * state with await, which also idles the main looper. newStart stands for an app restart: it
 * clears the static DownLoadManager map and the DBManager singleton, so only the database on disk
 * carries tasks over.
 */
package com.zalrerex.sdk.offline.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.offline.DB.DBManager;
import com.zalrerex.sdk.offline.DownloadConfig;
import com.zalrerex.sdk.offline.PlaybackCacheUtils;
import com.zalrerex.sdk.offline.mode.DownloadInfoMode;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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

/**
 * The download jobs of the offline area, against a local server serving a tiny recording:
 * tokens "tokA" and "tokB" are known; files under /rec/slow/ wait until {@link #release} opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PreDownLoadTest {
    /**
     * Every /rec/ file is these 20 bytes. Each recording lists two files, so a finished task holds
     * 40 bytes, matching the "filesize" of 40 in the metadata.
     */
    private static final byte[] FILE = "0123456789abcdefghij".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String base;
    /**
     * The handler reads this field each time a request comes in, so a test can replace it with a
     * count-1 latch before appending tokA and keep that task's files pending.
     */
    private CountDownLatch release = new CountDownLatch(0);
    private Context context;
    private PreDownLoad preDownLoad;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            byte[] body = null;
            if (path.equals("/live/preLoad.php")) {
                // The token is everything after the first '=' in the query. An unknown token
                // leaves body null, and the server answers 404.
                String token = query.substring(query.indexOf('=') + 1);
                if (token.equals("tokA") || token.equals("tokB") || token.equals("tokC")) {
                    // Only tokA's files go under /rec/slow/; tokB and tokC use /rec/fast/, which
                    // is always served at once.
                    String dir = base + "/rec/" + (token.equals("tokA") ? "slow" : "fast");
                    // tokC's recording has no duration yet
                    body = ("{\"info\":{\"title\":\"class " + token + "\",\"id\":\"9\",\"totalDuration\":\""
                            + (token.equals("tokC") ? "" : "60") + "\",\"filesize\":\"40\","
                            + "\"user\":{\"partner_id\":\"1\",\"uid\":\"2\",\"roomid\":\"3\",\"xid\":\"4\",\"asset_id\":\"5\",\"asset_type\":\"6\"}},"
                            + "\"data\":[\"" + dir + "/cmd.json\"],\"video\":[[\"" + dir + "/v.mp4\"]],\"thumb\":\"\"}")
                            .getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.startsWith("/rec/")) {
                try {
                    // A slow file waits up to 10 s for release to open, so a tokA download stays
                    // in progress until the test counts the latch down.
                    if (path.startsWith("/rec/slow/")) release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                body = FILE;
            } else if (path.equals("/auth/download")) {
                body = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
            }
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        // The default executor handles requests one at a time on the server's own thread, so one
        // blocked slow file would stall every other request; the cached pool gives each request
        // its own thread.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        HttpApi.baseUrl = base;
        // Code that reads the external storage state and its StatFs figures sees mounted storage
        // with 1000 free blocks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        context = RuntimeEnvironment.getApplication();
        preDownLoad = newStart();
        // The TemporaryFolder rule deletes this root after each test, so downloaded files do not
        // carry over.
        preDownLoad.setRootFolder(folder.getRoot().getAbsolutePath() + "/offline");
    }

    @After
    public void tearDown() throws Exception {
        // Opens the latch so any handler still waiting on a slow file returns before the server
        // stops.
        release.countDown();
        preDownLoad.removeAllObserver();
        preDownLoad.destroy();
        // The map is static, so clearing it keeps this test's tasks out of the next one.
        DownLoadManager.mDownLoadInfoMaps.clear();
        server.stop(0);
    }

    /** A new start of the app: nothing in memory, only the database on disk. */
    private PreDownLoad newStart() throws Exception {
        // DownLoadManager is destroyed before its static map is cleared, so the old instance's
        // tasks are released first.
        DownLoadManager.getInstance(context).destroy();
        DownLoadManager.mDownLoadInfoMaps.clear();
        // Resetting the private static DBManager.instance through reflection makes the next
        // getInstance open the database from disk again.
        Field field = DBManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        return new PreDownLoad(context);
    }

    /**
     * Fails with "timed out" after 10 s. Each pass idles the main looper so callbacks and state
     * changes posted there take effect.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Waits for the listener and asserts success, so every caller starts from a task that is
     * already in the list.
     */
    private void append(String token, String id) throws Exception {
        final String[] result = new String[1];
        preDownLoad.appendDownloadTask(token, id, null, null, new PreDownLoad.OnappendDownloadListener() {
            @Override
            public void success() {
                result[0] = "ok";
            }

            @Override
            public void fail(int code, String msg) {
                result[0] = "fail " + code;
            }
        });
        await(() -> result[0] != null);
        assertEquals("ok", result[0]);
    }

    private int state(String id) {
        return preDownLoad.getDownLoadInfoMode(id).state;
    }

    @Test
    public void appendedTaskDownloadsItsFilesAndObserverSeesProgressToTheEnd() throws Exception {
        preDownLoad.initDownLoadThread(8);
        append("tokB", "B");
        final List<Integer> states = new ArrayList<>();
        // The observer records every state reported for B, and the test waits until the recorded
        // states include 5.
        preDownLoad.addDownLoadObserver("B", info -> states.add(info.state));
        // a piece of the video is on disk already, and the server answers the range with the whole file
        File video = PlaybackCacheUtils.buildMd5CacheFile(base + "/rec/fast/v.mp4", "B");
        // A 5-byte piece is written first. The final length of 20, not 25, shows that the
        // full-file answer replaced the piece instead of being appended to it.
        java.nio.file.Files.write(video.toPath(), "01234".getBytes(StandardCharsets.UTF_8));
        preDownLoad.startDownload("B");
        await(() -> states.contains(5));
        DownloadInfoMode mode = preDownLoad.getDownLoadInfo("B");
        // Two files finished, cmd.json and v.mp4, at 20 bytes each, which gives the 40 in
        // finishSize.
        assertEquals(2, mode.finishNum);
        assertEquals(40, mode.finishSize);
        assertEquals(FILE.length, PlaybackCacheUtils.buildMd5CacheFile(base + "/rec/fast/v.mp4", "B").length());
        // the player finds the downloaded video also under an address with ".com" in its query only
        assertEquals(video, PlaybackCacheUtils.resolveCacheFile(context, base + "/rec/fast/v.mp4?cdn=a.com", "B"));
    }

    @Test
    public void aRecordWithoutDurationLoadsAtTheNextStart() throws Exception {
        // tokC's metadata has an empty totalDuration, and the task is only appended, not started.
        append("tokC", "C");
        preDownLoad = newStart();
        // After the restart, the record loads from the database with duration 0 instead of being
        // lost.
        assertEquals(0, preDownLoad.getDownLoadInfo("C").duration);
    }

    @Test
    public void pausedTaskStopsAndResumesToTheEnd() throws Exception {
        // Set before appending tokA so that its slow files block until the latch opens.
        release = new CountDownLatch(1);
        append("tokA", "A");
        preDownLoad.startDownload("A");
        await(() -> state("A") == 1);
        preDownLoad.pauseDownload("A");
        // Pausing sets state 2 at once, both in memory and in the database, so no await is needed
        // before these two checks.
        assertEquals(2, state("A"));
        assertEquals(2, DBManager.getInstance(context).getDownInfos("A").state);
        // Once the latch is open, the second startDownload can fetch the slow files and reach
        // state 5.
        release.countDown();
        preDownLoad.startDownload("A");
        await(() -> state("A") == 5);
    }

    @Test
    public void listAndInfoSurviveANewStartAndAllTasksStartAndGo() throws Exception {
        // B is appended while release still has count 0, so only A is held back once the new latch
        // is set.
        append("tokB", "B");
        release = new CountDownLatch(1);
        append("tokA", "A");
        preDownLoad.startDownload("A");
        await(() -> state("A") == 1);
        preDownLoad.pauseAllDownload();
        assertEquals(2, state("A"));

        // The latch opens before the restart, so A's files are served when startAllDownload runs.
        release.countDown();
        preDownLoad = newStart();
        assertEquals(2, preDownLoad.getDownloadList().size());
        // The title comes from the metadata ("class " + token) and is read back from the database
        // after the restart.
        assertEquals("class tokA", preDownLoad.getDownLoadInfo("A").title);
        preDownLoad.startAllDownload();
        await(() -> state("A") == 5 && state("B") == 5);
        preDownLoad.removeAllTask();
        assertTrue(preDownLoad.getDownloadList().isEmpty());
        // A further restart also finds no tasks, so removeAllTask cleared the database and not
        // only memory.
        assertTrue(newStart().getDownloadList().isEmpty());
    }

    @Test
    public void cancelForgetsTheRecordAndDeleteAlsoRemovesTheFiles() throws Exception {
        append("tokB", "B");
        preDownLoad.startDownload("B");
        await(() -> state("B") == 5);
        preDownLoad.cancelDownload("B");
        // cancelDownload removes the database record, while the downloaded files stay in
        // rootFolderPath/B.
        assertNull(DBManager.getInstance(context).getDownInfos("B"));
        File dir = new File(DownloadConfig.rootFolderPath, "B");
        assertTrue(dir.exists());
        preDownLoad.deleteDownload("B");
        // deleteDownload removes the folder as well as the in-memory info.
        assertFalse(dir.exists());
        assertNull(preDownLoad.getDownLoadInfo("B"));
        assertTrue(newStart().getPlaybackIdList().isEmpty());
    }

    @Test
    public void taskOfUnknownPlaybackFailsThroughItsListener() throws Exception {
        final CountDownLatch failed = new CountDownLatch(1);
        final int[] code = new int[1];
        // The server has no metadata for "nobody", so it answers 404 and that code reaches fail.
        preDownLoad.appendDownloadTask("nobody", "X", null, null, new PreDownLoad.OnappendDownloadListener() {
            @Override
            public void success() {
            }

            @Override
            public void fail(int c, String msg) {
                // Stores -1 when fail runs on any thread other than the main looper's, so the
                // assertion of 404 also checks which thread called back.
                code[0] = Looper.myLooper() == Looper.getMainLooper() ? c : -1;
                failed.countDown();
            }
        });
        await(() -> failed.getCount() == 0);
        // on the thread that made the download area, as every other answer
        assertEquals(404, code[0]);
        assertNull(DBManager.getInstance(context).getDownInfos("X"));
    }
}
