/*
 * Hosts a live or playback class screen. It builds a scroll view that wraps a root frame, hands
 * that frame and a small draggable camera frame to the HtSdk singleton, and forwards SDK callbacks
 * to an optional outer LiveInListener. roomId and isPlayback travel in the fragment arguments, so
 * onAttach can restore them after the system recreates the fragment. onAttach must run before
 * onCreateView, because it sets the camera frame size. SDK events then drive desktop-share
 * playback in an overlay, the camera frame's visibility and position, and a refresh view on
 * network failure; lifecycle calls pass through to the SDK, and onDestroy releases it and drops
 * the views.
 */
package com.zalrerex.sdk.frame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.zalrerex.media.player.util.ResourceUtil;
import com.zalrerex.sdk.HtSdk;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.LiveInListener;
import com.zalrerex.sdk.event.MtEventListener;
import com.zalrerex.sdk.event.OnVideoStatusChangeListener;
import com.zalrerex.sdk.event.PlaybackListener;
import com.zalrerex.sdk.event.VideoConnectListener;
import com.zalrerex.sdk.util.NetworkUtil;
import com.zalrerex.sdk.widget.MtVideoView;
import com.zalrerex.sdk.widget.RefreshView;
import com.zalrerex.utils.DensityUtil;
import com.zalrerex.utils.KeyboardUtil;

public class MtFragment extends Fragment implements View.OnTouchListener,LiveInListener {
    FrameLayout rootFrame;
    FrameLayout videoFrame,shareFrame;
    MtVideoView videoView;
    String sharePath;
    private boolean isPlayback = false;
    private LiveInListener listener;
    private String roomId;
    ScrollView scrollView;
    /**
     * -1 means not yet recorded; onAttach records the orientation only while it is -1, so a later
     * attach keeps the first value.
     */
    private int originalOrientation = -1; //记录初始化时屏幕旋转方向
    /**
     * touchDownX/Y hold the finger's offset inside the camera frame at ACTION_DOWN; rawX/Y hold
     * the finger's latest position on the screen.
     */
    private float touchDownX, touchDownY, rawX, rawY;
    int screenWidth;
    private int screenHeight;
    private int videoWidth;
    private int videoHeight;
    /**
     * Set only by onPause in playback mode; onResume reads it to decide whether to show the camera
     * again, then clears it.
     */
    private boolean pausedInPlayback = false;

    RefreshView refreshView;
    private AlertDialog exitDialog = null;
    /**
     * Receives SDK UI events: back navigation, the start of audio (which reveals the camera frame)
     * and desktop sharing, which plays the given path in a black overlay added to rootFrame.
     */
    private MtEventListener eventListener = new MtEventListener() {
        @Override
        public void goback() {
            gobackAction();
        }

        @Override
        public void audioStart(String status, String url) {
            super.audioStart(status, url);
            // Without a configured left offset the camera goes to 0,0; otherwise the dp offsets
            // are converted to px, and updateViewPosition clamps the result on screen.
            int originX = 0, originY = 0;
            if(MtConfig.getInstance().cameraLeft > 0) {
                originX = DensityUtil.dpToPx(getActivity(), MtConfig.getInstance().cameraLeft);
                originY = DensityUtil.dpToPx(getActivity(), MtConfig.getInstance().cameraTop);
            }
            updateViewPosition(originX, originY);
            videoFrame.setVisibility(View.VISIBLE);
        }

        @Override
        public void startShareDesktop(String path) {
            int width, height;
            // Portrait or unspecified uses the full width with a 4:3 height, e.g. screenWidth 1080
            // gives 1080x810; otherwise screenWidth becomes the height, giving 1440x1080.
            int orientation = getActivity().getRequestedOrientation();
            if(orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                width = screenWidth;
                height = width * 3 / 4;
            }else {
                height = screenWidth;
                width = height * 4 / 3;
            }

            // The overlay is created lazily. Its empty click listener makes it clickable, so taps
            // on the shared desktop stop at the overlay.
            if(shareFrame == null) {
                shareFrame = new FrameLayout(getActivity());
                shareFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //消费点击事件
                    }
                });
            }

            shareFrame.setLayoutParams(new FrameLayout.LayoutParams(width, height));
            shareFrame.setBackgroundColor(Color.BLACK);
            if(videoView == null) {
                videoView = new MtVideoView(getActivity());
            }
            shareFrame.addView(videoView);
            rootFrame.addView(shareFrame);
            videoView.setVideoPath(path);
            sharePath = path;
        }

        @Override
        public void stopShareDesktop() {
            // Stops the player and detaches both the player and the overlay, then nulls them so
            // the next share builds them again.
            if(shareFrame != null) {
                if(videoView != null) {
                    videoView.stop();
                    shareFrame.removeView(videoView);
                    videoView = null;
                }
                rootFrame.removeView(shareFrame);
                shareFrame = null;
            }
            sharePath = null;
        }
    };

    /**
     * For the system, which recreates the fragment with its arguments; apps call build.
     */
    public MtFragment() {
    }

    /**
     * Keeps the values in fields for immediate use and in the arguments bundle, which is what a
     * recreated instance reads back in onAttach.
     */
    private MtFragment(String roomId, boolean isPlayback) {
        this.roomId = roomId;
        this.isPlayback = isPlayback;
        Bundle arguments = new Bundle();
        arguments.putString("roomId", roomId);
        arguments.putBoolean("isPlayback", isPlayback);
        setArguments(arguments);
    }

    private MtFragment(String roomId) {
        this(roomId, false);
    }

    /**
     * Factory methods for apps; the one-argument form builds a live (non-playback) fragment.
     */
    public static MtFragment build(String roomId, boolean isPlayback) {
        return new MtFragment(roomId, isPlayback);
    }

    public static MtFragment build(String roomId) {
        return new MtFragment(roomId);
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // Arguments, when present, override the fields, which matters after recreation through the
        // empty constructor.
        if(getArguments() != null) {
            roomId = getArguments().getString("roomId");
            isPlayback = getArguments().getBoolean("isPlayback");
        }
        if(originalOrientation == -1) {
            originalOrientation = getActivity().getRequestedOrientation();
        }

        //判断初始化时是否是横屏
        MtConfig.getInstance().isCameraFix = originalOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        screenWidth = ResourceUtil.getScreenWidth(getActivity());
        screenHeight = ResourceUtil.getScreenHeight(getActivity());
        // The camera frame is 40% of the screen width at 4:3, e.g. a width of 1080 gives 432x324.
        videoWidth = (int) (screenWidth * 0.4);
        videoHeight = videoWidth * 3 / 4;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is scrollView > rootFrame > videoFrame; the scroll view lets the content
        // move when the keyboard opens.
        scrollView = new ScrollView(getActivity());
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Fill viewport stretches rootFrame to the scroll view's height even when its content is
        // shorter.
        scrollView.setFillViewport(true);
        rootFrame = new FrameLayout(getActivity());
        rootFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.addView(rootFrame);

        //摄像头
        videoFrame = new FrameLayout(getActivity());
        videoFrame.setLayoutParams(new FrameLayout.LayoutParams(videoWidth, videoHeight));
        videoFrame.setClickable(true);
        // Live mode registers this fragment as the SDK listener, so the LiveInListener methods
        // below receive its callbacks. Playback mode instead registers a playback listener, whose
        // only action is the refresh view on network failure, and a video status listener.
        if(!isPlayback) {
            HtSdk.getInstance().init(rootFrame, videoFrame, 1, roomId);
            HtSdk.getInstance().setHtSdkListener(this);

            HtSdk.getInstance().setVideoConnectListener(new VideoConnectListener() {
                @Override
                public void connectVideoError(String errorMsg) {
                    ResourceUtil.showToast(getActivity().getApplicationContext(),errorMsg);
                }
            });
        }else {
            HtSdk.getInstance().init(rootFrame, videoFrame, 1, roomId, isPlayback);
            HtSdk.getInstance().setPlaybackListener(new PlaybackListener() {
                @Override
                public void initSuccess() {

                }

                @Override
                public void onInitFail(String msg) {

                }

                @Override
                public void onConnectNetFail() {
                    showRefreshView();
                }

                @Override
                public void onLocalDataLost(String msg) {

                }
            });
            HtSdk.getInstance().setOnVideoStatusChangeListener(new OnVideoStatusChangeListener() {
                @Override
                public void onVideoStatusChange(int code, String msg) {
                    // Only status code 4 has an effect: it toasts the message; codes 1 to 3 and
                    // any other code are ignored.
                    switch (code) {
                        case 1:
                            break;
                        case 2:
                            break;
                        case 3:
                            break;
                        case 4:
                            ResourceUtil.showToast(getActivity().getApplicationContext(),msg);
                            break;
                    }
                }
            });
        }
        // Dragging is handled by onTouch, which moves the frame with the finger.
        videoFrame.setOnTouchListener(this);
        HtSdk.getInstance().setMtEventListener(eventListener);
        KeyboardUtil.setKeyboardListener(getActivity().getWindow(), scrollView, keyboardListener);
        // The camera stays hidden until audioStart or onVideoStart makes it visible. Added last,
        // it sits above any children rootFrame already has.
        videoFrame.setVisibility(View.INVISIBLE);
        rootFrame.addView(videoFrame);
        return scrollView;
    }

    /**
     * In landscape, back rotates to portrait instead of leaving, and sets isCameraFix only if the
     * screen started in portrait. In any other orientation it shows an exit dialog, built once and
     * reused; confirm finishes the activity.
     */
    public void gobackAction() {
        int orientation = getActivity().getRequestedOrientation();
        if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            MtConfig.getInstance().isCameraFix = originalOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else {
            if (exitDialog == null) {
                Resources res = getActivity().getResources();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(res.getString(ResourceUtil.getStringId(getActivity(),"exit")));
                builder.setTitle(res.getString(ResourceUtil.getStringId(getActivity(),"tips")));
                builder.setPositiveButton(res.getString(ResourceUtil.getStringId(getActivity(),"confirm")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        getActivity().finish();
                    }
                });
                builder.setNegativeButton(res.getString(ResourceUtil.getStringId(getActivity(),"cancel")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                exitDialog = builder.create();
            }
            exitDialog.show();
        }
    }

    public void reload() {
        HtSdk.getInstance().reload();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The main board loads only once the fragment's view exists.
        HtSdk.getInstance().loadMainBoard();
    }

    /**
     * Hides the camera and shows a view with refresh and close actions. Removing the view before
     * adding it keeps it attached once and puts it on top, since removing a view that is not a
     * child does nothing.
     */
    private void showRefreshView() {
        if(refreshView == null) {
            refreshView = new RefreshView(getActivity());
        }
        videoFrame.setVisibility(View.INVISIBLE);

        rootFrame.removeView(refreshView);
        rootFrame.addView(refreshView);
        refreshView.setOnRefreshListener(new RefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //点击刷新按钮刷新数据
                if (NetworkUtil.isNetworkConnected(getActivity())) {
                    if(isPlayback) {
                        videoFrame.setVisibility(View.VISIBLE);
                    }
                    //隐藏刷新按钮
                    rootFrame.removeView(refreshView);
                    HtSdk.getInstance().reload();
                }
            }

            @Override
            public void onClose() {
                //结束当前activity
                rootFrame.removeView(refreshView);
                getActivity().finish();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // In live mode, pausing tears down the share overlay; videoView is detached but kept, so
        // the next share reuses it. In playback mode, the camera frame is hidden until onResume.
        if(isPlayback) {
            pausedInPlayback = true;
        }
        HtSdk.getInstance().onPause();
        if(!isPlayback) {
            if(videoView != null && shareFrame != null) {
                videoView.stop();
                shareFrame.removeView(videoView);
            }
            if(shareFrame != null) {
                rootFrame.removeView(shareFrame);
                shareFrame = null;
            }
        }
        if(isPlayback && videoFrame != null) {
            videoFrame.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-places the camera, because orientation may have changed while paused.
        refreshViewPosition();

        // The camera reappears only if playback was paused here and the network is up.
        if(isPlayback && pausedInPlayback && NetworkUtil.isNetworkConnected(getActivity())) {
            videoFrame.setVisibility(View.VISIBLE);
        }

        HtSdk.getInstance().onResume();
        // Resuming always dismisses a pending refresh view.
        if(refreshView != null) {
            rootFrame.removeView(refreshView);
        }
        pausedInPlayback = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        HtSdk.getInstance().onStop();
    }

    @Override
    public void onDestroy() {
        // Releases the SDK and drops the view references. The posted scroll in keyboardListener
        // checks scrollView for null, because it may run after this.
        super.onDestroy();
        HtSdk.getInstance().release();
        refreshView = null;
        if(rootFrame != null) {
            rootFrame.removeAllViews();
            rootFrame = null;
        }

        if(scrollView != null) {
            scrollView.removeAllViews();
            scrollView = null;
        }

        if(videoFrame != null) {
            videoFrame = null;
        }
        pausedInPlayback = false;
    }

    /**
     * 当屏幕方向改变时，更新一下摄像头的位置
     */
    private void refreshViewPosition(){
        //更新当前位置 视屏固定在右下角
        int orientation = getActivity().getRequestedOrientation();
        // This local copy shadows the field and has the same value.
        int screenWidth = this.screenWidth;
        int x, y;
        if(orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            y = screenWidth * 3 / 4;
            x = screenWidth - videoWidth;
        }else {
            y = 0;
            x = (int) (screenHeight * 0.7) - videoWidth;
        }
        updateViewPosition(x, y);
    }

    //当屏幕方向改变时
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshViewPosition();
        HtSdk.getInstance().onConfigurationChanged();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        rawX = motionEvent.getRawX();
        rawY = motionEvent.getRawY();

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = motionEvent.getX();
                touchDownY = motionEvent.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                updateViewPosition((int) (rawX - touchDownX), (int) (rawY - touchDownY));
                break;
            case MotionEvent.ACTION_UP:
                updateViewPosition((int) (rawX - touchDownX), (int) (rawY - touchDownY));
                touchDownY = touchDownX = 0;
                break;
        }
        return false;
    }

    public void updateViewPosition(int x, int y) {
        // Bounds come from the stored screen size, swapped when the requested orientation is not
        // portrait or unspecified. The measured frame size is 0 before layout, so at that point
        // the clamp allows the whole screen.
        int orientation = getActivity().getRequestedOrientation();
        int screenWidth, screenHeight;
        int viewWidth = videoFrame.getWidth();
        int viewHeight = videoFrame.getHeight();
        if(orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            screenWidth = this.screenWidth;
            screenHeight = this.screenHeight;
        }else {
            screenHeight = this.screenWidth;
            screenWidth = this.screenHeight;
        }

        // x and y are clamped to [0, screen − frame size], e.g. a width of 1080, a frame width of
        // 432 and x = 900 give 648.
        if(x <= 0) {
            x = 0;
        }else if(x >= screenWidth - viewWidth) {
            x = screenWidth - viewWidth;
        }

        if(y <= 0) {
            y = 0;
        }else if(y >= screenHeight - viewHeight) {
            y = screenHeight - viewHeight;
        }

        // The new params copy the frame's size and margins; FrameLayout then places the child by
        // its left and top margins.
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(videoFrame.getLayoutParams());
        lp.leftMargin = x;
        lp.topMargin = y;
        videoFrame.setLayoutParams(new FrameLayout.LayoutParams(lp));
    }

    @Deprecated
    @Override
    public void onVideoStart() {
        // Reveals the camera frame and then forwards the event to the outer listener, if one is
        // set.
        videoFrame.setVisibility(View.VISIBLE);

        if(listener != null) {
            listener.onVideoStart();
        }
    }

    @Deprecated
    @Override
    public void onVideoStop() {
        // Hides the video through the SDK rather than by changing videoFrame's visibility.
        HtSdk.getInstance().hideVideo();
        if(listener != null) {
            listener.onVideoStop();
        }
    }

    @Override
    public void onLiveStart() {
        if(listener != null) {
            listener.onLiveStart();
        }
    }

    @Override
    public void onLiveStop() {
        if(listener != null) {
            listener.onLiveStop();
        }
    }

    @Override
    public void memberKick() {
    }

    @Override
    public void memberForceout() {
    }

    @Override
    public void onLaunch() {
        if(listener != null) {
            listener.onLaunch();
        }
    }

    @Override
    public void onInitFail(String msg) {
    }

    @Override
    public void onConnectNetFail() {
        if(listener != null) {
            listener.onConnectNetFail();
        }
        showRefreshView();
    }
    /**
     * Records whether the keyboard hid the camera in landscape, so closing the keyboard shows it
     * again only in that case.
     */
    boolean videoWasShowing = false;
    private KeyboardUtil.OnKeyboardChangeListener keyboardListener = new KeyboardUtil.OnKeyboardChangeListener() {
        @Override
        public void onKeyboardChange(boolean isShown) {
            MtConfig.getInstance().isKeyboardShowing = isShown;
            if(videoFrame != null){
                int orientation = getActivity().getRequestedOrientation();
                int originX, originY;
                if(HtSdk.getInstance().isVideoStreaming()) {
                    if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        if(isShown) {
                            videoWasShowing = HtSdk.getInstance().isVideoShow();
                            if(videoWasShowing) {
                                HtSdk.getInstance().hideVideo();
                            }
                        }else if(videoWasShowing && !HtSdk.getInstance().isVideoShow()) {
                            videoWasShowing = false;
                            HtSdk.getInstance().showVideo();
                        }
                    }else {
                        MtConfig config = MtConfig.getInstance();
                        if(config.mode == 1) {
                            if (config.cameraLeft > 0 && !isShown && !config.isCameraFix) {
                                originX = DensityUtil.dpToPx(getActivity(), config.cameraLeft);
                                originY = DensityUtil.dpToPx(getActivity(), config.cameraTop);
                                updateViewPosition(originX, originY);
                            } else if (config.cameraLeft > 0 && isShown && !config.isCameraFix) {
                                // The x value of screen width is clamped by updateViewPosition to
                                // screenWidth − frame width, which puts the camera at the top
                                // right while the keyboard is open.
                                updateViewPosition(ResourceUtil.getScreenWidth(getActivity()), 0);
                            }
                        }
                    }
                }
            }

            // Posting the scroll runs it on a later turn of the handler's looper; the null check
            // covers a scrollView cleared by onDestroy in between.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != scrollView) {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                }
            });
        }
    };
    /**
     * Bound to the looper of the thread that constructs the fragment.
     */
    Handler handler = new Handler();

    /**
     * The outer listener may stay null; every forwarding method checks it first.
     */
    public void setHtSdkListener(LiveInListener l) {
        this.listener = l;
    }
}
