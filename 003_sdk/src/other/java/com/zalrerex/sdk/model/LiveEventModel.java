/*
 * Fetches vote or room broadcast records for a room from a start time and passes the response JSON
 * to a callback as a string. When deduplication is requested, ids already seen (vote vid, or
 * args.uniqid for events) are removed from the reply's array before it is handed on. The seen ids
 * live in HtGlobal.voteIdAndBroadcastIdSet, one set shared by both kinds and across calls. The
 * first reply received while that set is empty only seeds it and passes through whole. Parse
 * errors and transport errors both go to callback.failed.
 */
package com.zalrerex.sdk.model;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.NonNull;

import com.zalrerex.sdk.config.HtGlobal;
import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.http.ApiService;
import com.zalrerex.sdk.http.ApiCallback;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 直播互动
 */
public class LiveEventModel {
    public static final String TYPE_ROOMEVENT = "roomevent";
    public static final int NEWDATATIME = 0;
    public static final String TYPE_VOTE = "vote";
    public static final int ALLDATATIME = -1;

    /**
     * Created when the class loads, so getInstance normally returns this object without entering
     * the locked branch.
     */
    private static LiveEventModel instance = new LiveEventModel();

    public static LiveEventModel getInstance() {
        if (instance == null) {
            synchronized (LiveEventModel.class) {
                if (instance == null) {
                    instance = new LiveEventModel();
                }
            }
        }
        return instance;
    }

    /**
     * 用回调的方式获取投票数据
     *
     * @param isIntercept 是否对数据去重
     * @param roomId
     * @param startClock  数据起始时间
     * @param callback    接口请求数据回调
     */
    public void getVotes(final boolean isIntercept, String roomId, int startClock, @NonNull final Callback callback) {
        getLiveEvents(TYPE_VOTE, isIntercept, roomId, startClock, callback);
    }

    /**
     * 用回调的方式获取广播数据
     *
     * @param isIntercept 是否对数据去重
     * @param roomId
     * @param startClock  数据起始时间
     * @param callback    接口请求数据回调
     */
    public void getBroadcasts(final boolean isIntercept, String roomId, int startClock, @NonNull final Callback callback) {
        getLiveEvents(TYPE_ROOMEVENT, isIntercept, roomId, startClock, callback);
    }

    /**
     * 获取活动或事件
     */
    public void getLiveEvents(final String type, final boolean handle, String roomId, int startclock, @NonNull final Callback callback) {
        ApiService.getLiveEvents(type, roomId, startclock, new ApiCallback<ResponseBody>() {
            @Override
            public void onError(Throwable throwable) {
                if (null != callback) {
                    callback.failed(throwable.getMessage());
                }
            }

            @Override
            @TargetApi(19)
            public void onNext(ResponseBody responseBody) {
                try {
                    JSONObject jsonObject = new JSONObject(responseBody.string());
                    JSONObject data;
                    JSONArray cmdList;
                    // Without deduplication the reply is forwarded untouched, whatever its code.
                    if (handle) {
                        if (type == TYPE_VOTE) {
                            // A non-zero code skips deduplication, but the reply still goes to
                            // success unchanged.
                            if (jsonObject.optInt("code") == 0) {
                                data = jsonObject.optJSONObject("data");
                                // A missing data object or votes array throws here and reaches
                                // callback.failed.
                                cmdList = data.optJSONArray("votes");
                                // An empty shared set means nothing has been seen yet, so every id
                                // is recorded and none is removed.
                                if (HtGlobal.voteIdAndBroadcastIdSet.size() == 0) {
                                    for (int i = 0; i < cmdList.length(); i++) {
                                        String voteId = cmdList.optJSONObject(i).optString("vid");
                                        HtGlobal.voteIdAndBroadcastIdSet.add(voteId);
                                    }
                                } else {
                                    for (int i = 0; i < cmdList.length(); i++) {
                                        String voteId = cmdList.optJSONObject(i).optString("vid");
                                        if (!HtGlobal.voteIdAndBroadcastIdSet.contains(voteId)) {
                                            HtGlobal.voteIdAndBroadcastIdSet.add(voteId);
                                        } else {
                                            // JSONArray.remove needs API 19, so on older devices
                                            // repeated entries stay in the reply while new ids are
                                            // still recorded.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                // cmdList is the array inside jsonObject, so the
                                                // removal shows up in the string passed to success.
                                                // The index steps back because the next entry has
                                                // moved into slot i. Example: with ids [a,b,c] and b
                                                // already seen, b is removed at i=1, i becomes 0,
                                                // then the loop returns to 1 and reaches c.
                                                cmdList.remove(i);
                                                i--;
                                            }
                                        }
                                    }
                                }
                            }

                            if (callback != null) {
                                // The modified jsonObject, not the raw body, is serialized here.
                                callback.success(jsonObject.toString());
                            }
                        } else if (type == TYPE_ROOMEVENT) {
                            if (jsonObject.optInt("code") == 0) {
                                data = jsonObject.optJSONObject("data");
                                // Event ids come from each event's args.uniqid and share the vote
                                // set, so an event uniqid equal to a stored vote vid is treated as
                                // already seen.
                                cmdList = data.optJSONArray("events");
                                if (HtGlobal.voteIdAndBroadcastIdSet.size() == 0) {
                                    for (int i = 0; i < cmdList.length(); i++) {
                                        JSONObject events = cmdList.optJSONObject(i);
                                        // An event with no args object makes optJSONObject return
                                        // null, and the next line throws, failing the whole call.
                                        JSONObject args = events.optJSONObject("args");
                                        String voteId = args.optString("uniqid");
                                        HtGlobal.voteIdAndBroadcastIdSet.add(voteId);
                                    }
                                } else {
                                    for (int i = 0; i < cmdList.length(); i++) {
                                        JSONObject events = cmdList.optJSONObject(i);
                                        JSONObject args = events.optJSONObject("args");
                                        String voteId = args.optString("uniqid");
                                        if (!HtGlobal.voteIdAndBroadcastIdSet.contains(voteId)) {
                                            HtGlobal.voteIdAndBroadcastIdSet.add(voteId);
                                        } else {
                                            // Same version check and index step-back as the
                                            // vote loop: removal shifts the following events left.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                cmdList.remove(i);
                                                i--;
                                            }
                                        }
                                    }
                                }
                            }
                            if (callback != null) {
                                callback.success(jsonObject.toString());
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.success(jsonObject.toString());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // failed receives the exception message, which may be null.
                    if (callback != null) {
                        callback.failed(e.getMessage());
                    }
                }

            }
        });
    }
}
