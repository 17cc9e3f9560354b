package com.elvalio.itelmobiledialer.api;

import android.content.Context;

import com.elvalio.api.fileApi.FileApi;
import com.elvalio.api.fileApi.listener.TransferListener;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.network.ProfileManager;

import java.util.HashMap;

/**
 * Downloads a profile picture through the file API (UploadDownloadFile.do) into the file that
 * ProfileManager keeps for it. With no name it is the user's own picture, stored under the
 * user's name on the server.
 */
public final class ImageDownloader {

    public static void downloadImage(Context context, String pictureName, TransferListener listener) {
        HashMap<String, String> form = new HashMap<>();
        form.put("fileName", pictureName != null ? pictureName : AppPrefs.getUsername());
        FileApi.Downloader.download(ProfileManager.uploadDownloadPath, ProfileManager.getProfilePictureFile(context, pictureName),
                form, null, listener);
    }
}
