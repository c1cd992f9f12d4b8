/*
 * Lets the user pick a CDN line in two steps. getOperators fetches the line list and keeps it in
 * netWorkEntity; setOperator sends the chosen entry's source name and returns that entry together
 * with the operator strings from the reply. setOperator depends on a successful getOperators on
 * the same instance, since it reads the stored list both to check the index and again when the
 * reply arrives. Input and server errors use code 11000; transport errors use 10006.
 */
package com.zalrerex.sdk.model;

import android.content.Context;
import android.text.TextUtils;

import com.zalrerex.sdk.http.ApiService;
import com.zalrerex.sdk.http.ApiCallback;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.module.CDNItem;
import com.zalrerex.sdk.module.NetWorkEntity;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class CdnSwitchModel {
    private NetWorkEntity netWorkEntity;

    /**
     * 获取cdn线路列表
     */
    public void getOperators(Context context, String roomId, String userid, final OnGetOperatorsListener listener) {
        // Blank ids fail synchronously, without a request and without clearing a previously stored
        // list.
        if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(userid)) {
            if (listener != null) {
                listener.onGetOperationError(11000, "当前无法进行网络选择!");
            }
            return;
        }

        // Cleared before the request, so during a pending or failed fetch setOperator reports the
        // missing list instead of using stale lines.
        netWorkEntity = null;
        ApiService.getCdnOperators(userid, roomId, new ApiCallback<NetWorkEntity>() {
            @Override
            public void onError(Throwable throwable) {
                if (listener != null) {
                    // The error is logged only when a listener is present.
                    ZalreRexLogger.e("CODE_CONNECT_NET_ERROR", throwable);
                    listener.onGetOperationError(10006,
                            throwable.getMessage());
                }
            }

            @Override
            public void onNext(NetWorkEntity result) {
                // Only a non-null result with code 0 is stored; anything else leaves netWorkEntity
                // null.
                if (result != null && result.code == 0) {
                    netWorkEntity = result;
                    if (listener != null) {
                        listener.onGetOperationSuccess(netWorkEntity);
                    }
                } else {
                    if (listener != null) {
                        listener.onGetOperationError(11000,
                                "请求失败");
                        return;
                    }
                    return;
                }
            }
        });
    }

    public void setOperator(String roomId, String userId, final int index, final OnSetOperatorListener listener) {
        if (netWorkEntity == null) {
            if (listener != null) {
                listener.onSetOperatorError(11000, "NetWorkEntity is null ");
            }
            return;
        }

        // Valid indexes run from 0 to size minus 1. Example: with 3 lines, index 3 or -1 is
        // rejected with 11000.
        if (netWorkEntity != null && (index < 0 || netWorkEntity.getCdnItems().size() <= index)) {
            if (listener != null) {
                listener.onSetOperatorError(11000, "java.lang.IndexOutOfBoundException");
            }
            return;
        }

        // The request carries the chosen line's source name, not its index.
        ApiService.setCdnOperator(userId, netWorkEntity.getCdnItems().get(index).getSourceName(), roomId, new ApiCallback<ResponseBody>() {
            @Override
            public void onError(Throwable throwable) {
                if (listener != null) {
                    listener.onSetOperatorError(10006, throwable.getMessage());
                }
            }

            @Override
            public void onNext(ResponseBody responseBody) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(responseBody.string());
                    if (jsonObject.optInt("code") == 0) {
                        JSONArray jsonArray = jsonObject.optJSONArray("data");
                        List<String> operators = new ArrayList<>();
                        // Each data element is taken as a string, so operators keeps the server's
                        // order.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            operators.add(jsonArray.optString(i));
                        }
                        if (listener != null) {
                            listener.onSetOperatorSuccess(netWorkEntity.getCdnItems().get(index), operators);
                        }
                    } else {
                        if (listener == null) {
                            return;
                        }
                        listener.onSetOperatorError(11000, "request performPlayError");
                    }
                } catch (Exception e) {
                    // Malformed JSON or a missing data array ends up here and is reported as 11000
                    // with the exception message.
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onSetOperatorError(11000, e.getMessage());
                    }
                }
            }
        });
    }

    public interface OnSetOperatorListener {
        void onSetOperatorSuccess(CDNItem cdnItem, List<String> operators);

        void onSetOperatorError(int code, String msg);
    }

    /**
     * cdn线路获取
     */
    public interface OnGetOperatorsListener {
        void onGetOperationSuccess(NetWorkEntity netWorkEntity);

        void onGetOperationError(int code, String msg);
    }
}
