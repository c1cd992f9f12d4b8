/*
 * Exercises MtFragment inside a small host activity against a local class server started once for
 * the class: loading the board page, showing and dragging the camera player, passing page messages
 * to the listener, desktop sharing, recreation, playback mode, the back button, network loss and
 * the line-choice dialog. Helpers find views by fixed child index: the fragment root's child 0 is
 * a frame, whose child 0 is an MtWebView wrapping the WebView and child 1 the camera container
 * holding an MtVideoView. setUp points HttpApi and MtConfig at the server and tearDown releases
 * HtSdk.
 */
package com.zalrerex.sdk.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.zalrerex.sdk.HtSdk;
import com.zalrerex.sdk.LiveRoomServer;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.LiveInListener;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.widget.MtVideoView;
import com.zalrerex.sdk.widget.MtWebView;
import com.zalrerex.sdk.widget.RefreshView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The ready-made screen against the class server stand-in (stubs/class-server, child process). The board page's
 * script does not run under Robolectric: the test plays the page, posting what it would post (mtsdk://...) with
 * the stand-in's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class MtFragmentTest {
    /**
     * Sent as access_token or uid on the requests the test makes to the server itself.
     */
    private static final String TOKEN = "student-token-1";
    /**
     * One server for all tests, started in startClassServer and stopped in stopClassServer.
     */
    private static LiveRoomServer server;
    /**
     * Root URL of the server; every expected board and media address is built from it.
     */
    private static String base;
    /**
     * Drives the host's lifecycle; pause(), resume() and recreate() on it play what the system
     * would do to the screen.
     */
    private ActivityController<Host> controller;
    private FragmentActivity activity;

    /** An app's screen: the fragment goes into its container 1, also when the system recreates it. */
    public static class Host extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            // Id 1 must match the container used by add(1, fragment) in open() and
            // findFragmentById(1) after recreation.
            container.setId(1);
            setContentView(container);
        }
    }
    /**
     * Tags from the listener set in open(), in call order; JUnit makes a new test instance per
     * test, so each test starts with an empty list.
     */
    private final List<String> heard = new ArrayList<>();

    @BeforeClass
    public static void startClassServer() throws Exception {
        server = LiveRoomServer.standIn();
        base = server.base;
    }

    @AfterClass
    public static void stopClassServer() {
        server.stop();
    }

    /** GET (form null) or POST of the stand-in; the JSON of the answer (a JSONP wrapper dropped). */
    private static JSONObject server(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        // No method is set, so the connection is a GET; setDoOutput(true) turns it into a POST
        // when a form is given.
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            // The \A delimiter makes next() return the whole body as one token.
            String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            // Cutting from the first { to the last } drops a callback wrapper, e.g.
            // vodCallback({...}) gives {...}; a plain JSON body passes through unchanged.
            return new JSONObject(body.substring(body.indexOf('{'), body.lastIndexOf('}') + 1));
        }
    }

    @Before
    public void setUp() {
        HttpApi.baseUrl = base;
        // The board page is loaded from the same server, so the loaded URL starts with base.
        MtConfig.boardHost = base;
        controller = Robolectric.buildActivity(Host.class).setup();
        activity = controller.get();
        // A static field, so it is reset before each test; the grid checks in the network test
        // expect position 0 as the marked line.
        NetworkChoiceFragment.selectItemPosition = 0;
    }

    @After
    public void tearDown() {
        // HtSdk is a singleton holding listeners; releasing it keeps one test's listeners from
        // being called in the next.
        HtSdk.getInstance().release();
    }

    private MtFragment open(MtFragment fragment) {
        // Each callback only records a tag; tests compare heard or search it for one tag.
        fragment.setHtSdkListener(new LiveInListener() {
            public void onLaunch() { heard.add("launch"); }
            public void onInitFail(String msg) { heard.add("initFail"); }
            public void onConnectNetFail() { heard.add("netFail"); }
            public void onVideoStart() { heard.add("videoStart"); }
            public void onVideoStop() { heard.add("videoStop"); }
            public void onLiveStart() { heard.add("liveStart"); }
            public void onLiveStop() { heard.add("liveStop"); }
            public void memberKick() { heard.add("kick"); }
            public void memberForceout() { heard.add("forceout"); }
        });
        // commitNow runs the transaction at once, so the fragment's view exists when open()
        // returns and the helpers can read it.
        activity.getSupportFragmentManager().beginTransaction().add(1, fragment).commitNow();
        return fragment;
    }

    private static FrameLayout rootFrame(MtFragment fragment) {
        return (FrameLayout) ((ViewGroup) fragment.getView()).getChildAt(0);
    }

    private static WebView webView(MtFragment fragment) {
        return (WebView) ((MtWebView) rootFrame(fragment).getChildAt(0)).getChildAt(0);
    }

    /** What the board page does: navigate to mtsdk://name?args=[...] */
    private static void pagePosts(WebView web, String name, String args) throws Exception {
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "mtsdk://" + name + "?args=" + URLEncoder.encode(args, "UTF-8")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric's WebView takes a javascript: call for the current page; a real one stays on the board. */
    private static void backOnBoard(WebView web) {
        // Used after a step that loads a javascript: URL, so the next check of getLastLoadedUrl()
        // cannot be satisfied by the earlier call.
        web.loadUrl(base + "/board/default.html?appKey=1001");
    }

    private static MtVideoView cameraPlayer(MtFragment fragment) {
        return (MtVideoView) ((ViewGroup) rootFrame(fragment).getChildAt(1)).getChildAt(0);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // One event at the given coordinates with no meta state; a DOWN then a MOVE make a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void liveLoadsBoardShowsDraggableCameraAndPassesPageMessages() throws Exception {
        MtFragment fragment = open(MtFragment.build("1001"));
        WebView web = webView(fragment);
        // Live mode carries only appKey in the board URL; playback mode adds playType=2, as the
        // later tests show.
        assertEquals(base + "/board/default.html?appKey=1001", shadowOf(web).getLastLoadedUrl());
        // The server's init answer is passed as the single argument, as the page would post it.
        pagePosts(web, "onInit", "[" + server("/live/init?access_token=" + TOKEN, null) + "]");

        View camera = rootFrame(fragment).getChildAt(1);
        // The camera stays hidden until the page posts audioStart.
        assertEquals(View.INVISIBLE, camera.getVisibility());
        // The two arguments are a base URL and a file name; the player path joins them with a
        // slash, base/live + / + 1001_video.flv.
        pagePosts(web, "audioStart", "[\"" + base + "/live\",\"1001_video.flv\"]");
        assertEquals(View.VISIBLE, camera.getVisibility());
        assertEquals(base + "/live/1001_video.flv", cameraPlayer(fragment).getVideoPath());
        backOnBoard(web);

        // The drag goes from (10,10) to (110,60), 100 right and 50 down, and the margins end at
        // 100 and 50.
        touch(camera, MotionEvent.ACTION_DOWN, 10, 10);
        touch(camera, MotionEvent.ACTION_MOVE, 110, 60);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) camera.getLayoutParams();
        assertEquals(100, params.leftMargin);
        assertEquals(50, params.topMargin);

        // A live:cmd with t start reaches the listener as liveStart; launch was recorded earlier
        // in this test, so it comes first.
        pagePosts(web, "dispatchMessage", "[{\"cmd\":\"live:cmd\",\"args\":{\"t\":\"start\"}}]");
        assertEquals("[launch, liveStart]", heard.toString());
    }

    @Test
    public void theBoardPollsThePlayingVideosPosition() throws Exception {
        MtFragment fragment = open(MtFragment.build("1001"));
        WebView web = webView(fragment);
        // The object the fragment registered on the WebView under the name JSInterface; the test
        // reads it as the page's script would.
        MtWebView.JSInterface page = (MtWebView.JSInterface) shadowOf(web).getJavascriptInterface("JSInterface");
        pagePosts(web, "audioStart", "[\"" + base + "/live\",\"1001_video.flv\"]");
        // audioStart also makes the fragment load javascript:SDK.playInit() into the page.
        assertEquals("javascript:SDK.playInit()", shadowOf(web).getLastLoadedUrl());
        backOnBoard(web);

        MtVideoView player = cameraPlayer(fragment);
        // Waits until the player runs and at least one second is reported.
        LiveRoomServer.await(() -> player.isVideoPlaying() && page.getPlayDuration() >= 1);
        // getPlayDuration() is in seconds: the player's milliseconds divided by 1000, within 0.6 s
        // because the two reads happen at different moments.
        assertEquals(player.getCurrentPosition() / 1000f, page.getPlayDuration(), 0.6f);

        pagePosts(web, "pause", "[]");
        // pause makes the fragment load javascript:SDK.stopDurationcall() into the page.
        assertEquals("javascript:SDK.stopDurationcall()", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void liveDesktopShareLeavesOnPauseAndAgainAfterResume() throws Exception {
        MtFragment fragment = open(MtFragment.build("1001"));
        FrameLayout root = rootFrame(fragment);
        int children = root.getChildCount();
        pagePosts(webView(fragment), "startShareDesktop", "[\"" + base + "/live/1001_desktop.flv\"]");
        // startShareDesktop adds exactly one child to the root frame.
        assertEquals(children + 1, root.getChildCount());

        // The count is checked only after the last pause, which must leave the root as it was
        // before sharing, whatever resume did in between.
        controller.pause().resume().pause();
        assertEquals(children, root.getChildCount());
    }

    @Test
    public void theSystemRecreatesTheScreenWithItsRoomAndMode() throws Exception {
        // The second build() argument true selects playback mode, seen as playType=2 in the board
        // URL.
        open(MtFragment.build("1001", true));
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        // The restored fragment is a new instance made by the system without build() being called,
        // yet its board URL must still carry the room and the mode.
        MtFragment restored = (MtFragment) controller.get().getSupportFragmentManager().findFragmentById(1);
        assertEquals(base + "/board/default.html?appKey=1001&playType=2", shadowOf(webView(restored)).getLastLoadedUrl());
    }

    @Test
    public void playbackLoadsPlaybackBoardAndPlaysTheRecording() throws Exception {
        MtFragment fragment = open(MtFragment.build("1001", true));
        WebView web = webView(fragment);
        assertEquals(base + "/board/default.html?appKey=1001&playType=2", shadowOf(web).getLastLoadedUrl());
        // The mode is also kept in the static MtConfig.playType.
        assertEquals(2, MtConfig.playType);

        // The playback answer is wrapped in a callback that server() unwraps; the first video URL
        // is split at its last slash into the two cameraStart arguments, and the player must end
        // up with the URL joined back.
        String video = server("/live/playback.php?callback=vodCallback&access_token=" + TOKEN, null)
                .getJSONObject("data").getJSONArray("videos").getJSONObject(0).getString("url");
        int slash = video.lastIndexOf('/');
        pagePosts(web, "cameraStart", new JSONArray().put(video.substring(0, slash)).put(video.substring(slash + 1)).toString());
        assertEquals(video, cameraPlayer(fragment).getVideoPath());
    }

    @Test
    public void backTurnsLandscapeToPortraitElseAsksToExit() throws Exception {
        MtFragment fragment = open(MtFragment.build("1001"));
        // The first back in landscape only turns the screen to portrait; the second, now in
        // portrait, opens the exit dialog.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        pagePosts(webView(fragment), "goback", "[]");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        pagePosts(webView(fragment), "goback", "[]");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The message is compared exactly as the fragment shows it.
        assertEquals("确定要退出吗？", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void networkLossShowsRefreshView() {
        MtFragment fragment = open(MtFragment.build("1001"));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, then the connectivity broadcast; idling the main looper delivers it
        // to the fragment.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        FrameLayout root = rootFrame(fragment);
        // The refresh view is added last, on top; the camera container at index 1 is hidden and
        // the listener hears netFail.
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof RefreshView);
        assertEquals(View.INVISIBLE, root.getChildAt(1).getVisibility());
        assertTrue(heard.contains("netFail"));
    }

    @Test
    public void networkDialogListsLinesMarksChosenAndSetsNewLine() throws Exception {
        MtFragment fragment = open(MtFragment.build("1001"));
        WebView web = webView(fragment);
        JSONArray lines = new JSONArray();
        // The line names come from the server's cdnItems; each becomes a name and key pair as the
        // page would send them.
        JSONArray items = server("/live/cdn/operators?host=127.0.0.1&uid=" + TOKEN, null).getJSONArray("cdnItems");
        for (int i = 0; i < items.length(); i++) {
            String name = items.getJSONObject(i).getString("sourceName");
            lines.put(new JSONObject().put("name", name).put("key", name));
        }
        // call with getOperators opens the dialog with these lines.
        pagePosts(web, "call", "[\"getOperators\",{\"data\":" + lines + "}]");

        NetworkChoiceFragment dialog = (NetworkChoiceFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("NetworkChoiceFragment");
        assertTrue(dialog.getDialog().isShowing());
        GridView grid = (GridView) dialog.getView().findViewById(id("grid_view"));
        // The server answers two lines here.
        assertEquals(2, grid.getAdapter().getCount());
        View first = grid.getAdapter().getView(0, null, grid);
        View second = grid.getAdapter().getView(1, null, grid);
        assertEquals("line2", ((TextView) second.findViewById(id("name_tv"))).getText().toString());
        assertEquals(View.VISIBLE, second.findViewById(id("icon_iv")).getVisibility());
        // The two items' backgrounds are checked by exact color, item 0 being the position reset
        // in setUp.
        assertEquals(0xFF90CAF9, ((GradientDrawable) first.getBackground()).getColor().getDefaultColor());
        assertEquals(0xFFEEEEEE, ((GradientDrawable) second.getBackground()).getColor().getDefaultColor());

        // Clicking item 1 passes its key to the page through MT.network.setOperator, with the name
        // quoted.
        grid.performItemClick(second, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:MT.network.setOperator(\"line2\")", shadowOf(web).getLastLoadedUrl());
        backOnBoard(web);
        // the page hands on the chosen line's play address, made from the relay address the server answered
        String relay = server("/live/cdn/operator", "host=127.0.0.1&source_name=line2&uid=" + TOKEN).getJSONArray("data").getString(0);
        String line2 = "rtmp://" + relay + "/127.0.0.1:" + server.httpPort + "/live2/1001_video";
        pagePosts(web, "call", "[\"setOperator\",{\"data\":[\"" + line2 + "\"]}]");
        assertEquals(line2, cameraPlayer(fragment).getVideoPath());
        // a line message without addresses changes nothing
        backOnBoard(web);
        // setOperator with an empty object carries no addresses, so the player keeps line2.
        pagePosts(web, "call", "[\"setOperator\",{}]");
        assertEquals(line2, cameraPlayer(fragment).getVideoPath());

        // shown again, then a rotation: the system's copy has no lines and no listener, and closes
        pagePosts(web, "call", "[\"getOperators\",{\"data\":" + lines + "}]");
        // Checking isAdded first shows the dialog was open, so the null after recreation means it
        // was closed, not that it never appeared.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("NetworkChoiceFragment").isAdded());
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("NetworkChoiceFragment"));
    }

    private int id(String name) {
        // View ids of the SDK's layouts are looked up by name at run time.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
