package org.webrtc;

/**
 * Part of the media-engine stand-in (see PeerConnectionFactory): the frames a capturer hands to
 * it are dropped.
 */
public class VideoSource extends MediaSource {
    public CapturerObserver getCapturerObserver() {
        return new CapturerObserver() {
            @Override
            public void onCapturerStarted(boolean success) {
            }

            @Override
            public void onCapturerStopped() {
            }

            @Override
            public void onFrameCaptured(VideoFrame frame) {
            }
        };
    }
}
