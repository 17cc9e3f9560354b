package org.webrtc;

/**
 * Part of the media-engine stand-in (see PeerConnectionFactory): the software encoders live in
 * the native library, so none is offered.
 */
public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        return null;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[0];
    }
}
