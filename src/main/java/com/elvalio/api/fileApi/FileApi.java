/*
 * Sends uploads and downloads to a server through background queues. A public call runs on a pool
 * thread, fetches a nonce, adds the user name, nonce and an MD5 digest of nonce, user and password
 * to the form fields, and enqueues a FileRequest. Uploads go through the compressor thread, then
 * share the download queue with downloads, which a RequestWorker consumes. Results are posted to
 * the main thread; when the nonce expires, the attempt repeats with a fresh nonce, up to five
 * attempts. init must run before configure, and configure before any transfer.
 */
package com.elvalio.api.fileApi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elvalio.api.fileApi.listener.TransferListener;
import com.elvalio.api.fileApi.listener.UploadCallback;
import com.elvalio.api.fileApi.types.RequestType;

import java.io.File;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The entry point to use file upload and download api
 */
public class FileApi {
    /**
     * The uploader interface to upload files to the server
     */
    public static final class Uploader {

        /**
         * Upload files to the server
         * <p>
         * This method executes the upload request in a worker thread.
         *
         * @param url        The path appended to the configured base url
         * @param formFields Key value pair of additional form data
         * @param files      Key and value of files to be uploaded. The key is being used as the
         *                   name of the file
         * @param callback   callback
         */
        public static void upload(String url, final Map<String, String> formFields, final Map<String, File> files, final UploadCallback callback) {
            // The attempt runs on a pool thread, so upload returns at once and the caller's thread
            // never waits for the nonce fetch.
            Runnable uploadRunnable = () -> uploadWithFields(url, formFields, files, null, callback);
            worker().execute(uploadRunnable);
        }

        /** The shared worker pool, created lazily. */
        static ExecutorService worker() {
            // Double-checked so that the common case takes no lock; a pool that has been shut down
            // is replaced with a new one.
            if (ExecutorHolder.executor == null || ExecutorHolder.executor.isShutdown()) {
                synchronized (ExecutorService.class) {
                    if (ExecutorHolder.executor == null || ExecutorHolder.executor.isShutdown()) {
                        // Five threads, so at most five attempts, uploads and downloads together,
                        // fetch nonces at the same time.
                        ExecutorHolder.executor = Executors.newFixedThreadPool(5);
                    }
                }
            }
            return ExecutorHolder.executor;
        }

        private static void uploadWithFields(String url, Map formFields, Map files, Map excludedFields, UploadCallback callback) {
            // Starts at attempt 0 with no excluded fields; allowRetry stays false for this attempt
            // and for every repeat made from it.
            uploadAttempt(url, formFields, files, excludedFields, callback, 0, false);
        }

        /**
         * Static synchronized on Uploader, so upload attempts, including repeats started from
         * onNonceExpired, run one at a time.
         */
        synchronized static void uploadAttempt(String url, Map<String, String> formFields, Map<String, File> files, Map<String, String> excludedFields, final UploadCallback callback, int tryCount, boolean retry) {

            String fullAPIUrl = baseUrl + url;
            // The first call has tryCount 0 and each nonce expiry adds one, so requests are
            // enqueued for counts 0 to 4 and the fifth expiry ends here with a failure.
            if (tryCount == 5) {
                // Stop retrying and report an error
                new Handler(Looper.getMainLooper()).post(() -> notifyRetriesExceeded(callback));
                return;
            }

            String newNonce = NonceFetcher.fetchNonce(fullAPIUrl, excludedFields);

            if (newNonce == null) {
                new Handler(Looper.getMainLooper()).post(() -> notifyNonceFailure(callback));
            } else {
                // Holding FileApi's lock keeps the stored nonce and the digest built from it
                // consistent when uploads and downloads run at the same time.
                synchronized (FileApi.class) {
                    nonce = newNonce;

                    // Writes into the caller's map, so it must be mutable, and the same map is
                    // reused with new values on every repeat.
                    formFields.put("user", userName);
                    formFields.put("username", userName);

                    formFields.put("nonce", nonce);
                    // The digest reads the static nonce assigned just above, so that assignment
                    // must come first.
                    formFields.put("password", computeDigest());
                }

                ApiCallback apiCallback = new ApiCallback() {
                    @Override
                    public void onSuccess(String data) {
                        new Handler(Looper.getMainLooper()).post(() -> notifySuccess(callback, data));
                    }

                    @Override
                    public void onError(Exception exception) {
                        new Handler(Looper.getMainLooper()).post(() -> notifyError(callback, exception));
                    }

                    @Override
                    public void onProgress(int progress) {
                        // Not posted to the main thread, so progress reaches the caller on
                        // whatever thread reports it.
                        callback.onProgress(progress);
                    }

                    @Override
                    public void onNonceExpired() {
                        // Fetches a new nonce and recurses with the next try count; the recursion
                        // repeats the limit check and re-signs the form fields.
                        String newNonce = NonceFetcher.fetchNonce(fullAPIUrl, excludedFields);
                        if (newNonce == null) {
                            new Handler(Looper.getMainLooper()).post(() -> notifyNonceFailure(callback));
                        } else {
                            nonce = newNonce;
                            uploadAttempt(url, formFields, files, excludedFields, callback, tryCount + 1, retry);
                        }
                    }
                };

                // Uploads enter the compressor's input queue, not the download queue directly.
                Queue<FileRequest> requestQueue = uploadQueue;

                FileRequest.FileRequestBuilder builder = new FileRequest.FileRequestBuilder();
                builder.type = RequestType.UPLOAD;
                builder.url = fullAPIUrl;
                builder.formData = formFields;
                builder.uploadFiles = files;
                builder.callback = apiCallback;
                builder.allowRetry = retry;
                requestQueue.add(builder.build());
            }
        }

        private static void notifyRetriesExceeded(UploadCallback callback) {
            new FileApiError("Upload failed after 5 try");
            callback.onFailure();
        }

        private static void notifyNonceFailure(UploadCallback callback) {
            new FileApiError("Nonce cannot be fetched");
            callback.onFailure();
        }

        private static void notifyError(UploadCallback callback, Exception exception) {
            new FileApiError(exception.getMessage());
            callback.onFailure();
        }

        private static void notifySuccess(UploadCallback callback, String data) {
            callback.onSuccess(data);
        }
    }

    /**
     * The downloader interface to download files from server
     */
    public static final class Downloader {
        /**
         * Download a file from server
         *
         * @param downloadUrl The path of the document appended to the configured base url
         * @param destination The file system dest for the download file
         * @param formData    Key value pair for additional form fields
         * @param callback    callback
         */
        public static void download(String downloadUrl, final File destination, final Map<String, String> formData, Map<String,
                String> excludedFields, final TransferListener callback) {
            // On a worker, as an upload: the nonce fetch waits for Ion, which completes on the main
            // thread, and the caller may hold a lock that the main thread is waiting for.
            Uploader.worker().execute(() -> downloadAttempt(downloadUrl, destination, formData, excludedFields, callback, 0));
        }

        /**
         * Same flow as uploadAttempt, but it is not synchronized and it sets a download
         * destination instead of upload files.
         */
        private static void downloadAttempt(String downloadUrl, final File destination, final Map<String, String> formData, Map<String,
                String> excludedFields, final TransferListener callback, int tryCount) {
            String fullAPIUrl = baseUrl + downloadUrl;

            // With tryCount 5 the failure message reads "after retrying 4 times", because it
            // reports tryCount - 1.
            if (tryCount >= 5) {
                // Stop retrying and report an error
                new Handler(Looper.getMainLooper()).post(() -> notifyRetriesExceeded(callback, tryCount));
                return;
            }

            String newNonce = NonceFetcher.fetchNonce(fullAPIUrl, excludedFields);

            if (newNonce == null) {
                new Handler(Looper.getMainLooper()).post(() -> notifyNonceFailure(callback));
            } else {
                synchronized (FileApi.class) {
                    nonce = newNonce;

                    formData.put("user", userName);
                    formData.put("username", userName);

                    formData.put("nonce", nonce);
                    formData.put("password", computeDigest());
                }

                ApiCallback apiCallback = new ApiCallback() {
                    @Override
                    public void onSuccess(String data) {
                        new Handler(Looper.getMainLooper()).post(() -> notifySuccess(callback, data));
                    }

                    @Override
                    public void onError(Exception exception) {
                        new Handler(Looper.getMainLooper()).post(() -> notifyError(callback, exception));
                    }

                    @Override
                    public void onProgress(int progress) {
                        callback.onProgress(progress);
                    }

                    @Override
                    public void onNonceExpired() {
                        String newNonce = NonceFetcher.fetchNonce(fullAPIUrl, excludedFields);
                        if (newNonce == null) {
                            new Handler(Looper.getMainLooper()).post(() -> notifyNonceFailure(callback));
                        } else {
                            nonce = newNonce;
                            downloadAttempt(downloadUrl, destination, formData, excludedFields, callback, tryCount + 1);
                        }
                    }
                };

                // Downloads skip compression and go straight to the queue the RequestWorker reads.
                Queue<FileRequest> requestQueue = downloadQueue;


                FileRequest.FileRequestBuilder builder = new FileRequest.FileRequestBuilder();
                builder.type = RequestType.DOWNLOAD;
                builder.url = fullAPIUrl;
                builder.formData = formData;
                builder.downloadDest = destination;
                builder.callback = apiCallback;
                // allowRetry is not set here, so it keeps the builder's default of false.
                requestQueue.add(builder.build());
            }
        }

        private static void notifyNonceFailure(TransferListener callback) {
            callback.onError(new FileApiError("Nonce cannot be fetched"));
        }

        private static void notifyError(TransferListener callback, Exception exception) {
            callback.onError(new FileApiError(exception.getMessage()));
        }

        /**
         * The response body is dropped; the listener only hears onComplete.
         */
        private static void notifySuccess(TransferListener callback, String data) {
            callback.onComplete();
        }

        private static void notifyRetriesExceeded(TransferListener callback, int tryCount) {
            callback.onError(new FileApiError("Failed to download file after retrying " + (tryCount - 1) + " times"));
        }
    }

    /**
     * Set by configure and prefixed to every relative url passed to upload or download.
     */
    private static String baseUrl;
    /**
     * Shared by all attempts: each fetch overwrites it, and computeDigest reads it.
     */
    private static String nonce = "";
    private static String userName;
    private static String password;

    private static Queue<FileRequest> uploadQueue;
    /**
     * Volatile, unlike uploadQueue; both are concurrent queues created once in init.
     */
    private static volatile Queue<FileRequest> downloadQueue;

    private static CompressorThread compressorThread;
    private static RequestWorker downloadThread;

    /**
     * Never reset by shutdown, so a later init call returns without starting new threads.
     */
    private static boolean initialized = false;


    /**
     * Initialize the api for further use. Call the method before calling other api methods
     *
     * @param context Context
     */
    public static void init(Context context) {
        // Unlocked fast path; the check is repeated under the lock so that two racing callers
        // start the threads only once.
        if (initialized) return;

        synchronized (FileApi.class) {
            if (!initialized) {
                // Set before anything else, so a nested or repeated call inside this block does
                // nothing.
                initialized = true;

                IonFileTransfer.init(context);

                uploadQueue = new ConcurrentLinkedQueue<>();
                downloadQueue = new ConcurrentLinkedQueue<>();

                // The compressor's output is the download queue, which joins compressed uploads
                // with downloads in front of one worker.
                compressorThread = new CompressorThread(context, uploadQueue, downloadQueue);
                compressorThread.start();

                // The single RequestWorker consumes the download queue.
                downloadThread = new RequestWorker(context, downloadQueue);
                downloadThread.start();

            }
        }
    }

    /**
     * Stops the worker threads and releases the context held by the api.
     */
    public static void shutdown() {
        if (!initialized) return;

        synchronized (FileApi.class) {
            if (initialized) {
                IonFileTransfer.clearContext();

                // Dropping the context lets it be released; running = false ends each loop after
                // its current pass, and queued requests are left unsent.
                compressorThread.context = null;
                compressorThread.running = false;

                downloadThread.context = null;
                downloadThread.running = false;

                if (ExecutorHolder.executor != null) {
                    // shutdown lets submitted attempts finish but accepts no new ones; the next
                    // worker call then creates a fresh pool.
                    ExecutorHolder.executor.shutdown();
                }
            }
        }
    }

    /**
     * Configures the file api with the given configurations
     *
     * @param config ApiConfig
     */
    public static void configure(ApiConfig config) {
        // Dereferences the worker threads, so calling it before init throws a
        // NullPointerException.
        baseUrl = config.url;
        userName = config.userName;
        password = config.password;
        // The config's enabled flag drives the transfer library's debug mode, while compression
        // has its own enabled flag.
        IonFileTransfer.getInstance().debug = config.enabled;
        compressorThread.config = config.compressionConfig;
        downloadThread.config = config.compressionConfig;
    }

    /**
     * Returns the lowercase hex MD5 of nonce, user name and password joined in that order, or an
     * empty string if hashing or encoding throws.
     */
    private static String computeDigest() {
        String hash = nonce + userName + password;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(hash.getBytes("UTF-8"));
            byte[] mdbytes = messageDigest.digest();
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < mdbytes.length; i++) {
                // Adding 0x100 forces three hex digits, and dropping the first leaves two: byte
                // 0x0a gives 266, "10a", then "0a"; byte -1 gives 511, "1ff", then "ff".
                hexString.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            return hexString.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }
}
