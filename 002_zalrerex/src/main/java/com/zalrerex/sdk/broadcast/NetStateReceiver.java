/*
 * Broadcast receiver that passes every received intent on to one optional callback without reading
 * the intent; with no callback set, broadcasts are ignored.
 */
package com.zalrerex.sdk.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetStateReceiver extends BroadcastReceiver {

    public interface OnNetStateChange {
        void onChange();
    }

    private OnNetStateChange changeListener;

    /**
     * The callback stays unset until setOnNetStateChange is called.
     */
    public NetStateReceiver() {
        this(null);
    }

    public NetStateReceiver(OnNetStateChange l) {
        setOnNetStateChange(l);
    }

    public void setOnNetStateChange(OnNetStateChange l) {
        changeListener = l;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(changeListener != null) {
            changeListener.onChange();
        }
    }
}
