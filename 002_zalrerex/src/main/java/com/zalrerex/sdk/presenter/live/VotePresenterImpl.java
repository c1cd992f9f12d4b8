/*
 * Handles voting for a live room. Pushed socket events announce a new vote, publish its results or
 * delete it. Methods send the user's vote and fetch vote details over HTTP. Socket messages with
 * an object payload are handed to HandlerUtil.runOnUiThread and dispatched by "cmd". New votes get
 * their raw option strings turned into VoteOption objects before voteStart. Published results get
 * per-option stats copied into BriefVoteEntity objects and, when this client voted, the chosen
 * option before voteStop. The userOptions map connects the two paths, because vote() records a
 * successful choice that dispatchVotePub later attaches. destroy() unsubscribes the three events.
 */
package com.zalrerex.sdk.presenter.live;

import android.content.Context;
import android.text.TextUtils;

import com.zalrerex.sdk.config.HtGlobal;
import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.event.HtVoteExtListener;
import com.zalrerex.sdk.event.HtVoteListener;
import com.zalrerex.sdk.http.ApiObserver;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.module.BriefVoteEntity;
import com.zalrerex.sdk.module.VoteDelEntity;
import com.zalrerex.sdk.module.VoteDetailEntity;
import com.zalrerex.sdk.module.VoteEntity;
import com.zalrerex.sdk.module.VoteOption;
import com.zalrerex.sdk.module.VotePubEntity;
import com.zalrerex.sdk.socket.SocketManager;
import com.zalrerex.utils.HandlerUtil;

import io.socket.emitter.Emitter;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

public class VotePresenterImpl implements Emitter.Listener{
    /**
     * Maps a vote id to the option this client submitted. An entry is written only after the
     * server answers code 0 in vote(). dispatchVotePub reads the entry so published results can
     * show the user's own choice.
     */
    private HashMap<String, String> userOptions = new HashMap<>();

    private SoftReference<Context> contextRef;
    private SocketManager socketManager ;
    private HtVoteListener voteListener;

    public VotePresenterImpl(Context context){
        socketManager = SocketManager.getInstance();
        contextRef = new SoftReference<>(context);
        if(socketManager != null) {
            // One listener instance covers all three vote events; call() separates them by the
            // message's "cmd" field.
            socketManager.on("vote:new", this);
            socketManager.on("vote:pub", this);
            socketManager.on("vote:del", this);
        }
    }

    public void setHtVoteListener(HtVoteListener htVoteListener){
        this.voteListener = htVoteListener;
    }

    @Override
    public void call(Object... args) {
        if (args == null || args.length == 0) return;
        for (int i = 0; i < args.length; i++) {
            final JSONObject message = (JSONObject) args[i];
            final String cmd = message.optString("cmd");
            final JSONObject data = message.optJSONObject("args");

            // Every vote command needs an object under "args", so a message without one is skipped
            // entirely.
            if (data == null) continue;
            HandlerUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (cmd.equals("vote:new")) {
                        dispatchNewVote(data);
                    } else if (cmd.equals("vote:pub")) {
                        //获取服务器推送服务器投票信息
                        dispatchVotePub(data);
                    } else if (cmd.equals("vote:del")) {
                        // The delete entity is built for every vote:del, but only a listener that
                        // also implements HtVoteExtListener is told about it; a plain
                        // HtVoteListener never hears of deletions.
                        VoteDelEntity voteDelEntity = VoteDelEntity.objectFromData(data.toString());

                        if (voteListener != null && voteListener instanceof HtVoteExtListener) {
                            ((HtVoteExtListener)voteListener).voteDel(voteDelEntity);
                        }
                    }
                }
            });
        }
    }

    public void dispatchNewVote(JSONObject args) {
        VoteEntity vote = VoteEntity.objectFromData(args.toString());

        // Parsing yields null when the payload cannot be turned into a VoteEntity, and then
        // nothing is recorded or announced.
        if(vote == null) return;
        List<String> rawOpList = vote.getRawOpList();

        // 构建投票选项
        if(rawOpList != null && rawOpList.size() > 0) {
            // Each raw option string becomes one unselected VoteOption in the same order, so
            // ["A","B"] yields two options with content "A" and "B". An empty or missing raw list
            // leaves opList as parsed.
            List<VoteOption> voteOptionList = new ArrayList<>();
            int size = rawOpList.size();

            for(int i = 0; i < size; i++) {
                VoteOption voteOption = new VoteOption();
                voteOption.setContent(rawOpList.get(i));
                voteOption.setIsSelected(false);
                voteOptionList.add(voteOption);
            }
            vote.setOpList(voteOptionList);
        }

        //投票id集合
        HtGlobal.voteIdAndBroadcastIdSet.add(vote.getVoteId());
        // The vote id was already added to HtGlobal.voteIdAndBroadcastIdSet on the line above, so
        // it is recorded even when no listener is set.
        if(voteListener != null) {
            voteListener.voteStart(vote);
        }
    }

    public void dispatchVotePub(JSONObject args) {
        VotePubEntity votePub = VotePubEntity.objectFromData(args.toString());

        // Restores the choice recorded by vote(). After vote("v1", "B", ...) succeeds, a vote:pub
        // for v1 gets userOption "B"; with no entry, userOption stays as parsed.
        if(!TextUtils.isEmpty(userOptions.get(votePub.getVid()))) {
            votePub.setUserOption(userOptions.get(votePub.getVid()));
        }

        List<VotePubEntity.OptionBean> statsList = votePub.getStatsList();

        if(statsList != null && statsList.size() > 0) {
            // Each stats entry's op, opNum and percent are copied one-to-one, in order, into a
            // BriefVoteEntity list. An empty or missing stats list leaves that list unset.
            List<BriefVoteEntity> briefVoteEntityList = new ArrayList<>();
            int size = statsList.size();

            for(int i = 0; i < size; i++) {
                VotePubEntity.OptionBean optionBean = statsList.get(i);

                BriefVoteEntity briefVoteEntity = new BriefVoteEntity();
                briefVoteEntity.setOp(optionBean.op);
                briefVoteEntity.setOpNum(optionBean.opNum);
                briefVoteEntity.setPercent(optionBean.percent);
                briefVoteEntityList.add(briefVoteEntity);
            }
            votePub.setBriefVoteEntityList(briefVoteEntityList);
        }

        if(voteListener != null) {
            voteListener.voteStop(votePub);
        }
    }

    /**
     * 提交投票
     */
    public void vote(final String vid, final String option, final String type, final Callback callback){
        // The callback may be null; each branch checks it, so the request still goes out without
        // one.
        HttpApi.vote(vid, option, type, new ApiObserver<ResponseBody>() {
            @Override
            public void onError(Throwable e) {
                if(callback == null) return;
                callback.failed(e.getMessage());
            }

            @Override
            public void onNext(ResponseBody response) {
                // Success needs both a body and code 0. Because optInt returns 0 when "code" is
                // missing, a JSON body without "code" also counts as success.
                if(response != null && callback != null){
                    try {
                        String result = response.string();
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code");
                        if(code == 0){
                            // The choice is stored before success is reported, so a vote:pub that
                            // arrives afterwards can show it.
                            userOptions.put(vid, option);
                            callback.success(null);
                        } else {
                            callback.failed("投票失败");
                        }
                    } catch (Exception e) {
                        // A body that is not JSON, or a failed body read, ends here and is
                        // reported through failed with the exception message.
                        e.printStackTrace();
                        callback.failed(e.getMessage());
                    }
                } else if (callback != null) {
                    // Covers a null body; without a callback the response is simply ignored.
                    callback.failed("投票失败");
                }
            }
        });
    }

    /**
     * 获取投票详情
     */
    public void getVoteDetail(final String voteId, final String broadcastId, final Callback<VoteDetailEntity> callback) {
        // Works like vote(): code 0 is required, but here the whole response text is parsed again
        // into a VoteDetailEntity.
        HttpApi.getVoteDetail(voteId, broadcastId, new ApiObserver<ResponseBody>() {
            @Override
            public void onError(Throwable e) {
                if(callback == null) return;
                callback.failed(e.getMessage());
            }

            @Override
            public void onNext(ResponseBody response) {
                if (response != null && callback != null) {
                    try {
                        String result = response.string();
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code");
                        if (code == 0) {
                            VoteDetailEntity voteDetailEntity = VoteDetailEntity.objectFromData(result);
                            callback.success(voteDetailEntity);
                        } else {
                            // The server code is added to the message, so a reply with code 1001
                            // fails with that number at the end.
                            callback.failed("获取投票失败,code:" + code);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.failed(e.getMessage());
                    }
                } else if (callback != null) {
                    callback.failed("获取投票失败");
                }
            }
        });
    }

    /**
     * 释放投票资源
     */
    public void destroy(){
        // Only the socket subscriptions and references are dropped; userOptions keeps its entries.
        if(socketManager != null) {
            socketManager.off("vote:new", this);
            socketManager.off("vote:pub", this);
            socketManager.off("vote:del", this);
        }
        voteListener = null;
        socketManager = null;
        if(contextRef != null) {
            contextRef.clear();
        }

        contextRef = null;
    }
}
