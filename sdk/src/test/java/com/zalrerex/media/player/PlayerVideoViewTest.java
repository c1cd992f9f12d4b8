/*
 * Reuses a PlayerVideoView after release() and checks that a new path is still prepared as it
 * would be on a fresh view. Once preparation ends, the buffering indicator must be hidden.
 */
package com.zalrerex.media.player;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.zalrerex.sdk.LiveRoomServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlayerVideoViewTest {

    @Test
    public void aViewGivenANewPathAfterReleasePreparesItAsBefore() throws Exception {
        File video = File.createTempFile("clip", ".mp4");
        PlayerVideoView view = new PlayerVideoView(RuntimeEnvironment.getApplication());
        view.release();

        // The indicator is set after release, so the visibility check below shows that the
        // released view still drives an indicator it is given.
        View indicator = new View(RuntimeEnvironment.getApplication());
        view.setMediaBufferingIndicator(indicator);
        final boolean[] prepared = new boolean[1];
        view.setOnPreparedListener(mp -> prepared[0] = true);
        view.setVideoPath(video.getPath());

        LiveRoomServer.await(() -> prepared[0]);
        assertEquals(View.GONE, indicator.getVisibility());
        view.release();
    }
}
