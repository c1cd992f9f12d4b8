/*
 * Holds one process-wide P2P engine and the id of the task last started, all in static fields.
 * init must succeed before the other calls do any work. getConverUrl creates and runs a task and
 * returns the URL to play. The notify and duration calls report playback events against that task,
 * and stopYFp2pTask pauses it and forgets its id. When the engine is missing, the reporting and
 * task methods return early and getConverUrl passes the URL through unchanged.
 */
package com.zalrerex.media.player;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.zalrerex.sdk.consts.MtConsts;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.dravilix.net.IYfCallBack;
import com.dravilix.net.Yfnet;

/**
 * P2P视频加速
 */

public class ZalreRexP2P {
    /**
     * Non-null only after JInit returned 0; set back to null by a failed init or by release.
     */
    private static Yfnet yfnet;
    /**
     * Set by getConverUrl once a task id comes back, even if running that task then fails; cleared
     * by stopYFp2pTask.
     */
    private static String currentTaskId;
    private static boolean initialized = false;

    public static void init(Context context) {
        if (initialized) {
            return;
        }

        try {
            if (context == null || yfnet != null) {
                return;
            }
            initialized = false;
            yfnet = new Yfnet();
            String packageName = context.getPackageName();
            // Both directories sit under the external storage root, as <root>/<package
            // name>/p2p/config and <root>/<package name>/p2p/cache.
            String configPath = Environment.getExternalStorageDirectory().toString() + "/" + packageName + "/p2p/config";
            String cachePath = Environment.getExternalStorageDirectory().toString() + "/" + packageName + "/p2p/cache";

            Yfnet.JSetAppContext(context.getApplicationContext());
            int ret = yfnet.JInit(configPath, cachePath, MtConsts.p2pAppToken, new YfCallBack());
            ZalreRexLogger.i("ZalreRexP2P.initYFp2p:ret=" + ret);
            if (ret == 0) {
                ZalreRexLogger.i("ZalreRexP2P.initYFp2p ok");
                initialized = true;
            } else {
                yfnet = null;
                ZalreRexLogger.i("ZalreRexP2P.initYFp2p failed");
            }
        } catch (Exception e) {

        }
    }

    public static void release() {
        try {
            // Cleared before JClear, so isInited reads false even if clearing throws.
            initialized = false;
            if (yfnet != null) {
                ZalreRexLogger.i("ZalreRexP2P.cleanYFp2p");
                yfnet.JClear();
                yfnet = null;
            }
        } catch (Exception e) {

        }
    }

    public static boolean isInited() {
        return initialized;
    }

    public static String getConverUrl(final String url) {
        if (yfnet == null) {
            return url;
        }

        String[] taskIds = new String[1];
        String[] newUrls = new String[1];
        // The two one-element arrays are out parameters that JCreateTask fills with the task id
        // and the rewritten URL.
        int ret = yfnet.JCreateTask(url, taskIds, newUrls);
        ZalreRexLogger.i("ZalreRexP2P.JCreateTask:" + ret);
        String result = url;
        // Create codes 0 and 1 are both accepted if an id came back. The new URL is used only when
        // JRunTask also returns 0, e.g. create 1 and run 2 keeps the original URL but still
        // records the task id.
        if ((ret == 0 || 1 == ret) && !TextUtils.isEmpty(taskIds[0])) {
            currentTaskId = taskIds[0];
            ret = yfnet.JRunTask(currentTaskId);
            ZalreRexLogger.i("ZalreRexP2P.JRunTask:" + ret);
            if (ret == 0) {
                result = newUrls[0];
            }
        }

        ZalreRexLogger.i("ZalreRexP2P.getConverUrl(),original=" + url + ",result=" + result);
        return result;
    }

    public static void setVideoDuration(int duration) {
        if (yfnet == null || TextUtils.isEmpty(currentTaskId)) {
            return;
        }
        ZalreRexLogger.i("ZalreRexP2P.setVideoDuration:" + duration);
        yfnet.JSetVideoDuration(currentTaskId, duration);
    }

    public static void notifyPlayBuffering() {
        if (yfnet == null || TextUtils.isEmpty(currentTaskId)) {
            return;
        }
        ZalreRexLogger.i("ZalreRexP2P.notifyPlayBuffering");
        yfnet.JNotifyPlayBuffering();
    }

    public static void notifyPlaySuccess() {
        if (yfnet == null || TextUtils.isEmpty(currentTaskId)) {
            return;
        }
        ZalreRexLogger.i("ZalreRexP2P.notifyPlaySuccess");
        yfnet.JNotifyPlaySuccess();
    }

    public static void stopYFp2pTask() {
        if (yfnet == null || TextUtils.isEmpty(currentTaskId)) {
            return;
        }

        yfnet.JPauseTask(currentTaskId);
        // Clearing the id makes repeat calls no-ops and stops the notify and duration calls until
        // a new task starts.
        currentTaskId = null;
        ZalreRexLogger.i("ZalreRexP2P.stopYFp2pTask");
    }

    public static void enableUpload(boolean enable) {
        if (yfnet == null) {
            return;
        }
        ZalreRexLogger.i("ZalreRexP2P.enableUpload:" + (enable ? "true" : "false"));
        yfnet.JEnableUpload(enable);
    }

    static class YfCallBack implements IYfCallBack {
        @Override
        public void CallBack(int i, String s) {
            ZalreRexLogger.i("YfCallBack:i=" + i + ",s=" + s);
        }
    }
}
