/*
 * Checks that MemberPresenterImpl hands the member total and the robot total to its listener in
 * arrival order while no room info is set in MtConfig.
 */
package com.zalrerex.sdk.presenter.live;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalrerex.sdk.config.MtConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MemberPresenterImplTest {

    @Test
    public void countsPushedBeforeTheRoomInfoReachTheListener() throws Exception {
        // The room info is a shared static, so it is cleared here to get the case of counts
        // arriving before any room info.
        MtConfig.roomInfoBean = null;
        final List<Integer> totals = new ArrayList<>();
        MemberPresenterImpl presenter = new MemberPresenterImpl(RuntimeEnvironment.getApplication());
        presenter.setHtDispatchRoomMemberNumListener(totals::add);

        presenter.call(new JSONObject("{\"cmd\":\"member:total\",\"args\":12}"),
                new JSONObject("{\"cmd\":\"member:robots\",\"args\":{\"robots\":{\"total\":5}}}"));
        // Drains the main looper's queue so that delivery has taken place before the check.
        shadowOf(Looper.getMainLooper()).idle();

        // 12 comes from member:total, then 5 from the robots object's total.
        assertEquals("[12, 5]", totals.toString());
    }
}
