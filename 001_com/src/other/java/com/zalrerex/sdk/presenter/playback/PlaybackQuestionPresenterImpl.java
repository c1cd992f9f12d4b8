/*
 * Fetches playback questions and their answers chunk by chunk as playback time advances and
 * appends them to PlaybackDataManage. setData stores the chunk descriptors and the qa folder URL.
 * updateQuestionByTime picks at most one unrequested chunk per call, and getPlaybackQuestionList
 * downloads it. Parsed questions get default avatars, may be dropped when only answered ones are
 * wanted, and are appended in blocks of 100. playedQaDataList marks requested chunks, and only an
 * empty response unmarks one.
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
import com.zalrerex.sdk.module.QuestionEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 点播问答
 */

public class PlaybackQuestionPresenterImpl {
    private ArrayList<PlaybackCommandBean.QAData> qaDataList;
    private ArrayList<QuestionEntity> questionEntities = new ArrayList<>();
    /**
     * Chunks already requested, marked when the fetch starts.
     */
    private ArrayList<PlaybackCommandBean.QAData> playedQaDataList;
    private boolean filterAnswered = false;
    /**
     * Base URL of the qa folder, set by setData and prefixed to every chunk loc.
     */
    private String folderPath;

    public PlaybackQuestionPresenterImpl() {
    }

    /**
     * Rebuilds the response buffer if release nulled it and forgets requested chunks. Must run
     * before updateQuestionByTime.
     */
    public void setData(ArrayList<PlaybackCommandBean.QAData> qaDataList, String folderPath) {
        this.qaDataList = qaDataList;
        this.folderPath = folderPath;
        if (questionEntities == null) {
            questionEntities = new ArrayList<>();
        }
        if (playedQaDataList == null) {
            playedQaDataList = new ArrayList<>();
        } else {
            playedQaDataList.clear();
        }
    }

    /**
     * 设置是否只保留已回答的问题
     */
    public void setFilter(boolean filterAnswered) {
        // Read inside each response callback, so a change affects only chunks parsed afterwards.
        // Questions already appended stay.
        this.filterAnswered = filterAnswered;
    }

    /**
     * Uses the same selection as the chat presenter: with nothing requested, the first chunk with
     * a loc is taken whatever its time, and afterwards only one whose start..end covers second.
     * With chunks Q1(0-30) and Q2(30-90), a first call at 40 fetches Q1 and the next call at 40
     * fetches Q2.
     */
    public void updateQuestionByTime(int second) {
        if (qaDataList == null || qaDataList.size() == 0) return;
        for (PlaybackCommandBean.QAData qaData : qaDataList) {
            if (TextUtils.isEmpty(qaData.loc)) {
                continue;
            }
            if (playedQaDataList.size() != 0
                    && !(qaData.start <= second && qaData.end >= second)) {
                continue;
            }
            if (!playedQaDataList.contains(qaData)) {
                getPlaybackQuestionList(qaData);
                playedQaDataList.add(qaData);
                break;
            }
        }
    }

    public void getPlaybackQuestionList(final PlaybackCommandBean.QAData qaData) {
        if (null == qaData || TextUtils.isEmpty(qaData.loc)) return;

        final StringBuilder url = new StringBuilder(folderPath);
        url.append(File.separator).append(qaData.loc);
        if(!TextUtils.isEmpty(MtConfig.playbackVParame))
            url.append("?").append(MtConfig.playbackVParame);
        ZalreRexLogger.i(String.format("获取问答信息:%s", url.toString()));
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
                            if (null != jsonArray){
                                questionEntities.clear();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject questionJson = (JSONObject)jsonArray.get(i);
                                    QuestionEntity questionEntity = QuestionEntity.objectFromData(questionJson);
                                    // fillAvatar tolerates null, so calling it before the null
                                    // check is harmless.
                                    fillAvatar(questionEntity);
                                    if (questionEntity == null) {//解析问题失败
                                        continue;
                                    }
                                    // With the filter on, questions without an answer are dropped.
                                    if (filterAnswered && !questionEntity.isHasAnswer()) {//过滤已回答，且该问题没有回复跳过
                                        continue;
                                    }
                                    // Answers are QuestionEntity objects too and get the same
                                    // avatar fallback.
                                    if (questionEntity.isHasAnswer()) {
                                        for (QuestionEntity answerEntity : questionEntity.getAnswerList()) {
                                            fillAvatar(answerEntity);
                                        }
                                    }
                                    questionEntities.add(questionEntity);
                                }
                                if (questionEntities.size() > 0){
                                    ZalreRexLogger.i("添加问答信息");
                                }
                                List<List<QuestionEntity>> subs = CommonUtils.splitList(questionEntities,100);
                                for(int i=0, size = subs.size(); i<size; i++){
                                    PlaybackDataManage.getInstance().appendQuestionList(subs.get(i));
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            ZalreRexLogger.e(ex.getMessage());
                        }
                    }else{
                        // An empty body unmarks the chunk so a later call can request it again.
                        playedQaDataList.remove(qaData);
                        ZalreRexLogger.i(String.format("%s问答信息为空", qaData.loc));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ZalreRexLogger.e(null, e);
                }
            }
            // A network error leaves the chunk marked, so it is not requested again until setData
            // runs.
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                ZalreRexLogger.e(e.getMessage());
            }
        });
    }


    /**
     * Fills an empty avatar from the author fields and from the avatar host and default avatar
     * that PlaybackManager copies into MtConfig.
     */
    private static void fillAvatar(QuestionEntity questionEntity) {
        if (questionEntity != null && TextUtils.isEmpty(questionEntity.getAvatar())) {
            questionEntity.setAvatar(CommonUtils.getAvatarUrl(
                    questionEntity.getA(),
                    questionEntity.getXid(),
                    questionEntity.getRole(),
                    MtConfig.avatarHost,
                    MtConfig.defaultAvatar
            ));
        }
    }

    /**
     * qaDataList is held by reference, so this also clears the caller's list. setData must run
     * again before any update, because it creates the played list and the response buffer.
     */
    public void release() {
        if (questionEntities != null) {
            questionEntities.clear();
            questionEntities = null;
        }
        if (qaDataList != null) {
            qaDataList.clear();
            qaDataList = null;
        }
        if (playedQaDataList != null) {
            playedQaDataList.clear();
            playedQaDataList = null;
        }
    }
}
