/*
 * Captures 640x480 camera preview frames and feeds each one into an H.264 MediaCodec encoder, then
 * drains whatever encoded output is ready, all in the same preview callback. start must run before
 * frames can arrive; stop releases the camera first, then the codec. Each output buffer is split
 * into NAL units. SPS and PPS are stored in the packetizer's fields, and every other unit becomes
 * a VideoFrame in the shared queue.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.SurfaceHolder;

import com.elvalio.itelmobiledialer.video.stream.packetizer.H264Packetizer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

/**
 * The camera's picture of a video call, encoded as H.264 by the device's codec: each NAL unit
 * goes to the packetizer's queue without its start code, and the SPS and PPS (with theirs) to the
 * packetizer, which sends them before each key frame.
 */
public final class H264Encoder implements Camera.PreviewCallback {
    private static final int WIDTH = 640, HEIGHT = 480;
    private final BlockingQueue<VideoFrame> frames;
    private final H264Packetizer packetizer;
    private Camera camera;
    private MediaCodec codec;

    public H264Encoder(BlockingQueue<VideoFrame> frames, H264Packetizer packetizer) {
        this.frames = frames;
        this.packetizer = packetizer;
    }

    public void start(SurfaceHolder preview) throws IOException {
        codec = MediaCodec.createEncoderByType("video/avc");
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", WIDTH, HEIGHT);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 500000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        // Camera.open() with no argument opens the first back-facing camera and returns null when
        // there is none; the codec is already running when the first frame arrives.
        camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(WIDTH, HEIGHT);
        camera.setParameters(parameters);
        camera.setPreviewDisplay(preview);
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    /** NV21 from the camera becomes NV12 (U before V) for the encoder. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // NV21 stores the chroma after the 640*480 = 307200 luma bytes as V,U pairs; swapping each
        // pair in place gives the U,V order of NV12.
        for (int i = WIDTH * HEIGHT; i + 1 < data.length; i += 2) {
            byte v = data[i];
            data[i] = data[i + 1];
            data[i + 1] = v;
        }
        // A timeout of 0 drops the frame when no input buffer is free, so the camera thread never
        // blocks.
        int in = codec.dequeueInputBuffer(0);
        if (in >= 0) {
            ByteBuffer buffer = codec.getInputBuffer(in);
            // Copies at most the buffer's free space; the position after the put is the size that
            // gets queued.
            buffer.put(data, 0, Math.min(data.length, buffer.remaining()));
            codec.queueInputBuffer(in, 0, buffer.position(), System.nanoTime() / 1000, 0);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Drains every output buffer ready now; negative codes such as try-again or format-changed
        // end the loop.
        for (int out; (out = codec.dequeueOutputBuffer(info, 0)) >= 0; ) {
            byte[] encoded = new byte[info.size];
            codec.getOutputBuffer(out).get(encoded);
            codec.releaseOutputBuffer(out, false);
            split(encoded, (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0);
        }
    }

    /** An encoder buffer holds one or more NAL units, each after a 00 00 00 01 start code. */
    private void split(byte[] encoded, boolean config) {
        int start = 0;
        while (start < encoded.length) {
            // The search starts 4 bytes past the current start code, so that start code is not
            // found again.
            int next = start + 4;
            while (next + 3 < encoded.length && !(encoded[next] == 0 && encoded[next + 1] == 0 && encoded[next + 2] == 0 && encoded[next + 3] == 1)) next++;
            // With no further start code, the unit runs to the end of the buffer.
            if (next + 3 >= encoded.length) next = encoded.length;
            byte[] nal = java.util.Arrays.copyOfRange(encoded, start, next);
            // Byte 4 is the NAL header after the 4-byte start code; its low 5 bits give the type,
            // 7 for SPS and 8 for PPS.
            int type = nal.length > 4 ? nal[4] & 0x1f : 0;
            if (config && type == 7) packetizer.sps = nal;
            else if (config && type == 8) packetizer.pps = nal;
            else if (nal.length > 4) frames.offer(new VideoFrame(java.util.Arrays.copyOfRange(nal, 4, nal.length), System.currentTimeMillis()));
            start = next;
        }
    }

    public void stop() {
        if (camera != null) {
            // The callback is removed first, so no frame arrives while the camera and codec are
            // released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (codec != null) {
            codec.release();
            codec = null;
        }
    }
}
