/*
 * Converts an SDK VideoProfile into an Agora VideoEncoderConfiguration, with adaptive orientation.
 * Dimensions come from the profile's aspect ratio W and H, falling back to 320x240 when the ratio
 * is missing or has a zero side. The fps goes through frameTransfer, and a null profile returns
 * null.
 */
package com.zalrerex.utils;

import com.zalrerex.sdk.rtc.entity.VideoProfile;

import io.agora.rtc.video.VideoEncoderConfiguration;

public class VideoEncoderTransferUtils {

    public static VideoEncoderConfiguration transferVideoEncoder(VideoProfile videoProfile) {

        if (videoProfile == null) {
            return null;
        }
        VideoEncoderConfiguration.VideoDimensions videoDimensions;
        // For example, a ratio of 0x720 falls back to 320x240, while 1280x720 is used as given.
        videoDimensions = checkDimensions(videoProfile)?
        VideoEncoderConfiguration.VD_320x240 :
                new VideoEncoderConfiguration.VideoDimensions(
                        videoProfile.getAspectRatio().getW(),
                        videoProfile.getAspectRatio().getH());

        VideoEncoderConfiguration.FRAME_RATE videoFrameRate =frameTransfer(videoProfile.getFps());

        return new VideoEncoderConfiguration(
                videoDimensions,
                videoFrameRate,
                0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE);
    }


    /**
     * True means the fallback size is needed: the ratio is null or either side is zero.
     */
    private static boolean checkDimensions(VideoProfile videoProfile) {
        if (videoProfile.getAspectRatio() == null
                ||  videoProfile.getAspectRatio().getH() == 0
                ||  videoProfile.getAspectRatio().getW() == 0){
            return true;
        }
        return false;
    }

    /**
     * Only 7, 15, 24 and 30 map to their own constants; any other value, such as 20 or 60, becomes
     * 15 fps.
     */
    private static VideoEncoderConfiguration.FRAME_RATE frameTransfer(int fps) {
        if (fps == 7) {
            return VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_7;

        } else if (fps == 15) {
            return VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15;


        } else if (fps == 24) {
            return VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_24;

        } else if (fps == 30) {
            return VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30;

        } else {
            return VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15;

        }
    }
}
