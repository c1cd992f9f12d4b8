/*
 * Listens for vote start and vote result socket events, converts them to entities for an
 * HtVoteListener, and submits the user's vote over HTTP. A successful vote is stored in
 * userOptions under its vote id. When the result event for that vote arrives, the stored option is
 * copied into it, so the UI can show what this user chose. Start events also add the vote id to
 * the global HtGlobal set. destroy() unregisters both events and drops the listener and the
 * context.
 */
package com.zalrerex.sdk.presenter.live;

import android.content.Context;
import android.text.TextUtils;

import com.zalrerex.sdk.config.HtGlobal;
import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.event.HtVoteListener;
import com.zalrerex.sdk.http.ApiClient;
import com.zalrerex.sdk.http.HttpCallback;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.module.BriefVoteEntity;
import com.zalrerex.sdk.module.VoteEntity;
import com.zalrerex.sdk.module.VoteOption;
import com.zalrerex.sdk.module.VotePubEntity;
import com.zalrerex.sdk.socket.SocketManager;

import io.socket.emitter.Emitter;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

public class VotePresenterImpl implements Emitter.Listener {
    private SoftReference<Context> contextRef;
    private SocketManager socketManager;
    private HtVoteListener voteListener;

    /**
     * Maps a vote id to the option this user chose. It is filled only on a successful submit and
     * kept for the life of this instance.
     */
    private HashMap<String, String> userOptions = new HashMap<>(); //用户已投票

    public VotePresenterImpl(Context context) {
        this.socketManager = SocketManager.getInstance();
        contextRef = new SoftReference<Context>(context);
        if (socketManager != null) {
            socketManager.on("vote:new", this);
            socketManager.on("vote:pub", this);
        }
    }

    public void setHtVoteListener(HtVoteListener voteListener) {
        this.voteListener = voteListener;
    }

    @Override
    public void call(Object... args) {
        if (args == null || args.length == 0) return;

        // Each arg is cast to JSONObject. Entries without args are skipped, other cmds are
        // ignored, and dispatch goes ahead even with no listener.
        for (int i = 0; i < args.length; i++) {
            JSONObject dataObj = (JSONObject) args[i];
            String cmd = dataObj.optString("cmd");
            JSONObject argsObj = dataObj.optJSONObject("args");
            if (argsObj == null) continue;
            if (cmd.equals("vote:new")) {
                dispatchNewVote(argsObj);
            } else if (cmd.equals("vote:pub")) {
                dispatchVotePub(argsObj);
            }
        }
    }

    public void dispatchNewVote(JSONObject data) {
        ZalreRexLogger.d("data:" + data.toString());
        VoteEntity voteData = VoteEntity.objectFromData(data.toString());
        if (voteData == null) return;

        // Raw option strings become VoteOption objects in the same order, all unselected. With no
        // raw options, opList is left as parsed.
        List<String> rawOptions = voteData.getRawOpList();
        if (rawOptions != null && rawOptions.size() > 0) { //将原始选项转换为VoteOption
            List<VoteOption> options = new ArrayList<VoteOption>();
            for (int i = 0, size = rawOptions.size(); i < size; i++) {
                VoteOption item = new VoteOption();
                item.setContent(rawOptions.get(i));
                item.setIsSelected(false); //默认未选中
                options.add(item);
            }
            voteData.setOpList(options);
        }
        //接收到消息通知,记录voteId和广播ID是同一个
        HtGlobal.voteIdAndBroadcastIdSet.add(voteData.getVoteId());
        // The id is recorded before the listener check, so it is kept even when no listener is
        // set.
        if (voteListener == null) return;
        ZalreRexLogger.d("HtVoteListener.voteStart()");
        voteListener.voteStart(voteData);
    }

    public void dispatchVotePub(JSONObject data) {
        ZalreRexLogger.d("vote_pub_data:" + data.toString());

        VotePubEntity votePubData = VotePubEntity.objectFromData(data.toString());

        //保持用户选项
        String userOption = userOptions.get(votePubData.getVid());
        // The option is attached only if this user voted successfully through vote(); otherwise
        // the parsed value stays.
        if (!TextUtils.isEmpty(userOption)) {
            votePubData.setUserOption(userOptions.get(votePubData.getVid()));
        }

        //拼接通道返回的选项和结果
        List<VotePubEntity.OptionBean> statsList = votePubData.getStatsList();
        // Each stats entry is copied field by field, in order, into a BriefVoteEntity. An empty or
        // missing stats list leaves the brief list unset.
        if (statsList != null && statsList.size() > 0) {
            List<BriefVoteEntity> briefVoteList = new ArrayList<BriefVoteEntity>();
            for (int i = 0, size = statsList.size(); i < size; i++) {
                VotePubEntity.OptionBean item = statsList.get(i);
                BriefVoteEntity statsItem = new BriefVoteEntity();
                statsItem.setOp(item.op);
                statsItem.setOpNum(item.opNum);
                statsItem.setPercent(item.percent);
                briefVoteList.add(statsItem);
            }
            votePubData.setBriefVoteEntityList(briefVoteList);
        }
        if (voteListener == null) return;
        voteListener.voteStop(votePubData);
        ZalreRexLogger.d("HtVoteListener.voteStop()");
    }

    public void vote(final String voteId, final String option, String pwd, final Callback callback) {
        ApiClient.vote(voteId, option, pwd, new HttpCallback<ResponseBody>() {
            @Override
            public void onError(Throwable throwable) {
                if (callback == null) return;
                callback.failed(throwable.getMessage());
            }

            @Override
            public void onNext(ResponseBody args) {
                // A null body is reported as a failure. When callback is null the response is
                // never read, so userOptions is not updated even if the vote succeeded.
                if (args == null || callback == null) {
                    if (callback != null) {
                        callback.failed("投票失败");
                    }
                    return;
                }

                try {
                    String result = args.string();
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.optInt("code");
                    // Only code 0 counts as success, and only then is the option remembered for
                    // dispatchVotePub.
                    if (code == 0) {
                        userOptions.put(voteId, option);
                        callback.success(null);
                    } else {
                        callback.failed("投票失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.failed(e.getMessage());
                }
            }
        });
    }

    /**
     * Both events are removed using this instance, and the soft reference is cleared so the
     * context is no longer held.
     */
    public void destroy() {
        if (socketManager != null) {
            socketManager.off("vote:new", this);
            socketManager.off("vote:pub", this);
        }
        voteListener = null;
        socketManager = null;
        if (contextRef != null) {
            contextRef.clear();
        }
        contextRef = null;
    }
}
