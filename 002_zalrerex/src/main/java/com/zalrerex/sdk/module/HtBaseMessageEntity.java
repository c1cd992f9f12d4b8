/*
 * Abstract base that holds a role string and makes each subclass define release, which callers
 * invoke once they are done with a message.
 */
package com.zalrerex.sdk.module;

/**
 * 消息实体基类：聊天消息与系统消息(踢人、禁言、抽奖)共有的角色字段和回收方法
 */
public abstract class HtBaseMessageEntity {
    private String role;

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * 用完后交还实体；有对象池的子类放回池中
     */
    public abstract void release();
}
