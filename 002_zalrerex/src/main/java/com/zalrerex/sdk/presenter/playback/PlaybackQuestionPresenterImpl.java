/*
 * Fetches question-and-answer segments for playback as the playhead moves and pushes them into
 * PlaybackDataManage in batches. setData stores the segments and the directory URL they live
 * under, and updateQuestionByTime picks at most one unrequested segment per call.
 * getPlaybackQuestionList fetches and parses that segment, optionally drops unanswered questions,
 * and fills in avatars for questions and their answers. An empty response takes the segment off
 * the requested list for a retry; a failed request leaves it marked as requested.
 */
package com.zalrerex.sdk.presenter.playback;

import android.text.TextUtils;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.data.PlaybackDataManage;
import com.zalrerex.sdk.http.ApiObserver;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.model.bean.PlaybackCommandBean;
import com.zalrerex.sdk.module.QuestionEntity;
import com.zalrerex.utils.AvatarUtil;
import com.zalrerex.utils.ListUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 答疑接口实现
 */
public class PlaybackQuestionPresenterImpl {
    /**
     * Segment descriptors with a loc file name and numeric start and end compared directly with
     * the playback time.
     */
    private ArrayList<PlaybackCommandBean.QAData> qaDataList;
    /**
     * Segments already requested; cleared by setData, and an entry is removed only on an empty
     * response.
     */
    private ArrayList<PlaybackCommandBean.QAData> playedQaDataList;
    /**
     * Scratch list cleared at each parse; release sets it to null and setData recreates it.
     */
    private ArrayList<QuestionEntity> questionEntities = new ArrayList<>();
    /**
     * Set through PlaybackManager.setFilterQuestionFlag and read at parse time, so it only affects
     * responses parsed after the change.
     */
    private boolean filterAnswered = false;
    private String questionDir;

    /**
     * 设置答疑数据
     */
    public void setData(ArrayList<PlaybackCommandBean.QAData> qaDataList, String questionDir) {
        this.qaDataList = qaDataList;
        this.questionDir = questionDir;
        // Needed because release sets the list to null.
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
     * 设置是否过滤无答案的问题
     */
    public void setFilter(boolean filter) {
        filterAnswered = filter;
    }

    /**
     * Same selection rule as chat: with nothing requested, the first segment with a loc is fetched
     * regardless of time; after that, only an unrequested segment whose inclusive range contains
     * currentTime is fetched, one per call.
     */
    public void updateQuestionByTime(int currentTime) {
        if (qaDataList == null || qaDataList.size() == 0) {
            return;
        }
        for (PlaybackCommandBean.QAData qa : qaDataList) {
            //loc字段为空  说明没有答疑信息
            if (TextUtils.isEmpty(qa.loc)) {
                continue;
            }

            if (playedQaDataList.size() == 0 || (qa.start <= currentTime && qa.end >= currentTime)) {
                if (playedQaDataList.contains(qa)) {
                    continue;
                }

                getPlaybackQuestionList(qa);
                playedQaDataList.add(qa);
                break;
            }
        }
    }

    public void getPlaybackQuestionList(final PlaybackCommandBean.QAData question) {
        if (question == null || TextUtils.isEmpty(question.loc)) {
            return;
        }
        StringBuilder sb = new StringBuilder(questionDir).append(File.separator).append(question.loc);
        if (!TextUtils.isEmpty(MtConfig.playbackVParame)) {
            sb.append("?").append(MtConfig.playbackVParame);
        }

        HttpApi.get(sb.toString(), new ApiObserver<ResponseBody>() {
            @Override
            public void onNext(ResponseBody response) {
                try {
                    String result = response.string();
                    if (TextUtils.isEmpty(result)) {
                        // Lets a later updateQuestionByTime call request this segment again.
                        playedQaDataList.remove(question);
                        return;
                    }
                    parseData(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * 解析问答数据
             */
            private void parseData(String data) {
                if (TextUtils.isEmpty(data)) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    JSONArray dataArray = jsonObject.optJSONArray("list");
                    if (dataArray != null) {
                        questionEntities.clear();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject item = (JSONObject) dataArray.get(i);
                            QuestionEntity dataItemsBean = QuestionEntity.objectFromData(item);
                            // fillAvatar ignores null, so this runs before the null check below.
                            fillAvatar(dataItemsBean);

                            //跳过空数据，过滤无答案的问题
                            if (dataItemsBean == null || (filterAnswered && !dataItemsBean.isHasAnswer())) {
                                continue;
                            }

                            if (dataItemsBean.isHasAnswer()) {//有答案
                                // Answers get their avatars filled too, since they are shown with
                                // the question.
                                List<QuestionEntity> answerList = dataItemsBean.getAnswerList();
                                for (QuestionEntity questionEntity : answerList) {
                                    fillAvatar(questionEntity);
                                }
                            }
                            questionEntities.add(dataItemsBean);
                        }
                        List<List<QuestionEntity>> dataLists = ListUtils.splitList(questionEntities, 100);
                        for (List<QuestionEntity> dataList : dataLists) {
                            // Batches are appended in list order, so questions keep their order.
                            PlaybackDataManage.getInstance().appendQuestionList(dataList);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                // Only the base handler runs; the segment stays marked as requested and is not
                // fetched again until setData resets the list.
                super.onError(e);
            }
        });
    }

    /**
     * Builds an avatar path from the entity's fields and the MtConfig hosts only when none is set;
     * null entities are ignored.
     */
    private static void fillAvatar(QuestionEntity questionEntity) {
        if (questionEntity != null && TextUtils.isEmpty(questionEntity.getAvatar())) {
            questionEntity.setAvatar(AvatarUtil.getAvatarPath(questionEntity.getA(), questionEntity.getXid(),
                    questionEntity.getRole(), MtConfig.avatarHost, MtConfig.defaultAvatar));
        }
    }

    /**
     * Clears the caller's qa list object too, since it is the same reference passed to setData;
     * updateQuestionByTime then returns early until setData runs.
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
