package com.zalrerex.sdk.presenter.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrerex.sdk.config.HtGlobal;
import com.zalrerex.sdk.event.HtVoteListener;
import com.zalrerex.sdk.module.VoteEntity;
import com.zalrerex.sdk.module.VotePubEntity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VotePresenterImplTest {

    @Test
    public void newVoteAndResultArgsReachTheListener() throws Exception {
        final List<VoteEntity> started = new ArrayList<>();
        final List<VotePubEntity> stopped = new ArrayList<>();
        VotePresenterImpl presenter = new VotePresenterImpl(RuntimeEnvironment.getApplication());
        presenter.setHtVoteListener(new HtVoteListener() {
            @Override
            public void voteStart(VoteEntity vote) {
                started.add(vote);
            }

            @Override
            public void voteStop(VotePubEntity votePub) {
                stopped.add(votePub);
            }
        });

        presenter.dispatchNewVote(new JSONObject(
                "{\"vid\":\"v31\",\"title\":\"Q1\",\"op\":[\"A\",\"B\",\"C\"]}"));
        presenter.dispatchVotePub(new JSONObject("{\"vid\":\"v31\",\"title\":\"Q1\",\"statsList\":["
                + "{\"op\":\"A\",\"opNum\":3,\"percent\":\"75%\"},{\"op\":\"B\",\"opNum\":1,\"percent\":\"25%\"}]}"));

        assertEquals("v31", started.get(0).getVoteId());
        assertEquals(Arrays.asList("A", "B", "C"), started.get(0).getRawOpList());
        assertTrue(HtGlobal.voteIdAndBroadcastIdSet.contains("v31"));
        assertEquals("v31", stopped.get(0).getVid());
        assertEquals(3, stopped.get(0).getStatsList().get(0).opNum);
        assertEquals("25%", stopped.get(0).getStatsList().get(1).percent);
        presenter.destroy();
    }
}
