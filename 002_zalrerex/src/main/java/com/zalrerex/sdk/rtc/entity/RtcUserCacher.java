/*
 * Caches RTC users: the zhubo entity on its own, other up users in a map keyed by xid, and a
 * second map of xids that received an RTC command. A user counts as up only when found in the up
 * map (or as the zhubo) and also in the command map. getUpUserEntity, updateVideo and updateAudio
 * check the zhubo first, while updateScore and updateDrawPower use the map only. It also keeps the
 * single xid holding draw power, so granting power to one user revokes it from the previous
 * holder.
 */
package com.zalrerex.sdk.rtc.entity;

import com.zalrerex.sdk.rtc.consts.DrawPowerStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 互动数据缓存结构
 */

public class RtcUserCacher {

    //主播实体
    private RtcUserEntity zhuboEntity;

    /**
     * ConcurrentHashMap rejects null keys and values, so a null entity passed through addUpUserMap
     * throws NullPointerException.
     */
    private final Map<Integer, RtcUserEntity> upUserEntityMap = new ConcurrentHashMap<>();

    //记录收到互动指令的用户id
    private final Map<Integer, Integer> rtcIdMap = new ConcurrentHashMap<>();

    /**
     * -1 means no user currently holds draw power.
     */
    private int drawPowerForLastUserXid = -1;

    public void addUpUser(RtcUserEntity rtcUserEntity) {
        if (rtcUserEntity == null) {
            return;
        }
        upUserEntityMap.put(rtcUserEntity.getXid(), rtcUserEntity);
    }

    public void addUpUserMap(Map<Integer, RtcUserEntity> entityMap) {
        upUserEntityMap.putAll(entityMap);
    }

    public void addZhuboEntity(RtcUserEntity rtcUserEntity) {
        this.zhuboEntity = rtcUserEntity;
    }

    public RtcUserEntity getUpUserEntity(int xid) {
        if (isZhubo(xid)) {
            return zhuboEntity;
        }

        return upUserEntityMap != null ? upUserEntityMap.get(xid) : null;
    }

    public boolean isUserUp(int xid) {
        // Example: an xid in the up map but with no recorded command is not up until addRtcCmd is
        // called for it.
        return (upUserEntityMap.containsKey(xid) || isZhubo(xid)) && rtcIdMap.containsKey(xid);
    }

    private boolean isZhubo(int xid) {
        return zhuboEntity != null && zhuboEntity.getXid() == xid;
    }

    public void clearRtcUpUser() {
        upUserEntityMap.clear();
    }

    /**
     * The zhubo entity and the draw power holder survive this call.
     */
    public void clearAll() {
        clearRtcUpUser();
        rtcIdMap.clear();
    }

    /**
     * Leaves the zhubo entity untouched; only the two maps lose the xid.
     */
    public RtcUserEntity remove(int xid) {
        removeRtcId(xid);
        return upUserEntityMap.remove(xid);
    }

    private void removeRtcId(int xid) {
        if (rtcIdMap != null) {
            rtcIdMap.remove(xid);
        }
    }

    public void addRtcCmd(int xid) {
        rtcIdMap.put(xid, xid);
    }

    public RtcUserEntity updateVideo(int xid, int status) {

        if (isZhubo(xid)) {
            zhuboEntity.setVideo(status);
            return zhuboEntity;
        }

        RtcUserEntity e = upUserEntityMap.get(xid);
        if (e != null) {
            e.setVideo(status);
        }

        return e;
    }

    public RtcUserEntity updateAudio(int xid, int status) {

        if (isZhubo(xid)) {
            zhuboEntity.setAudio(status);
            return zhuboEntity;
        }

        RtcUserEntity e = upUserEntityMap.get(xid);
        if (e != null) {
            e.setAudio(status);
        }

        return e;
    }

    public RtcUserEntity updateScore(int xid, int score) {
        RtcUserEntity e = upUserEntityMap.get(xid);
        if (e != null) {
            e.setScore(score);
        }
        return e;

    }

    public RtcUserEntity updateDrawPower(int xid, int status) {
        modifyLastUserDrawPower(xid, status);

        RtcUserEntity e = upUserEntityMap.get(xid);
        if (e != null) {
            e.setDrawPower(status);
        }

        return e;
    }

    /**
     * Example: with holder -1, OPEN for 5 sets the holder to 5. OPEN for 7 then closes 5's entity
     * and sets 7. CLOSE for 7 resets the holder to -1. CLOSE for 5, or a second OPEN for 7,
     * changes nothing here.
     */
    private void modifyLastUserDrawPower(int xid, int status) {

        if (drawPowerForLastUserXid == xid && status == DrawPowerStatus.CLOSE) {
            drawPowerForLastUserXid = -1;
            return;
        }

        // 将原来的开启画笔权限的用户的画笔权限关闭
        if (upUserEntityMap != null && drawPowerForLastUserXid != xid && status == DrawPowerStatus.OPEN) {
            RtcUserEntity rtcUserEntity = upUserEntityMap.get(drawPowerForLastUserXid);
            if (rtcUserEntity != null) {
                rtcUserEntity.setDrawPower(DrawPowerStatus.CLOSE);
            }
            drawPowerForLastUserXid = xid;
        }
    }

    public boolean contains(int xid) {
        return (zhuboEntity != null && zhuboEntity.getXid() == xid) || (upUserEntityMap != null && upUserEntityMap.containsKey(xid));
    }

    public List<RtcUserEntity> getRtcUserEntityList() {
        List<RtcUserEntity> rtcUserEntityList = new ArrayList<>();
        if (zhuboEntity != null) {
            rtcUserEntityList.add(zhuboEntity);
        }

        if (upUserEntityMap != null && !upUserEntityMap.isEmpty()) {
            // The zhubo always comes first, and the others follow in the map's unspecified order;
            // a new list is built on each call.
            rtcUserEntityList.addAll(upUserEntityMap.values());
        }

        return rtcUserEntityList;
    }
}
