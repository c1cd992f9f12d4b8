/*
 * Single no-argument callback for being removed from the room.
 */
package com.zalrerex.sdk.event;

/**
 * 被踢出房间
 */
public interface OnMemberKickListener {
    void onMemberKick();
}
