/*
 * Runs a background loop that moves upload requests from an input queue to an output queue,
 * optionally compressing their files on the way. FileApi.init gives it the upload queue as input
 * and the download queue as output, so a request that passes through here is then sent by the same
 * worker as downloads. FileApi.configure sets config, and shutdown clears running and context.
 */
package com.elvalio.api.fileApi;

import android.content.Context;
import android.util.Log;

import com.elvalio.api.fileApi.imageProcessors.ImageVideoCompressUtil;

import java.io.File;
import java.util.Map;
import java.util.Queue;

final class CompressorThread extends Thread {
    /**
     * Volatile so that clearing it from another thread is seen by the loop, which then exits after
     * its current pass.
     */
    volatile boolean running;
    FileCompressionConfig config;
    Context context;

    private String tag = "CompressorThread";
    private Queue<FileRequest> inputQueue;
    private Queue<FileRequest> outputQueue;

    CompressorThread(Context context, Queue<FileRequest> inputQueue, Queue<FileRequest> outputQueue) {
        this.context = context;
        this.inputQueue = inputQueue;
        this.outputQueue = outputQueue;
    }

    @Override
    public final void run() {
        running = true;

        while (running) {
            try {
                if (inputQueue.isEmpty()) {
                    // Polls every 300 ms instead of blocking, so a cleared running flag is noticed
                    // within about that delay.
                    Thread.sleep(300);
                } else {
                    final FileRequest request = inputQueue.poll();

                    // With no config, or compression disabled, the request is forwarded unchanged
                    // and prepareFiles is never called.
                    if (config != null && config.enabled) {
                        if (config.tempDirectory == null) {
                            request.callback.onError(new Exception("Temporary File Directory Not Set in FileCompressionConfig"));
                        } else {
                            // prepareFiles must run first, because compressImages writes into
                            // preparedFiles and leaves uploadFiles as given.
                            request.prepareFiles();
                            // Progress -1 is sent before compression starts and 0 after it ends,
                            // around the blocking compression work.
                            request.callback.onProgress(-1);
                            compressImages(request.preparedFiles);
                            request.callback.onProgress(0);

                            outputQueue.add(request);
                        }
                    } else {
                        outputQueue.add(request);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt is only logged; the loop keeps running until running is cleared.
                Log.i(tag, "Error : ", e);
            }
        }
    }

    /**
     * Replaces each entry's file with the compressed file written into the temp directory, keeping
     * the same key; compression runs one file at a time on this thread.
     */
    private void compressImages(Map<String, File> files) {
        if (files != null) {
            for (String name : files.keySet()) {
                File image = files.get(name);

                File compressed;
                File outputDir = new File(config.tempDirectory);

                // Shared singleton: its size limits are reassigned before each file, so the
                // current config applies even if another caller changed them.
                ImageVideoCompressUtil compressUtil = ImageVideoCompressUtil.getInstance();

                if (config != null) {
                    compressUtil.maxWidth = config.maxWidth;
                    compressUtil.maxHeight = config.maxHeight;
                    compressUtil.maxPixels = config.quality;
                }

                compressed = compressUtil.compress(context, image, outputDir);

                files.put(name, compressed);
            }
        }
    }
}
