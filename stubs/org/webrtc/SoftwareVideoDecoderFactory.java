package org.webrtc;

/**
 * Part of the media-engine stand-in (see PeerConnectionFactory): the software decoders live in
 * the native library, so none is offered.
 */
public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
    @Override
    public VideoDecoder createDecoder(VideoCodecInfo info) {
        return null;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[0];
    }
}
