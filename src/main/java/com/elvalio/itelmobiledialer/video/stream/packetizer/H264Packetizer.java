/*
 * Takes encoded H.264 NAL units from a blocking queue on its own thread and sends them through the
 * RtpSender as RTP packets. Payload bytes go into rtpBuffer right after the 12-byte header, and
 * rtpBuffer is the sender's own packet array, so each packet must be built and sent before the
 * next one is started. Small units go out whole and larger ones are split into FU-A fragments. An
 * IDR unit is preceded by the stored SPS and PPS. Timestamps are milliseconds since startTime,
 * multiplied by 90 for the 90 kHz RTP video clock.
 */
package com.elvalio.itelmobiledialer.video.stream.packetizer;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ActivityHelper;
import com.elvalio.itelmobiledialer.video.VideoCallState;
import com.elvalio.itelmobiledialer.video.encoding.VideoFrame;

import java.io.IOException;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

public final class H264Packetizer extends VideoPacketizer {

    private final String logTag = "H264Packetizer";

    /**
     * Set from outside. Each is read as if it began with a 4-byte start code, because only the
     * bytes after index 4 are sent.
     */
    public byte[] sps = null, pps = null;
    private byte[] startCode = {0, 0, 0, 1};
    /**
     * Length of the frame in hand. run sets it before sendFragmented reads it, so both must refer
     * to the same frame.
     */
    private int frameLength;
    private int maxPayloadSize;

    public H264Packetizer(BlockingQueue<VideoFrame> frameQueue) throws SocketException {
        super(frameQueue);
        // Two bytes are kept for the FU indicator and FU header, so with the defaults this is 1100
        // - 12 - 2 = 1086 payload bytes.
        maxPayloadSize = maxPacketSize - headerSize - 2;
    }

    // Splits a NAL unit into FU-A fragments
    private void sendFragmented(byte[] data, long timestamp) throws IOException {
        Log.d(logTag, "Sending single FragmentedNALU " + String.format("%02X ", data[0]) + " length: " + data.length);
        byte headerByte = data[0];
        // The NAL header byte is not sent as payload; its bits are rebuilt into the two FU bytes,
        // so only frameLength - 1 bytes are split. Example: a 3000-byte unit leaves 2999 bytes,
        // and (2999 + 1085) / 1086 = 3 packets of 1086, 1086 and 827 bytes.
        int dataLength = this.frameLength - 1;
        int numPackets = (dataLength + this.maxPayloadSize - 1) / this.maxPayloadSize;
        rtpSender.setTimestamp((timestamp - this.startTime) * 90);
        // FU indicator: keeps the F and NRI bits of the NAL header and sets type 28 (FU-A). It is
        // written once because every fragment shares it.
        this.rtpBuffer[this.headerSize] = (byte) ((headerByte & 0xE0) | 28);
        for (int j = 0; j < numPackets; j++) {
            int packetDataSize = j * this.maxPayloadSize + this.maxPayloadSize <= dataLength ? this.maxPayloadSize : dataLength - j * this.maxPayloadSize;
            // FU header: the start bit is set on the first fragment, the end bit on the last, and
            // the NAL type goes in the low five bits.
            this.rtpBuffer[this.headerSize + 1] = (byte) (((j == 0 ? 1 : 0) << 7) | ((j == numPackets - 1 ? 1 : 0) << 6) | (headerByte & 31));
            System.arraycopy(data, j * this.maxPayloadSize + 1, this.rtpBuffer, this.headerSize + 2, packetDataSize);
            if (j == numPackets - 1) {
                // Only the last fragment carries the marker; sendPacket clears it again afterward.
                rtpSender.setMarker();
            }
            rtpSender.writeSequenceNumber();
            rtpSender.sendPacket(this.headerSize + 2 + packetDataSize);
        }
    }

    @Override
    public final synchronized void run() {
        VideoFrame frame;
        try {
            // A call-wide start time is reused when one is set, so timestamps line up with it;
            // otherwise this thread's start becomes time zero.
            if (VideoCallState.startTime > 0)
                this.startTime = VideoCallState.startTime;
            else {
                this.startTime = System.currentTimeMillis();
            }

            Log.i(logTag, "setting startTime starting packetizer with new timetamp: " + this.startTime);

            ActivityHelper.videoStartTime = this.startTime;

            this.running = true;
            while (this.running) {
                frame = frameQueue.take();

                // Frames with null data are skipped.
                if (frame.data != null) {
                    this.frameLength = frame.data.length;
                    if (this.frameLength < 0)
                        return;
                } else continue;

                // Frames flagged as FFmpeg output are sent whole in one packet, and the marker
                // comes from the frame instead of being set here.
                if (frame.isFfmpegFrame) {
                    Log.i("FFMPEG_ENCODER", "sending frame type: " + (frame.data[0] & 0x1f) + " isPacketMarked: " + frame.isPacketMarked);

                    byte[] data = frame.data;
                    long timestamp = frame.timestamp;
                    boolean isPacketMarked = frame.isPacketMarked;

                    Log.d(logTag, "Sending single FFMPEGSingleNALU " + String.format("%02X ", data[0]) + " length: " + data.length);

                    System.arraycopy(data, 0, this.rtpBuffer, this.headerSize, this.frameLength);
                    if (isPacketMarked)
                        rtpSender.setMarker();
                    rtpSender.setTimestamp((timestamp - this.startTime) * 90);
                    rtpSender.writeSequenceNumber();
                    rtpSender.sendPacket(this.headerSize + this.frameLength);
                } else {
                    // NAL type 5 is an IDR slice. SPS and PPS are sent just before it, with the
                    // same timestamp and no marker.
                    if ((frame.data[0] & 0x1f) == 5) {
                        long timestamp = frame.timestamp;
                        if (sps != null && pps != null) {
                            rtpSender.setTimestamp((timestamp - this.startTime) * 90);
                            System.arraycopy(sps, 4, this.rtpBuffer, this.headerSize, sps.length - 4);
                            rtpSender.writeSequenceNumber();
                            rtpSender.sendPacket(this.headerSize + sps.length - 4);
                            System.arraycopy(pps, 4, this.rtpBuffer, this.headerSize, pps.length - 4);
                            rtpSender.writeSequenceNumber();
                            rtpSender.sendPacket(this.headerSize + pps.length - 4);

                            Log.d(logTag, "SPS-PPS sending SPS: " + String.format("%02X ", sps[0]) + " PPS: " + String.format("%02X ", pps[0]));
                        }
                    }
                    // A unit shorter than 1086 bytes goes out as one single-NAL packet, which also
                    // ends the access unit, so the marker is set.
                    if (this.frameLength < this.maxPayloadSize) {
                        byte[] data = frame.data;
                        long timestamp = frame.timestamp;

                        Log.d(logTag, "Sending single NALU " + String.format("%02X ", data[0]) + " length: " + data.length);

                        System.arraycopy(data, 0, this.rtpBuffer, this.headerSize, this.frameLength);
                        rtpSender.setMarker();
                        rtpSender.setTimestamp((timestamp - this.startTime) * 90);
                        rtpSender.writeSequenceNumber();
                        rtpSender.sendPacket(this.headerSize + this.frameLength);
                    } else {
                        sendFragmented(frame.data, frame.timestamp);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
