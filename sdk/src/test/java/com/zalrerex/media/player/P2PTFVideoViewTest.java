/*
 * Reuses a P2PTFVideoView after release(): it is then given a listener and an empty temporary .mp4
 * path, and the test passes only when that caller's prepared listener fires.
 */
package com.zalrerex.media.player;

import com.zalrerex.sdk.LiveRoomServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class P2PTFVideoViewTest {

    @Test
    public void aViewGivenANewPathAfterReleaseStillCallsTheCallersListener() throws Exception {
        File video = File.createTempFile("clip", ".mp4");
        P2PTFVideoView view = new P2PTFVideoView(RuntimeEnvironment.getApplication());
        view.release();

        final boolean[] prepared = new boolean[1];
        view.setOnPreparedListener(mp -> prepared[0] = true);
        view.setVideoPath(video.getPath());

        // This polls the flag array. The lambda can write to it because only the array reference
        // has to be final.
        LiveRoomServer.await(() -> prepared[0]);
        view.release();
    }
}
