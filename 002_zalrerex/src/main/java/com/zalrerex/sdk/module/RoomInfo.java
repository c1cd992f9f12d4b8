/*
 * Plain holder for live room state that initialization code fills through setters and other code
 * reads through getters; it does no parsing or validation of its own. Fields start at Java
 * defaults, null or 0, except pptDisPlay, which starts at 1, so the whiteboard counts as shown
 * until a setter says otherwise.
 */
package com.zalrerex.sdk.module;

/**
 * 直播房间信息，由 LiveInitModel 从初始化数据填充
 */
public class RoomInfo {
    /** 直播状态：wait / start / stop */
    private String action;
    private String liveTitle;
    private long startTime;
    private long nowTime;
    private String roomid;
    /**
     * Same User type that PlaybackInfo holds for playback; null until setUser is called.
     */
    private User user;
    private ZhuBo zhuBo;
    /**
     * Both announcement objects stay null until set, so readers must check before using them.
     */
    private RollEntity rollEntity;
    private NoticeEntity noticeEntity;
    /** 1 为全员禁言 */
    private int disableall;
    private String modeType;
    private int robotTotal;
    private int actualTotal;
    /**
     * Defaults to 1 so isPptDisplay returns true before setPptDisPlay is called.
     */
    private int pptDisPlay = 1;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getLiveTitle() {
        return liveTitle;
    }

    public void setLiveTitle(String liveTitle) {
        this.liveTitle = liveTitle;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getNowTime() {
        return nowTime;
    }

    public void setNowTime(long nowTime) {
        this.nowTime = nowTime;
    }

    public String getRoomid() {
        return roomid;
    }

    public void setRoomid(String roomid) {
        this.roomid = roomid;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ZhuBo getZhuBo() {
        return zhuBo;
    }

    public void setZhuBo(ZhuBo zhuBo) {
        this.zhuBo = zhuBo;
    }

    public RollEntity getRollEntity() {
        return rollEntity;
    }

    public void setRollEntity(RollEntity rollEntity) {
        this.rollEntity = rollEntity;
    }

    public NoticeEntity getNoticeEntity() {
        return noticeEntity;
    }

    public void setNoticeEntity(NoticeEntity noticeEntity) {
        this.noticeEntity = noticeEntity;
    }

    public int getDisableall() {
        return disableall;
    }

    public void setDisableall(int disableall) {
        this.disableall = disableall;
    }

    public String getModeType() {
        return modeType;
    }

    public void setModeType(String modeType) {
        this.modeType = modeType;
    }

    public int getRobotTotal() {
        return robotTotal;
    }

    public void setRobotTotal(int robotTotal) {
        this.robotTotal = robotTotal;
    }

    public int getActualTotal() {
        return actualTotal;
    }

    public void setActualTotal(int actualTotal) {
        this.actualTotal = actualTotal;
    }

    public void setPptDisPlay(int pptDisPlay) {
        this.pptDisPlay = pptDisPlay;
    }

    /**
     * pptDisplay 为 1 时显示白板
     */
    public boolean isPptDisplay() {
        // Only the exact value 1 counts; the setter stores any int unchecked, so 0 or 2 both hide
        // the whiteboard.
        return pptDisPlay == 1;
    }
}
