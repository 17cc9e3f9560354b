package com.elvalio.itelmobiledialer.video;

import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * Whether this device can make video calls: the video line of the SDP is offered only while
 * enabled is set.
 */
public final class VideoSupport {
    public static volatile boolean enabled;
    public static boolean VIDEO_SUPPORT_CHECKED;

    /** Video calls send H.264, so the device needs an H.264 encoder. */
    public static boolean isSupported() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase("video/avc")) return true;
            }
        }
        return false;
    }

    /** The user's choice, on unless switched off in the settings. */
    public static void loadSettings(SharedPreferences prefs) {
        enabled = prefs.getBoolean("video_call_enabled", true);
    }
}
