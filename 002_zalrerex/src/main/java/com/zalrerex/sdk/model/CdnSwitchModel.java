/*
 * Fetches the list of CDN operators for a live host, then switches to one of them by position, and
 * reports each outcome through a listener. getOperators keeps the last good reply in
 * networkEntity, and setOperator reads its items, so getOperators must succeed before setOperator
 * can do anything. Listeners get error code 11000 for rejected input or replies and 10006 for
 * transport failures.
 */
package com.zalrerex.sdk.model;

import android.content.Context;
import android.text.TextUtils;

import com.zalrerex.sdk.http.ApiObserver;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.module.CDNItem;
import com.zalrerex.sdk.module.NetWorkEntity;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class CdnSwitchModel {

    /**
     * 最近一次获取到的运营商数据
     */
    private NetWorkEntity networkEntity;

    /**
     * 获取运营商列表
     *
     * @param context
     * @param uniqueId 用户唯一标识
     * @param host     直播域名
     */
    public void getOperators(Context context, final String uniqueId, final String host,
                             final OnGetOperatorsListener listener) {
        // Both values go into the request, so if either is empty the call ends with error 11000
        // and nothing is sent.
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(uniqueId)) {
            if (listener != null) {
                listener.onGetOperationError(11000, "当前无法进行网络选择!");
            }
            return;
        }

        // Cleared before the request, so until this reply succeeds setOperator reports the entity
        // as missing instead of using an older list.
        networkEntity = null;

        HttpApi.getCdnOperators(host, uniqueId, new ApiObserver<NetWorkEntity>() {
            @Override
            public void onNext(NetWorkEntity netWorkEntity) {
                // A null entity or any code other than 0 is reported as 11000, and networkEntity
                // stays null.
                if (netWorkEntity == null || netWorkEntity.code != 0) {
                    if (listener != null) {
                        listener.onGetOperationError(11000, "请求失败");
                    }
                    return;
                }
                CdnSwitchModel.this.networkEntity = netWorkEntity;
                if (listener != null) {
                    listener.onGetOperationSuccess(networkEntity);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // Transport failures use code 10006 with the throwable's message, which can be
                // null.
                super.onError(throwable);
                if (listener != null) {
                    listener.onGetOperationError(10006, throwable.getMessage());
                }
            }
        });
    }

    /**
     * 切换运营商
     *
     * @param host     直播域名
     * @param uniqueId 用户唯一标识
     * @param position
     */
    public void setOperator(final String uniqueId, final String host, final int position,
                            final OnSetOperatorListener listener) {
        if (networkEntity == null) {
            if (listener != null) {
                listener.onSetOperatorError(11000, "NetWorkEntity is null ");
            }
            return;
        }

        // The position must index the cached items. With 3 items, 0 to 2 pass, while 3 or -1 end
        // with error 11000 before any request.
        if (networkEntity != null && (position < 0 || networkEntity.getCdnItems().size() <= position)) {
            if (listener != null) {
                listener.onSetOperatorError(11000, "java.lang.IndexOutOfBoundException");
            }
            return;
        }

        final CDNItem item = networkEntity.getCdnItems().get(position);

        // The server receives the chosen item's source name, and its reply carries the list of
        // URLs for that item.
        HttpApi.setCdnOperator(host, item.getSourceName(), uniqueId, new ApiObserver<ResponseBody>() {
            @Override
            public void onNext(ResponseBody responseBody) {
                try {
                    String result = responseBody.string();
                    JSONObject jsonObject = new JSONObject(result);

                    // On code 0 the data array is copied in order into a list of strings. If the
                    // array is missing, the code throws and the catch below reports it with the
                    // exception message. Any other code gives 11000.
                    if (jsonObject.optInt("code") == 0) {
                        JSONArray urls = jsonObject.optJSONArray("data");
                        List<String> listChooseUrls = new ArrayList<>();
                        for (int i = 0; i < urls.length(); i++) {
                            listChooseUrls.add(urls.optString(i));
                        }
                        if (listener != null) {
                            listener.onSetOperatorSuccess(item, listChooseUrls);
                        }
                    } else {
                        if (listener != null) {
                            listener.onSetOperatorError(11000, "request performPlayError");
                        }
                    }
                } catch (Exception e) {
                    // Failures to read the body or parse the JSON end here as code 11000; they
                    // never reach onError.
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onSetOperatorError(11000, e.getMessage());
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                if (listener != null) {
                    listener.onSetOperatorError(10006, e.getMessage());
                }
            }
        });
    }

    /**
     * 选择回调
     */
    public interface OnSetOperatorListener {
        /**
         * Receives the item that was chosen and the URL list returned for it, which can be empty.
         */
        void onSetOperatorSuccess(CDNItem item, List<String> urls);

        void onSetOperatorError(int code, String msg);
    }

    public interface OnGetOperatorsListener {
        void onGetOperationSuccess(NetWorkEntity networkEntity);

        void onGetOperationError(int code, String msg);
    }
}
