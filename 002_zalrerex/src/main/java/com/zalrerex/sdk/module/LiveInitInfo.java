/*
 * Mutable holder for the result of a live-room initialization, populated through setters and read
 * through getters. It groups connection settings (socket addresses, host groups, app host,
 * heartbeat and command delays), room state at join time (elapsed duration, broadcasts,
 * interactions, chat history, flower limits, camera info) and module configuration. No value is
 * checked or copied: lists are stored as given, and a field that is never set stays null or zero.
 */
package com.zalrerex.sdk.module;

import com.zalrerex.sdk.rtc.entity.UserCameraInfo;

import java.util.List;

/**
 * 直播初始化结果，由 LiveInitModel 从 /live/init 的应答填充
 */
public class LiveInitInfo {
    /** socket 地址，依次尝试 */
    private List<String> websocket;
    /** 已直播时长 */
    private long duration;
    private ExtBean ext;
    /**
     * Nested lists in the same shape that LoadErrorReporter.report takes as its host group.
     */
    private List<List<String>> hostGroup;
    /**
     * Broadcasts and interactions present at join time, kept as two separate lists of their own
     * entity types.
     */
    private List<BroadcastEntity> broadcastList;
    private List<InterActionEntity> interActionList;
    private String appHost;
    /**
     * Both delay values are stored exactly as set, with no range check, so zero or negative values
     * pass through.
     */
    private int cmdDelay;
    private int cmdTimeDelayMax;
    /**
     * Stored as set; a value that was never set stays 0.
     */
    private int heartbeatInterval;
    private InitDataBean initData;
    /** 送花间隔(秒) */
    private int flowerTimeInterval;
    /** 距下次可送花的剩余秒数 */
    private int flowerLeftTime;
    private int flowerAmount;
    /**
     * Chat history present at join time, as ChatEntity objects.
     */
    private List<ChatEntity> chatList;
    private RoomInfo roomInfo;
    private UserCameraInfo userCameraInfo;
    private VodLiveBean vodLiveBean;
    /**
     * The raw module config and its helper are set independently, so one may be null while the
     * other is set.
     */
    private ModuleConfig moduleConfig;
    private ModuleConfigHelper moduleConfigHelper;

    /**
     * Returns the stored list itself, or null if it was never set.
     */
    public List<String> getWebsocket() {
        return websocket;
    }

    public void setWebsocket(List<String> websocket) {
        this.websocket = websocket;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public ExtBean getExt() {
        return ext;
    }

    public void setExt(ExtBean ext) {
        this.ext = ext;
    }

    public List<List<String>> getHostGroup() {
        return hostGroup;
    }

    public void setHostGroup(List<List<String>> hostGroup) {
        this.hostGroup = hostGroup;
    }

    public List<BroadcastEntity> getBroadcastList() {
        return broadcastList;
    }

    public void setBroadcastList(List<BroadcastEntity> broadcastList) {
        this.broadcastList = broadcastList;
    }

    public List<InterActionEntity> getInterActionList() {
        return interActionList;
    }

    public void setInterActionList(List<InterActionEntity> interActionList) {
        this.interActionList = interActionList;
    }

    public String getAppHost() {
        return appHost;
    }

    public void setAppHost(String appHost) {
        this.appHost = appHost;
    }

    public int getCmdDelay() {
        return cmdDelay;
    }

    public void setCmdDelay(int cmdDelay) {
        this.cmdDelay = cmdDelay;
    }

    public int getCmdTimeDelayMax() {
        return cmdTimeDelayMax;
    }

    public void setCmdTimeDelayMax(int cmdTimeDelayMax) {
        this.cmdTimeDelayMax = cmdTimeDelayMax;
    }

    public int getHeartbeatInterval() {
        return heartbeatInterval;
    }

    public void setHeartbeatInterval(int heartbeatInterval) {
        this.heartbeatInterval = heartbeatInterval;
    }

    public InitDataBean getInitData() {
        return initData;
    }

    public void setInitData(InitDataBean initData) {
        this.initData = initData;
    }

    public int getFlowerTimeInterval() {
        return flowerTimeInterval;
    }

    public int getFlowerLeftTime() {
        return flowerLeftTime;
    }

    /**
     * The interval and the remaining time can only be set together, in this one call; neither has
     * a setter of its own.
     */
    public void setFlowerTimeInterval(int timeInterval, int leftTime) {
        this.flowerTimeInterval = timeInterval;
        this.flowerLeftTime = leftTime;
    }

    public int getFlowerAmount() {
        return flowerAmount;
    }

    /**
     * Stored as given, with no check on the range.
     */
    public void setFlowerAmount(int flowerAmount) {
        this.flowerAmount = flowerAmount;
    }

    public List<ChatEntity> getChatList() {
        return chatList;
    }

    /**
     * The list is stored by reference, so later changes the caller makes to it show through
     * getChatList.
     */
    public void setChatList(List<ChatEntity> chatList) {
        this.chatList = chatList;
    }

    public RoomInfo getRoomInfo() {
        return roomInfo;
    }

    public void setRoomInfo(RoomInfo roomInfo) {
        this.roomInfo = roomInfo;
    }

    public UserCameraInfo getUserCameraInfo() {
        return userCameraInfo;
    }

    public void setUserCameraInfo(UserCameraInfo userCameraInfo) {
        this.userCameraInfo = userCameraInfo;
    }

    public VodLiveBean getVodLiveBean() {
        return vodLiveBean;
    }

    /**
     * Stored as given; null when it was never set.
     */
    public void setVodLiveBean(VodLiveBean vodLiveBean) {
        this.vodLiveBean = vodLiveBean;
    }

    public ModuleConfig getModuleConfig() {
        return moduleConfig;
    }

    public void setModuleConfig(ModuleConfig moduleConfig) {
        this.moduleConfig = moduleConfig;
    }

    public ModuleConfigHelper getModuleConfigHelper() {
        return moduleConfigHelper;
    }

    /**
     * Stored apart from the module config; setting one does not update the other.
     */
    public void setModuleConfigHelper(ModuleConfigHelper moduleConfigHelper) {
        this.moduleConfigHelper = moduleConfigHelper;
    }
}
