/*
 * Checks that an announce:notice command passed to AnnouncePresenterImpl.call reaches a listener
 * set only through setHtDispatchNoticeListener, once the main looper has run the work posted to
 * it.
 */
package com.zalrerex.sdk.presenter.live;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnnouncePresenterImplTest {

    @Test
    public void aNoticeReachesAnAppThatListensToNoticesOnly() throws Exception {
        final List<String> notices = new ArrayList<>();
        AnnouncePresenterImpl presenter = new AnnouncePresenterImpl();
        presenter.setHtDispatchNoticeListener(notice -> notices.add(notice.getContent()));

        presenter.call(new JSONObject("{\"cmd\":\"announce:notice\",\"args\":{\"content\":\"背诵全诗\"}}"));
        // The notice is delivered through the main looper, so idling runs it before the assertion.
        shadowOf(Looper.getMainLooper()).idle();

        // The list prints as exactly one entry, so the notice was delivered once with its content
        // unchanged.
        assertEquals("[背诵全诗]", notices.toString());
        presenter.destroy();
    }
}
