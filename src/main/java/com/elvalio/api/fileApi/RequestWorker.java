/*
 * Runs a polling loop that takes file requests from a shared queue and passes each one to a thread
 * pool, where uploads and downloads run through IonFileTransfer. For uploads that allow retry, it
 * reads the "imageFile" part, computes its Fletcher-32 checksum and adds it to the form data as
 * "hash". When compression is enabled, it deletes the temporary compressed copies after the
 * upload. Setting running to false ends the loop and shuts down the pool.
 */
package com.elvalio.api.fileApi;

import android.content.Context;
import android.util.Log;

import com.elvalio.api.fileApi.imageProcessors.Fletcher32;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Worker thread that processes queued file requests
 */

final class RequestWorker extends Thread {

    Context context;

    /* Whether request worker should be running */
    volatile boolean running;

    /*compression configuration*/
    FileCompressionConfig config;

    /**
     * The worker only reads this queue, through isEmpty and poll; requests are added by whoever
     * supplied it.
     */
    private Queue<FileRequest> requestQueue;

    private String logTag = "CompressorThread";

    /*executor service to handle upload/download/cache clearance*/
    private ExecutorService executor;


    RequestWorker(Context context, Queue<FileRequest> requests) {
        this.context = context;
        this.requestQueue = requests;
        // Up to five requests run at the same time, and any others wait in the executor's internal
        // queue.
        executor = Executors.newFixedThreadPool(5);
    }


    @Override
    public void run() {
        // Set here at startup, so a false value written before start() is overwritten.
        running = true;
        while (running) {
            try {
                // An idle worker checks the queue again every 300 ms instead of blocking on it.
                if (requestQueue.isEmpty()) {
                    //wait and go again
                    sleep(300);
                    continue;
                }
                FileRequest request = requestQueue.poll();
                executor.execute(() -> processRequest(request));
            } catch (InterruptedException e) {
                Log.i(logTag, "Error : ", e);
            }
        }
        // Requests already submitted still finish, but the pool accepts no new work.
        executor.shutdown();
    }


    /**
     * delete temporary compressed files
     *
     * @param fileMap map: group name with associated decompressed file
     */
    private void deleteTempFiles(Map<String, File> fileMap) {
        // Only files whose parent path equals config.tempDirectory are deleted, so original files
        // in the map are kept. An error on one entry is printed and the loop moves on to the next.
        for (String key : fileMap.keySet()) {
            try {
                File file = fileMap.get(key);
                //we must only delete temp files located in the compression temp directory
                if (file.getParent().equals(config.tempDirectory))
                    file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Upload/Download file on request
     *
     * @param request file request encapsulation
     */
    private void processRequest(FileRequest request) {
        switch (request.type) {
            case UPLOAD: {
                if (request.allowRetry) {
                    File imageFile = null;
                    // With compression enabled, the hash is computed from the prepared file, which
                    // is the file uploadFile sends when its flag is true.
                    if (config != null && config.enabled)
                        imageFile = request.preparedFiles.get("imageFile");
                    else imageFile = request.uploadFiles.get("imageFile");
                    if (imageFile != null)
                        try {
                            String imageFilePath = imageFile.getAbsolutePath();
                            File file = new File(imageFilePath);
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // The whole file is read into memory before hashing.
                            try (FileInputStream fis = new FileInputStream(file)) {
                                byte[] buf = new byte[1024];
                                int len;
                                while ((len = fis.read(buf)) != -1) {
                                    bos.write(buf, 0, len);
                                }
                            }
                            /*here invoke fletcher checksum algorithm to calculate hash value of this image*/
                            String hashValue = String.valueOf(Fletcher32.computeFletcher32(bos.toByteArray()));
                            request.formData.put("hash", hashValue);
                        } catch (Exception e) {
                            // If hashing fails, the error is logged and the upload still goes
                            // ahead without "hash".
                            Log.e(logTag, "Cannot generate image hash", e);
                        }
                }
                // uploadFile blocks until the server responds and catches its own errors, so the
                // temporary files are deleted only after the upload ends, whether it succeeded or
                // failed.
                IonFileTransfer.getInstance().uploadFile(request, config != null && config.enabled);
                if (config != null && config.enabled) {
                    deleteTempFiles(request.preparedFiles);
                }
                break;
            }
            case DOWNLOAD: {
                IonFileTransfer.getInstance().downloadFile(request);
                break;
            }
        }
    }

}
