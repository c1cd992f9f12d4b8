/*
 * Receives the member total that MessageDispatcher reads from member:total messages.
 */
package com.zalrerex.sdk.event.dispatchEvent;

/**
 * 房间人数
 */
public interface HtDispatchRoomMemberNumListener extends BasicDispatchListener {
    void updateMemberTotal(int total);
}
