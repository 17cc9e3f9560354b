package com.elvalio.api.fileApi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.elvalio.api.fileApi.listener.TransferListener;
import com.elvalio.api.fileApi.listener.UploadCallback;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import standin.Accounts;
import standin.HttpApiServer;

@RunWith(RobolectricTestRunner.class)
public class FileApiTest {
    private static HttpApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new HttpApiServer(0);
        Accounts.put("8801711000001", "secret");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * FileApi.init must come before FileApi.configure; the address comes from the running server,
     * so the tests need no fixed port.
     */
    private static void configure() {
        FileApi.init(RuntimeEnvironment.getApplication());
        ApiConfig.ApiConfigBuilder builder = new ApiConfig.ApiConfigBuilder();
        builder.url = server.baseUrl();
        builder.userName = "8801711000001";
        builder.password = "secret";
        FileApi.configure(builder.build());
    }

    private static File randomFile(String name) throws Exception {
        // 50000 random bytes, so a download that is truncated, padded or reordered fails the byte
        // comparison.
        byte[] bytes = new byte[50000];
        new Random().nextBytes(bytes);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static JSONObject upload(File file) throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        Map<String, File> files = new HashMap<>();
        files.put("imageFile", file);
        FileApi.Uploader.upload("/UploadDownloadFile.do", new HashMap<>(), files, new UploadCallback() {
            public void onSuccess(String data) { result.set(data); }
            public void onProgress(int progress) { }
            // "failed" is not JSON, so upload() throws at once instead of waiting out the timeout.
            public void onFailure() { result.set("failed"); }
        });
        await(result);
        return new JSONObject(result.get());
    }

    private static void await(AtomicReference<?> result) throws InterruptedException {
        // Polls for up to 30 s. Each round runs the main looper's queued work, then sleeps 20 ms
        // so the worker threads can move on. The assert fails if no callback came.
        long end = System.currentTimeMillis() + 30000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("no answer from the file api", result.get());
    }

    @Test
    public void uploadedFileDownloadsBackWhole() throws Exception {
        configure();
        File original = randomFile("note.bin");
        // "0" is the status the server sends back for a successful upload.
        assertEquals("0", upload(original).getString("status"));

        File copy = new File(original.getParentFile(), "copy.bin");
        AtomicReference<String> result = new AtomicReference<>();
        Map<String, String> form = new HashMap<>();
        // The download asks for the uploaded file by name, through the same endpoint as the
        // upload.
        form.put("fileName", "note.bin");
        FileApi.Downloader.download("/UploadDownloadFile.do", copy, form, null, new TransferListener() {
            public void onComplete() { result.set("done"); }
            public void onProgress(int progress) { }
            public void onError(FileApiError error) { result.set(error.getMessage()); }
        });
        await(result);
        assertEquals("done", result.get());
        assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(copy.toPath()));

        // a copy that cannot be written is an error, not a finished download
        AtomicReference<String> failed = new AtomicReference<>();
        // The target's parent is copy.bin, which is a file and not a directory, so the copy cannot
        // be created and onError must fire.
        FileApi.Downloader.download("/UploadDownloadFile.do", new File(copy, "copy.bin"), form, null, new TransferListener() {
            public void onComplete() { failed.set("done"); }
            public void onProgress(int progress) { }
            public void onError(FileApiError error) { failed.set("error"); }
        });
        await(failed);
        assertEquals("error", failed.get());
    }

    /** The signalling thread asks for a download while the main thread waits for it: the nonce is fetched elsewhere. */
    @Test
    public void aDownloadAskedOffTheMainThreadDoesNotWaitForIt() throws Exception {
        configure();
        File original = randomFile("voice.bin");
        assertEquals("0", upload(original).getString("status"));
        AtomicReference<String> result = new AtomicReference<>();
        Map<String, String> form = new HashMap<>();
        form.put("fileName", "voice.bin");
        Thread signalling = new Thread(() -> FileApi.Downloader.download("/UploadDownloadFile.do",
                new File(original.getParentFile(), "voice.copy"), form, null, new TransferListener() {
                    public void onComplete() { result.set("done"); }
                    public void onProgress(int progress) { }
                    public void onError(FileApiError error) { result.set(error.getMessage()); }
                }));
        signalling.start();
        // The main looper is not run during join(). If download() blocked on work it had posted to
        // the main thread, the thread would still be alive after 5 s and the next assert would
        // fail.
        signalling.join(5000);
        assertFalse("the download waited for the main thread", signalling.isAlive());
        // Only now is the main looper run, so the completion callback posted there can be
        // delivered.
        await(result);
        assertEquals("done", result.get());
    }

    @Test
    public void expiredNonceIsFetchedAgainAndTheUploadGoesThrough() throws Exception {
        configure();
        // The server expires the next nonce, so the first attempt meets a stale one. The upload
        // must still succeed, and the reply must echo the file name.
        server.nonces.expireNext(1);
        JSONObject reply = upload(randomFile("late.bin"));
        assertEquals("0", reply.getString("status"));
        assertEquals("late.bin", reply.getString("fileName"));
    }
}
