/*
 * Fetches vote or room-event data for a live session. When asked to parse, it removes entries
 * already seen from the reply, then hands the reply back as JSON text. Both getLiveEvents
 * overloads work the same way: send the request and return the raw body when isParse is false.
 * Otherwise they filter the votes or events array against HtGlobal.voteIdAndBroadcastIdSet and add
 * the new ids to it. That set is static and shared by votes and events, so earlier calls of either
 * type change what later calls return. getVotes and getBroadcasts only fix the type argument.
 */
package com.zalrerex.sdk.model;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.NonNull;

import com.zalrerex.sdk.config.HtGlobal;
import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.http.ApiObserver;
import com.zalrerex.sdk.http.HttpApi;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveEventModel {
    /**
     * Created when the class loads, and getInstance returns this object. The public constructor
     * lets callers make other instances, but they all share the same global id set.
     */
    private static LiveEventModel instance = new LiveEventModel();
    /**
     * Sent as the type of the request, and used to choose which array is filtered: votes for this
     * value, events for TYPE_ROOMEVENT.
     */
    public static final String TYPE_VOTE = "vote";
    public static final String TYPE_ROOMEVENT = "roomevent";
    public static final int NEWDATATIME = 0;
    public static final int ALLDATATIME = -1;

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

    public LiveEventModel() {
    }

    /**
     * 获取投票
     * @param isParse 是否解析
     * @param token access_token
     * @param time 数据时间
     * @param callback 回调
     */
    public void getVotes(boolean isParse, String token, int time, @NonNull Callback callback) {
        // Fetches votes without a status filter. The reply is handled exactly as in the status
        // overload.
        getLiveEvents(TYPE_VOTE, isParse, token, time, callback);
    }

    /**
     * 获取投票
     * @param isParse 是否解析
     * @param token access_token
     * @param time 数据时间
     * @param status 状态数组
     * @param callback 回调
     */
    public void getVotes(boolean isParse, String token, int time, int[] status, Callback callback) {
        // Like the other getVotes, but the status array is added to the request through
        // getLiveEventsByStatus. Parsing is identical.
        getLiveEvents(TYPE_VOTE, isParse, token, time, status, callback);
    }

    /**
     * 获取事件
     * @param isParse 是否解析
     * @param token access_token
     * @param time 数据时间
     * @param callback 回调
     */
    public void getBroadcasts(boolean isParse, String token, int time, @NonNull Callback callback) {
        // Room events are filtered by each entry's args.uniqid instead of vid.
        getLiveEvents(TYPE_ROOMEVENT, isParse, token, time, callback);
    }

    /**
     * 获取活动数据
     * @param type 类型 TYPE_VOTE投票,TYPE_ROOMEVENT事件
     * @param isParse 是否解析
     * @param token access_token
     * @param time 数据时间
     * @param callback 回调
     */
    public void getLiveEvents(final String type, final boolean isParse, String token, int time, @NonNull final Callback callback) {
        // The callback fires from the observer, so it can run after this method returns. In every
        // success case the caller gets a JSON string, never a parsed object.
        HttpApi.getLiveEvents(type, token, time, new ApiObserver<ResponseBody>(){
            @Override
            public void onError(Throwable throwable) {
                if (callback != null) {
                    callback.failed(throwable.getMessage());
                }
            }

            @Override
            @TargetApi(19)
            public void onNext(ResponseBody responseBody) {
                try {
                    // The body is read once into a JSONObject. A body that is not JSON throws and
                    // ends in callback.failed with the parse message.
                    JSONObject response = new JSONObject(responseBody.string());
                    // 是否直接返回
                    if(!isParse) {
                        if(callback != null) {
                            callback.success(response.toString());
                        }
                        return ;
                    }
                    // If the code is non-zero, filtering is skipped but the reply is still passed
                    // to success as received. Only code 0 touches the id set.
                    if (TYPE_VOTE.equals(type)) {
                        int code = response.optInt("code");
                        if(code == 0) {
                            JSONObject data = response.optJSONObject("data");
                            // A missing data object or votes array throws here, and the catch
                            // below turns that into callback.failed.
                            JSONArray votes = data.optJSONArray("votes");
                            //当第一次获取的时候, 将不需要判断, 直接添加
                            if (HtGlobal.voteIdAndBroadcastIdSet.size() == 0) {
                                // With an empty set every vid is recorded and nothing is removed.
                                // The first reply passes through whole, including any vid repeated
                                // within it.
                                for (int i = 0; i < votes.length(); i++) {
                                    JSONObject jsonObject = votes.optJSONObject(i);
                                    String voteId = jsonObject.optString("vid");
                                    HtGlobal.voteIdAndBroadcastIdSet.add(voteId);
                                }
                            } else {
                                for (int i = 0; i < votes.length(); i++) {//需要判断这条消息有没有产生过, 有产生过, 直接删掉
                                    JSONObject jsonObject = votes.optJSONObject(i);
                                    String voteId = jsonObject.optString("vid");
                                    // Worked case: set {a}, votes [a, b]. At i=0, a is known, so
                                    // it is removed and i becomes -1 and then 0. b is then checked
                                    // at index 0 and added. The caller gets [b], and the set
                                    // becomes {a, b}.
                                    if (HtGlobal.voteIdAndBroadcastIdSet.contains(voteId)) {
                                        // Below API 19 a known entry stays in the array and i is
                                        // not stepped back, so on those devices repeats reach the
                                        // caller unfiltered.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            votes.remove(i);
                                            i--;
                                        }
                                    } else {
                                        // New ids are recorded as they are seen, so a later fetch
                                        // of the same entry drops it.
                                        HtGlobal.voteIdAndBroadcastIdSet.add(voteId);
                                    }
                                }
                            }
                        }
                        // The string is rebuilt from the changed JSONObject, so the removals show
                        // in what the callback receives.
                        if(callback != null) {
                            callback.success(response.toString());
                        }
                        return ;
                    }
                    // If isParse is true and the type matches neither constant, no callback is
                    // made at all.
                    if (TYPE_ROOMEVENT.equals(type)) {
                        int code = response.optInt("code");
                        if(code == 0) {
                            JSONObject data = response.optJSONObject("data");
                            JSONArray events = data.optJSONArray("events");
                            if (HtGlobal.voteIdAndBroadcastIdSet.size() == 0) {
                                for (int i = 0; i < events.length(); i++) {
                                    JSONObject jsonObject = events.optJSONObject(i);
                                    // An event without args throws when uniqid is read, and the
                                    // whole reply then fails.
                                    JSONObject args = jsonObject.optJSONObject("args");
                                    String uniqId = args.optString("uniqid");
                                    HtGlobal.voteIdAndBroadcastIdSet.add(uniqId);
                                }
                            } else {
                                for (int i = 0; i < events.length(); i++) {
                                    JSONObject jsonObject = events.optJSONObject(i);
                                    JSONObject args = jsonObject.optJSONObject("args");
                                    String uniqId = args.optString("uniqid");
                                    // The set is shared with votes, so a uniqid equal to an
                                    // earlier vid is also dropped.
                                    if (HtGlobal.voteIdAndBroadcastIdSet.contains(uniqId)) {
                                        // As in the vote branch: JSONArray.remove only exists
                                        // from API 19.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            events.remove(i);
                                            //删除之后集合会减一
                                            i--;
                                        }
                                    } else {
                                        HtGlobal.voteIdAndBroadcastIdSet.add(uniqId);
                                    }
                                }
                            }
                        }
                        if(callback != null) {
                            callback.success(response.toString());
                        }
                    }

                } catch (Exception e) {
                    // Ids added before the failure stay in the global set, even though no result
                    // is delivered.
                    e.printStackTrace();
                    if(callback != null) {
                        callback.failed(e.getMessage());
                    }
                }
            }
        });
    }
    /**
     * 获取活动数据
     * @param type 类型 TYPE_VOTE投票,TYPE_ROOMEVENT事件
     * @param isParse 是否解析
     * @param token access_token
     * @param time 数据时间
     * @param status 状态数组
     * @param callback 回调
     */
    public void getLiveEvents(final String type, final boolean isParse, String token, int time, int[] status, @NonNull final Callback callback) {
        // Reply handling matches the overload above; only the request differs, because it carries
        // the status array.
        HttpApi.getLiveEventsByStatus(type, token, time, status, new ApiObserver<ResponseBody>(){
            @Override
            public void onError(Throwable throwable) {
                if (callback != null) {
                    callback.failed(throwable.getMessage());
                }
            }

            @Override
            @TargetApi(19)
            public void onNext(ResponseBody responseBody) {
                try {
                    JSONObject response = new JSONObject(responseBody.string());
                    // 是否直接返回
                    if(!isParse) {
                        if(callback != null) {
                            callback.success(response.toString());
                        }
                        return ;
                    }
                    // As above, filtering happens only with isParse true and code 0; otherwise the
                    // reply goes back unchanged.
                    if (TYPE_VOTE.equals(type)) {
                        int code = response.optInt("code");
                        if(code == 0) {
                            JSONObject data = response.optJSONObject("data");
                            JSONArray votes = data.optJSONArray("votes");
                            //当第一次获取的时候, 将不需要判断, 直接添加
                            if (HtGlobal.voteIdAndBroadcastIdSet.size() == 0) {
                                for (int i = 0; i < votes.length(); i++) {
                                    JSONObject jsonObject = votes.optJSONObject(i);
                                    String voteId = jsonObject.optString("vid");
                                    HtGlobal.voteIdAndBroadcastIdSet.add(voteId);
                                }
                            } else {
                                for (int i = 0; i < votes.length(); i++) {//需要判断这条消息有没有产生过, 有产生过, 直接删掉
                                    JSONObject jsonObject = votes.optJSONObject(i);
                                    String voteId = jsonObject.optString("vid");
                                    if (HtGlobal.voteIdAndBroadcastIdSet.contains(voteId)) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            // The removal shifts later entries down by one, so i
                                            // is stepped back to check the entry that moved into
                                            // this slot.
                                            votes.remove(i);
                                            i--;
                                        }
                                    } else {
                                        HtGlobal.voteIdAndBroadcastIdSet.add(voteId);
                                    }
                                }
                            }
                        }
                        if(callback != null) {
                            callback.success(response.toString());
                        }
                        return ;
                    }
                    if (TYPE_ROOMEVENT.equals(type)) {
                        int code = response.optInt("code");
                        // Events are matched by args.uniqid against the same set that holds vote
                        // ids.
                        if(code == 0) {
                            JSONObject data = response.optJSONObject("data");
                            JSONArray events = data.optJSONArray("events");
                            if (HtGlobal.voteIdAndBroadcastIdSet.size() == 0) {
                                for (int i = 0; i < events.length(); i++) {
                                    JSONObject jsonObject = events.optJSONObject(i);
                                    JSONObject args = jsonObject.optJSONObject("args");
                                    String uniqId = args.optString("uniqid");
                                    HtGlobal.voteIdAndBroadcastIdSet.add(uniqId);
                                }
                            } else {
                                for (int i = 0; i < events.length(); i++) {
                                    JSONObject jsonObject = events.optJSONObject(i);
                                    JSONObject args = jsonObject.optJSONObject("args");
                                    String uniqId = args.optString("uniqid");
                                    if (HtGlobal.voteIdAndBroadcastIdSet.contains(uniqId)) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            events.remove(i);
                                            //删除之后集合会减一
                                            i--;
                                        }
                                    } else {
                                        HtGlobal.voteIdAndBroadcastIdSet.add(uniqId);
                                    }
                                }
                            }
                        }
                        if(callback != null) {
                            callback.success(response.toString());
                        }
                    }

                } catch (Exception e) {
                    // Parsing exceptions reach the caller only through failed, carrying the
                    // exception message.
                    e.printStackTrace();
                    if(callback != null) {
                        callback.failed(e.getMessage());
                    }
                }
            }
        });
    }
}
