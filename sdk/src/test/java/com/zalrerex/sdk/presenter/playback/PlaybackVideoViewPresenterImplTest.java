/*
 * Checks that PlaybackVideoViewPresenterImpl handles a single video segment with no address list:
 * after a seek it lists no switch lines and returns a null network, and switchVideoLine runs
 * without throwing.
 */
package com.zalrerex.sdk.presenter.playback;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.zalrerex.sdk.module.PlaybackInfo;
import com.zalrerex.sdk.module.VideoInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlaybackVideoViewPresenterImplTest {

    @Test
    public void aSegmentWithoutAddressesHasNoLinesToListOrSwitch() {
        VideoInfo segment = new Gson().fromJson("{\"type\":\"video\",\"startTime\":0,\"endTime\":60000}", VideoInfo.class);
        // The segment is placed in the PlaybackInfo singleton before the presenter is built, and
        // the singleton is destroyed at the end.
        PlaybackInfo.getInstance().setVideoInfoList(Collections.singletonList(segment));
        PlaybackVideoViewPresenterImpl presenter = new PlaybackVideoViewPresenterImpl(RuntimeEnvironment.getApplication());
        presenter.seekTo(1000);

        assertTrue(presenter.getVideoSwitchLines().isEmpty());
        assertNull(presenter.getNetWork());
        // There is no assertion here; the check is that the call returns without an exception.
        presenter.switchVideoLine("10000");
        presenter.release();
        PlaybackInfo.getInstance().destroy();
    }
}
