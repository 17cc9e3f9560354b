/*
 * Forwards each frame to a replaceable VideoSink; both methods lock the proxy, so a target change
 * never interleaves with a delivery, and frames arriving with no target are dropped.
 */
package com.elvalio.itelmobiledialer.apprtc;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public final class VideoSinkProxy implements VideoSink {
    private VideoSink target;

    @Override
    synchronized public void onFrame(VideoFrame frame) {
        if (target == null) {
            return;
        }
        target.onFrame(frame);
    }

    synchronized public void setTarget(VideoSink target) {
        this.target = target;
    }
}
