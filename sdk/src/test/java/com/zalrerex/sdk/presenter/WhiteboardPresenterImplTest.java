/*
 * Tests WhiteboardPresenterImpl's undo and redo, and how it loads page images. setUp sets the
 * static MtConfig.playType and xid before building the presenter, records each page id passed to
 * the page command callback, and lays out the view at 800×600 so frames have a size to fit.
 * waitFor polls while idling the main looper, because image loads answer asynchronously. tearDown
 * releases ListenerManager and the presenter, since the frame listener is registered there and not
 * on the presenter.
 */
package com.zalrerex.sdk.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.ListenerManager;
import com.zalrerex.whiteboard.listener.OnWhiteboardPageFrameListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WhiteboardPresenterImplTest {
    private WhiteboardPresenterImpl presenter;
    private final List<Integer> requested = new ArrayList<>();

    @Before
    public void setUp() {
        MtConfig.playType = 1;
        // With xid "42", the drawable "42_9_1" counts as the user's own and "7_1" does not, as the
        // undo checks show.
        MtConfig.xid = "42";
        presenter = new WhiteboardPresenterImpl(RuntimeEnvironment.getApplication());
        presenter.setPageCommandCallback(pid -> requested.add(pid));
        // The frame rectangles asserted below are computed against this 800×600 size.
        presenter.whiteboardView.layout(0, 0, 800, 600);
    }

    @After
    public void tearDown() {
        ListenerManager.getInstance().release();
        presenter.release();
    }

    /** Runs the main looper until the page image load has answered. */
    private boolean waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Up to 250 passes of 20 ms each, about 5 s, before returning the final answer of done.
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.call();
    }

    @Test
    public void onlyTheUsersOwnDrawablesUndoAndRedo() {
        presenter.gotoPage("|10001|0|0|0|0", "t");
        assertEquals("a new page asks for its drawing", 10001, (int) requested.get(0));

        presenter.addDrawData(10001, 17, "7_1|1|0|0|50|50|2|255|1");
        presenter.undoDrawable();
        assertTrue("another user's drawable stays", presenter.whiteboardView.hasPageDrawData(10001));
        // Clearing the page leaves only the user's own drawable for the undo and redo checks that
        // follow.
        presenter.clearPageDraw(10001);

        presenter.addDrawData(10001, 18, "42_9_1|1|10|10|200|120|4|16711680|1");
        presenter.undoDrawable();
        assertFalse(presenter.whiteboardView.hasPageDrawData(10001));
        presenter.redoDrawable();
        assertTrue(presenter.whiteboardView.hasPageDrawData(10001));

        presenter.clearAllDraw();
        // After clearAllDraw, redo brings nothing back.
        presenter.redoDrawable();
        assertFalse(presenter.whiteboardView.hasPageDrawData(10001));
    }

    @Test
    public void anImagePageSetsTheFrameAndAFailedOneShowsTheFailDrawable() throws Exception {
        final List<Rect> frames = new ArrayList<>();
        // The frames listener is registered under id 12289 and records every frame rectangle
        // reported.
        ListenerManager.getInstance().setListener(12289, (OnWhiteboardPageFrameListener) frames::add);
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "doc");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "3_1280.jpg"))) {
            // A 200×100 image is stretched to the width of 800, which makes it 400 tall; centred
            // in 600, that leaves 100 above and below, giving Rect(0, 100, 800, 500).
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        presenter.gotoPage(dir + "/|3|0|0|0|1280", "f");
        assertTrue(waitFor(() -> frames.contains(new Rect(0, 100, 800, 500))));
        // a clear-all command (dealNum 3) for another page loads that page too
        try (FileOutputStream out = new FileOutputStream(new File(dir, "5_1280.jpg"))) {
            // A 100×100 image is expected to give the whole 800×600 view as its frame.
            Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        presenter.gotoPage(dir + "/|5|0|3|0|1280", "f");
        assertTrue(waitFor(() -> frames.contains(new Rect(0, 0, 800, 600))));

        final boolean[] drawn = {false};
        presenter.setWhiteboardLoadFailDrawable(new ColorDrawable() {
            @Override
            public void draw(Canvas canvas) {
                drawn[0] = true;
            }
        });
        // No 4_1280.jpg exists, so this load fails and the fail drawable should be drawn.
        presenter.gotoPage(dir + "/|4|0|0|0|1280", "f");
        // Each poll draws the view onto an 800×600 canvas until the fail drawable's draw has been
        // called.
        final Canvas canvas = new Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888));
        assertTrue(waitFor(() -> {
            presenter.whiteboardView.draw(canvas);
            return drawn[0];
        }));
    }
}
