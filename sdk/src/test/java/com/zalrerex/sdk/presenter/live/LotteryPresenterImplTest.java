/*
 * Checks that LotteryPresenterImpl passes a lottery stop to its HtLotteryListener when the result
 * array names a winner, and holds it back when the array is empty.
 */
package com.zalrerex.sdk.presenter.live;

import static org.junit.Assert.assertEquals;

import com.zalrerex.sdk.event.HtLotteryListener;
import com.zalrerex.sdk.module.LotteryResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LotteryPresenterImplTest {

    @Test
    public void onlyADrawWithWinnersIsReported() throws Exception {
        // Gets each LotteryResult that reaches the listener, so its size is the number of reported
        // draws.
        final List<LotteryResult> results = new ArrayList<>();
        LotteryPresenterImpl presenter = new LotteryPresenterImpl(RuntimeEnvironment.getApplication());
        presenter.setHtLotteryListener(new HtLotteryListener() {
            // lotteryStart is left empty because only stops are counted.
            @Override
            public void lotteryStart() {
            }

            @Override
            public void lotteryStop(LotteryResult result) {
                results.add(result);
            }
        });

        // An empty result array, which must not reach the listener.
        presenter.lotteryStop(new JSONObject("{\"result\":[]}"));
        presenter.lotteryStop(new JSONObject("{\"result\":[{\"xid\":\"12\",\"nickname\":\"Lin\"}]}"));

        // 1 means only the second call was reported; 2 would mean the empty draw got through too.
        assertEquals(1, results.size());
        presenter.destroy();
    }
}
