/*
 * Pings a URL through HttpApi.ping with fallbacks. doRequest expands the URL into copies on each
 * host of the group that contains its host, followed by the URL itself. requestWithFallback then
 * tries these in order, moving on only when a request errors. The listener hears only about an
 * empty URL or the last failure.
 */
package com.zalrerex.sdk.http;

import android.text.TextUtils;

import com.zalrerex.utils.NetMonitor;
import com.zalrerex.utils.StringUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class UrlRequestUtil {

    public static void doRequest(String url, List<List<String>> hostGroup, final OnRequestListener listener) {
        if (TextUtils.isEmpty(url)) {
            if (listener != null) {
                listener.onRequestFail(11000, "url不能为null");
            }
            return;
        }

        //按所在的主机组生成备用地址，最后加上原地址
        List<String> list = new ArrayList<>();
        // Only the first group containing the host is used: a URL on host a with group [a, b]
        // gives [URL on a, URL on b, URL], so the original is tried twice.
        if (hostGroup != null) {
            String host = StringUtil.getHost(url);
            for (int i = 0; i < hostGroup.size(); i++) {
                List<String> hosts = hostGroup.get(i);
                if (hosts != null && hosts.contains(host)) {
                    for (String groupHost : hosts) {
                        // String.replace swaps every occurrence of the host text in the URL, not
                        // just the authority part.
                        list.add(url.replace(host, groupHost));
                    }
                    break;
                }
            }
        }
        list.add(url);
        requestWithFallback(list, 0, listener);
    }

    private static void requestWithFallback(List<String> list, int index, OnRequestListener listener){
        // An index past the end ends quietly, with no listener call.
        if(list == null || list.size() == 0|| index > list.size() - 1){
            return;
        }

        String url = list.get(index);
        // Blank entries are skipped, and a blank last entry reports 11000.
        if (TextUtils.isEmpty(url)) {
            //已是最后一个，回调错误
            if (index >= list.size() - 1) {
                if (listener != null) {
                    listener.onRequestFail(11000, "加载失败");
                }

                return;
            }

            //未超限，判断下一个url
            requestWithFallback(list, ++index, listener);
            return;
        }

        //网络不可用
        if (!NetMonitor.isNetworkAvailable()) {
            return;
        }

        //当前序号
        final int currentIndex = index;
        HttpApi.ping(url, new Observer<Response<Void>>(){

            @Override
            public void onSubscribe(Disposable d) {

            }

            // A delivered response ends the chain; no listener method is called for it.
            @Override
            public void onNext(Response<Void> response) {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                //最大可用次数判断
                if (currentIndex >= list.size() -1) {
                    if (listener != null) {
                        listener.onRequestFail(10006, e.getMessage());
                    }

                    return;
                }

                //未超限，请求下一个url
                requestWithFallback(list, currentIndex + 1, listener);
            }

            @Override
            public void onComplete() {

            }
        });

    }


    /**
     * 请求结果回调接口
     */
    public interface OnRequestListener {

        void onRequestSuccess(String url);

        /**
         * 请求失败
         *
         * @param errorCode    错误码
         * @param errorMessage 错误信息
         */
        void onRequestFail(int errorCode, String errorMessage);
    }

}
