/*
 * Single no-argument callback for a forced logout of this member.
 */
package com.zalrerex.sdk.event;

/**
 * 被强制下线（同一账号在别处登录）
 */
public interface OnMemberForceoutListener {
    void OnMemberForceout();
}
