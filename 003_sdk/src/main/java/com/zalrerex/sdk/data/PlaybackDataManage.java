/*
 * Single shared manager for replay chat, question and chapter data, each held by its own
 * PlaybackDataAction. Load results from each action go to the listener set for that type, and
 * scroll positions from all three go to one auto-scroll listener. The getters refill reused lists
 * from the actions, the auto-scroll state picks which action receives the playback time, and
 * releaseAll drops the instance so the next getInstance builds a fresh one and empties the cache
 * folder again.
 */
package com.zalrerex.sdk.data;

import android.util.Log;

import com.zalrerex.sdk.consts.MtConsts;
import com.zalrerex.sdk.event.AutoScrollListener;
import com.zalrerex.sdk.event.HtBroadcastListener;
import com.zalrerex.sdk.event.ListenerManager;
import com.zalrerex.sdk.event.PlaybackBroadcastListener;
import com.zalrerex.sdk.event.playbackMsgListener.HtDispatchPlaybackMsgListener;
import com.zalrerex.sdk.module.AlbumItemEntity;
import com.zalrerex.sdk.module.BroadcastEntity;
import com.zalrerex.sdk.module.ChapterEntity;
import com.zalrerex.sdk.module.ChatEntity;
import com.zalrerex.sdk.module.PlaybackInfo;
import com.zalrerex.sdk.module.QuestionEntity;
import com.zalrerex.utils.FileUtils;
import com.zalrerex.utils.ScrollTimer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 历史回放消息管理类
 */

public class PlaybackDataManage {
    /**
     * Set back to null by releaseAll, which makes the next getInstance call construct a new
     * manager.
     */
    private static PlaybackDataManage messageManage = null;
    /**
     * The output lists are reused: each getter clears and refills the same list, so a list
     * returned earlier changes on the next call.
     */
    private List<ChatEntity> chatList;
    private PlaybackDataAction<ChatEntity> chatDataAction;
    private PlaybackDataAction<QuestionEntity> questionDataAction;
    private PlaybackDataAction<ChapterEntity> chapterDataAction;
    private List<ChatEntity> tempChatList = new ArrayList<>();
    private List<QuestionEntity> questionList;
    private List<ChapterEntity> chapterList;
    private List<AlbumItemEntity> albumList;

    private HtDispatchPlaybackMsgListener chatListener;
    private HtDispatchPlaybackMsgListener questionListener;
    private HtDispatchPlaybackMsgListener chapterListener;

    /**
     * autoScroll says whether playback times are forwarded now; startAutoScroll marks a started
     * session so pause and resume can toggle autoScroll while the listener is kept.
     */
    private boolean autoScroll = false;
    private boolean startAutoScroll = false;
    /**
     * Set by startAutoScroll and read by setCurrentTime to pick one of the three actions.
     */
    private DataType dataType;
    private AutoScrollListener autoScrollListener;
    private JSONArray broadcastJSONArray;

    public static PlaybackDataManage getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both saw null from building two managers.
        if (messageManage == null) {
            synchronized (PlaybackDataManage.class) {
                if (messageManage == null) {
                    messageManage = new PlaybackDataManage();
                }
            }
        }
        return messageManage;
    }

    private PlaybackDataManage() {
        chatList = new CopyOnWriteArrayList<>();
        questionList = new CopyOnWriteArrayList<>();
        chapterList = new CopyOnWriteArrayList<>();
        albumList = new CopyOnWriteArrayList<>();

        chatDataAction = new PlaybackDataAction<>();
        questionDataAction = new PlaybackDataAction<>();
        chapterDataAction = new PlaybackDataAction<>();
        // The cache folder is emptied whenever a manager is built, so segment files left by an
        // earlier manager are not read back.
        FileUtils.deletePath(MtConsts.PlaybackCachedFolderPath);
        // These forwarders read chatListener and the others at call time, so listeners set later
        // take effect without re-registering; with none set, results are dropped.
        chatDataAction.setPlaybackMsgListener(new HtDispatchPlaybackMsgListener() {
            @Override
            public void getPlaybackMsgSuccess(int messageSize) {
                Log.d("msg", "setMoreMsgListener:" + chatDataAction.getDataList().size());
                if (chatListener != null) {
                    chatListener.getPlaybackMsgSuccess(messageSize);
                }
            }

            @Override
            public void getPlaybackMsgFail(String msg) {
                if (chatListener != null) {
                    chatListener.getPlaybackMsgFail(msg);
                }
            }
        });
        // All three actions share autoScrollListener, which stopAutoScroll clears, so scroll
        // callbacks after a stop are ignored.
        chatDataAction.setAutoScrollListener(new AutoScrollListener() {
            @Override
            public void scrollToItem(int position) {
                if (autoScrollListener != null) {
                    autoScrollListener.scrollToItem(position);
                }
            }
        });
        questionDataAction.setPlaybackMsgListener(new HtDispatchPlaybackMsgListener() {
            @Override
            public void getPlaybackMsgSuccess(int messageSize) {
                if (questionListener != null) {
                    questionListener.getPlaybackMsgSuccess(messageSize);
                }
            }

            @Override
            public void getPlaybackMsgFail(String msg) {
                if (questionListener != null) {
                    questionListener.getPlaybackMsgFail(msg);
                }
            }
        });
        questionDataAction.setAutoScrollListener(new AutoScrollListener() {
            @Override
            public void scrollToItem(int position) {
                if (autoScrollListener != null) {
                    autoScrollListener.scrollToItem(position);
                }
            }
        });
        chapterDataAction.setPlaybackMsgListener(new HtDispatchPlaybackMsgListener() {
            @Override
            public void getPlaybackMsgSuccess(int messageSize) {
                if (chapterListener != null) {
                    chapterListener.getPlaybackMsgSuccess(messageSize);
                }
            }

            @Override
            public void getPlaybackMsgFail(String msg) {
                if (chapterListener != null) {
                    chapterListener.getPlaybackMsgFail(msg);
                }
            }
        });
        chapterDataAction.setAutoScrollListener(new AutoScrollListener() {
            @Override
            public void scrollToItem(int position) {
                if (autoScrollListener != null) {
                    autoScrollListener.scrollToItem(position);
                }
            }
        });
    }

    public enum DataType {
        CHAT, CHAPTER, QUESTION
    }

    public List<ChatEntity> getChatList() {
        // Copies the action's current data into the reused chatList.
        chatList.clear();
        chatList.addAll(chatDataAction.getDataList());
        return chatList;
    }

    public List<QuestionEntity> getQuestionList() {
        questionList.clear();
        List<QuestionEntity> dataList = questionDataAction.getDataList();
        // Each question is followed by its answers: Q1 with answers A1 and A2, then Q2 with none,
        // gives Q1, A1, A2, Q2.
        for (QuestionEntity entity : dataList) {
            questionList.add(entity);
            List<QuestionEntity> answerList = entity.getAnswerList();
            if (answerList != null && answerList.size() > 0) {
                //将问题与回复加入列表
                questionList.addAll(answerList);
            }
        }
        return questionList;
    }

    public List<QuestionEntity> getRawQuestionList() {
        // Shares questionList with getQuestionList, so calling either one replaces what the other
        // returned.
        questionList.clear();
        List<QuestionEntity> dataList = questionDataAction.getDataList();
        // A null or empty list from the action leaves questionList empty.
        if (dataList != null && dataList.size() > 0) {
            questionList.addAll(dataList);
        }
        return questionList;
    }

    public List<ChapterEntity> getChapterList() {
        chapterList.clear();
        chapterList.addAll(chapterDataAction.getDataList());
        return chapterList;
    }

    public List<AlbumItemEntity> getAlbumList() {
        return albumList;
    }

    public boolean isAlbum() {
        // True once setAlbumList has stored at least one item.
        if (albumList.size() > 0) {
            return true;
        }
        return false;
    }

    public void setChatListener(HtDispatchPlaybackMsgListener listener) {
        this.chatListener = listener;
    }

    public void setQuestionListener(HtDispatchPlaybackMsgListener questionListener) {
        this.questionListener = questionListener;
    }

    public void setChapterListener(HtDispatchPlaybackMsgListener chapterListener) {
        this.chapterListener = chapterListener;
    }

    public void appendChatList(List<ChatEntity> list) {
        chatDataAction.appendList(list);
    }

    public void appendQuestionList(List<QuestionEntity> list) {
        questionDataAction.appendList(list);
    }

    public void appendChapterList(List<ChapterEntity> list) {
        chapterDataAction.appendList(list);
    }

    public void setAlbumList(List<AlbumItemEntity> albumList) {
        // Replaces the contents in place; a null or empty argument leaves the list empty.
        if (this.albumList.size() > 0) {
            this.albumList.clear();
        }

        if (albumList != null && albumList.size() > 0) {
            this.albumList.addAll(albumList);
        }
    }

    public void setBroadCastJSONArray(JSONArray broadcastJSONArray) {
        this.broadcastJSONArray = broadcastJSONArray;
    }

    /**
     * 回放广播到时间后交给应用的 HtBroadcastListener(HtSdk.setHtBroadcastListener，键 4097)
     */
    public PlaybackBroadcastListener getBroadcastListener() {
        // A new listener object is returned on each call; the application listener is looked up on
        // every broadcast, so one registered later still receives it, and without one the
        // broadcast is dropped.
        return new PlaybackBroadcastListener() {
            @Override
            public void onBroadcast(JSONObject broadcast) {
                // The object registered under this key must implement HtBroadcastListener or the
                // cast throws ClassCastException.
                HtBroadcastListener listener = (HtBroadcastListener) ListenerManager.getInstance().getListener(4097);
                if (listener != null) {
                    listener.receiveBroadcast(BroadcastEntity.objectFromData(broadcast.toString()));
                }
            }
        };
    }

    public void loadUpMordData(DataType dataType) {
        // A null dataType makes the switch throw NullPointerException.
        switch (dataType) {
            case CHAPTER:
                chapterDataAction.loadUpMoreData();
                break;
            case CHAT:
                chatDataAction.loadUpMoreData();
                break;
            case QUESTION:
                questionDataAction.loadUpMoreData();
                break;
        }
    }

    public void loadDownMoreData(DataType dataType) {
        switch (dataType) {
            case CHAPTER:
                chapterDataAction.loadDownMoreData();
                break;
            case CHAT:
                chatDataAction.loadDownMoreData();
                break;
            case QUESTION:
                questionDataAction.loadDownMoreData();
                break;
        }
    }

    public void updateCachePath() {
        // With live id 42 each path is the cache folder, then 42, then the type name, such as
        // chat; the trailing separator joins the parts.
        String cachePath = MtConsts.PlaybackCachedFolderPath
                + File.separator + PlaybackInfo.getInstance().getLiveId() + File.separator;
        chatDataAction.setCachePath(cachePath + "chat");
        chapterDataAction.setCachePath(cachePath + "chapter");
        questionDataAction.setCachePath(cachePath + "question");
    }

    public void startAutoScroll(AutoScrollListener listener, DataType dataType) {
        // A null listener is ignored and any running session stays as it is.
        if (listener == null) return;
        // Stopping first resets the flags and timer, so the new session begins from a stopped
        // timer and replaces the previous listener.
        stopAutoScroll();
        autoScroll = true;
        startAutoScroll = true;
        autoScrollListener = listener;
        this.dataType = dataType;
        ScrollTimer.getInstance().start();
    }

    public void pauseAutoScroll() {
        // Does nothing before startAutoScroll or after stopAutoScroll; the listener and dataType
        // are kept for resume.
        if (!startAutoScroll) return;
        autoScroll = false;
        ScrollTimer.getInstance().stop();
    }

    public void resumeAutoScroll() {
        if (!startAutoScroll) return;
        autoScroll = true;
        ScrollTimer.getInstance().start();
    }

    public void stopAutoScroll() {
        // Clearing startAutoScroll makes resumeAutoScroll a no-op until startAutoScroll is called
        // again.
        autoScroll = false;
        startAutoScroll = false;
        ScrollTimer.getInstance().stop();
        autoScrollListener = null;
    }

    public void setCurrentTime(int currentTime) {
        // Times are forwarded only while auto-scroll is running, and only to the action chosen at
        // start.
        if (autoScroll) {
            switch (dataType) {
                case CHAPTER:
                    chapterDataAction.setCurrentTime(currentTime);
                    break;
                case CHAT:
                    chatDataAction.setCurrentTime(currentTime);
                    break;
                case QUESTION:
                    questionDataAction.setCurrentTime(currentTime);
                    break;
            }
        }
    }

    public void releaseAll() {
        // Nulls each list, action and listener; the getters dereference these fields, so this
        // instance must not be used afterwards and callers fetch a new one from getInstance.
        if (chatList != null) {
            chatList.clear();
            chatList = null;
        }
        if (chatDataAction != null) {
            chatDataAction.release();
            chatDataAction = null;
        }
        if (chatListener != null) {
            chatListener = null;
        }
        if (questionList != null) {
            questionList.clear();
            questionList = null;
        }
        if (questionDataAction != null) {
            questionDataAction.release();
            questionDataAction = null;
        }
        if (questionListener != null) {
            questionListener = null;
        }
        if (chapterList != null) {
            chapterList.clear();
            chapterList = null;
        }
        if (chapterDataAction != null) {
            chapterDataAction.release();
            chapterDataAction = null;
        }
        if (chapterListener != null) {
            chapterListener = null;
        }
        messageManage = null;

        // The folder is deleted on a separate thread so the caller does not wait on file I/O.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileUtils.deletePath(MtConsts.PlaybackCachedFolderPath);
            }
        }).start();
    }

    /**
     * Empties the lists and actions but keeps the instance, the listeners, the album list and the
     * auto-scroll state.
     */
    public void clear(){
        if(chatList!=null){
            chatList.clear();
        }
        if(chatDataAction!=null){
            chatDataAction.clear(false);
        }
        if(questionList!=null){
            questionList.clear();
        }
        if(questionDataAction!=null){
            questionDataAction.clear(false);
        }
        if(chapterList!=null){
            chapterList.clear();
        }
        if(chapterDataAction!=null){
            chapterDataAction.clear(false);
        }
    }
}
