/*
 * Checks that a broadcast listener set on the HtSdk singleton receives entities sent by a
 * separately created BroadcastPresenterImpl, and that after HtSdk.release() nothing more arrives.
 * Delivery happens on the main looper, so each send is followed by idling it before the received
 * list is read.
 */
package com.zalrerex.sdk.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalrerex.sdk.HtSdk;
import com.zalrerex.sdk.module.BroadcastEntity;
import com.zalrerex.sdk.presenter.live.BroadcastPresenterImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListenerManagerTest {

    /** HtSdk stores the broadcast listener under the key BroadcastPresenterImpl reads; release() drops it. */
    @Test
    public void broadcastReachesListenerSetOnHtSdkUntilRelease() {
        final List<BroadcastEntity> received = new ArrayList<>();
        HtSdk.getInstance().setHtBroadcastListener(new HtBroadcastListener() {
            @Override
            public void receiveBroadcast(BroadcastEntity broadcast) {
                received.add(broadcast);
            }
        });
        BroadcastPresenterImpl presenter = new BroadcastPresenterImpl(RuntimeEnvironment.getApplication());
        BroadcastEntity entity = new BroadcastEntity();
        // Nothing is delivered until the main looper is idled on the next line.
        presenter.sendBroadcast(entity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        // The same entity object that was sent is expected back.
        assertEquals(entity, received.get(0));

        // After release the second send, with the looper idled so any posted delivery would have
        // run, must leave the count at one.
        HtSdk.getInstance().release();
        presenter.sendBroadcast(new BroadcastEntity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }
}
