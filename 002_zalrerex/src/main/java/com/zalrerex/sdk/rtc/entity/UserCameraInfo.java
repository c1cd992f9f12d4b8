/*
 * Holds a snapshot of RTC state through plain accessors: the video profile, the zhubo and up
 * users, invites, auto-up, draw power and status fields.
 */
package com.zalrerex.sdk.rtc.entity;

import java.util.List;
import java.util.Map;

public class UserCameraInfo {

    public VideoProfile getVideoProfile() {
        return videoProfile;
    }

    public void setVideoProfile(VideoProfile videoProfile) {
        this.videoProfile = videoProfile;
    }

    private VideoProfile videoProfile;

    /**
     * Kept as a string, unlike the int userApplyStatus in RtcInfo.
     */
    private String userApplyStatus;

    private RtcUserEntity zhuboEntity;

    private Map<Integer,RtcUserEntity> upUserEntityHashMap;

    private boolean isCurrentUserUp;

    private int  autoUp;

    private List<RtcInviteEntity> inviteList;

    private String status;

    private int drawPower;

    public String getUserApplyStatus() {
        return userApplyStatus;
    }

    public void setUserApplyStatus(String userApplyStatus) {
        this.userApplyStatus = userApplyStatus;
    }

    public RtcUserEntity getZhuboEntity() {
        return zhuboEntity;
    }

    public void setZhuboEntity(RtcUserEntity zhuboEntity) {
        this.zhuboEntity = zhuboEntity;
    }

    public boolean isCurrentUserUp() {
        return isCurrentUserUp;
    }

    public void setCurrentUserUp(boolean currentUserUp) {
        isCurrentUserUp = currentUserUp;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setAutoUp(int autoUp){
        this.autoUp = autoUp;
    }

    public int getAutoUp(){
        return  autoUp;
    }

    public Map<Integer, RtcUserEntity> getUpUserEntityHashMap() {
        return upUserEntityHashMap;
    }

    public RtcUserEntity getUpUserEntity(int xid){

        // Returns null rather than failing when no map has been set.
        if(null == upUserEntityHashMap){
            return  null;
        }

        return upUserEntityHashMap.get(xid);
    }

    /**
     * Stores the caller's map itself, not a copy, so later changes on either side are shared.
     */
    public void setUpUserEntityHashMap(Map<Integer, RtcUserEntity> upUserEntityHashMap) {
        this.upUserEntityHashMap = upUserEntityHashMap;
    }

    public void setDrawPower(int drawPower) {
        this.drawPower = drawPower;
    }

    public int getDrawPower() {
        return drawPower;
    }

    public void setInviteList(List<RtcInviteEntity> inviteList) {
        this.inviteList = inviteList;
    }

    public List<RtcInviteEntity> getInviteList() {
        return inviteList;
    }

    /**
     * Resets the status fields and empties the map in place, so any other holder of the same map
     * sees it emptied too; videoProfile, zhuboEntity, autoUp and inviteList are kept.
     */
    public void clear() {
        isCurrentUserUp = false;
        status = "";
        userApplyStatus = "";
        drawPower = 0;
        if (upUserEntityHashMap != null) {
            upUserEntityHashMap.clear();
        }
    }
}
