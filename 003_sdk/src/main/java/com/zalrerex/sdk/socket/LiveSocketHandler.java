/*
 * Runs LiveSocket's reconnects on the looper it is given. LiveSocket posts message 0 with a delay
 * and uses the main looper. When message 0 arrives, this calls connect again, which moves on to
 * the next server URL.
 */
package com.zalrerex.sdk.socket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class LiveSocketHandler extends Handler {
    private LiveSocket liveSocket;

    LiveSocketHandler(LiveSocket socket, Looper looper) {
        super(looper);
        liveSocket = socket;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                liveSocket.connect();
                break;
            case 1:
                if (LiveSocket.reconnectRounds >= 0) {//暂时不做多轮重连
                    break;
                }
                ++LiveSocket.reconnectRounds;
                liveSocket.serverIndex = -1;
                liveSocket.connect();
                break;
        }
    }
}
