/*
 * Turns question events from the live socket and from the question-list HTTP endpoint into
 * QuestionEntity objects and hands them to one HtDispatchQuestionListener. Socket messages go
 * through call(), which posts the work to the UI thread before handleQuestion runs. The list
 * response goes through handleQuestionList. Both paths share the static receivedIds set, so the
 * socket path does not deliver a question id a second time. The listener must be set before events
 * arrive, because events that come while it is null are dropped, and destroy() unregisters the
 * socket handlers.
 */
package com.zalrerex.sdk.presenter.live;

import android.text.TextUtils;

import com.zalrerex.media.player.stats.Utils;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.event.HtDispatchQuestionListener;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.http.ApiObserver;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.module.QuestionEntity;
import com.zalrerex.sdk.socket.SocketManager;
import com.zalrerex.utils.HandlerUtil;

import io.socket.client.Ack;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionPresenterImpl implements Emitter.Listener {
    private SocketManager socketManager;
    HtDispatchQuestionListener questionListener;
    //用于存储收到的直播间消息，防止重复（去重）
    static Set<String> receivedIds = new LinkedHashSet<>();

    /**
     * Registers this object for four question events. If SocketManager has no instance, nothing is
     * registered and send() ends in its catch with callback.failed.
     */
    public QuestionPresenterImpl() {
        this.socketManager = SocketManager.getInstance();
        if (socketManager != null) {
            socketManager.on("question:ask", this);
            socketManager.on("question:audit", this);
            socketManager.on("question:list", this);
            socketManager.on("question:reply", this);
        }
    }

    public void setHtDispatchQuestionListener(HtDispatchQuestionListener questionListener) {
        this.questionListener = questionListener;
    }

    @Override
    public void call(Object... args) {
        // Each arg is cast to JSONObject; a message without an args object is skipped on its own.
        if (args == null || args.length == 0) return;
        for (int i = 0; i < args.length; i++) {
            JSONObject dataObj = (JSONObject) args[i];
            final String cmd = dataObj.optString("cmd");
            JSONObject argsObj = dataObj.optJSONObject("args");
            if (argsObj == null) continue;
            // A null listener ends the whole loop rather than skipping one item, so later args in
            // the same call are dropped too.
            if (questionListener == null) return;

            final JSONObject finalArgsObj = argsObj;
            // Handling is posted through HandlerUtil to the UI thread, so the listener is not called on the socket
            // callback thread.
            HandlerUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For ask and audit, args itself is the question.
                    if (cmd.equals("question:ask") || cmd.equals("question:audit")) {
                        handleQuestion(finalArgsObj);
                    } else if (cmd.equals("question:reply")) {
                        // For a reply, the nested question is handled first so the listener sees
                        // it before the reply. If that question was already received, the dedup in
                        // handleQuestion drops it and only the reply is delivered.
                        JSONObject question = finalArgsObj.optJSONObject("question");
                        if (question != null) {
                            handleQuestion(question);
                        }
                        handleQuestion(finalArgsObj);
                    }
                }
            });
        }
    }

    /**
     * 发送提问
     *
     * @param text     发送内容
     * @param callback 回调
     */
    public void send(String text, final Callback callback) {
        JSONObject object = new JSONObject();
        try {
            object.put("msg", text);
            socketManager.emit("question:ask", object, new Ack() {
                @Override
                public void call(Object... args) {
                    if (args == null || args.length == 0) return;
                    if (callback == null) return;

                    // Only args[0] is read. An empty error field means the question was accepted
                    // and success gets an empty string; otherwise the server's msg goes to failed.
                    JSONObject data = (JSONObject) args[0];
                    String error = data.optString("error");
                    String msg = data.optString("msg");
                    if (TextUtils.isEmpty(error)) {
                        callback.success("");
                    } else {
                        callback.failed(msg);
                    }
                }
            });
        } catch (Throwable e) {
            // Failures from building the JSON or from emit, including a null socketManager after
            // destroy(), are reported through the callback.
            e.printStackTrace();
            if (callback != null) {
                callback.failed(e.getMessage());
            }
        }
    }

    /**
     * 获取提问列表数据
     */
    public void getQuestionList(String question_url) {
        ZalreRexLogger.i("获取提问列表数据");
        HttpApi.get(question_url, new ApiObserver<ResponseBody>() {
            @Override
            public void onNext(ResponseBody body) {
                try {
                    String result = body.string();
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.optInt("code");
                    // Only code 0 is processed. Other codes and a missing data object end
                    // silently, and parse errors are only logged.
                    if (code == 0) {
                        JSONObject dataObj = jsonObject.optJSONObject("data");
                        if (dataObj == null) return;
                        handleQuestionList(dataObj);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ZalreRexLogger.e(e.getMessage());
                }
            }
        });
    }

    /**
     * Builds an avatar URL only when the entity has none, from its a, xid and role plus
     * MtConfig.avatarHost and defaultAvatar. Those statics are written in LiveManagerV2's playback
     * init, so they must be set before entities are filled.
     */
    static void fillAvatar(QuestionEntity entity) {
        if (entity == null) return;
        if (TextUtils.isEmpty(entity.getAvatar())) {
            String avatar = Utils.avatarUrl(entity.getA(), entity.getXid(), entity.getRole(), MtConfig.avatarHost, MtConfig.defaultAvatar);
            entity.setAvatar(avatar);
        }
    }

    /**
     * Removes all four handlers using the same instance that was passed to on(); receivedIds is
     * left as it is.
     */
    public void destroy() {
        if (socketManager != null) {
            socketManager.off("question:ask", this);
            socketManager.off("question:reply", this);
            socketManager.off("question:list", this);
            socketManager.off("question:audit", this);
        }
        questionListener = null;
        socketManager = null;
    }

    /**
     * Converts one JSON object and drops it, calling release on it, if its id was seen before.
     * Otherwise it records the id, fills the avatar and forwards the entity. The id is recorded
     * even when no listener is set, so that message is never delivered later.
     */
    private void handleQuestion(JSONObject data) {
        ZalreRexLogger.d("question_data:" + data.toString());
        if (data == null) return;
        QuestionEntity entity = QuestionEntity.objectFromData(data);
        if (receivedIds.contains(entity.getId())) {//已经接收过，就不派发到UI层
            entity.release();
            return;
        }
        receivedIds.add(entity.getId());
        fillAvatar(entity);

        if (questionListener == null) return;
        ZalreRexLogger.d("HtDispatchQuestionListener.receiveQuestion()");
        questionListener.receiveQuestion(entity);
    }

    /**
     * Flattens the key-to-question map into one list in which each question is followed by its
     * answers. hasAnswer becomes true when the answer array has any entry and false when the array
     * is empty; a missing array leaves hasAnswer untouched.
     */
    private void handleQuestionList(JSONObject data) {
        try {
            Iterator<String> iterator = data.keys();
            List<QuestionEntity> entityList = new ArrayList<QuestionEntity>();
            while (iterator.hasNext()) {
                String key = iterator.next().toString();
                if (key == null || "".equals(key)) continue;
                // getJSONObject throws if a value is not an object, and the catch then drops the
                // whole list rather than only that entry.
                JSONObject questionObj = data.getJSONObject(key);
                QuestionEntity questionEntity = QuestionEntity.objectFromData(questionObj);
                fillAvatar(questionEntity);
                entityList.add(questionEntity);
                JSONArray answer = questionObj.optJSONArray("answer");
                if (answer != null) {
                    boolean hasReplied = false;
                    for (int j = 0; j < answer.length(); j++) {
                        JSONObject answerData = answer.getJSONObject(j);
                        if (answerData != null) {
                            hasReplied = true;
                            QuestionEntity answerEntity = QuestionEntity.objectFromData(answerData);
                            fillAvatar(answerEntity);
                            entityList.add(answerEntity);
                        }
                    }
                    questionEntity.setHasAnswer(hasReplied);
                }
            }
            if (questionListener == null || entityList.size() <= 0) return;
            // Ids are compared as strings, so the order is lexicographic: "10" sorts before "9".
            // Collections.sort is stable, so entries with equal ids keep their
            // question-then-answers order.
            Collections.sort(entityList, new Comparator<QuestionEntity>() {
                @Override
                public int compare(QuestionEntity o1, QuestionEntity o2) {
                    return o1.getId().compareTo(o2.getId());
                }
            });
            for (QuestionEntity entity : entityList) {
                ZalreRexLogger.d("HtDispatchQuestionListener.receiveQuestion()");
                // Unlike handleQuestion, ids are not checked here, only recorded. List entries are
                // therefore always delivered, and later socket messages with the same ids are
                // dropped.
                receivedIds.add(entity.getId());
                questionListener.receiveQuestion(entity);
            }
            entityList.clear();
        } catch (Exception e) {
            e.printStackTrace();
            ZalreRexLogger.e(e.getMessage());
        }

    }
}
