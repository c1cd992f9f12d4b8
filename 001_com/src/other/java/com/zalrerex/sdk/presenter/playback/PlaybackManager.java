/*
 * Process-wide coordinator for playback that owns one presenter per data kind and wires them to
 * the loaded playback. init must be called first to build the command dispatcher. initPlayback
 * then loads the playback info, copies its fields into the global MtConfig, and requests the
 * command file. When the commands arrive, each presenter receives its slice plus the base folder
 * for per-chunk files, and only then does setCurrentTime start driving chat, questions and
 * whiteboard from the player clock. reset and release undo this and stop any local proxy.
 */
package com.zalrerex.sdk.presenter.playback;

import android.content.Context;
import android.text.TextUtils;

import com.zalrerex.sdk.config.HtConfig;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.data.PlaybackDataManage;
import com.zalrerex.sdk.event.PlaybackOperatorsDispatcher;
import com.zalrerex.sdk.http.ApiClient;
import com.zalrerex.sdk.http.ErrorReporter;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.model.PlaybackInitModel;
import com.zalrerex.sdk.model.bean.PlaybackCommandBean;
import com.zalrerex.sdk.model.bean.PlaybackInfoBean;
import com.zalrerex.sdk.offline.DownloadKeys;
import com.zalrerex.sdk.offline.OfflineDownloadManager;
import com.zalrerex.sdk.offline.PlaybackDownloader;
import com.zalrerex.sdk.offline.mode.DownloadInfoMode;
import com.zalrerex.sdk.presenter.WhiteboardCmdParser;
import com.zalrerex.sdk.presenter.WhiteboardDispatcher;
import com.zalrerex.sdk.whiteboard.transform.IdGenerator;

import java.io.File;

/**
 * 点播数据初始化管理类
 */

public class PlaybackManager {
    /**
     * Lazily created by getInstance and set back to null by release, so the next getInstance
     * builds fresh presenters.
     */
    private static PlaybackManager instance;
    private final PlaybackInitModel                   initModel;
    private final PlaybackVideoSectionPresenterImpl   videoSectionPresenter;
    private final PlaybackCameraSectionPresenterImpl  cameraSectionPresenter;
    private final PlaybackChatPresenterImpl           chatPresenter;
    private final PlaybackQuestionPresenterImpl       questionPresenter;
    private final PlaybackChapterPresenterImpl        chapterPresenter;
    private final PlaybackWhiteboardCmdPresenterImpl  whiteboardCmdPresenter;
    /**
     * Null until init runs. getPlaybackCommands passes it on to the whiteboard presenter as it is
     * at that moment.
     */
    private       PlaybackCmdDispatcher               cmdDispatcher;
    private       PlaybackOperatorsDispatcher         operatorsDispatcher;
    /**
     * Set true only after every presenter has its data, and false on reset or a failed info load.
     * It gates setCurrentTime.
     */
    private       boolean                             initialized = false;

    public static PlaybackManager getInstance() {
        if (null == instance) {
            synchronized (PlaybackManager.class) {
                if (null == instance) {
                    instance = new PlaybackManager();
                }
            }
        }
        return instance;
    }

    private PlaybackManager() {
        initModel = new PlaybackInitModel();
        videoSectionPresenter = new PlaybackVideoSectionPresenterImpl();
        cameraSectionPresenter = new PlaybackCameraSectionPresenterImpl();
        chatPresenter = new PlaybackChatPresenterImpl();
        questionPresenter = new PlaybackQuestionPresenterImpl();
        chapterPresenter = new PlaybackChapterPresenterImpl();
        whiteboardCmdPresenter = new PlaybackWhiteboardCmdPresenterImpl();
    }

    public void init(WhiteboardDispatcher whiteboardDispatcher,
                     PlaybackOperatorsDispatcher operatorsDispatcher) {
        this.operatorsDispatcher = operatorsDispatcher;
        WhiteboardCmdParser whiteboardCmdParser = new WhiteboardCmdParser(whiteboardDispatcher);
        cmdDispatcher = new PlaybackCmdDispatcher(whiteboardCmdParser);
    }

    public void setFilterQuestionFlag(boolean filterAnswered) {
        questionPresenter.setFilter(filterAnswered);
    }

    /**
     * Called with the playback position in seconds. Each presenter decides for itself which
     * time-windowed data to fetch or apply.
     */
    public void setCurrentTime(int second) {
        if (!initialized) {
            return;
        }
        chatPresenter.updateChatDataByTime(second);
        questionPresenter.updateQuestionByTime(second);
        whiteboardCmdPresenter.updateWhiteboardDrawByTime(second);
    }

    /**
     * Offline playback is tried only when no proxy is active yet. A download record in state 5
     * whose cached info file exists turns on the local proxy, and its token replaces vid and
     * MtConfig.token. Otherwise vid is used unchanged.
     */
    public void initPlayback(Context context, String vid) {
        //未开启代理时
        if (!MtConfig.isProxy) {
            context = context.getApplicationContext();
            String accessToken = null;
            //是否开启离线回放
            if (MtConfig.isPlayOffline) {
                //是否已下载
                DownloadInfoMode downLoadInfo = PlaybackDownloader.getInstance().getDownLoadInfo(DownloadKeys.playbackKey);
                if (downLoadInfo != null && downLoadInfo.state == 5) {
                    File downloadedFile = OfflineDownloadManager.getDownloadedFile(context, ApiClient.baseUrl + "/live/playback.php?callback=vodCallback&access_token=" + downLoadInfo.token);
                    if (downloadedFile != null && downloadedFile.exists()) {
                        ZalreRexLogger.i("设置代理");
                        ApiClient.setProxy(DownloadKeys.proxyHost, DownloadKeys.proxyPort);
                        MtConfig.isProxy = true;
                        accessToken = downLoadInfo.token;
                        MtConfig.token = downLoadInfo.token;
                    }
                }
            }
            if (!TextUtils.isEmpty(accessToken)) {
                vid = accessToken;
            }
        }
        ZalreRexLogger.i("开始加载点播数据");
        // The callback captures only the application context.
        final Context finalContext = context.getApplicationContext();
        initModel.initPlayback(vid, new PlaybackInitModel.OnInitPlaybackListener() {
            @Override
            public void success(PlaybackInfoBean playbackInfoBean) {
                ZalreRexLogger.i("加载点播数据成功");
                MtConfig.hostGroup = playbackInfoBean.data.hostGroup;
                MtConfig.cid = playbackInfoBean.data.id;
                MtConfig.rid = playbackInfoBean.data.rid;
                MtConfig.pid = playbackInfoBean.data.pid;
                MtConfig.xid = playbackInfoBean.data.user.getXid();
                MtConfig.uid = playbackInfoBean.data.user.getUid();
                MtConfig.avatarHost = playbackInfoBean.data.avatarHost;
                MtConfig.defaultAvatar = playbackInfoBean.data.defaultAvatar;
                // The inner type wins unless it is -1. With data.type -1 and outer type 2, ctype
                // becomes 2.
                MtConfig.ctype = playbackInfoBean.data.type != -1 ? playbackInfoBean.data.type : playbackInfoBean.type;
                MtConfig.useP2p = playbackInfoBean.data.p2p == 1;

                IdGenerator.hostGroup = MtConfig.hostGroup;
                ApiClient.setHostGroup(playbackInfoBean.data.hostGroup);

                // Only a successful command load sets initialized. The video section gets the
                // playback info regardless.
                getPlaybackCommands(playbackInfoBean.data.commandsV3);

                if (videoSectionPresenter != null) {
                    videoSectionPresenter.setData(finalContext, playbackInfoBean);
                }

            }

            @Override
            public void error(int code, String msg) {
                ZalreRexLogger.i("加载数据失败：" + msg);
                // Clears initialized so setCurrentTime stays idle, then reports the failure if a
                // dispatcher was supplied to init.
                initialized = false;

                ZalreRexLogger.i("初始化失败：" + msg);
                if (operatorsDispatcher != null)
                    operatorsDispatcher.onInitFail(msg);
            }
        });
    }

    /**
     * With the proxy on, an https command URL is requested over http instead, and every later path
     * is derived from this rewritten URL.
     */
    public void getPlaybackCommands(String url) {
        // 判断是否是离线
        ZalreRexLogger.i("获取点播指令：" + url);
        if(ApiClient.isProxyEnabled() && url.contains("https://")) {
            url = url.replace("https://", "http://");
        }
        final String finalUrl = url;
        initModel.getPlaybackCommands(finalUrl, new PlaybackInitModel.OnGetPlaybackCommandsListener() {
            @Override
            public void success(PlaybackCommandBean commandBean) {
                ZalreRexLogger.i("获取点播指令成功");
                String basePath = finalUrl.substring(0, finalUrl.lastIndexOf("/"));
                MtConfig.playbackVParame = finalUrl.indexOf("?") < 0 ? "" : finalUrl.substring(finalUrl.indexOf("?") + 1, finalUrl.length());
                // Checked again because the proxy state can change while the request is in flight.
                if(ApiClient.isProxyEnabled() && basePath.contains("https://")) {
                    basePath = basePath.replace("https://", "http://");
                }

                // Question and whiteboard chunk files live in qa and draw folders under basePath,
                // joined with File.separator.
                StringBuilder questionFolderPath = new StringBuilder(basePath);
                questionFolderPath.append(File.separator).append("qa");

                StringBuilder whiteboardFolderPath = new StringBuilder(basePath);
                whiteboardFolderPath.append(File.separator).append("draw");

                // The same pages list goes to both the chapter and the whiteboard presenters, and
                // the chapter presenter's release clears that list.
                cameraSectionPresenter.setData(commandBean.cameras);
                chatPresenter.setData(commandBean.msg);
                chapterPresenter.setData(commandBean.pages);
                questionPresenter.setData(commandBean.qa, questionFolderPath.toString());
                whiteboardCmdPresenter.setData(commandBean.pages, whiteboardFolderPath.toString(), cmdDispatcher);

                // Set last, so ticks from setCurrentTime never reach presenters that have not been
                // given their data.
                initialized = true;

                ZalreRexLogger.i("初始化成功");
                if (operatorsDispatcher != null)
                    operatorsDispatcher.onInitSuccess();
            }

            @Override
            public void error(int code, String msg) {
                // Reports the failing URL with the session identifiers from MtConfig, tagged 4 for
                // the live play type and 5 otherwise. initialized is left as it was.
                ErrorReporter.report(finalUrl, msg,
                        MtConfig.cid,
                        MtConfig.playType == HtConfig.TYPE_LIVE ? "4" : "5",
                        MtConfig.pid,
                        MtConfig.rid,
                        MtConfig.xid,
                        MtConfig.hostGroup);
                ZalreRexLogger.i(String.format("获取点播指令失败,code:%d,msg:%s", code, msg));
                if (operatorsDispatcher != null)
                    operatorsDispatcher.onInitFail(msg);
            }
        });
    }

    public void cancelProxy() {
        ApiClient.stopProxy();
        MtConfig.isProxy = false;
    }

    /**
     * Empties the shared data store, stops ticks and turns the proxy off. Presenter lists stay
     * until their setData runs again.
     */
    public void reset() {
        PlaybackDataManage.getInstance().releaseAll();
        initialized = false;
        //关闭代理
        cancelProxy();
    }

    /**
     * Resets the play-type globals, runs reset, releases the presenters and drops the singleton.
     * After that, init must be called again on the new instance from getInstance.
     */
    public void release() {
        MtConfig.ctype = -1;
        MtConfig.useP2p = false;

        reset();
        questionPresenter.release();
        chapterPresenter.release();
        whiteboardCmdPresenter.release();
        chatPresenter.release();
        videoSectionPresenter.release();
        if (instance != null) {
            instance = null;
        }
    }
}
