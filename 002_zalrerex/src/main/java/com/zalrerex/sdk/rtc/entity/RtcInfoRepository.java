/*
 * Process-wide holder of the current user's RtcInfo, created lazily through getInstance and
 * getRtcInfo and discarded entirely by release.
 */
package com.zalrerex.sdk.rtc.entity;

import com.zalrerex.sdk.rtc.consts.ApplyStatus;
import com.zalrerex.sdk.rtc.consts.RtcConfig;

/**
 * 互动上麦-仓库
 */
public class RtcInfoRepository {

    private RtcInfo mRtcInfo;
    private static RtcInfoRepository rtcInfoRepository;
    private int autoUp;


    public static RtcInfoRepository getInstance(){

        if(null ==rtcInfoRepository){
            synchronized (RtcInfoRepository.class){
                if(null == rtcInfoRepository){
                    rtcInfoRepository = new RtcInfoRepository();
                }
            }
        }
        return rtcInfoRepository;
    }


    /**
     *  获取互动上麦信息
     */
    public RtcInfo getRtcInfo(){
        if(null == mRtcInfo){
            mRtcInfo = new RtcInfo();
        }
        return mRtcInfo;
    }


    public void setUserApplyStatus(int apply){

        // Example: with autoUp 1, setting APPLYING is dropped and the old status stays, while
        // NO_APPLY and ALLOW are still stored.
        if(getRtcInfo().autoUp == RtcConfig.AUTO_UP && apply == ApplyStatus.APPLYING){//自动上麦下，不设置为申请中
            return;
        }
        getRtcInfo().userApplyStatus = apply;
    }

    /**
     *  当前用户的上麦状态
     */
    public int getUserApplyStatus(){
        // Reads without creating RtcInfo, so querying before any setter leaves the repository
        // empty.
        if(null ==mRtcInfo){
            return ApplyStatus.NO_APPLY;
        }

        return mRtcInfo.userApplyStatus;
    }

    public void setAutoUp(int autoUp){
        getRtcInfo().autoUp = autoUp;
    }

    public void release() {
        mRtcInfo = null;
        autoUp = 0;
        // Dropping the singleton means the next getInstance builds a fresh repository.
        rtcInfoRepository = null;
    }
}
