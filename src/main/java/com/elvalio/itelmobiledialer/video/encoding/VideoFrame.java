package com.elvalio.itelmobiledialer.video.encoding;

/**
 * One encoded frame (an H.264 NAL unit without start code) on its way to the packetizer.
 * isFfmpegFrame frames are sent whole and carry their own marker flag.
 */
public final class VideoFrame {
    public byte[] data;
    public long timestamp;
    public boolean isPacketMarked;
    public boolean isFfmpegFrame;

    public VideoFrame(byte[] data, long timestamp) {
        this.data = data;
        this.timestamp = timestamp;
    }
}
