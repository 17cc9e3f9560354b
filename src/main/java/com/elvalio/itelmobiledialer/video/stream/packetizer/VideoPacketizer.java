/*
 * Base for packetizers that read frames from a queue on their own thread and write RTP payload
 * into the buffer of the RtpSender created with them. start runs run on a new thread. stop clears
 * the running flag that run's loop checks and closes the sender's socket.
 */
package com.elvalio.itelmobiledialer.video.stream.packetizer;

import com.elvalio.itelmobiledialer.util.ActivityHelper;
import com.elvalio.itelmobiledialer.video.encoding.VideoFrame;

import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

public abstract class VideoPacketizer implements Runnable {
    private final String logTag = "VideoPacketizer";

    protected int headerSize = 12; // 12 : rtp header size
    protected int maxPacketSize = 1100; // bytes
    /**
     * Volatile so that the run thread sees stop's change. A loop blocked waiting for a frame
     * checks it only after the next frame arrives.
     */
    protected volatile boolean running;
    protected RtpSender rtpSender;
    protected byte[] rtpBuffer;
    protected long startTime = 0;
    protected BlockingQueue<VideoFrame> frameQueue = null;

    public VideoPacketizer(BlockingQueue<VideoFrame> frameQueue) throws SocketException {
        rtpSender = new RtpSender();
        this.frameQueue = frameQueue;
        rtpBuffer = rtpSender.packetBuffer;
    }

    public final void start() {
        new Thread(this).start();
    }

    public final void stop() {
        ActivityHelper.videoStartTime = this.startTime;
        running = false;
        rtpSender.socket.close();
    }
}
