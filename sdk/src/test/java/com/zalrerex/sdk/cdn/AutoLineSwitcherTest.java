/*
 * Checks that AutoLineSwitcher plays each of a one-segment recording's three URLs in turn and then
 * reports that it cannot retry. The segment is parsed from JSON with Gson and stored in the shared
 * PlaybackInfo singleton before the playback presenter is built, and seekTo(0) loads its first
 * URL. The test records the video path before any retry and again after each retry.
 */
package com.zalrerex.sdk.cdn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.Gson;
import com.zalrerex.sdk.module.PlaybackInfo;
import com.zalrerex.sdk.module.VideoInfo;
import com.zalrerex.sdk.presenter.playback.PlaybackVideoViewPresenterImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoLineSwitcherTest {

    @Test
    public void aFailedSegmentTriesEachOtherLineOnce() {
        // The three URLs differ only in file name, so the recorded paths can be compared directly
        // with getUrlList() in the same order.
        VideoInfo segment = new Gson().fromJson("{\"type\":\"video\",\"startTime\":0,\"endTime\":60000,\"duration\":60000,"
                + "\"urlList\":[\"http://127.0.0.1:1/l0.mp4\",\"http://127.0.0.1:1/l1.mp4\",\"http://127.0.0.1:1/l2.mp4\"]}", VideoInfo.class);
        PlaybackInfo.getInstance().setVideoInfoList(Collections.singletonList(segment));
        PlaybackVideoViewPresenterImpl presenter = new PlaybackVideoViewPresenterImpl(RuntimeEnvironment.getApplication());
        presenter.seekTo(0);
        AutoLineSwitcher switcher = new AutoLineSwitcher(presenter);

        // The first entry is the path seekTo(0) chose, so matching three URLs takes exactly two
        // retries.
        List<String> played = new ArrayList<>();
        played.add(presenter.getVideoView().getVideoPath());
        while (switcher.canRetry()) {
            switcher.retry();
            played.add(presenter.getVideoView().getVideoPath());
        }

        assertEquals(segment.getUrlList(), played);
        assertFalse(switcher.canRetry());
        // PlaybackInfo is a process-wide singleton, so it is torn down after use together with the
        // presenter.
        presenter.release();
        PlaybackInfo.getInstance().destroy();
    }
}
