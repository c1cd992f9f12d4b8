/*
 * Singleton that sets up playback and then fans the playback time out to the per-feature
 * presenters. Calls run in this order: init supplies the whiteboard dispatcher and event listener,
 * and initPlayback loads room info, possibly switching to a local offline proxy, and copies it
 * into MtConfig. Then either a tip video goes to the ad listener or executePlaybackCommands runs.
 * That fetches the command file, whose success feeds the chat, question, chapter, camera,
 * whiteboard and broadcast presenters and sets initialized. setCurrentTime does nothing until
 * then, and release drops the singleton so the next getInstance builds fresh presenters.
 */
package com.zalrerex.sdk.presenter.playback;

import android.content.Context;
import android.text.TextUtils;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.consts.MtConsts;
import com.zalrerex.sdk.data.PlaybackDataManage;
import com.zalrerex.sdk.event.PlaybackOperatorsDispatcher;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.model.PlaybackInitModel;
import com.zalrerex.sdk.model.bean.PlaybackCommandBean;
import com.zalrerex.sdk.model.bean.PlaybackInfoBean;
import com.zalrerex.sdk.module.ModuleConfigHelper;
import com.zalrerex.sdk.module.PlaybackInfo;
import com.zalrerex.sdk.offline.http.PreDownLoad;
import com.zalrerex.sdk.offline.PlaybackCacheUtils;
import com.zalrerex.sdk.offline.DownloadConfig;
import com.zalrerex.sdk.offline.mode.DownloadInfoMode;
import com.zalrerex.sdk.presenter.WhiteboardCmdParser;
import com.zalrerex.sdk.presenter.WhiteboardDispatcher;
import com.zalrerex.whiteboard.config.WBConfig;

import java.io.File;

/**
 * 点播对外的控制接口,实现了点播主要的功能
 */
public class PlaybackManager {
    private static PlaybackManager instance;

    private Context context;

    private PlaybackInfoBean playbackInfo;

    /**
     * Public flag; when true, a successful initPlayback skips the tip-video path. reset and a
     * failed init set it back to false.
     */
    public boolean adStarted = false;

    /**
     * Set to true only after command data has been handed to the presenters; gates setCurrentTime.
     */
    private boolean initialized = false;
    private final PlaybackInitModel initModel;
    private final PlaybackVideoSectionPresenterImpl videoSectionPresenter;
    private final PlaybackCameraSectionPresenterImpl cameraSectionPresenter;
    private final PlaybackChatPresenterImpl chatPresenter;
    private final PlaybackQuestionPresenterImpl questionPresenter;
    private final PlaybackChapterPresenterImpl chapterPresenter;
    private final PlaybackWhiteboardCmdPresenterImpl whiteboardCmdPresenter;
    private final PlaybackBroadcastPresenterImpl broadcastPresenter;

    private ModuleConfigHelper moduleConfigHelper;
    /**
     * Created in init and handed to the whiteboard presenter when commands load, so init must run
     * before getPlaybackCommands succeeds.
     */
    private PlaybackCmdDispatcher cmdDispatcher;
    private PlaybackOperatorsDispatcher operatorsDispatcher;

    /**
     * Double-checked locking builds one instance; after release nulls it, the next call creates a
     * new one.
     */
    public static PlaybackManager getInstance() {
        if (instance == null) {
            synchronized (PlaybackManager.class) {
                if (instance == null) {
                    instance = new PlaybackManager();
                }
            }
        }
        return instance;
    }

    /**
     * The presenters are created once per instance; release empties their data but keeps the
     * objects.
     */
    private PlaybackManager() {
        initModel = new PlaybackInitModel();
        videoSectionPresenter = new PlaybackVideoSectionPresenterImpl();
        cameraSectionPresenter = new PlaybackCameraSectionPresenterImpl();
        chatPresenter = new PlaybackChatPresenterImpl();
        questionPresenter = new PlaybackQuestionPresenterImpl();
        chapterPresenter = new PlaybackChapterPresenterImpl();
        whiteboardCmdPresenter = new PlaybackWhiteboardCmdPresenterImpl();
        broadcastPresenter = new PlaybackBroadcastPresenterImpl();
    }

    /**
     * Each call replaces the listener and builds a new parser and dispatcher around the given
     * whiteboard dispatcher.
     */
    public void init(WhiteboardDispatcher whiteboardDispatcher, PlaybackOperatorsDispatcher dispatcher) {
        this.operatorsDispatcher = dispatcher;
        WhiteboardCmdParser whiteboardCmdParser = new WhiteboardCmdParser(whiteboardDispatcher);
        cmdDispatcher = new PlaybackCmdDispatcher(whiteboardCmdParser);
    }

    public void setFilterQuestionFlag(boolean isFilter) {
        questionPresenter.setFilter(isFilter);
    }

    /**
     * The time uses the same units as the segment start and end values; each presenter requests
     * whatever data covers it, and the data manager is told the time last.
     */
    public void setCurrentTime(int currentTime) {
        if (!initialized) {
            return;
        }
        //更新对应的消息、答疑、白板和广播
        chatPresenter.updateChatDataByTime(currentTime);
        questionPresenter.updateQuestionByTime(currentTime);
        whiteboardCmdPresenter.updateWhiteboardDrawByTime(currentTime);
        broadcastPresenter.updateBroadcastByTime(currentTime);
        PlaybackDataManage.getInstance().setCurrentTime(currentTime);
    }

    /**
     * 初始化点播数据
     */
    public void initPlayback(Context context, String roomId) {
        // The offline check runs only when no proxy is active yet. It needs isPlayOffline,
        // download info for DownloadConfig.downloadKey with state 5, and the resolved local cache
        // file to exist. Only then is the proxy set and the stored token used instead of roomId.
        if (!MtConfig.isProxy) {
            Context appCtx = context.getApplicationContext();
            DownloadInfoMode downloadInfoMode = null;
            String tokenStr = null;
            if (MtConfig.isPlayOffline &&
                    //1.获取点播下载信息
                    (downloadInfoMode = PreDownLoad.getInstance().getDownLoadInfo(DownloadConfig.downloadKey)) != null &&
                    downloadInfoMode.state == 5) {
                //2.拼接本地默认地址代理
                File localPlaybackFile = PlaybackCacheUtils.resolveDefaultCacheFile(appCtx, HttpApi.baseUrl + "/live/playback.php?callback=vodCallback&access_token=" + downloadInfoMode.token);
                if (localPlaybackFile != null && localPlaybackFile.exists()) {//代理地址正确
                    ZalreRexLogger.i("设置代理");
                    //3.设置代理
                    HttpApi.setProxy(DownloadConfig.proxyHost, DownloadConfig.proxyPort);
                    MtConfig.isProxy = true;
                    MtConfig.token = downloadInfoMode.token;
                    tokenStr = downloadInfoMode.token;
                }
            }
            // tokenStr is set only when the proxy was switched on in this call, so roomId
            // otherwise stays as given.
            if (!TextUtils.isEmpty(tokenStr)) {
                roomId = tokenStr;
            }
        }
        ZalreRexLogger.i("开始加载点播数据");
        // The application context is kept and later passed to the video presenter.
        this.context = context.getApplicationContext();
        // getModuleConfigHelper returns null until this load succeeds.
        moduleConfigHelper = null;
        initModel.initPlayback(roomId, new PlaybackInitModel.OnInitPlaybackListener() {
            @Override
            public void success(PlaybackInfoBean bean) {
                playbackInfo = bean;
                ZalreRexLogger.i("加载点播数据成功");
                //设置系统配置
                WBConfig.hostGroup = MtConfig.hostGroup = bean.data.hostGroup;
                MtConfig.cid = bean.data.id;
                MtConfig.rid = bean.data.rid;
                MtConfig.pid = bean.data.pid;
                MtConfig.xid = bean.data.user.getXid();
                MtConfig.uid = bean.data.user.getUid();
                MtConfig.avatarHost = bean.data.avatarHost;
                MtConfig.defaultAvatar = bean.data.defaultAvatar;
                // A data type of -1 falls back to the outer type, e.g. data.type 2 gives 2, and
                // data.type -1 gives bean.type.
                MtConfig.ctype = bean.data.type != -1 ? bean.data.type : bean.type;
                HttpApi.setHostGroup(bean.data.hostGroup);//设置请求前缀
                // 配置用户信息
                PlaybackInfo.getInstance().setUser(bean.data.user);
                PlaybackDataManage.getInstance().setAlbumList(bean.data.album);

                moduleConfigHelper = bean.moduleConfigHelper;

                // The tip-video path needs no active proxy, adStarted false, and tip data present
                // with a non-zero enable value. In that case commands are not loaded here; loading
                // continues only when the public executePlaybackCommands is called.
                if (!HttpApi.isProxyEnabled() && !adStarted && bean.tipVideoData != null && bean.tipVideoData.getEnable() != 0) {
                    if (adStartListener != null) {
                        adStartListener.OnADStartExecute(new TipVideoDataTransfer(bean.tipVideoData));
                    }
                    return;
                } else {
                    executePlaybackCommands();
                }
            }

            @Override
            public void error(int code, String msg) {
                ZalreRexLogger.i("加载数据失败：" + msg);
                // The flags are reset so a new initPlayback starts from a clean state.
                initialized = false;
                adStarted = false;
                ZalreRexLogger.i("初始化失败：" + msg);
                if (operatorsDispatcher != null) {
                    operatorsDispatcher.onInitFail(code, msg);
                }
            }
        });
    }

    /**
     * 获取点播配置信息的指令信息
     */
    public void getPlaybackCommands(String commandsUrl) {
        ZalreRexLogger.i("获取点播指令");
        if (HttpApi.isProxyEnabled() && commandsUrl.contains("https://")) commandsUrl = commandsUrl.replace("https://", "http://");
        final String url = commandsUrl;
        initModel.getPlaybackCommands(url, new PlaybackInitModel.OnGetPlaybackCommandsListener() {
            @Override
            public void success(PlaybackCommandBean bean) {
                ZalreRexLogger.i("获取点播指令成功");
                String path = url.substring(0, url.lastIndexOf("/"));
                MtConfig.playbackVParame = url.indexOf("?") < 0 ? "" : url.substring(url.indexOf("?") + 1, url.length());
                if (HttpApi.isProxyEnabled() && path.contains("https://")) {
                    path = path.replace("https://", "http://");
                }
                StringBuilder questionSb = new StringBuilder(path).append(File.separator).append("qa");
                StringBuilder cmdsSb = new StringBuilder(path).append(File.separator).append("draw");
                String broadcast = bean.broadcast;
                if (HttpApi.isProxyEnabled() && !TextUtils.isEmpty(broadcast)) {
                    broadcast = broadcast.replace("https://", "http://");
                }
                // The cache path is updated before the presenters get data that may trigger
                // caching.
                PlaybackDataManage.getInstance().updateCachePath();
                cameraSectionPresenter.setData(bean.cameras);
                chatPresenter.setData(bean.msg);
                chapterPresenter.setData(bean.pages);
                questionPresenter.setData(bean.qa, questionSb.toString());
                whiteboardCmdPresenter.setData(bean.pages, cmdsSb.toString(), cmdDispatcher);
                broadcastPresenter.loadBroadcast(broadcast);
                // Set only after every presenter has its data, so the first setCurrentTime sees
                // complete state.
                initialized = true;
                ZalreRexLogger.i("初始化成功");
                if (operatorsDispatcher != null) {
                    operatorsDispatcher.onInitSuccess();
                }
            }

            @Override
            public void error(int code, String msg) {
                // initialized stays as it was, so earlier loaded state still gates setCurrentTime.
                if (operatorsDispatcher != null) {
                    operatorsDispatcher.onInitFail(code, msg);
                }
            }
        });
    }

    /**
     * 进入这个方法前，一定要先有playbackInfo变量的值
     */
    public void executePlaybackCommands() {
        // playbackInfo is set only by a successful initPlayback and cleared by release.
        if (playbackInfo == null) {
            if (operatorsDispatcher != null) {
                operatorsDispatcher.onInitFail(-1, "PlaybackInfoBean is null");
            }
            return;
        }
        //加载commands信息
        getPlaybackCommands(playbackInfo.data.commandsV3);
        //视频播放初始化
        videoSectionPresenter.setData(context, playbackInfo);
    }

    public ModuleConfigHelper getModuleConfigHelper() {
        return moduleConfigHelper;
    }

    public void cancelProxy() {
        // Clearing the flag lets the next initPlayback re-evaluate the offline proxy.
        HttpApi.clearProxy();
        MtConfig.isProxy = false;
    }

    /**
     * 广告开始事件
     */
    public interface OnADStartExecuteListener {
        void OnADStartExecute(TipVideoDataTransfer tipVideoData);
    }

    private OnADStartExecuteListener adStartListener;

    public void setOnADStartExecuteListener(OnADStartExecuteListener adStartExecuteListener) {
        this.adStartListener = adStartExecuteListener;
    }



    /**
     * Clears the data manager, both flags and the proxy, but keeps playbackInfo and the
     * presenters' data; setCurrentTime stops working until commands load again.
     */
    public void reset() {
        PlaybackDataManage.getInstance().releaseAll();
        initialized = false;
        adStarted = false;
        cancelProxy();
    }

    /**
     * Runs reset first, then drops room info, releases the presenters, and clears the singleton
     * reference.
     */
    public void release() {
        MtConfig.ctype = -1;
        MtConsts.host = "";
        reset();
        playbackInfo = null;

        context = null;
        questionPresenter.release();
        chapterPresenter.release();
        whiteboardCmdPresenter.release();
        chatPresenter.release();
        videoSectionPresenter.release();
        broadcastPresenter.release();
        if (instance != null) {
            instance = null;
        }
    }
}
