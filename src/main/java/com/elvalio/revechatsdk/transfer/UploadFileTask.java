/*
 * Uploads one file, given as a path or as a content Uri, to a URL as a multipart POST on a
 * background thread, then on success keeps a local copy and sends a file chat message. An upload
 * overload checks connectivity and starts the task, and onPreExecute shows a blocking progress
 * dialog. doInBackground runs uploadFile, which writes the body through MultipartConnection and
 * returns the server reply. onPostExecute dismisses the dialog and either copies the file into app
 * storage and sends its name, size and returned URLs, or shows a toast. The failed flag, set on
 * the worker thread, chooses between the two.
 */
package com.elvalio.revechatsdk.transfer;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.elvalio.revechatsdk.AppResources;
import com.elvalio.revechatsdk.Utility.AppLogger;
import com.elvalio.revechatsdk.Utility.AppUtils;
import com.elvalio.revechatsdk.Utility.FileUtils;
import com.elvalio.revechatsdk.chat.ChatSession;
import com.elvalio.revechatsdk.message.ChatMessage;
import com.elvalio.revechatsdk.message.factory.MessageFactory;
import com.elvalio.revechatsdk.message.sender.MessageSender;
import com.elvalio.revechatsdk.state.ChatState;
import com.elvalio.revechatsdk.ui.ChatFileInfo;
import com.elvalio.revechatsdk.ui.ChatFragment;
import com.elvalio.revechatsdk.ui.ChatUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class UploadFileTask extends AsyncTask<String, Integer, String> {

    Context context;
    ProgressDialog progressDialog;
    /**
     * Each constructor sets exactly one of filePath or fileUri; the other stays null, and the
     * later branches test which one is set.
     */
    private String filePath = null;
    private Uri fileUri = null;
    /**
     * Extra text form fields; when null, only the file part is written.
     */
    Map<String, String> fields = null;
    String fieldName = null;

    /**
     * Set by uploadFile on any exception, including an I/O error or an unreadable source; read in
     * onPostExecute.
     */
    boolean failed = false;

    @Override
    protected final String doInBackground(String... args) {
        return uploadFile(args);
    }

    @Override
    protected final void onPostExecute(String response) {
        super.onPostExecute(response);
        // The dialog shown in onPreExecute is not cancelable, so this is where it goes away, on
        // success and on failure alike.
        if (progressDialog != null)
            progressDialog.dismiss();
        if (!failed) {
            String ext = null;
            // The MIME type comes from the Uri when one was given, otherwise it is guessed from
            // the file name.
            if (fileUri != null)
                ext = FileUtils.getMimeType(context, fileUri);
            else if (filePath != null)
                ext = FileUtils.getMimeTypeFromName(filePath);

            String path = null;
            // Images given as a path are copied from filePath and everything else from its Uri.
            if (ext.contains("image") && filePath != null)
                path = saveImage(context, filePath);
            else
                path = saveDocument(context, fileUri != null ? fileUri : Uri.fromFile(new File(filePath)));

            // Static flag read by ChatFragment, set before the new message is sent.
            ChatFragment.shouldScrollToBottom = true;

            // Integer division gives whole KiB, rounded down: 2047 bytes gives 1 and 500 bytes
            // gives 0.
            long size = new File(path).length() / 1024;
            AppLogger.logDebug("UploadFileTask", "file size:" + size);

            String url = null;
            String thumb = null;
            try {
                // If the reply has no file key, no message is sent; thumb is optional.
                JSONObject json = new JSONObject(response);
                url = json.getString("file");
                if (json.has("thumb"))
                    thumb = json.getString("thumb");
            } catch (JSONException e) {
                AppLogger.logWarning("UploadFileTask", e);
                return;
            }
            String name = FileUtils.getFileName(path);
            AppLogger.logDebug("ChatApi", "proceedToSendFileMessage");
            AppLogger.logDebug("ChatApi", "chat state:" + ChatSession.INSTANCE.getChatState());
            // The file message is sent only while the chat state is CHATTING or INITIATE; in any
            // other state the upload still happened and the local copy is kept, but nothing is
            // posted.
            if ((ChatSession.INSTANCE.getChatState() == ChatState.CHATTING) || (ChatSession.INSTANCE.getChatState() == ChatState.INITIATE)) {
                AppLogger.logDebug("ChatApi", "sending file chat message");
                JsonObject content = new JsonObject();
                try {
                    content.addProperty("name", name);
                    Long boxedSize = size;
                    // The size is sent as a JSON number beside the name, the server file URL under
                    // "image" and the thumb, which may be null.
                    content.add("size", boxedSize == null ? JsonNull.INSTANCE : new JsonPrimitive(boxedSize));
                    content.addProperty("image", url);
                    content.addProperty("thumb", thumb);
                } catch (Exception e) {
                    AppLogger.logWarning("ChatApi", e);
                }
                ChatMessage chatMessage = MessageFactory.INSTANCE.createMessagePacket(content, 117);
                MessageSender.INSTANCE.send(chatMessage);
            }
        } else {
            // Any upload failure, not only a lost connection, shows the no-internet message.
            Toast.makeText(context, context.getString(AppResources.Strings.revechatsdk_no_internet), Toast.LENGTH_LONG).show();
        }
    }


    private UploadFileTask(Context context, Uri fileUri, String fieldName) {
        this.context = context;
        this.fileUri = fileUri;
        this.fieldName = fieldName;
    }

    private UploadFileTask(Context context, String filePath, String fieldName) {
        this.context = context;
        this.filePath = filePath;
        this.fieldName = fieldName;
    }

    /**
     * Entry point for a file on disk; url becomes args[0] in uploadFile and fieldName names the
     * file part.
     */
    public static void upload(Context context, String filePath, String url, String fieldName) {
        if (AppUtils.isNetworkAvailable(context)) {
            UploadFileTask task = new UploadFileTask(context, filePath, fieldName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            else
                task.execute(url);

        } else {
            Toast.makeText(context, context.getString(AppResources.Strings.revechatsdk_no_internet), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Entry point for content reachable only through a Uri; it behaves like the path overload
     * otherwise.
     */
    public static void upload(Context context, Uri fileUri, String url, String fieldName) {
        if (AppUtils.isNetworkAvailable(context)) {
            UploadFileTask task = new UploadFileTask(context, fileUri, fieldName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            else
                task.execute(url);
        } else {
            Toast.makeText(context, context.getString(AppResources.Strings.revechatsdk_no_internet), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground, so the dialog is up before any bytes are
        // sent.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(AppResources.Strings.revechatsdk_uploading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Builds the multipart body by hand: optional text parts, then one file part and the closing
     * delimiter, then it reads the reply.
     */
    private String uploadFile(String... args) {
        String url = args[0];
        AppLogger.logDebug("UploadFileTask", "url:" + url);
        String response = null;
        String fileName = null;
        FileInputStream fileInputStream = null;
        try {
            MultipartConnection multi = new MultipartConnection(context, url);

            if (fields != null) {
                Iterator<String> iterator = fields.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = fields.get(key);
                    AppLogger.logDebug("UploadFileTask", key + " : " + value);
                    // Each text part is a delimiter line, a text/plain type, the form-data name, a
                    // blank line and the value.
                    multi.outputStream.write((multi.boundaryPrefix + multi.boundary + "\r\n").getBytes());
                    multi.outputStream.write(("Content-Type: text/plain" + "\r\n").getBytes());
                    multi.outputStream.write(("Content-Disposition: form-data; name=\"" + key + "\"" + "\r\n").getBytes());
                    multi.outputStream.write(("\r\n" + value + "\r\n").getBytes());
                }
            }

            // The uploaded name is always "myFile" plus the source extension, for example
            // "myFile.pdf".
            fileName = "myFile";
            String extension = null;
            if (filePath != null) {
                File sourceFile = new File(filePath);
                fileInputStream = new FileInputStream(sourceFile);
                extension = FileUtils.getFileExtension(filePath);
            } else {
                // The content must open as a FileInputStream. Any other stream is closed here and
                // the cast below then throws, and a null stream fails at getChannel, so both cases
                // end in failed.
                InputStream stream = context.getContentResolver().openInputStream(fileUri);
                if (stream != null && !(stream instanceof FileInputStream))
                    stream.close();
                fileInputStream = (FileInputStream) stream;
                extension = FileUtils.getExtensionFromUri(context, fileUri);
            }

            // The file length from its channel sets the buffer size, so the whole file is held in
            // memory at once.
            int maxBufferSize = (int) fileInputStream.getChannel().size();

            BufferedInputStream bufInput = new BufferedInputStream(fileInputStream);
            byte[] buffer = new byte[maxBufferSize];

            // read the whole file into the buffer
            bufInput.read(buffer, 0, maxBufferSize);
            bufInput.close();

            fileName = fileName + "." + extension;
            // File part: delimiter, disposition with fieldName and the generated name, a
            // Content-Type of image/jpeg for every file, binary encoding, a blank line, then the
            // raw bytes.
            multi.outputStream.write((multi.boundaryPrefix + multi.boundary + "\r\n").getBytes());
            multi.outputStream.write(("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + "\r\n").getBytes());
            multi.outputStream.write(("Content-Type: image/jpeg" + "\r\n").getBytes());
            multi.outputStream.write(("Content-Transfer-Encoding: binary" + "\r\n").getBytes());
            multi.outputStream.write(("\r\n").getBytes());
            multi.outputStream.write(buffer);
            multi.outputStream.write(("\r\n").getBytes());
            // The final delimiter ends with "--" to close the multipart body.
            multi.outputStream.write((multi.boundaryPrefix + multi.boundary + multi.boundaryPrefix + "\r\n").getBytes());

            // readResponse also disconnects the connection.
            response = multi.readResponse();
            AppLogger.logDebug("UploadFileTask", "response:" + response);
        } catch (Exception e) {
            AppLogger.logWarning("UploadFileTask", e);
            failed = true;
        } finally {
            // Closed here, whichever branch opened it; close errors are logged and do not change
            // failed.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                    AppLogger.logWarning("UploadFileTask", e);
                }
            }
        }
        return response;
    }

    /**
     * Copies the Uri's content to storageDir/<doc folder>/<time>.<extension> and records it as a
     * chat item. With time 1234 and extension pdf, the file name is 1234.pdf. Returns null if an
     * exception occurs before the path is built; once the path is built, it is returned even if
     * the copy then fails.
     */
    private static String saveDocument(Context context, Uri uri) {
        String storageDir = AppUtils.getStorageDirectory(context);
        String path = null;
        try {
            String extension = FileUtils.getExtensionFromUri(context, uri);
            AppLogger.logDebug("UploadFileTask", "Extension:" + extension);
            File myFile = new File(storageDir + "/" + context.getString(AppResources.Strings.revechatsdk_doc));
            // mkdir creates only the last folder, and its result is ignored, so an existing folder
            // is fine.
            myFile.mkdir();
            long time = System.currentTimeMillis();
            path = storageDir + "/" + context.getString(AppResources.Strings.revechatsdk_doc) + "/" + time + "." + extension;
            FileUtils.copyUriToFile(context, uri, path);
            ChatFileInfo info = new ChatFileInfo(path, time, 5);
            ChatUtils.saveChatItem(context, info);
        } catch (Exception e) {
            AppLogger.logWarning("UploadFileTask", e);
        }
        return path;
    }

    /**
     * Same layout as saveDocument under the images folder, copying from a file path. The extension
     * comes from the path, so 1234.jpg results from time 1234 and a .jpg source.
     */
    private static String saveImage(Context context, String filePath) {
        String storageDir = AppUtils.getStorageDirectory(context);
        String path = null;
        try {
            File myFile = new File(storageDir + "/" + context.getString(AppResources.Strings.revechatsdk_images));
            myFile.mkdir();
            long time = System.currentTimeMillis();
            path = storageDir + "/" + context.getString(AppResources.Strings.revechatsdk_images) + "/" + time + "." + FileUtils.getFileExtension(filePath);
            FileUtils.copyFile(filePath, path);
            ChatFileInfo info = new ChatFileInfo(path, time, 3);
            ChatUtils.saveChatItem(context, info);
        } catch (Exception e) {
            AppLogger.logWarning("UploadFileTask", e);
        }
        return path;
    }
}
