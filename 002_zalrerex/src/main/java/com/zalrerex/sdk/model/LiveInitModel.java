/*
 * Requests the live-room initialization data with a token, builds a LiveInitInfo holding a
 * RoomInfo from the JSON reply, and passes it to an OnLiveInitCallback. init reads each top-level
 * section in a fixed order, using defaults where keys are absent. It then calls parseUserCamera,
 * which reads the RoomInfo already attached in order to fill in mic and camera state. Any failure,
 * whether transport, a non-zero code, or a parse exception, is reported through onInitFail. The
 * code is the server's own where one was given, and 10006 otherwise.
 */
package com.zalrerex.sdk.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrerex.sdk.http.ApiObserver;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.module.BroadcastEntity;
import com.zalrerex.sdk.module.ChatEntity;
import com.zalrerex.sdk.module.ExtBean;
import com.zalrerex.sdk.module.InitDataBean;
import com.zalrerex.sdk.module.InterActionEntity;
import com.zalrerex.sdk.module.LiveInitInfo;
import com.zalrerex.sdk.module.ModuleConfig;
import com.zalrerex.sdk.module.ModuleConfigHelper;
import com.zalrerex.sdk.module.NoticeEntity;
import com.zalrerex.sdk.module.RollEntity;
import com.zalrerex.sdk.module.RoomInfo;
import com.zalrerex.sdk.module.User;
import com.zalrerex.sdk.module.VodLiveBean;
import com.zalrerex.sdk.module.ZhuBo;
import com.zalrerex.sdk.rtc.entity.RtcApplyEntity;
import com.zalrerex.sdk.rtc.entity.RtcInviteEntity;
import com.zalrerex.sdk.rtc.entity.RtcUserEntity;
import com.zalrerex.sdk.rtc.entity.UserCameraInfo;
import com.zalrerex.sdk.rtc.entity.VideoProfile;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveInitModel {

    /**
     * 初始化直播
     */
    public void init(String token, final OnLiveInitCallback callback) {
        // Results arrive through the observer, so init returns before either callback fires.
        HttpApi.initLive(token, new ApiObserver<ResponseBody>() {

            @Override
            public void onNext(ResponseBody responseBody) {
                try {
                    // The body is read before the null-callback check, so it is consumed even when
                    // no one is listening.
                    String infoStr = responseBody.string();
                    if (callback == null) {
                        return;
                    }

                    // An empty body fails with 10006 before any JSON parsing.
                    if (TextUtils.isEmpty(infoStr)) {
                        callback.onInitFail(10006, "请求失败");
                        return;
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(infoStr);
                        // A reply without a code defaults to -1, so it counts as a failure, not a
                        // success.
                        int code = jsonObject.optInt("code", -1);
                        if (code != 0) {
                            // For code 1262 the message is the whole reply JSON instead of msg.
                            // Other codes pass msg, or a default text when msg is absent.
                            if (code == 1262) {
                                callback.onInitFail(code, jsonObject.toString());
                            } else {
                                String msg = jsonObject.optString("msg", "请求失败");
                                callback.onInitFail(code, msg);
                            }
                            return;
                        }

                        // One Gson instance serves all the typed conversions below. The TypeToken
                        // keeps the element type, which a plain List class would lose to erasure.
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<String>>() {
                        }.getType();

                        LiveInitInfo liveInitInfo = new LiveInitInfo();
                        RoomInfo roomInfo = new RoomInfo();

                        JSONArray jsonArray = jsonObject.optJSONArray("websocket");
                        if (jsonArray != null) {
                            List<String> urls = gson.fromJson(jsonArray.toString(), listType);
                            liveInitInfo.setWebsocket(urls);
                        }

                        JSONObject liveObject = jsonObject.optJSONObject("live");
                        if (liveObject != null) {
                            long duration = liveObject.optLong("duration");
                            liveInitInfo.setDuration(duration);
                        }

                        JSONObject extObj = jsonObject.optJSONObject("ext");
                        if (extObj != null) {
                            liveInitInfo.setExt(gson.fromJson(extObj.toString(), ExtBean.class));
                        }

                        JSONArray arrayHostGroup = jsonObject.optJSONArray("hostGroup");
                        if (arrayHostGroup != null) {
                            Type groupListType = new TypeToken<List<List<String>>>() {
                            }.getType();
                            // hostGroup is a list of lists, so [["a","b"],["c"]] becomes two
                            // groups of hosts.
                            List<List<String>> hostGroup = gson.fromJson(arrayHostGroup.toString(), groupListType);
                            liveInitInfo.setHostGroup(hostGroup);
                        }

                        //InitEvents
                        JSONArray initEvents = jsonObject.optJSONArray("initEvent");
                        if (initEvents != null) {
                            List<BroadcastEntity> broadcastList = new ArrayList<>();
                            List<InterActionEntity> interActionList = new ArrayList<>();
                            // Entries are split by cmd. "interaction" goes to the interaction
                            // list, and any other cmd, including an empty one, goes to the
                            // broadcast list. Entries without args are skipped. Both lists are set
                            // whenever initEvent exists, even if they are empty.
                            for (int i = 0; i < initEvents.length(); i++) {
                                String cmd = initEvents.optJSONObject(i).optString("cmd", "");
                                JSONObject initEventsArgs = initEvents.optJSONObject(i).optJSONObject("args");
                                if (initEventsArgs != null) {
                                    if (TextUtils.equals("interaction", cmd)) {
                                        interActionList.add(InterActionEntity.objectFromData(initEventsArgs.toString()));
                                    } else {
                                        broadcastList.add(BroadcastEntity.objectFromData(initEventsArgs.toString()));
                                    }
                                }
                            }
                            liveInitInfo.setBroadcastList(broadcastList);
                            liveInitInfo.setInterActionList(interActionList);
                        }

                        liveInitInfo.setAppHost(jsonObject.optString("appHost"));
                        liveInitInfo.setCmdDelay(jsonObject.optInt("cmdDelay"));
                        liveInitInfo.setCmdTimeDelayMax(jsonObject.optInt("cmdTimeDelayMax"));
                        // The heartbeat interval defaults to 180 when absent, while cmdDelay and
                        // cmdTimeDelayMax default to 0.
                        liveInitInfo.setHeartbeatInterval(jsonObject.optInt("heartbeatInterval", 180));

                        JSONObject initDataObject = jsonObject.optJSONObject("InitData");
                        if (initDataObject != null) {
                            InitDataBean initDataBean = gson.fromJson(initDataObject.toString(), InitDataBean.class);
                            if (initDataBean != null) {
                                liveInitInfo.setInitData(initDataBean);
                                roomInfo.setAction(initDataBean.getAction());
                                // An empty InitData title becomes a placeholder. Course info read
                                // later can still override both the action and the title.
                                roomInfo.setLiveTitle(TextUtils.isEmpty(initDataBean.getTitle()) ? "直播未开始" : initDataBean.getTitle());
                                roomInfo.setStartTime(initDataBean.startTime);
                            }
                        }

                        // nowTime comes from the top level and is set even when InitData is
                        // absent.
                        roomInfo.setNowTime(jsonObject.optLong("nowTime"));

                        JSONObject flowerObject = jsonObject.optJSONObject("flower");
                        // Flower settings apply only when the flower block has code 0 and a data
                        // object. The amount defaults to 0.
                        if (flowerObject != null && flowerObject.optInt("code") == 0) {
                            JSONObject flowerDataObject = flowerObject.optJSONObject("data");
                            if (flowerDataObject != null) {
                                liveInitInfo.setFlowerTimeInterval(flowerDataObject.optInt("time_interval"), 0);
                                liveInitInfo.setFlowerAmount(flowerDataObject.optInt("amount", 0));
                            }
                        }

                        // Declared outside the block because parseUserCamera needs it to find the
                        // current user's apply and mic state. It stays null when there is no user
                        // object.
                        User user = null;
                        JSONObject userObject = jsonObject.optJSONObject("user");
                        if (userObject != null) {
                            user = gson.fromJson(userObject.toString(), User.class);
                            if (user != null) {
                                roomInfo.setUser(user);
                                // roomid is read from the raw JSON, not from the parsed User.
                                roomInfo.setRoomid(userObject.optString("roomid"));
                            }
                        }
                        JSONObject zhuBoObject = jsonObject.optJSONObject("zhubo");
                        if (zhuBoObject != null) {
                            ZhuBo zhuBo = gson.fromJson(zhuBoObject.toString(), ZhuBo.class);
                            roomInfo.setZhuBo(zhuBo);
                        }
                        JSONObject announceObject = jsonObject.optJSONObject("announce");
                        // roll and notice are both optional parts of announce, and either can be
                        // set without the other.
                        JSONObject roll = null;
                        if (announceObject != null) {
                            roll = announceObject.optJSONObject("roll");
                        }

                        if (roll != null) {
                            RollEntity rollEntity = gson.fromJson(roll.toString(), RollEntity.class);
                            roomInfo.setRollEntity(rollEntity);
                        }

                        JSONObject notice = announceObject != null ? announceObject.optJSONObject("notice") : null;
                        if (notice != null) {
                            NoticeEntity noticeEntity = gson.fromJson(notice.toString(), NoticeEntity.class);
                            roomInfo.setNoticeEntity(noticeEntity);
                        }

                        //课程参数
                        JSONObject objectCourse = jsonObject.optJSONObject("course");
                        // Course data is read after InitData, so a non-empty course action or
                        // course_name replaces the values InitData set.
                        if (objectCourse != null) {
                            JSONObject vodLive = objectCourse.optJSONObject("vodLive");
                            if (vodLive != null) {
                                liveInitInfo.setVodLiveBean(VodLiveBean.objectFromData(vodLive.toString()));
                            }
                            JSONObject infoObject = objectCourse.optJSONObject("info");
                            if (infoObject != null) {
                                String action = infoObject.optString("action");
                                if (!TextUtils.isEmpty(action)) {
                                    roomInfo.setAction(action);
                                }

                                String courseName = infoObject.optString("course_name");
                                if (!TextUtils.isEmpty(courseName)) {
                                    roomInfo.setLiveTitle(courseName);
                                }
                            }
                        }
                        //聊天消息参数
                        JSONObject room = jsonObject.optJSONObject("room");
                        if (room != null) {
                            JSONObject chatJsonObject = room.optJSONObject("chat");
                            if (chatJsonObject != null) {
                                // disableall defaults to 0, modetype to "3", and pptDisplay to 1
                                // when absent.
                                roomInfo.setDisableall(chatJsonObject.optInt("disableall", 0));
                            }
                            roomInfo.setModeType(room.optString("modetype", "3"));

                            JSONArray chatList = room.optJSONArray("chatList");
                            if (chatList != null) {
                                List<ChatEntity> chatEntities = new ArrayList<>(); // 后台返回的消息列表
                                // Entries that are not objects, and those ChatEntity cannot build,
                                // are skipped. Each remaining entry is marked enabled with 1.
                                for (int i = 0, length = chatList.length(); i < length; i++) {
                                    JSONObject chatObject = chatList.optJSONObject(i);

                                    if (chatObject == null) {
                                        continue;
                                    }
                                    ChatEntity entity = ChatEntity.objectFromData(chatObject);

                                    if (entity == null) {
                                        continue;
                                    }
                                    entity.setEnable(1);
                                    chatEntities.add(entity);
                                }

                                // The chat list is set only when at least one entry survived, so
                                // an empty array leaves LiveInitInfo's own default in place.
                                if (chatEntities.size() > 0) {
                                    liveInitInfo.setChatList(chatEntities);
                                }
                            }

                            JSONObject robotList = room.optJSONObject("robotList");
                            if (robotList != null) {
                                roomInfo.setRobotTotal(robotList.optInt("total", 0));
                            }

                            roomInfo.setPptDisPlay(room.optInt("pptDisplay", 1));
                        }
                        // set RoomInfo
                        liveInitInfo.setRoomInfo(roomInfo);

                        // 解析用户上下麦相关信息
                        parseUserCamera(jsonObject, liveInitInfo, user);

                        // 解析模块相关信息
                        JSONObject modules = jsonObject.optJSONObject("modules");
                        // ModuleConfig is null when modules is absent, but ModuleConfigHelper is
                        // always built; in that case it receives null.
                        liveInitInfo.setModuleConfig(modules == null ? null : ModuleConfig.objectFromData(modules.toString()));
                        liveInitInfo.setModuleConfigHelper(new ModuleConfigHelper(modules));

                        // onInitSuccess runs inside the inner try, so an exception it throws is
                        // caught below and reported through onInitFail as well.
                        callback.onInitSuccess(liveInitInfo);
                    } catch (Exception e) {
                        // Parse errors and exceptions from the success callback use 10006 with the
                        // exception message.
                        callback.onInitFail(10006, e.getMessage());
                    }

                } catch (Exception e) {
                    // Only failures outside the inner try, such as reading the body, land here.
                    // They are logged and reported with a fixed message.
                    e.printStackTrace();
                    ZalreRexLogger.e("直播初始化异常：" + e.getMessage());
                    if (callback != null) {
                        callback.onInitFail(10006, "请求异常!");
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // Transport errors report 10006 with the throwable's message.
                if (callback != null) {
                    callback.onInitFail(10006, e.getMessage());
                }
            }
        });
    }

    /**
     * 解析用户上下麦信息
     */
    private void parseUserCamera(JSONObject jsonObject, LiveInitInfo liveInitInfo, User user) {
        // Returns without setting a UserCameraInfo when usercamera is absent. It reads the
        // anchor's nickname through liveInitInfo.getRoomInfo(), so it must run after setRoomInfo.
        // Any exception here fails the whole init through the caller's catch.
        JSONObject usercamera = jsonObject.optJSONObject("usercamera");
        if (usercamera == null) return;
        UserCameraInfo userCameraInfo = new UserCameraInfo();
        Map<Integer, RtcUserEntity> upUsers = new ConcurrentHashMap<>();
        String status = usercamera.optString("status");//视频申请状态
        int autoUp = usercamera.optInt("autoUp");//是否自动上麦
        // An absent rtcVideoProfile reaches VideoProfile.parseData as an empty string.
        String rtcVideoProfile = usercamera.optString("rtcVideoProfile", "");
        JSONObject upUsersJson = usercamera.optJSONObject("upUsers");
        JSONArray applyList = usercamera.optJSONArray("applyList");
        JSONObject inviteList = usercamera.optJSONObject("inviteList");

        userCameraInfo.setStatus(status);
        userCameraInfo.setAutoUp(autoUp);
        userCameraInfo.setVideoProfile(VideoProfile.parseData(rtcVideoProfile));
        if (applyList != null) {
            Gson gson = new Gson();
            Type listType = new TypeToken<List<RtcApplyEntity>>() {
            }.getType();
            List<RtcApplyEntity> rtcApplyEntities = gson.fromJson(applyList.toString(), listType);
            // Only the first apply entry whose xid matches the current user sets that user's apply
            // status. Without a user, nothing is set.
            for (RtcApplyEntity entity : rtcApplyEntities) {
                if (user != null && user.getXid().equals(entity.getXid())) {
                    userCameraInfo.setUserApplyStatus(entity.getStatus());
                    break;
                }
            }
        }
        if (inviteList != null) {
            // Each key of inviteList is a user xid, and its value is stored as that user's invite
            // status. For example, {"7":"1"} yields one entity with xid "7" and status "1".
            Iterator<String> iterator = inviteList.keys();
            List<RtcInviteEntity> list = new ArrayList<>();
            while (iterator.hasNext()) {
                String key = String.valueOf(iterator.next());
                String value = inviteList.optString(key, "");
                RtcInviteEntity entity = new RtcInviteEntity();
                entity.setXid(key);
                entity.setInviteStatus(value);
                list.add(entity);
            }
            userCameraInfo.setInviteList(list);
        }
        //解析主播信息
        JSONObject zhuboMedia = usercamera.optJSONObject("zhuboMedia");
        JSONObject smallRtmpObject = usercamera.optJSONObject("small_rtmp");
        // The anchor entry is built every time, with xid 1 and role spadmin fixed. uid comes from
        // small_rtmp, and video and audio status come from zhuboMedia; each is empty or 0 when
        // absent.
        RtcUserEntity zhubo = new RtcUserEntity();
        zhubo.setXid(1);
        zhubo.setNickname(liveInitInfo.getRoomInfo().getZhuBo().getNickname());
        zhubo.setRole("spadmin");
        if (smallRtmpObject != null) {
            String uid = smallRtmpObject.optString("uid", "");
            zhubo.setUid(uid);
        }

        if (zhuboMedia != null) {
            JSONObject video = zhuboMedia.optJSONObject("video");
            JSONObject audio = zhuboMedia.optJSONObject("audio");
            if (video != null) {
                zhubo.setVideo(video.optInt("status", 0));
            }

            if (audio != null) {
                zhubo.setAudio(audio.optInt("status", 0));
            }
        }
        userCameraInfo.setZhuboEntity(zhubo);

        // Each up-user is stored under the xid parsed from its own value, not under the JSON key.
        // The key is used only to check whether the current user is on mic; when it matches, the
        // user's draw power is taken from that entry too.
        if (upUsersJson != null) {
            Iterator<String> iterator = upUsersJson.keys();
            while (iterator.hasNext()) {
                String key = String.valueOf(iterator.next());
                JSONObject value = upUsersJson.optJSONObject(key);
                if (value != null) {
                    RtcUserEntity entity = RtcUserEntity.parseData(value.toString());
                    if (entity != null) {
                        if (user != null && user.getXid().equals(key)) {
                            userCameraInfo.setCurrentUserUp(true);
                            userCameraInfo.setDrawPower(entity.getDrawPower());
                        }
                        upUsers.put(entity.getXid(), entity);
                    }
                }
            }
        }
        // The map is set even when empty, so callers get one whenever usercamera exists.
        userCameraInfo.setUpUserEntityHashMap(upUsers);

        liveInitInfo.setUserCameraInfo(userCameraInfo);
    }

    /**
     * 初始化回调接口
     */
    public interface OnLiveInitCallback {

        /**
         * 初始化成功
         *
         * @param liveInitInfo
         */
        void onInitSuccess(LiveInitInfo liveInitInfo) throws IllegalAccessException, InstantiationException, JSONException;

        /**
         * 初始化失败
         *
         * @param code
         * @param msg
         */
        void onInitFail(int code, String msg);
    }
}
