/*
 * Checks two rules of RtcUserCacher. A user counts as up only once both the RTC join for its xid
 * and its entity have been added, and remove() forgets the join, so re-adding the entity alone is
 * not enough. Giving draw power to one up user takes it from the user who held it before.
 */
package com.zalrerex.sdk.rtc.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrerex.sdk.rtc.consts.DrawPowerStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtcUserCacherTest {

    @Test
    public void userIsUpOnlyWithEntityAndRtcJoinAndRemoveForgetsTheJoin() {
        RtcUserCacher cacher = new RtcUserCacher();
        RtcUserEntity user = RtcUserEntity.parseData("{\"xid\":5}");
        cacher.addRtcCmd(5);
        assertFalse(cacher.isUserUp(5));
        cacher.addUpUser(user);
        assertTrue(cacher.isUserUp(5));

        // Drops user 5, including the recorded join, so the entity added next does not make the
        // user up again.
        cacher.remove(5);
        cacher.addUpUser(user);
        assertFalse(cacher.isUserUp(5));
    }

    @Test
    public void drawPowerGivenToAnotherUserIsTakenFromTheLastHolder() {
        RtcUserCacher cacher = new RtcUserCacher();
        RtcUserEntity first = RtcUserEntity.parseData("{\"xid\":5}");
        RtcUserEntity second = RtcUserEntity.parseData("{\"xid\":7}");
        cacher.addUpUser(first);
        cacher.addUpUser(second);

        cacher.updateDrawPower(5, DrawPowerStatus.OPEN);
        cacher.updateDrawPower(7, DrawPowerStatus.OPEN);

        assertEquals(DrawPowerStatus.CLOSE, first.getDrawPower());
        assertEquals(DrawPowerStatus.OPEN, second.getDrawPower());
    }
}
