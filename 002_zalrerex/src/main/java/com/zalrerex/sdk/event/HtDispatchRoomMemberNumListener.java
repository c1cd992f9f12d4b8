/*
 * Listener told the room's current member total as an int.
 */
package com.zalrerex.sdk.event;

/**
 * 房间人数监听
 */
public interface HtDispatchRoomMemberNumListener {
    void updateMemberTotal(int total);
}
