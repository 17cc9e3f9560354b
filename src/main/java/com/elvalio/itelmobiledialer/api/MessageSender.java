package com.elvalio.itelmobiledialer.api;

import com.elvalio.api.fileApi.FileApi;
import com.elvalio.api.fileApi.FileApiError;
import com.elvalio.api.fileApi.listener.TransferListener;
import com.elvalio.api.fileApi.listener.UploadCallback;
import com.elvalio.itelmobiledialer.ims.b.MessageRecord;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import org.json.JSONObject;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Moves the files of chat messages through the server's UploadDownloadFile.do (the file API):
 * an upload ends in onPictureSelected, which sends the file message; a download ends in
 * OnDownloadFinished. Also sends quoted text messages.
 */
public final class MessageSender {
    private static final MessageSender instance = new MessageSender();
    /** Message ids whose file is being uploaded. */
    public static final Set<String> uploadingIds = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private MessageSender() {
    }

    public static MessageSender getInstance() {
        return instance;
    }

    /**
     * Uploads filePath for the message messageId to a contact (to) or a group (groupId); progress
     * goes to onValue, the result (with the server's file name) to onPictureSelected.
     */
    public static void uploadFile(String to, String groupId, String filePath, String caption, String messageId, int messageType,
                                  String secure, MessageRecord record, ProfileManager.PictureSelectListener listener,
                                  ProfileManager.ValueListener progress) {
        uploadingIds.add(messageId);
        HashMap<String, File> files = new HashMap<>();
        files.put(new File(filePath).getName(), new File(filePath));
        FileApi.Uploader.upload(ProfileManager.uploadDownloadPath, new HashMap<>(), files, new UploadCallback() {
            @Override
            public void onSuccess(String data) {
                uploadingIds.remove(messageId);
                String fileUrl = "";
                try {
                    fileUrl = new JSONObject(data).optString("fileName", "");
                } catch (Exception e) {
                    int at = data.indexOf("fileName=");
                    if (at >= 0) fileUrl = data.substring(at + 9).split("<br>|&|\\s")[0];
                }
                listener.onPictureSelected(to, groupId, fileUrl, filePath, caption, messageId, !fileUrl.isEmpty(), messageType, secure, record);
            }

            @Override
            public void onProgress(int percent) {
                progress.onValue(messageId, percent + "%");
            }

            @Override
            public void onFailure() {
                uploadingIds.remove(messageId);
                listener.onPictureSelected(to, groupId, "", filePath, caption, messageId, false, messageType, secure, record);
            }
        });
    }

    /**
     * Downloads the server's file fileName into destination for the message messageId; progress
     * goes to onResult, the end to OnDownloadFinished (with the long-message flag it was given).
     */
    public static void downloadFile(String fileName, File destination, String messageId, boolean isGroup,
                                    ProfileManager.DownloadListener listener, ProfileManager.ResultListener progress,
                                    boolean longMessage, int fileType) {
        HashMap<String, String> form = new HashMap<>();
        form.put("fileName", fileName);
        form.put("fileType", String.valueOf(fileType));
        FileApi.Downloader.download(ProfileManager.uploadDownloadPath, destination, form, null, new TransferListener() {
            @Override
            public void onComplete() {
                listener.OnDownloadFinished(messageId, true, isGroup, longMessage);
            }

            @Override
            public void onProgress(int percent) {
                progress.onResult(messageId, percent + "%");
            }

            @Override
            public void onError(FileApiError error) {
                listener.OnDownloadFinished(messageId, false, isGroup, longMessage);
            }
        });
    }

    /**
     * Sends a text that quotes another message: {to, text, e2e, quoted Call-ID, quoted sender,
     * quoted text, quoted MIME type}.
     */
    public void sendQuotedMessage(String[] data, boolean isGroup) {
        SIPProvider provider = SIPProvider.getInstance();
        if (provider == null || data == null || data.length < 7) return;
        provider.messageProcessor.sendMessage(data[0], data[1], 0, isGroup, null, -1, Integer.parseInt(data[2]), 0,
                new ByteArray(data[5]), data[4], data[3], data[6], null, null);
    }
}
