/*
 * Transcodes a file's first video track to H.264 and writes it, with the first audio track, into
 * an MP4 muxer. compress chooses the tracks, decides whether any work is needed, creates the
 * decoder, encoder and muxer, and releases them on every path. transcode then pumps samples from
 * extractor to decoder to encoder to muxer in one loop and copies the audio afterwards. copy moves
 * each decoded picture into the encoder's input image.
 */
package com.elvalio.itelmobiledialer.video;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Makes a video small enough to send in a chat: the picture is encoded again as H.264 at 1 Mbit/s
 * with the device's codecs, the sound is copied as it is. The result is an .mp4 beside the
 * original; a video already at or below that rate is sent as it is.
 */
public final class VideoCompressor {
    private static final int BIT_RATE = 1000000;
    private static final VideoCompressor instance = new VideoCompressor();

    public static VideoCompressor getInstance() {
        return instance;
    }

    /** The path of the smaller file, or null when the file holds no video. */
    public String compress(String path) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        int videoTrack = -1, audioTrack = -1;
        // Only the first video track and the first audio track are kept; any later ones are
        // ignored.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/") && videoTrack < 0) videoTrack = i;
            else if (mime.startsWith("audio/") && audioTrack < 0) audioTrack = i;
        }
        if (videoTrack < 0) {
            extractor.release();
            return null;
        }
        MediaFormat input = extractor.getTrackFormat(videoTrack);
        // A file that declares no bit rate is always transcoded; one declaring 1000000 or less
        // gets its own path back unchanged.
        if (input.containsKey(MediaFormat.KEY_BIT_RATE) && input.getInteger(MediaFormat.KEY_BIT_RATE) <= BIT_RATE) {
            extractor.release();
            return path;
        }
        // The last extension is dropped: /sdcard/a.mov becomes /sdcard/a_small.mp4, and a path
        // with no dot just gets the suffix.
        File out = new File(path.substring(0, path.lastIndexOf('.') < 0 ? path.length() : path.lastIndexOf('.')) + "_small.mp4");
        // Width and height carry over from the input; frame rate 30 and a key frame every 2
        // seconds are set whatever the input has.
        MediaFormat output = MediaFormat.createVideoFormat("video/avc", input.getInteger(MediaFormat.KEY_WIDTH), input.getInteger(MediaFormat.KEY_HEIGHT));
        output.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        output.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        output.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        output.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        MediaCodec decoder = null, encoder = null;
        MediaMuxer muxer;
        try {
            decoder = MediaCodec.createDecoderByType(input.getString(MediaFormat.KEY_MIME));
            encoder = MediaCodec.createEncoderByType("video/avc");
            muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException | RuntimeException e) {
            // Whatever was created before the failure is released and the exception goes to the
            // caller; the muxer is created last, so it never needs releasing here.
            if (decoder != null) decoder.release();
            if (encoder != null) encoder.release();
            extractor.release();
            throw e;
        }
        try {
            // Flexible YUV 4:2:0 lets the decoder's output be read as an Image with planes, which
            // copy depends on.
            input.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            decoder.configure(input, null, null, 0);
            encoder.configure(output, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            decoder.start();
            encoder.start();
            // Audio is added before transcode starts the muxer, because a MediaMuxer accepts no
            // new tracks once started.
            int audioOut = audioTrack < 0 ? -1 : muxer.addTrack(extractor.getTrackFormat(audioTrack));
            transcode(extractor, videoTrack, decoder, encoder, muxer, audioTrack, audioOut);
            muxer.stop();
        } finally {
            // Runs on success and on failure; an exception from transcode still reaches the caller
            // after this cleanup.
            decoder.release();
            encoder.release();
            extractor.release();
            muxer.release();
        }
        return out.getPath();
    }

    /**
     * Decoded frames go into the encoder, plane by plane (see copy); the muxer starts once the
     * encoder knows its format.
     */
    private static void transcode(MediaExtractor extractor, int videoTrack, MediaCodec decoder, MediaCodec encoder,
                                  MediaMuxer muxer, int audioTrack, int audioOut) {
        // With only the video track selected, readSampleData returns video samples alone during
        // the loop.
        extractor.selectTrack(videoTrack);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo(), decInfo = new MediaCodec.BufferInfo();
        boolean inputDone = false, decodeDone = false;
        int videoOut = -1, pending = -1;
        while (true) {
            if (!inputDone) {
                int in = decoder.dequeueInputBuffer(10000);
                if (in >= 0) {
                    int size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                    // A negative size marks the end of the file; an empty buffer flagged
                    // end-of-stream is queued so the decoder flushes.
                    inputDone = size < 0;
                    decoder.queueInputBuffer(in, 0, Math.max(size, 0), extractor.getSampleTime(),
                            inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    extractor.advance();
                }
            }
            if (!decodeDone) {
                // A decoded frame that found no free encoder input is kept in pending and retried
                // on the next pass, not dequeued again.
                int decoded = pending >= 0 ? pending : decoder.dequeueOutputBuffer(decInfo, 10000);
                pending = -1;
                if (decoded >= 0) {
                    int in = encoder.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        Image picture = encoder.getInputImage(in);
                        int size = 0;
                        // An empty decoder buffer, such as the end-of-stream one, passes only its
                        // flags on, with no picture.
                        if (decInfo.size > 0) {
                            copy(decoder.getOutputImage(decoded), picture);
                            // Size of a tightly packed 4:2:0 frame: 1280x720 gives 1280*720*3/2 =
                            // 1382400 bytes.
                            size = picture.getWidth() * picture.getHeight() * 3 / 2;
                        }
                        decodeDone = (decInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        encoder.queueInputBuffer(in, 0, size, decInfo.presentationTimeUs, decInfo.flags);
                        decoder.releaseOutputBuffer(decoded, false);
                    } else pending = decoded;
                }
            }
            int encoded = encoder.dequeueOutputBuffer(info, 10000);
            // The output format arrives before the first encoded data; only then can the video
            // track be added and the muxer started.
            if (encoded == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                videoOut = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            } else if (encoded >= 0) {
                // Codec config buffers are skipped because the muxer already took SPS and PPS from
                // the output format.
                if (videoOut >= 0 && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)
                    muxer.writeSampleData(videoOut, encoder.getOutputBuffer(encoded), info);
                encoder.releaseOutputBuffer(encoded, false);
                // The loop ends only when the encoder emits its end-of-stream buffer.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
            }
        }
        // Audio is copied after all the video, from the start of the file.
        if (audioTrack < 0) return;
        extractor.unselectTrack(videoTrack);
        extractor.selectTrack(audioTrack);
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        // A single 1 MiB buffer is reused for every audio sample, with the offset reset to 0 each
        // time.
        ByteBuffer sample = ByteBuffer.allocate(1 << 20);
        while ((info.size = extractor.readSampleData(sample, 0)) >= 0) {
            info.offset = 0;
            info.presentationTimeUs = extractor.getSampleTime();
            // Only the key-frame bit of the sample flags is kept.
            info.flags = extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME;
            muxer.writeSampleData(audioOut, sample, info);
            extractor.advance();
        }
    }

    /**
     * A decoded picture into the encoder's input picture. The two codecs may pad their rows and
     * lay out their YUV 4:2:0 differently (planar or interleaved), so each sample of the Y, U and
     * V planes is read and written at its own row and pixel stride.
     */
    private static void copy(Image from, Image to) {
        for (int p = 0; p < 3; p++) {
            Image.Plane source = from.getPlanes()[p], target = to.getPlanes()[p];
            ByteBuffer in = source.getBuffer(), out = target.getBuffer();
            // Chroma planes are half size in each direction: at 640x480, Y has 640x480 samples and
            // U and V 320x240 each.
            int width = p == 0 ? to.getWidth() : to.getWidth() / 2, height = p == 0 ? to.getHeight() : to.getHeight() / 2;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Absolute get and put leave the buffer positions alone, so each offset is
                    // built from the strides: with row stride 704 and pixel stride 2, chroma
                    // sample x=3, y=1 sits at 704+6 = 710.
                    out.put(y * target.getRowStride() + x * target.getPixelStride(),
                            in.get(y * source.getRowStride() + x * source.getPixelStride()));
                }
            }
        }
    }
}
