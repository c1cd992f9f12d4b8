/*
 * Fires playback broadcast events at their timestamps. loadBroadcast downloads a JSON array, keeps
 * it here and shares it with PlaybackDataManage. updateBroadcastByTime, called with the playback
 * second, sends the first entry whose "time" equals that second to the listener it looks up lazily
 * from PlaybackDataManage. reset clears the array and the last-second marker.
 */
package com.zalrerex.sdk.presenter.playback;

import android.text.TextUtils;

import com.zalrerex.sdk.data.PlaybackDataManage;
import com.zalrerex.sdk.event.PlaybackBroadcastListener;
import com.zalrerex.sdk.http.ApiObserver;
import com.zalrerex.sdk.http.HttpApi;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaybackBroadcastPresenterImpl {
    private PlaybackBroadcastListener listener;
    private JSONArray broadcastArray;
    /**
     * The last second handled. Repeated calls with the same second return early, and -1 lets
     * second 0 fire.
     */
    private int lastTime = -1;//上次记录秒数

    public void loadBroadcast(String url) {
        if (TextUtils.isEmpty(url)) return;
        
        HttpApi.getBroadcast(url, new ApiObserver<ResponseBody>() {
            @Override
            public void onNext(ResponseBody responseBody) {
                if (responseBody == null) return;
                try {
                    String result = responseBody.string();
                    if (!TextUtils.isEmpty(result)) {
                        // Kept here for updateBroadcastByTime and also passed to
                        // PlaybackDataManage; an empty body leaves the previous array in place.
                        broadcastArray = new JSONArray(result);
                        setBroadCastJSONArray(broadcastArray);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }
        });
    }

    //设置广播数据
    public void setBroadCastJSONArray(JSONArray broadcastJSONArray) {
        PlaybackDataManage.getInstance().setBroadCastJSONArray(broadcastJSONArray);
    }

    /**
     * The listener is looked up on first use, so one registered with PlaybackDataManage after
     * loading is still found.
     */
    private PlaybackBroadcastListener getListener() {
        if(listener == null) {
            listener = PlaybackDataManage.getInstance().getBroadcastListener();
        }

        return listener;
    }

    //根据时间（秒）更新广播
    public void updateBroadcastByTime(int seconds) {
        int time = seconds;
        if(broadcastArray == null || lastTime == time) return;
        lastTime = time;

        for (int j = 0; j < broadcastArray.length(); j++) {
            JSONObject broadcast = broadcastArray.optJSONObject(j);
            if (broadcast == null) continue;
            // Both sides are scaled to milliseconds, and the one-second window matches only equal
            // seconds: time 42 fires at second 42 but not at 43.
            int timeStamp = broadcast.optInt("time") * 1000;
            int currentTime = time * 1000;
            //当前时间落在事件时间起的1秒内时，发送事件
            if (currentTime >= timeStamp && currentTime < timeStamp + 1000) {
                if(getListener() != null) {
                    getListener().onBroadcast(broadcast);
                }
                // Only the first matching entry fires; a second entry with the same time is never
                // sent.
                break;
            }
        }
    }

    public void reset() {
        // Clearing lastTime lets the same second fire again after a seek or restart.
        lastTime = -1;
        broadcastArray = null;
    }

    public void release() {
        reset();
        listener = null;
    }
}
