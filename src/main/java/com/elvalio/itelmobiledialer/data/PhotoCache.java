package com.elvalio.itelmobiledialer.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.util.AppContextHolder;

import java.io.File;

/**
 * Handles contact/profile photo resolution.
 * Given a phone number, resolves the photo path from:
 *   1. Profile picture files (on disk)
 *   2. In-memory photo paths map (CommonData)
 * Returns null if no photo is available.
 */
public final class PhotoCache {

    /**
     * Resolve the photo path for a phone number.
     * First checks profile picture files, then the in-memory photo paths map.
     * Returns null if no photo is found.
     */
    public static String resolvePhotoPath(String phoneNumber) {
        Context ctx = AppContextHolder.getInstance().context;
        String pn = phoneNumber;

        // The user's own number is looked up with a null key
        if (pn != null && AppPrefs.getUsername().equals(pn)) {
            pn = null;
        }

        String photoPath = null;
        if (ProfileManager.isValidImage(ctx, pn)) {
            File imageFile = ProfileManager.getProfilePictureFile(ctx, pn);
            if (imageFile != null) {
                photoPath = imageFile.getAbsolutePath();
            }
        }

        // The in-memory map is consulted only when no profile file was found and the key is
        // non-null, so the user's own number never reaches it.
        if (photoPath == null && pn != null) {
            if (CommonData.photoPaths.containsKey(pn)) {
                photoPath = CommonData.photoPaths.get(pn);
            }
        }

        return photoPath;
    }

    /**
     * Load a Bitmap for the given phone number.
     * Returns null if no photo is available, file doesn't exist, or decode fails.
     */
    public static Bitmap loadBitmap(String phoneNumber) {
        String path = resolvePhotoPath(phoneNumber);
        if (path == null) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

}
