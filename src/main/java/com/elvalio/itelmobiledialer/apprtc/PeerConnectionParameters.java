package com.elvalio.itelmobiledialer.apprtc;

/**
 * Media settings of a call's peer connections. Only audio, video, capture size, start bitrate and
 * codecs are chosen by the screens; the rest keeps the engine's usual behaviour.
 */
public final class PeerConnectionParameters {
    public final boolean audioEnabled;
    public final boolean videoCallEnabled;
    public final int videoWidth;
    public final int videoHeight;
    public final int videoFps;
    public final int videoStartBitrate;
    public final String videoCodec;
    public final boolean hwCodecAcceleration;
    public final String audioCodec;
    /** 0 leaves the video bitrate to the engine. */
    public int maxVideoBitrate;
    public boolean flexFecEnabled, disableWebRtcAgc, aecDumpEnabled, tracingEnabled, recordAudioToFile,
            useOpenSLES, disableAudioProcessing, disableHwAec, disableHwNoiseSuppression;

    public PeerConnectionParameters(boolean audioEnabled, boolean videoCallEnabled, int videoWidth, int videoHeight,
                                    int videoFps, int videoStartBitrate, String videoCodec,
                                    boolean hwCodecAcceleration, String audioCodec) {
        this.audioEnabled = audioEnabled;
        this.videoCallEnabled = videoCallEnabled;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoFps = videoFps;
        this.videoStartBitrate = videoStartBitrate;
        this.videoCodec = videoCodec;
        this.hwCodecAcceleration = hwCodecAcceleration;
        this.audioCodec = audioCodec;
    }
}
