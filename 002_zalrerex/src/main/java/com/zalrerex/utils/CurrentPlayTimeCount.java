/*
 * Counts live playback time in whole seconds on a single-thread scheduler and reports it on the UI
 * thread to an OnLiveDurationListener. The listener is looked up once, under key 4104, when the
 * singleton is built. startCount clears any running count and seeds totalTime in milliseconds.
 * Each tick then adds 1000 under the lock. release stops counting and drops the singleton, so the
 * next getInstance fetches the listener again.
 */
package com.zalrerex.utils;

import com.zalrerex.sdk.event.ListenerManager;
import com.zalrerex.sdk.event.OnLiveDurationListener;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CurrentPlayTimeCount{

    private ScheduledExecutorService scheduledPool;
    private ScheduledFuture<?> countFuture;
    private long totalTime;
    private OnLiveDurationListener onLiveDurationListener;
    private Object lock = new Object();
    private static CurrentPlayTimeCount mCurrentPlayTimeCount;

    /**
     * A listener registered after this point is not seen until release and getInstance rebuild the
     * instance.
     */
    private CurrentPlayTimeCount(){
         // 4104: 直播时长监听
         onLiveDurationListener = (OnLiveDurationListener) ListenerManager.getInstance().getListener(4104);
    }

    public static CurrentPlayTimeCount getInstance(){
        if(mCurrentPlayTimeCount == null){
            mCurrentPlayTimeCount = new CurrentPlayTimeCount();
        }
        return mCurrentPlayTimeCount;
    }

    public void  startCount(long startMillis){
        // Stopping first ensures only one scheduler runs at a time.
        stopCount();
        this.totalTime = startMillis;

        Runnable runnable = new Runnable() {

            @Override
            public void run() {

                synchronized (lock) {
                    // With startCount(60000), the first tick after 2 s makes 61000 and reports 61.
                    totalTime += 1000;
                    HandlerUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            //回调直播时长(秒)
                            if (onLiveDurationListener != null) {
                                // Integer division drops the sub-second remainder, so 61500
                                // reports 61.
                                onLiveDurationListener.onTime((int) (totalTime / 1000));
                            }

                        }
                    });
                }
            }

        };
        scheduledPool = Executors.newSingleThreadScheduledExecutor();
        countFuture = scheduledPool.scheduleAtFixedRate(runnable,   2000, 1000, TimeUnit.MILLISECONDS);



    }

    public void  stopCount(){

        if(countFuture != null) {
            // cancel(true) may interrupt a running tick; shutdownNow then ends the executor
            // thread.
            countFuture.cancel(true);
            if (scheduledPool != null) {
                scheduledPool.shutdownNow();
            }
        }
        totalTime =0;
        countFuture = null;
        scheduledPool = null;
    }

    public void release(){
        stopCount();
        onLiveDurationListener = null;
        mCurrentPlayTimeCount = null;
    }

}
