/*
 * Fetches pending commands for a token from a start time and hands each one to a listener as a
 * string. Transport failures are reported as 10006 and parse failures as 10007, both to the
 * listener and to ErrorEvent.
 */
package com.zalrerex.sdk.model;

import com.zalrerex.sdk.event.ErrorEvent;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.http.ApiObserver;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCommandModel {
    public void getCommand(String token, int startTime, final GetCommandListener listener) {
        HttpApi.getCommands(token, startTime, new ApiObserver<ResponseBody>() {
            @Override
            public void onError(Throwable throwable) {
                if (listener != null) {
                    listener.getCommandError(10006, throwable.getMessage());
                }
                // The error event is sent even when no listener is given.
                ErrorEvent.sendError(10006, throwable.getMessage());
            }

            @Override
            public void onNext(ResponseBody responseBody) {
                try {
                    JSONObject jsonObject = new JSONObject(responseBody.string());
                    // A non-zero code ends the call silently: neither success nor error reaches
                    // the listener.
                    if (jsonObject.optInt("code") == 0) {
                        JSONArray jsonData = jsonObject.optJSONArray("data");
                        for (int i = 0; i < jsonData.length(); i++) {
                            String data = jsonData.optString(i);
                            JSONObject body = new JSONObject(data);
                            int type = body.optInt("t");
                            // Type 31 entries are batches unpacked one command at a time. Example:
                            // data [{"t":31,"d":["a","b"]},{"t":5}] yields "a", then "b", then the
                            // whole second entry as a string.
                            if (type == 31) {
                                JSONArray commands = body.optJSONArray("d");
                                for (int j = 0; j < commands.length(); j++) {
                                    if (listener != null) {
                                        String cmd = commands.optString(j);
                                        listener.getCommandSuccess(cmd);
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    listener.getCommandSuccess(data);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A missing data or d array also ends up here, as a NullPointerException,
                    // after any commands already delivered.
                    e.printStackTrace();
                    if (listener != null) {
                        listener.getCommandError(10007, e.getMessage());
                    }
                    ErrorEvent.sendError(10007, e.getMessage());
                }
            }
        });
    }

    public interface GetCommandListener {
        void getCommandSuccess(String cmd);
        void getCommandError(int code, String msg);
    }
}
