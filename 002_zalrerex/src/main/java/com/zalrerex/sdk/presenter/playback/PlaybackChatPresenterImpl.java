/*
 * Fetches chat message segments for playback as the playhead moves and pushes the parsed messages
 * into PlaybackDataManage. setData stores the segment list from the command data and resets the
 * record of segments already requested. updateChatDataByTime picks at most one not-yet-requested
 * segment per call and hands it to getPlaybackChatList. That method issues an HTTP GET, turns the
 * response's "list" array into ChatEntity objects, fills in avatars, rewrites image URLs in
 * message text and appends the result in batches. An empty or failed response takes the segment
 * off the requested list so a later time update asks for it again.
 */
package com.zalrerex.sdk.presenter.playback;

import android.text.TextUtils;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.data.PlaybackDataManage;
import com.zalrerex.sdk.http.ApiObserver;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.model.bean.PlaybackCommandBean;
import com.zalrerex.sdk.module.ChatEntity;
import com.zalrerex.utils.AvatarUtil;
import com.zalrerex.utils.ContentConversionUtil;
import com.zalrerex.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息接口实现类
 */
public class PlaybackChatPresenterImpl {
    /**
     * Segment descriptors from the command data; loc is the URL to fetch, and start and end are
     * numeric strings compared with the playback time.
     */
    private ArrayList<PlaybackCommandBean.ChatData> chatDataList;
    /**
     * Segments already requested, so a segment whose time range covers many updates is fetched
     * once; the empty-response and error paths remove entries to allow a retry.
     */
    private ArrayList<PlaybackCommandBean.ChatData> playedChatDataList;
    /**
     * Scratch list shared by every response; it is cleared at the start of each parse, so it only
     * ever holds the entities of the latest parsed response.
     */
    private ArrayList<ChatEntity> entityList = new ArrayList<>();

    /**
     * 设置消息数据
     */
    public void setData(ArrayList<PlaybackCommandBean.ChatData> chatDataList) {
        this.chatDataList = chatDataList;
        // Clearing on a repeat call makes every segment of the new data eligible for fetching
        // again.
        if (playedChatDataList == null) {
            playedChatDataList = new ArrayList<>();
        } else {
            playedChatDataList.clear();
        }
    }

    /**
     * Scans segments in order and requests the first one with a loc whose inclusive range contains
     * currentTime and that is not yet requested. While nothing has been requested, the time test
     * is skipped, so the first segment with a loc is fetched whatever the time. Example: segments
     * [0,300] and [300,600], currentTime 450: the first call requests segment one; the next call
     * fails the range test on segment one (300 < 450) and requests segment two.
     */
    public void updateChatDataByTime(int currentTime) {
        // Returns early before setData has run, after release, or when there are no segments.
        if (this.chatDataList == null || this.chatDataList.size() == 0) {
            return;
        }
        for (PlaybackCommandBean.ChatData data : this.chatDataList) {
            //loc字段为空  说明没有消息信息
            if (TextUtils.isEmpty(data.loc)) {
                continue;
            }

            if (playedChatDataList.size() == 0 || (Double.parseDouble(data.start) <= currentTime && Double.parseDouble(data.end) >= currentTime)) {
                if (playedChatDataList.contains(data)) {
                    continue;
                }
                getPlaybackChatList(data);
                playedChatDataList.add(data);
                // Stopping here limits each time update to a single request.
                break;
            }
        }
    }

    /**
     * loc is used as the full URL; when it has no "?" and MtConfig.playbackVParame is set, the
     * parameter is added as a query string, e.g. loc ".../1.json" with "v=3" becomes
     * ".../1.json?v=3". A loc that already has a query is used unchanged.
     */
    public void getPlaybackChatList(final PlaybackCommandBean.ChatData chatData) {
        if (chatData == null || TextUtils.isEmpty(chatData.loc)) {
            return;
        }
        StringBuilder sb = new StringBuilder(chatData.loc);
        if (chatData.loc.indexOf("?") == -1 && !TextUtils.isEmpty(MtConfig.playbackVParame)) {
            sb.append("?").append(MtConfig.playbackVParame);
        }
        HttpApi.get(sb.toString(), new ApiObserver<ResponseBody>() {
            @Override
            public void onNext(ResponseBody value) {
                try {
                    String result = value.string();
                    if (TextUtils.isEmpty(result)) {
                        if (playedChatDataList != null) {
                            // Removing the segment lets a later updateChatDataByTime call request
                            // it again.
                            playedChatDataList.remove(chatData);
                        }
                        return;
                    }
                    parseData(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Expects a JSON object with a "list" array; without that array nothing is cleared or
            // appended.
            private void parseData(String data) {
                if (TextUtils.isEmpty(data)) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    JSONArray dataArray = jsonObject.optJSONArray("list");
                    if (dataArray != null) {
                        entityList.clear();
                        for (int i = 0; i < dataArray.length(); i++) {
                            // Any exception in the loop, such as an element that is not an object,
                            // abandons the whole response, and none of its entities are appended.
                            JSONObject obj = (JSONObject) dataArray.get(i);
                            ChatEntity chatEntity = ChatEntity.objectFromData(obj.toString());
                            // Entries that ChatEntity cannot build are skipped, not counted.
                            if (chatEntity == null) {
                                continue;
                            }

                            if (chatEntity != null && TextUtils.isEmpty(chatEntity.getAvatar())) {
                                // The fallback avatar relies on MtConfig.avatarHost and
                                // defaultAvatar, which PlaybackManager sets when room info loads.
                                chatEntity.setAvatar(AvatarUtil.getAvatarPath(chatEntity.getA(), chatEntity.getXid(), chatEntity.getRole(), MtConfig.avatarHost, MtConfig.defaultAvatar));
                            }
                            if (!TextUtils.isEmpty(chatEntity.getMsg())) {
                                chatEntity.setMsg(ContentConversionUtil.replaceImgUrlInContent(chatEntity.getMsg()));
                            }

                            entityList.add(chatEntity);
                        }
                        //按100个切割，分批推送
                        List<List<ChatEntity>> dataLists = ListUtils.splitList(entityList, 100);
                        // Batches are appended in list order, so messages keep their order.
                        for (List<ChatEntity> dataList : dataLists) {
                            PlaybackDataManage.getInstance().appendChatList(dataList);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                if (playedChatDataList != null) {
                    // Removing the segment lets a later updateChatDataByTime call retry it.
                    playedChatDataList.remove(chatData);
                }
            }
        });
    }

    /**
     * chatDataList.clear() empties the list object passed to setData, which is the command bean's
     * own msg list. Afterwards updateChatDataByTime returns early until setData is called again.
     */
    public void release() {
        if (entityList != null) {
            entityList.clear();
        }
        if (chatDataList != null) {
            chatDataList.clear();
            chatDataList = null;
        }
        if (playedChatDataList != null) {
            playedChatDataList.clear();
            playedChatDataList = null;
        }
    }
}
