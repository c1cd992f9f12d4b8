/*
 * Drives VideoViewPresenterImpl with empty temporary .flv files as video addresses, and uses
 * LiveRoomServer.await to wait until playback is reported. The first test plays in a camera
 * container, pauses, continues, and checks that resetVideoView empties the container. The second
 * test shares the desktop three times and counts the onVideoStart calls a listener receives.
 */
package com.zalrerex.sdk.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.FrameLayout;

import com.zalrerex.sdk.LiveRoomServer;
import com.zalrerex.sdk.event.OnVideoChangeListener;
import com.zalrerex.sdk.module.VideoModeType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoViewPresenterImplTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh presenter and fresh
     * containers, and tearDown releases the presenter.
     */
    private final VideoViewPresenterImpl presenter = new VideoViewPresenterImpl(RuntimeEnvironment.getApplication());
    private final FrameLayout camera = new FrameLayout(RuntimeEnvironment.getApplication());
    private final FrameLayout desktop = new FrameLayout(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        presenter.release();
    }

    @Test
    public void cameraVideoPausesGoesOnAndLeavesItsContainerOnReset() throws Exception {
        presenter.setVideoContainer(camera);
        presenter.startVideo(File.createTempFile("camera", ".flv").getPath());
        LiveRoomServer.await(presenter::isVideoPlaying);

        presenter.pause();
        // pause is checked right away, without waiting, so it must take effect before it returns.
        assertFalse(presenter.isVideoPlaying());
        presenter.continuePlay();
        LiveRoomServer.await(presenter::isVideoPlaying);

        presenter.resetVideoView();
        // After the reset, the container has no child views left.
        assertEquals(0, camera.getChildCount());
    }

    @Test
    public void eachNewDesktopAddressIsReportedAsAStart() throws Exception {
        final List<Integer> starts = new ArrayList<>();
        presenter.setDesktopVideoContainer(desktop);
        presenter.setOnVideoChangeListener(new OnVideoChangeListener() {
            public void onCameraShow() { }
            public void onCameraHide() { }
            public void onVideoStart(int mode) { starts.add(mode); }
            public void onVideoStop(int mode) { }
            public void onVideoModeChanging(int currentMode, int changeToMode) { }
            public void onVideoModeChanged() { }
        });
        presenter.startShareDesktop(File.createTempFile("desktop", ".flv").getPath());
        LiveRoomServer.await(() -> presenter.getDesktopVideoView().isVideoPlaying());
        // The second address is new, and the third repeats the path that the desktop view is
        // already playing.
        presenter.startShareDesktop(File.createTempFile("desktop", ".flv").getPath());
        presenter.startShareDesktop(presenter.getDesktopVideoView().getVideoPath());

        // Two starts are reported for three calls, so the repeated address does not count as a new
        // start. The second start reports DESKTOP_MODE.
        assertEquals(2, starts.size());
        assertEquals(VideoModeType.DESKTOP_MODE, (int) starts.get(1));
    }
}
