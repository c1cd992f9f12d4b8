package com.zalrerex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zalrerex.sdk.consts.TFMode;
import com.zalrerex.sdk.event.OnSocketConnectListener;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.rtc.entity.RtcUserEntity;
import com.zalrerex.sdk.rtc.interfaces.OnWhiteboardPowerListener;
import com.zalrerex.whiteboard.presenter.draw.IWhiteBoardOperator;
import com.zalrerex.whiteboard.view.WhiteBoardView;

import io.socket.client.Socket;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Whiteboard jobs through HtSdk in room 2001 of live-room.json on the class server stand-in (a child
 * process); the teacher is a second socket.io client that sends the room's commands and sees what the
 * room relays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HtSdkWhiteboardTest {
    static LiveRoomServer server;
    final Application app = RuntimeEnvironment.getApplication();
    final FrameLayout main = new FrameLayout(app);
    final List<Object> events = new CopyOnWriteArrayList<>();
    HtSdk sdk;
    Socket teacher;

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
        HttpApi.baseUrl = server.base;
    }

    @After
    public void leave() {
        HtSdk.getInstance().release();
        server.leave();
    }

    @Test
    public void pageFromTheRoomShowsItsImageWithItsDrawing() throws Exception {
        enter(TFMode.LIVE_NORMAL);
        sdk.setWhiteboardPageFrameListener(events::add);
        teacherJoins();
        send("live:cmd", "{\"t\":1,\"p\":3}");
        send("live:cmd", "{\"t\":18,\"p\":3,\"c\":\"7_1|1|0|100|1000|100|8|255|1\"}");
        // the stand-in's image of page 3 is square: in the 800x600 view the page is 800 high
        await(() -> events.contains(new Rect(0, 0, 800, 800)) && board().hasPageDrawData(3));
        Bitmap shown = shot();
        assertEquals("the blue line", Color.BLUE, shown.getPixel(400, 80));
        int image = shown.getPixel(400, 300);
        assertTrue("the page image's white", Color.alpha(image) == 255 && Color.red(image) > 240 && Color.blue(image) > 240);
    }

    @Test
    public void operatorWithDrawPowerDrawsUndoesAndRedoesForTheRoom() throws Exception {
        sdk = HtSdk.getInstance();
        sdk.setWhiteboardPowerListener(new OnWhiteboardPowerListener() {
            public void onDrawEnable(RtcUserEntity user) { events.add("power"); }
            public void onDrawDisable(RtcUserEntity user) { }
        });
        enter(TFMode.LIVE_RTC);
        teacherJoins();
        send("rtc:up", "{\"xid\":\"20001\"}");
        send("live:cmd", "{\"t\":1,\"p\":10001}");
        send("rtc:power", "{\"xid\":20001,\"job\":1}");
        await(() -> events.contains("power"));
        IWhiteBoardOperator operator = sdk.getWhiteboardOperator();
        operator.setDrawType(0);
        operator.setPaintColor(Color.GREEN);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            board().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100 + action * 100, 100, 0));
        }
        await(() -> drawn("1", 1));
        operator.undoDrawable();
        await(() -> drawn("0", 1));
        operator.redoDrawable();
        await(() -> drawn("1", 2));
        // IWhiteBoardOperator has no clear: the room's clear of the current page wipes the drawing
        send("live:cmd", "{\"t\":5,\"p\":10001}");
        await(() -> !board().hasPageDrawData(10001));
    }

    @Test
    public void backgroundColourAndLoadFailDrawableTakeEffect() throws Exception {
        sdk = HtSdk.getInstance();
        sdk.setWhiteboardLoadFailDrawable(new ColorDrawable(Color.RED));
        enter(TFMode.LIVE_NORMAL);
        sdk.setWhiteboardBackgroudColor(Color.YELLOW);
        assertEquals("no page yet: the background shows", Color.YELLOW, shot().getPixel(400, 300));
        teacherJoins();
        send("live:cmd", "{\"t\":1,\"p\":4,\"c\":\"" + HttpApi.baseUrl + "/no-such-doc/|4|0|0|0|800|\"}");
        await(() -> shot().getPixel(400, 300) == Color.RED);
    }

    // ---------------------------------------------------------------- helpers

    /** Enters room 2001 as student 20001 with an 800x600 main container. */
    private void enter(TFMode mode) {
        sdk = HtSdk.getInstance();
        sdk.init(app, main, new FrameLayout(app), "student-2001-a", mode);
        sdk.addSocketConnectionListener(new OnSocketConnectListener() {
            public void onConnect() { events.add("connected"); }
            public void onDisconnect() { }
        });
        sdk.onResume();
        main.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        main.layout(0, 0, 800, 600);
    }

    /** Once the student is in the room's socket, the teacher joins. */
    private void teacherJoins() throws Exception {
        await(() -> events.contains("connected"));
        teacher = server.join("teacher-2001", true);
    }

    /** The teacher sends a room command and waits for its ack. */
    private void send(String cmd, String args) throws Exception {
        LiveRoomServer.send(teacher, cmd, args);
    }

    /** Whether the teacher received the student's path (t 25) with the checked flag (1 shown, 0 undone) times times. */
    private boolean drawn(String checked, int times) throws Exception {
        int n = 0;
        for (JSONObject e : server.broadcasts) {
            JSONObject c = "live:cmd".equals(e.optString("cmd")) ? e.getJSONArray("args").getJSONObject(0) : null;
            if (c != null && c.optInt("t") == 25 && c.optInt("x") == 20001 && c.optString("c").split("\\|")[3].equals(checked)) n++;
        }
        return n >= times;
    }

    /** The whiteboard view in the main container */
    private WhiteBoardView board() {
        for (int i = 0; i < main.getChildCount(); i++) {
            if (main.getChildAt(i) instanceof WhiteBoardView) return (WhiteBoardView) main.getChildAt(i);
        }
        return null;
    }

    private Bitmap shot() {
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        board().draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Runs the main looper until the condition holds, 15 s at most: in LIVE_NORMAL a command may wait
     * for the class time up to the room's cmdTimeDelayMax (10 s).
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        LiveRoomServer.runUntil(condition, 15000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.call());
    }
}
