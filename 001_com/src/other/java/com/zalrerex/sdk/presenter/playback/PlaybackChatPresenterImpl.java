/*
 * Fetches playback chat messages in time-based chunks and feeds them to PlaybackDataManage.
 * setData stores the chunk descriptors, and each call to updateChatDataByTime starts at most one
 * HTTP fetch for a chunk not yet requested. The response callback parses the list, fills missing
 * avatars and filters message text before appending in blocks of 100. playedChatDataList marks
 * chunks already requested and is pruned on empty or failed responses so they can be tried again.
 */
package com.zalrerex.sdk.presenter.playback;

import android.text.TextUtils;

import com.zalrerex.media.player.stats.CommonUtils;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.data.PlaybackDataManage;
import com.zalrerex.sdk.http.ApiClient;
import com.zalrerex.sdk.http.HttpCallback;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.model.bean.PlaybackCommandBean;
import com.zalrerex.sdk.module.ChatEntity;
import com.zalrerex.utils.TextFilter;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 点播聊天获取实现类
 */

public class PlaybackChatPresenterImpl {
    private ArrayList<PlaybackCommandBean.ChatData> chatDataList;
    /**
     * Chunks already requested. An entry is added when its fetch starts, not when it succeeds.
     */
    private ArrayList<PlaybackCommandBean.ChatData> playedChatDataList;
    /**
     * Parse buffer shared by all responses and cleared at the start of each parsed list.
     */
    private ArrayList<ChatEntity> chatEntities = new ArrayList<>();

    public PlaybackChatPresenterImpl() {
    }

    /**
     * Must run before updateChatDataByTime, which dereferences playedChatDataList once
     * chatDataList is non-empty. Calling it again forgets which chunks were requested.
     */
    public void setData(ArrayList<PlaybackCommandBean.ChatData> chatDataList) {
        this.chatDataList = chatDataList;
        if (playedChatDataList == null) {
            playedChatDataList = new ArrayList<>();
        } else {
            playedChatDataList.clear();
        }
    }

    /**
     * The first call, with nothing requested yet, takes the first chunk with a loc whatever its
     * time. Later calls take only a chunk whose start..end range covers second. With chunks
     * A(0-60) and B(60-120), a first call at 5 fetches A, and a call at 70 skips A because 60 < 70
     * and fetches B. start and end are strings parsed as doubles, so a non-numeric value throws.
     */
    public void updateChatDataByTime(int second) {
        if (chatDataList == null || chatDataList.size() == 0) return;
        for (PlaybackCommandBean.ChatData chatData : chatDataList) {
            if (TextUtils.isEmpty(chatData.loc)) {
                continue;
            }
            if (playedChatDataList.size() != 0
                    && !(Double.parseDouble(chatData.start) <= second && Double.parseDouble(chatData.end) >= second)) {
                continue;
            }
            if (!playedChatDataList.contains(chatData)) {
                getPlaybackChatList(chatData);
                playedChatDataList.add(chatData);
                // Stops after one new fetch, so several due chunks are requested over several
                // calls.
                break;
            }
        }
    }

    public void getPlaybackChatList(final PlaybackCommandBean.ChatData chatData){
        if(null == chatData || TextUtils.isEmpty(chatData.loc)) return;

        final StringBuilder url = new StringBuilder(chatData.loc);
        // The stored query from the command URL is appended only when loc carries no query of its
        // own.
        if(chatData.loc.indexOf("?") == -1 && !TextUtils.isEmpty(MtConfig.playbackVParame))
            url.append("?").append(MtConfig.playbackVParame);

        ZalreRexLogger.i(String.format("获取聊天信息:%s", url.toString()));
        ApiClient.get(url.toString(), new HttpCallback<ResponseBody>() {
            @Override
            public void onNext(ResponseBody obj) {
                try {
                    String body = null;
                    body = obj.string();
                    if(!TextUtils.isEmpty(body)){
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            JSONArray jsonArray = jsonObject.optJSONArray("list");
                            if(null != jsonArray){
                                chatEntities.clear();
                                for (int i = 0; i < jsonArray.length() ; i++) {
                                    JSONObject chatJson = (JSONObject)jsonArray.get(i);
                                    // Entries that fail to parse come back null and are skipped.
                                    ChatEntity chatEntity = ChatEntity.objectFromData(chatJson.toString());
                                    if(chatEntity != null){
                                        if (chatEntity != null && TextUtils.isEmpty(chatEntity.getAvatar())) {
                                            chatEntity.setAvatar(CommonUtils.getAvatarUrl(chatEntity.getA(), chatEntity.getXid(),
                                                    chatEntity.getRole(), MtConfig.avatarHost, MtConfig.defaultAvatar));
                                        }
                                        if(!TextUtils.isEmpty(chatEntity.getMsg())) {
                                            chatEntity.setMsg(TextFilter.filter(chatEntity.getMsg()));
                                        }

                                        chatEntities.add(chatEntity);
                                    }
                                }
                                if(chatEntities.size() > 0){
                                    ZalreRexLogger.i("添加聊天信息");
                                }
                                List<List<ChatEntity>> subs = CommonUtils.splitList(chatEntities,100);
                                for (int i = 0, size = subs.size(); i< size; i++) {
                                    PlaybackDataManage.getInstance().appendChatList(subs.get(i));
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();

                            ZalreRexLogger.e(ex.getMessage());
                        }
                    }else{
                        // An empty body unmarks the chunk so a later updateChatDataByTime can
                        // request it again.
                        if (playedChatDataList != null) {
                            playedChatDataList.remove(chatData);
                        }
                        ZalreRexLogger.i(String.format("%s聊天信息为空", chatData.loc));
                    }
                } catch (Exception e) {
                    ZalreRexLogger.e(null, e);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                ZalreRexLogger.e(e.getMessage());
                if (playedChatDataList != null) {
                    playedChatDataList.remove(chatData);
                }
            }

        });
    }

    /**
     * chatDataList is the caller's list and is cleared here too. chatEntities is emptied but kept,
     * unlike the other two lists. setData must run again before further updates.
     */
    public void release() {
        if (chatEntities != null) {
            chatEntities.clear();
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
