/*
 * Drives PlaybackADVideoPresenterImpl with one five-second tip video that has two addresses, the
 * first on an unreachable local port. The test waits until the last player in the container plays
 * the second address and checks that only one player is left. It then waits for status 3, starts
 * the same ad again from freshly parsed data, and expects the first countdown tick after the
 * restart to be at least 4.
 */
package com.zalrerex.sdk.presenter.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.zalrerex.sdk.LiveRoomServer;
import com.zalrerex.sdk.config.ADConfig;
import com.zalrerex.sdk.event.OnADVideoListener;
import com.zalrerex.sdk.model.bean.PlaybackInfoBean;
import com.zalrerex.sdk.widget.MtVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackADVideoPresenterImplTest {

    @Test
    public void aFailedAddressGivesWayToTheNextAndAnAdStartedAgainBeginsAtItsStart() throws Exception {
        // An empty temp file with an .mp4 suffix gives the second address; the test only checks
        // that the player's path moves to it.
        final String video = File.createTempFile("advert", ".mp4").getPath();
        // Port 1 on localhost is expected to refuse the connection, so the first address fails.
        String answer = "{\"tipVideoData\":{\"enable\":1,\"config\":{\"tipVideoSkip\":{\"enable\":1}},\"videoList\":["
                + "{\"duration\":\"5\",\"url\":[\"http://127.0.0.1:1/ad.mp4\",\"" + video + "\"]}]}}";
        final FrameLayout box = new FrameLayout(RuntimeEnvironment.getApplication());
        // left gets each countdown value in seconds, and statuses gets each reported status code.
        final List<Integer> left = new ArrayList<>();
        final List<Integer> statuses = new ArrayList<>();
        PlaybackADVideoPresenterImpl presenter = new PlaybackADVideoPresenterImpl(RuntimeEnvironment.getApplication());
        presenter.setADVideoContainer(box);
        presenter.setAdVideoStatusChangeListener(new OnADVideoListener() {
            public void onADPrepare(ADConfig adConfig) { }
            public void onADVideoStatusChange(int status, String msg) { statuses.add(status); }
            public void OnADCountDownTime(int seconds) { left.add(seconds); }
        });
        presenter.startADVideo(new TipVideoDataTransfer(new Gson().fromJson(answer, PlaybackInfoBean.class).tipVideoData));

        // the unreachable address fails, and its player leaves the box for the next one's
        LiveRoomServer.await(() -> box.getChildCount() > 0 && video.equals(((MtVideoView) box.getChildAt(box.getChildCount() - 1)).getVideoPath()));
        // One child means the failed player was taken out instead of being stacked under the new
        // one.
        assertEquals(1, box.getChildCount());

        // the ad runs to its end; started again, it counts down from its full length
        LiveRoomServer.await(() -> statuses.contains(3));
        // A new transfer is parsed from the same answer for the restart.
        presenter.startADVideo(new TipVideoDataTransfer(new Gson().fromJson(answer, PlaybackInfoBean.class).tipVideoData));
        // Marks where the restart's ticks begin, so that ticks from the first run are not read.
        int before = left.size();
        LiveRoomServer.await(() -> left.size() > before);
        // A value of at least 4 out of 5 seconds rules out a countdown that carries on from the
        // finished run. The whole list is the failure message.
        assertTrue(left.toString(), left.get(before) >= 4);
        presenter.release();
    }
}
