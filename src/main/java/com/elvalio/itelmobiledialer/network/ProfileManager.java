/*
 * Uploads the user's profile picture and reads or updates their profile details on a billing
 * server, and also builds the app's storage folders and decodes scaled bitmaps. Each network
 * exchange is a nonce handshake: requestNonce posts the user name, and optionally a picture
 * checksum; md5Hash then combines the returned nonce with the user name and password, and a second
 * multipart POST carries that hash. Replies are plain text of name=value pairs separated by commas
 * or "<br>", and the first value is read as a numeric status. PictureUploadTask and InfoUpdateTask
 * run this work off the main thread, show a progress dialog, and report back through toasts, alert
 * dialogs, the "DialerPref" preferences and local broadcasts. The static folder helpers place
 * their folders under external storage or the internal files directory, inside a folder named
 * after the app_name string resource.
 */
package com.elvalio.itelmobiledialer.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.ims.b.MessageRecord;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.ConfigUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.itelmobiledialer.wrappres.IntentUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public final class ProfileManager {
    /**
     * Each URL is joined to DialerService.billingUrl once, when this class is first initialised,
     * so a later change to billingUrl does not reach these fields. The two *Path fields hold only
     * the path part, for callers that supply their own host.
     */
    public static String profilePictureUrl = DialerService.billingUrl
            + "/profilePictureHandler.do";
    public static String downloadAttachmentUrl = DialerService.billingUrl
            + "/api/downloadAttachment.jsp";
    public static String uploadDownloadUrl = DialerService.billingUrl
            + "/UploadDownloadFile.do";
    public static String clientCallHistoryUrl = DialerService.billingUrl + "/api/v2/clientCallHistory.jsp?";
    public static String countryForwardingUrl = DialerService.billingUrl + "/api/v2/countryComForwardingDID.jsp?";
    public static String profilePicturePath = "/profilePictureHandler.do";
    public static String uploadDownloadPath = "/UploadDownloadFile.do";
    public static String signupPinCountryUrl = DialerService.billingUrl + "/api/signupPin.jsp?type=country";
    public static String countryUrl = DialerService.billingUrl + "/api/country.jsp";
    private static String lineEnd = "\r\n";
    private static String twoHyphens = "--";
    private static String passwordMask = "*****";
    /**
     * Subfolder under the app-name folder on external storage. The received, captured, copy, temp
     * and fresh-file locations all sit beneath it.
     */
    private static String folderName = "files";
    public File imageFile;
    /**
     * Set by InfoUpdateTask in update mode just before its request goes out. PictureUploadTask
     * reads it after a successful upload, but only when its updateName flag is true, and saves it
     * as FULL_NAME in preferences.
     */
    private String fullName = "";
    /**
     * Used for resources, preferences and broadcasts, and as the owner of the progress and alert
     * dialogs the tasks open. Those dialogs need a context that can host a window, such as an
     * Activity.
     */
    private Context context;
    /**
     * Cleared each time a PictureUploadTask is built. The task keeps the checksum it computes in
     * its own field of the same name, not in this one.
     */
    private String pictureHash = null;
    private LocalBroadcastManager broadcastManager;

    public ProfileManager(Context context) {
        this.context = context;
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Picks a sampling factor from the bounds-only decode held in options. It starts from the
     * smaller of the rounded height and width ratios, then raises it until the pixel count is at
     * most twice the requested area. Example: a 4000x3000 image with a 512x512 request gives
     * ratios round(5.86)=6 and round(7.81)=8, so the factor starts at 6. Then 12,000,000 / 36 =
     * 333,333 is already below the cap of 524,288, so the result is 6. An image that already fits
     * returns 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            // The loop body is empty; only the increment matters. The loop is a guard for very
            // elongated images, where the smaller ratio still leaves far more pixels than the
            // request allows.
            for (float totalPixels = width * height, totalReqPixelsCap = reqWidth * reqHeight * 2;
                 totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap; ++inSampleSize) {
                ;
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes in two passes so that the pixels of a large file are never fully loaded. The first
     * pass only fills outWidth and outHeight, calculateInSampleSize turns them into a factor, and
     * the second pass decodes at that reduced size. BitmapFactory returns null when the file is
     * missing or is not an image.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag set, decodeFile only reads the header and returns no bitmap. The sizes
        // land in options for the next step.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Writes a copy of the source image, sampled down toward 512x512, as a JPEG at targetPath. If
     * targetPath cannot be opened, the error is only printed and no file is written.
     */
    public static void compressImageToFile(String sourcePath, String targetPath) {
        Bitmap scaledBitmap = decodeSampledBitmap(sourcePath, 512, 512);
        FileOutputStream out = null;
        try {
            File imageFile = new File(targetPath);
            out = new FileOutputStream(imageFile);
            // Quality 100 keeps the JPEG at full quality. The size saving comes only from the
            // sampling done by decodeSampledBitmap.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Closes any Closeable and swallows the IOException, so finally blocks can call it without a
     * try of their own. A null argument is ignored.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file into memory in 1 KB chunks. A missing file throws FileNotFoundException
     * before anything is read. An IOException in the middle of reading is only logged, and
     * whatever was read up to that point is returned.
     */
    public static byte[] readFileBytes(String filePath) throws FileNotFoundException, IOException {
        File f = new File(filePath);
        FileInputStream is = new FileInputStream(f);
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();

        try {
            int bytesRead = 0;

            while (true) {
                bytesRead = is.read(buffer);
                if (bytesRead == -1) {
                    break;
                }

                bytesStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            Log.i("error", "error");
        } finally {
            is.close();
        }

        return bytesStream.toByteArray();
    }

    // Fletcher-32 checksum over big-endian 16-bit words, odd input padded with a zero byte
    public static long computeChecksum(byte[] data) {
        // An odd length gets one zero byte appended, so that every 16-bit word is complete. For
        // example, bytes 01 02 03 are summed as the words 0x0102 and 0x0300.
        if (data.length % 2 == 1) {
            ByteBuffer dNew = ByteBuffer.allocate(data.length + 1);
            dNew.put(data);
            dNew.put((byte) 0);
            data = dNew.array();
        }

        // Both sums start at 65535 rather than 0. For empty input the loop never runs and the
        // result is 65535<<16 | 65535 = 4294967295.
        long c1 = 65535L;
        long c2 = 65535L;
        int iterations = data.length / 2;
        int i = 0;

        while (iterations > 0) {
            // Words are summed in blocks of at most 359. After each block both sums are folded
            // back to about 16 bits, which keeps the running totals small between folds.
            int tlen1 = iterations > 359 ? 359 : iterations;
            iterations -= tlen1;

            do {
                c1 += (long) ((data[i++] & 255) << 8 | data[i++] & 255);
                c2 += c1;
            } while (--tlen1 > 0);

            // Folding adds the carry above bit 16 back into the low 16 bits, giving a ones'
            // complement style sum. Example for the words 0x0102 and 0x0300: c1 reaches 66561 and
            // folds to 1025 + 1 = 1026, and c2 reaches 197889 and folds to 1281 + 3 = 1284.
            c1 = (c1 & 65535L) + (c1 >> 16);
            c2 = (c2 & 65535L) + (c2 >> 16);
        }

        c1 = (c1 & 65535L) + (c1 >> 16);
        c2 = (c2 & 65535L) + (c2 >> 16);
        // The second sum goes in the high 16 bits and the first in the low. Continuing the
        // example, 1284<<16 | 1026 = 84149250. PictureUploadTask sends this value, as a decimal
        // string, as the picture hash.
        return c2 << 16 | c1;
    }

    /**
     * Returns the picture file inside the internal files directory, under <app_name>/media. Other
     * handles are stored as "<handle>.jpg", and a null handle means the user's own picture,
     * OwnPropic.jpg. The folder is created if it is missing, but the file itself is not created. A
     * null context returns null.
     */
    public static File getProfilePictureFile(Context context, String pHandle) {
        if (context == null) {
            return null;
        } else {
            String appName = null;
            if (context != null) {
                appName = context.getResources().getString(R.string.app_name);
            }

            if (appName == null) {
                appName = "BubbletoneTone";
            }

            String path = appName + File.separator + "media";
            File dir = new File(context.getFilesDir(), path);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File f = null;
            if (dir.isDirectory()) {
                // Handle null selects the fixed own-picture name. loadProfilePicture, isValidImage
                // and PictureUploadTask reach that file by passing null, and deleteProfilePicture
                // removes it.
                String fileName = "OwnPropic.jpg";
                if (pHandle != null) {
                    fileName = pHandle + ".jpg";
                }

                f = new File(dir, fileName);

                try {
                    // An empty .nomedia file makes the Android media scanner skip this folder, so
                    // the cached pictures do not appear in galleries. A failure to create it is
                    // only printed.
                    File noMedia = new File(dir, ".nomedia");
                    if (!noMedia.exists()) {
                        noMedia.createNewFile();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Log.v("getProfilePictureFile", "FilePath: " + f.getAbsolutePath());
            return f;
        }
    }

    /**
     * A temp folder on external storage, nested under a folder literally named ".nomedia" inside
     * the files folder. The app name comes from AppContextHolder.appContext, which must already be
     * set. This method has no fixed fallback name, unlike the context-based helpers.
     */
    public static File getTempDirectory() {
        String path = AppContextHolder.appContext.getString(R.string.app_name) + File.separator + folderName + File.separator + ".nomedia" + File.separator + "temp";
        File dir = new File(Environment.getExternalStorageDirectory(), path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * Deletes only the user's own picture, OwnPropic.jpg, from the internal media folder. It
     * creates the folder first if it is missing. Pictures stored under other handles are left in
     * place.
     */
    public static void deleteProfilePicture(Context context) {
        if (context == null) {
            return;
        }
        String appName = null;
        if (context != null) {
            appName = context.getResources().getString(R.string.app_name);
        }

        if (appName == null) {
            appName = "BubbletoneTone";
        }

        String path = appName + File.separator + "media";
        File dir = new File(context.getFilesDir(), path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File f = null;
        if (dir.isDirectory()) {
            String fileName = "OwnPropic.jpg";
            f = new File(dir, fileName);
            f.delete();
        }

        Log.v("getProfilePictureFile", "FilePath: " + f.getAbsolutePath());
    }

    /**
     * Received Media folder under the files folder on external storage. It is created on first use
     * and has no .nomedia marker, so the media scanner may index what is stored in it.
     */
    public static File getReceivedMediaDirectory() {
        String path = AppContextHolder.appContext.getString(R.string.app_name) + File.separator + folderName + File.separator + "Received Media";
        File dir = new File(Environment.getExternalStorageDirectory(), path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * Captured Media folder under the files folder on external storage, created on first use. Like
     * the received folder, it gets no .nomedia marker.
     */
    public static File getCapturedMediaDirectory() {
        String path = AppContextHolder.appContext.getString(R.string.app_name) + File.separator + folderName + File.separator + "Captured Media";
        File dir = new File(Environment.getExternalStorageDirectory(), path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * Copy folder under the files folder on external storage. Unlike the received and captured
     * folders, a .nomedia marker is added here to keep the media scanner out.
     */
    public static File getCopyDirectory() {
        String path = AppContextHolder.appContext.getString(R.string.app_name) + File.separator + folderName + File.separator + "Copy";
        File dir = new File(Environment.getExternalStorageDirectory(), path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        try {
            File noMedia = new File(dir, ".nomedia");
            if (!noMedia.exists()) {
                noMedia.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return dir;
    }

    /**
     * Returns a File handle in the external files folder after deleting any existing file of that
     * name. The file itself is not created; the caller must write to it. It returns null when the
     * folder could not be made into a directory. A null context falls back to a fixed app folder
     * name.
     */
    public static File createFreshFile(Context context, String fileName) {
        String appName = null;
        if (context != null) {
            appName = context.getResources().getString(R.string.app_name);
        }

        if (appName == null) {
            appName = "BubbletoneTone";
        }

        String path = appName + File.separator + folderName;
        File dir = new File(Environment.getExternalStorageDirectory(), path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File f = null;
        if (dir.isDirectory()) {
            f = new File(dir, fileName);
            if (f.exists()) {
                f.delete();
                f = new File(dir, fileName);
            }

            Log.i("MediaFile", "File Created  in " + path + "file name " + fileName);
        }

        return f;
    }

    /**
     * Looks up fileName in the external files folder and returns its absolute path only if the
     * file exists, otherwise null. It may create the folder as a side effect.
     */
    public static String findFilePath(Context context, String fileName) {
        String appName = null;
        if (context != null) {
            appName = context.getResources().getString(R.string.app_name);
        }

        if (appName == null) {
            appName = "BubbletoneTone";
        }

        String path = appName + File.separator + folderName;
        File dir = new File(Environment.getExternalStorageDirectory(), path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        if (dir.isDirectory()) {
            File file = new File(dir + File.separator + fileName);
            if (file.exists()) {
                return file.getAbsolutePath();
            }
        }

        return null;
    }

    /**
     * Builds the "<phone>.jpg" handle in the external files folder without creating the file.
     * Unlike its siblings, this method calls context directly, so context must not be null.
     */
    public static File getFilesJpgFile(Context context, String phone) {
        String appName = context.getResources().getString(R.string.app_name);
        if (appName == null) {
            appName = "BubbletoneTone";
        }

        String path = appName + File.separator + folderName;
        File dir = new File(Environment.getExternalStorageDirectory(), path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File f = null;
        if (dir.isDirectory()) {
            String fileName = phone + ".jpg";
            f = new File(dir, fileName);
        }

        return f;
    }

    /**
     * Loads the picture for phone, scaled so that its longer side equals the larger of width and
     * height. The aspect ratio is kept. Example: a request of 100x80 becomes a target of 100; a
     * 400x200 bitmap becomes 100x50, and a 200x400 bitmap becomes 50x100. If the file is missing
     * or cannot be decoded, the default picture from ConfigUtil is returned instead.
     */
    public static Bitmap loadProfilePicture(Context context, String phone, int width, int height) {
        File profilePic = getProfilePictureFile(context, phone);
        if (profilePic.exists()) {
            Bitmap bm = decodeSampledBitmap(profilePic.getAbsolutePath(), width, height);
            if (bm != null) {
                // The square target is the larger of the two requested sides, so a taller request
                // of 80x100 also uses 100.
                if (width <= height) {
                    width = height;
                }

                int _width = bm.getWidth();
                int _height = bm.getHeight();
                int heightAspect;
                if (_width > _height) {
                    heightAspect = width;
                    width = _height * width / _width;
                } else {
                    heightAspect = _width * width / _height;
                }

                // createScaledBitmap takes the width first. heightAspect therefore ends up as the
                // destination width and width as the destination height. The false argument turns
                // off filtering, which trades smoothness for speed.
                Bitmap finalBitmap = Bitmap.createScaledBitmap(bm, heightAspect, width, false);
                return finalBitmap;
            }
        }

        return ConfigUtil.getDefaultPicture(context, phone);
    }

    /**
     * Checks that the stored picture has an image header readable by BitmapFactory, without
     * decoding any pixels. A failed bounds decode leaves outWidth and outHeight at -1. A missing
     * file returns false.
     */
    public static boolean isValidImage(Context context, String phone) {
        File profilePic = getProfilePictureFile(context, phone);
        if (profilePic.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(profilePic.getAbsolutePath(), options);
            return options.outWidth != -1 && options.outHeight != -1;
        } else {
            return false;
        }
    }

    /**
     * Compressed folder under the external files folder, with a .nomedia marker. The app-name
     * folder falls back to a fixed name when context is null.
     */
    public static File getCompressedDirectory(Context context) {
        String appName = null;
        if (context != null) {
            appName = context.getResources().getString(R.string.app_name);
        }

        if (appName == null) {
            appName = "BubbletoneTone";
        }

        String path = appName + File.separator + "files" + File.separator + "compressed";
        File dir = new File(Environment.getExternalStorageDirectory(), path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        if (dir.isDirectory()) {
            try {
                File noMedia = new File(dir, ".nomedia");
                if (!noMedia.exists()) {
                    noMedia.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return dir;
    }

    /**
     * The folder name here is fixed and does not come from app_name. The file name ends with the
     * current time in milliseconds, so two calls in the same millisecond return the same handle.
     * The file itself is not created.
     */
    public static File createSentImageFile() {
        String path = "BubbletoneTone" + File.separator + "files" + File.separator + "compressed";
        File dir = new File(Environment.getExternalStorageDirectory(), path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File f = null;
        if (dir.isDirectory()) {
            String fileName = "SENT_IMAGE_" + System.currentTimeMillis() + ".mp4";
            f = new File(dir, fileName);

            try {
                File noMedia = new File(dir, ".nomedia");
                if (!noMedia.exists()) {
                    noMedia.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return f;
    }

    /**
     * Sends a local broadcast that tells registered receivers whether a profile update succeeded.
     * The outcome travels as the extra value info_update_success or info_update_failed.
     */
    private void broadcastUpdateStatus(boolean success) {
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        if (success) {
            intent.putExtra("com.anwarnet.yew.message.update_info_status", "info_update_success");
            Log.e("profile picture ", "uploading successful");
        } else {
            intent.putExtra("com.anwarnet.yew.message.update_info_status", "info_update_failed");
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Decodes the image behind a content Uri at a sample factor aimed at 512x512 and writes it as
     * a JPEG to destinationPath. It throws FileNotFoundException when the Uri cannot be opened. A
     * null descriptor from the resolver surfaces as NullPointerException.
     * updateProfilePictureFromUri catches both.
     */
    public static void saveUriToFile(Context context, Uri uri, String destinationPath) throws FileNotFoundException, NullPointerException {
        ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // First pass with inJustDecodeBounds only reads the size. The second decode below reads
        // the same descriptor again with the computed sample factor.
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        options.inSampleSize = calculateInSampleSize(options, 512, 512);
        options.inJustDecodeBounds = false;
        Bitmap scaledBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        // The descriptor is closed as soon as the bitmap is in memory. Only the in-memory bitmap
        // is needed after this point.
        closeQuietly(parcelFileDescriptor);
        FileOutputStream out = null;

        try {
            File imageFile = new File(destinationPath);
            out = new FileOutputStream(imageFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        closeQuietly(out);
    }

    public final void updateOptionalInfo(String address, String userName, String password, String updatedName, String updatedEmail, String updatedGender) {
        // All three credentials must be non-null, or nothing happens and no feedback is given. The
        // task receives eight values: the name and email fill params[3] and params[4], two nulls
        // fill the country and birth-date slots, and gender fills params[7]. So nationality and
        // dateOfBirth are never sent from here.
        if (address != null && userName != null && password != null) {
            System.out.println("updateOptionalInfo: " + updatedName);
            (new ProfileManager.InfoUpdateTask()).execute(address, userName, password, updatedName, updatedEmail, null, null, updatedGender);
        }
    }

    /** Uploads the picture at path as the user's own; on success it becomes the profile picture shown in imageView. */
    public final void updateProfilePicture(String address, ImageView imageView, String userName, String password, String path) {
        (new ProfileManager.PictureUploadTask(imageView)).execute(address, userName, password, path);
    }

    /** The picture at uri, scaled down to a JPEG file first, then uploaded as updateProfilePicture does. */
    public final void updateProfilePictureFromUri(String address, ImageView imageView, String userName, String password, Uri uri) {
        // The scaled copy always goes to the same cache file, so a second call before the first
        // upload finishes replaces it. After a successful upload, PictureUploadTask copies this
        // file to the own-picture location and deletes it.
        String path = new File(this.context.getCacheDir(), "propic_upload.jpg").getAbsolutePath();
        try {
            saveUriToFile(this.context, uri, path);
            updateProfilePicture(address, imageView, userName, password, path);
        } catch (FileNotFoundException | NullPointerException e) {
            e.printStackTrace();
            ToastUtil.show(this.context.getString(R.string.error_profile_operation_failed));
        }
    }

    /**
     * Starts InfoUpdateTask in fetch mode. The callback, if not null, gets the parsed profile on
     * the main thread, but only when the server status is 0. All three credentials must be
     * non-null, or nothing runs.
     */
    public final void requestProfileInfo(String address, String userName, String password, ProfileManager.ProfileInfoCallback callback) {
        if (address != null && userName != null && password != null) {
            // From API 11 the task goes to the shared thread pool, so it does not wait in line
            // behind other AsyncTasks on the default serial executor.
            if (Build.VERSION.SDK_INT >= 11) {
                (new ProfileManager.InfoUpdateTask(callback)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address, userName, password);
                return;
            }
            (new ProfileManager.InfoUpdateTask(callback)).execute(address, userName, password);
        }
    }

    /**
     * Strips anything that looks like an HTML tag, splits the text on commas, and keeps only the
     * value of each name=value pair, in order. Example: "<b>status=110,nonce=ab12</b>" gives
     * ["110", "ab12"]. If any piece does not split into exactly two parts on "=", the method
     * returns null. That happens with an empty value or a value that itself contains "=".
     */
    private static String[] parseServerResponse(String responseFromServer) {
        Log.i("ProfileNet", "Trying to parse server response");
        // The non-greedy pattern removes each "<...>" tag in turn. Text between tags is kept, so
        // tag-wrapped replies reduce to the bare pair list.
        responseFromServer = responseFromServer.replaceAll("\\<[^>]*>", "");
        String[] parts = responseFromServer.split(",");

        for (int i = 0; i < parts.length; ++i) {
            Log.i("ProfileNet", parts[i]);
        }

        String[] nvPairs = new String[parts.length];

        for (int i = 0; i < parts.length; ++i) {
            String[] pieces = parts[i].split("=");

            for (int j = 0; j < pieces.length; ++j) {
                Log.i("ProfileNet", pieces[j]);
            }

            // A single malformed pair rejects the whole reply. Callers treat a null return as
            // status -1.
            if (pieces.length != 2) {
                return null;
            }

            Log.i("ProfileNet", parts[i].trim());
            nvPairs[i] = pieces[1];
            Log.i("ProfileNet", nvPairs[i] + " " + pieces[1]);
        }

        return nvPairs;
    }

    /**
     * Hex MD5 of the plain concatenation of nonce, user name and password, in that order, encoded
     * as UTF-8. This is the value the server expects in the password field after the nonce
     * handshake.
     */
    public static String md5Hash(String nonce, String username, String password) {
        String stringToBeMd5 = nonce + username + password;
        Log.i("ProfileNet", "String to be md5 prepared");
        String hashtext = null;
        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("MD5");
            md.update(stringToBeMd5.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] digest = md.digest();
        StringBuilder hexString = new StringBuilder();

        for (int i = 0; i < digest.length; ++i) {
            // Adding 256 makes every byte print as three hex digits, and substring(1) drops the
            // leading "1". That gives a zero-padded pair: byte 0x0a becomes 266, then "10a", then
            // "0a".
            hexString.append(Integer.toString((digest[i] & 255) + 256, 16).substring(1));
        }

        hashtext = hexString.toString();
        return hashtext;
    }

    /**
     * Posts requesttype=getNonce with the user name, and optionally the picture hash, to address.
     * The reply becomes a NonceResponse. One value sets only the status, two values set the status
     * and the nonce, and a non-200 reply or a parse failure sets the status to -1. Any exception,
     * including an unparsable status number, leaves the defaults of -1 and null. It runs network
     * I/O on the calling thread, so it must be called off the main thread.
     */
    private static ProfileManager.NonceResponse requestNonce(String address, String username, String hash) {
        Log.i("ProfileNet", "**********Inside quickGet nonce new************");
        ProfileManager.NonceResponse nonceResponse = new ProfileManager.NonceResponse();
        disableKeepAliveOnOldSdk();
        HttpURLConnection connection = null;

        try {
            URL url = new URL(address);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            MultipartEntity multipartEntity = new MultipartEntity();
            multipartEntity.addPart("requesttype", new StringBody("getNonce", Charset.forName("UTF-8")));
            multipartEntity.addPart("username", new StringBody(username, Charset.forName("UTF-8")));
            // With a hash the server also checks whether it already holds that picture.
            // PictureUploadTask uses the resulting status, 111 or 112, to decide whether to send
            // the file.
            if (hash != null) {
                multipartEntity.addPart("hash", new StringBody(hash, Charset.forName("UTF-8")));
            }

            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            // Fixed-length streaming sends the body without buffering it in the connection. This
            // requires the multipart entity to report its full length before anything is written.
            connection.setFixedLengthStreamingMode((int) multipartEntity.getContentLength());
            // Each request closes its connection after the reply, and the finally block
            // disconnects in every case, so no connection is reused between handshake steps.
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty(multipartEntity.getContentType().getName(), multipartEntity.getContentType().getValue());
            OutputStream outputStream = connection.getOutputStream();
            multipartEntity.writeTo(outputStream);
            outputStream.close();
            int status = connection.getResponseCode();
            Log.i("ProfileNet", "HTTP status code " + status);
            String line;
            String[] nvPairs;
            if (status == 200) {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder responseStringBuilder = new StringBuilder();

                while ((line = in.readLine()) != null) {
                    responseStringBuilder.append(line);
                }

                in.close();
                Log.i("ProfileNet", "Response before parsing " + responseStringBuilder.toString().trim());
                nvPairs = parseServerResponse(responseStringBuilder.toString().trim());
                if (nvPairs != null) {
                    // Reply counts other than one or two leave the defaults in place, so the
                    // caller sees status -1 with no nonce.
                    if (nvPairs.length == 1) {
                        nonceResponse.statusCode = Integer.parseInt(nvPairs[0]);
                        nonceResponse.nonce = null;
                    } else if (nvPairs.length == 2) {
                        nonceResponse.statusCode = Integer.parseInt(nvPairs[0]);
                        nonceResponse.nonce = nvPairs[1];
                    }
                } else {
                    nonceResponse.statusCode = -1;
                    nonceResponse.nonce = null;
                    Log.i("ProfileNet", "Response can not be parsed properly");
                }
            } else {
                Log.e("ProfileNet", "HTTP status code is not http ok!!!. status code : " + status);
                nonceResponse.statusCode = -1;
                nonceResponse.nonce = null;
            }
        } catch (MalformedURLException e) {
            Log.e("ProfileNet", "MalformedURLException in getNonceHttpPost - " + e.getMessage());
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            Log.e("ProfileNet", "SocketTimeoutException in getNonceHttpPost - " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("ProfileNet", "IOException in getNonceHttpPost - " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("ProfileNet", "Exception in getNonceHttpPost - " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return nonceResponse;
    }

    /**
     * On platform versions below API 8, turns off HTTP keep-alive for the whole process through a
     * system property. On newer versions it does nothing.
     */
    private static void disableKeepAliveOnOldSdk() {
        if (Build.VERSION.SDK_INT < 8) {
            System.setProperty("http.keepAlive", "false");
        }

    }

    /**
     * The files folder on external storage, created if it is missing. It is the parent of the
     * received, captured, copy, temp and compressed folders.
     */
    public static File getFilesDirectory(Context context) {
        String appName = null;
        if (context != null) {
            appName = context.getResources().getString(R.string.app_name);
        }

        if (appName == null) {
            appName = "BubbletoneTone";
        }

        String path = appName + File.separator + "files";
        File dir = new File(Environment.getExternalStorageDirectory(), path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * Moves everything in the external <app_name>/media folder to the same path under the internal
     * files directory. Each file is copied and then deleted, and a file that already exists
     * internally with the same name is overwritten. A file whose copy fails keeps its external
     * copy. The external folder is removed only once it is empty. context must not be null.
     */
    public static void moveMediaFiles(Context context) {
        String appName = context.getResources().getString(R.string.app_name);
        if (appName == null) {
            appName = "BubbletoneTone";
        }

        String path = appName + File.separator + "media";

        try {
            File externalDir = new File(Environment.getExternalStorageDirectory(), path);
            File internalDir = new File(context.getFilesDir(), path);
            if (!internalDir.exists()) {
                internalDir.mkdirs();
            }

            if (externalDir.exists()) {
                for (File externalpropic : externalDir.listFiles()) {
                    File dst = new File(internalDir, externalpropic.getName());

                    try {
                        // transferTo copies the whole file from channel to channel in one call.
                        // Both channels are closed in the finally block before the source is
                        // deleted.
                        FileChannel src = (new FileInputStream(externalpropic)).getChannel();
                        FileChannel dstChannel = (new FileOutputStream(dst)).getChannel();

                        try {
                            src.transferTo(0L, src.size(), dstChannel);
                        } finally {
                            if (src != null) {
                                src.close();
                            }

                            if (dstChannel != null) {
                                dstChannel.close();
                            }

                        }

                        // The delete happens only after a copy that threw no exception, so a
                        // failed copy never loses the original.
                        externalpropic.delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The folder is listed again after the loop. Any file that failed to move keeps
                // the folder in place.
                if (externalDir.listFiles().length == 0) {
                    externalDir.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void notifyImageUpdated(String phone) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("image_updated", phone);
        // The screens that show the picture (chat list and window, profile) hear it on this broadcast.
        this.broadcastManager.sendBroadcast(intent);
        // A null phone means the user's own picture changed, so the profile-status broadcast is
        // also sent, marked as a success.
        if (phone == null) {
            this.broadcastUpdateStatus(true);
        }

    }

    /**
     * Shows a message with a single OK button. The null listener means the button only dismisses
     * the dialog. Any failure, for example a context that cannot show a window, is printed and
     * otherwise ignored.
     */
    private void showAlertDialog(String message) {
        try {
            if (this.context != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                builder.setMessage(message);
                builder.setPositiveButton(com.countrycom.bubbletone.R.string.ok_button, null);
                Log.i("RateFragment", "Showing alert dialog: " + message);
                builder.create().show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a server status code to a readable constant name. Here it is used only for logging, and
     * unknown codes give null. Codes 111 and 112 report whether the server already holds a picture
     * with the sent hash, and PictureUploadTask acts on that.
     */
    private static String getResponseDescription(int statusCode) {
        String statusString;
        switch (statusCode) {
            case 0:
                statusString = "RESPONSE_TYPE_SUCCESSFULL";
                break;
            case 101:
                statusString = "RESPONSE_TYPE_INTERNAL_SERVER_ERROR";
                break;
            case 106:
                statusString = "RESPONSE_TYPE_INVALID_NONCE";
                break;
            case 108:
                statusString = "RESPONSE_TYPE_INVALID_PASSWORD";
                break;
            case 109:
                statusString = "RESPONSE_TYPE_INVALID_USER";
                break;
            case 110:
                statusString = "RESPONSE_TYPE_NEW_NONCE_CREATED";
                break;
            case 111:
                statusString = "RESPONSE_TYPE_HASH_MATCH_FOUND";
                break;
            case 112:
                statusString = "RESPONSE_TYPE_HASH_MATCH_NOT_FOUND";
                break;
            case 113:
                statusString = "RESPONSE_TYPE_INSUFFICIENT_PARAM";
                break;
            case 114:
                statusString = "RESPONSE_TYPE_INVALID_PARAM";
                break;
            case 115:
                statusString = "RESPONSE_TYPE_PRO_PIC_NOT_YET_SET";
                break;
            default:
                statusString = null;
                break;
        }
        return statusString;
    }

    /**
     * Uploads one picture file. In the background it computes the checksum and fetches a nonce
     * with it, then posts either the file or only the hash, depending on whether the server
     * already knows that checksum. On the main thread it turns the resulting status into a toast.
     * On success it saves the hash and installs the file as the user's own picture. The params are
     * address, user name, password and file path, in that order.
     */
    public final class PictureUploadTask extends AsyncTask<String, Void, Integer> {
        public ImageView imageView;
        public ProgressDialog progressDialog;
        private String[] optionalInfo;
        private String pictureHash;
        private String sourceFilePath;
        private boolean updateName = false;
        private ProfileManager.ProfileListener listener;

        /**
         * The dialog is built here, and failures are only printed, so a context that cannot build
         * a dialog still lets the task be created. The outer pictureHash is cleared, and the
         * listener starts as null.
         */
        private PictureUploadTask(ImageView imageView) {
            this.imageView = imageView;

            try {
                this.progressDialog = new ProgressDialog(ProfileManager.this.context, com.countrycom.bubbletone.R.style.ProgressDialog);
                this.progressDialog.setMessage(ProfileManager.this.context.getString(com.countrycom.bubbletone.R.string.uploading));
                // A cancelable dialog can be dismissed by the user, but that does not cancel the
                // upload; onPostExecute still runs.
                this.progressDialog.setCancelable(true);
                this.progressDialog.setIndeterminate(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ProfileManager.this.pictureHash = null;
            this.listener = null;
        }

        /**
         * Showing the dialog can fail if the context has no window. Such failures are printed and
         * the upload continues.
         */
        protected final void onPreExecute() {
            super.onPreExecute();

            try {
                this.progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Returns -1 when a param is null, when the nonce is missing, or when an exception is
         * thrown. Otherwise it returns the status from the upload request. A handshake status
         * other than 111 or 112 also ends at -1 without any upload.
         */
        protected final Integer doInBackground(String... params) {
            int resultCode = -1;

            try {
                String serverUrl = params[0];
                String userName = params[1];
                String password = params[2];
                this.sourceFilePath = params[3];
                Log.d("ProfileNet", "sourceFilepath in do in background " + this.sourceFilePath);
                if (serverUrl == null || userName == null || password == null || this.sourceFilePath == null) {
                    Log.i("ProfileNet", "ImageUploader params not properly set");
                    return resultCode;
                }

                byte[] data = readFileBytes(this.sourceFilePath);
                // The checksum is stored as a decimal string, for example "84149250". The same
                // string is sent to the server and saved as mypichash on success.
                this.pictureHash = String.valueOf(computeChecksum(data));
                Log.i("ProfileNet", "Image Hash " + this.pictureHash);
                ProfileManager.NonceResponse nonceResponse = ProfileManager.requestNonce(serverUrl, userName, this.pictureHash);
                if (nonceResponse.nonce != null) {
                    String md5 = ProfileManager.md5Hash(nonceResponse.nonce, userName, password);
                    // Status 112 means the server has no picture with this hash, so the file is
                    // sent. Status 111 means it already has one, so only the hash is posted and no
                    // file bytes are transferred.
                    if (nonceResponse.statusCode == 112) {
                        resultCode = this.uploadWithOptionalFile(serverUrl, userName, md5, nonceResponse.nonce, this.pictureHash, this.sourceFilePath);
                    } else if (nonceResponse.statusCode == 111) {
                        resultCode = this.uploadWithOptionalFile(serverUrl, userName, md5, nonceResponse.nonce, this.pictureHash, null);
                    }
                } else {
                    Log.i("ProfileNet", "Nonce was not properly received");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("ProfileNet", "Exception inside do in background");
                return -1;
            }

            return resultCode;
        }

        /**
         * Runs on the main thread. Status 0 installs the picture and confirms with a toast. Each
         * known error code gets its own toast, and other codes fail without one. Every outcome
         * ends with broadcastUpdateStatus.
         */
        protected final void onPostExecute(Integer resultCode) {
            try {
                this.progressDialog.dismiss();
                boolean success = true;
                switch (resultCode) {
                    case -1:
                        ToastUtil.show(AppContextHolder.appContext.getString(com.countrycom.bubbletone.R.string.error_profile_operation_failed));
                        success = false;
                        break;
                    case 0:
                        // The hash is saved with commit(), which writes synchronously on the main
                        // thread, before the file is copied.
                        ProfileManager.this.context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE).edit().putString("mypichash", this.pictureHash).commit();
                        File profilePictureFile = ProfileManager.getProfilePictureFile(ProfileManager.this.context, null);
                        File sourceFile;

                        try {
                            sourceFile = new File(this.sourceFilePath);
                            // The uploaded file becomes OwnPropic.jpg in internal storage, and the
                            // source is deleted. The file passed to updateProfilePicture therefore
                            // no longer exists after a successful upload.
                            NetworkUtil.copyFile(sourceFile, profilePictureFile);
                            sourceFile.delete();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (profilePictureFile.exists() && this.imageView != null) {
                            // The view's current size bounds the decode, so a view that has not
                            // been laid out yet, with a size of 0, gives a much smaller sample
                            // target.
                            Bitmap bitmap = ProfileManager.decodeSampledBitmap(profilePictureFile.getAbsolutePath(), this.imageView.getHeight(), this.imageView.getWidth());
                            RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(ProfileManager.this.context.getResources(), bitmap);
                            // Example: a 200x150 bitmap gets a corner radius of 200 / 2.5 = 80.
                            roundedDrawable.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2.5F);
                            this.imageView.setImageDrawable(roundedDrawable);
                        }

                        // A JSON object of {"cup":1} is sent through
                        // IntentUtil.sendTerminalMessage. A failure there is printed and does not
                        // affect the success toast.
                        try {
                            HashMap<String, Integer> terminalMap = new HashMap<>();
                            terminalMap.put("cup", 1);
                            JSONObject terminalMsg = new JSONObject(terminalMap);
                            IntentUtil.sendTerminalMessage(ProfileManager.this.context, terminalMsg.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        ToastUtil.show(AppContextHolder.appContext.getString(com.countrycom.bubbletone.R.string.uploading_successful));
                        break;
                    case 101:
                        ToastUtil.show(AppContextHolder.appContext.getString(com.countrycom.bubbletone.R.string.error_profile_internal_server_error));
                        success = false;
                        break;
                    case 106:
                        ToastUtil.show(AppContextHolder.appContext.getString(com.countrycom.bubbletone.R.string.error_profile_invalid_nonce));
                        success = false;
                        break;
                    case 108:
                        ToastUtil.show(AppContextHolder.appContext.getString(com.countrycom.bubbletone.R.string.error_profile_invalid_password));
                        success = false;
                        break;
                    case 109:
                        ToastUtil.show(AppContextHolder.appContext.getString(com.countrycom.bubbletone.R.string.error_profile_invalid_user));
                        success = false;
                        break;
                    case 113:
                        ToastUtil.show(AppContextHolder.appContext.getString(com.countrycom.bubbletone.R.string.error_profile_insufficient_param));
                        success = false;
                        break;
                    case 114:
                        ToastUtil.show(AppContextHolder.appContext.getString(com.countrycom.bubbletone.R.string.error_profile_invalid_param));
                        success = false;
                        break;
                    default:
                        success = false;
                        break;
                }

                // Only status 0 counts as success. The broadcast is sent for every result,
                // carrying that flag.
                ProfileManager.this.broadcastUpdateStatus(success);
                // updateName starts out false and nothing in this class sets it, so FULL_NAME is
                // written here only if some other code sets the flag.
                if (success && this.updateName) {
                    ProfileManager.this.context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE).edit().putString("FULL_NAME", ProfileManager.this.fullName).commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * With a path, the path must name an existing regular file, otherwise -1 is returned after
         * the dialog is dismissed. Without a path, the request goes out with only the hash.
         */
        private int uploadWithOptionalFile(String serverUrl, String username, String pwdMd5, String nonce, String hash, String sourceFilePath) {
            File sourceFile;
            boolean exists;
            try {
                int retval = -1;
                if (sourceFilePath != null) {
                    Log.i("ProfileNet", "File path " + sourceFilePath);
                    sourceFile = new File(sourceFilePath);

                    try {
                        exists = sourceFile.isFile();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return retval;
                    }

                    // isFile is already false for a missing path, so the second exists check
                    // inside this branch always passes.
                    if (exists) {
                        if (sourceFile.exists()) {
                            retval = this.executeUploadRequest(serverUrl, username, pwdMd5, nonce, hash, sourceFile.getAbsolutePath());
                        }

                        return retval;
                    } else {
                        // This runs on the background thread, and the dialog may already be gone
                        // by the time onPostExecute dismisses it again.
                        this.progressDialog.dismiss();
                        Log.e("ProfileNet", "Source File not exist :" + sourceFilePath);
                        return retval;
                    }
                } else {
                    return this.executeUploadRequest(serverUrl, username, pwdMd5, nonce, hash, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        /**
         * Posts requesttype=uploadImage with the user name, the MD5 password, the nonce and the
         * hash, plus the image when filePath is given. The first value of the reply becomes the
         * result. A non-200 reply, a parse failure or any exception returns -1.
         */
        private int executeUploadRequest(String address, String username, String pwdMD5, String nonce, String hash, String filePath) {
            Log.i("ProfileNet", "*******Inside upload file HttpURLConnection *******");
            ProfileManager.disableKeepAliveOnOldSdk();
            HttpURLConnection connection = null;
            int retval = -1;

            try {
                URL url = new URL(address);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);
                MultipartEntity multipartEntity = new MultipartEntity();
                multipartEntity.addPart("requesttype", new StringBody("uploadImage", Charset.forName("UTF-8")));
                multipartEntity.addPart("username", new StringBody(username, Charset.forName("UTF-8")));
                multipartEntity.addPart("password", new StringBody(pwdMD5, Charset.forName("UTF-8")));
                multipartEntity.addPart("nonce", new StringBody(nonce, Charset.forName("UTF-8")));
                multipartEntity.addPart("hash", new StringBody(hash, Charset.forName("UTF-8")));
                // Optional profile fields are added only when updateName is true. They are then
                // read from optionalInfo in the order name, email, nationality, date of birth,
                // state.
                if (this.updateName) {
                    multipartEntity.addPart("updateData", new StringBody("1", Charset.forName("UTF-8")));
                    String name = this.optionalInfo[0];
                    String email = this.optionalInfo[1];
                    String nationality = this.optionalInfo[2];
                    String dateOfBirth = this.optionalInfo[3];
                    String state = this.optionalInfo[4];
                    if (name != null) {
                        // The name is re-encoded to UTF-8 bytes and decoded again with the
                        // platform default charset, and no charset is passed to the body, unlike
                        // the other fields.
                        multipartEntity.addPart("name", new StringBody(new String(name.getBytes("UTF-8"))));
                        Log.i("ProfileNet", "Optional info name : " + name);
                    }

                    if (email != null) {
                        multipartEntity.addPart("emailID", new StringBody(email, Charset.forName("UTF-8")));
                        Log.i("ProfileNet", "Optional info emailID : " + email);
                    }

                    if (nationality != null) {
                        multipartEntity.addPart("nationality", new StringBody(nationality, Charset.forName("UTF-8")));
                        Log.i("ProfileNet", "Optional info nationality : " + nationality);
                    }

                    if (dateOfBirth != null) {
                        multipartEntity.addPart("dateOfBirth", new StringBody(dateOfBirth, Charset.forName("UTF-8")));
                        Log.i("ProfileNet", "Optional info dateOfBirth : " + dateOfBirth);
                    }

                    if (state != null) {
                        multipartEntity.addPart("state", new StringBody(state, Charset.forName("UTF-8")));
                        Log.i("ProfileNet", "Optional info state : " + state);
                    }
                }

                // The file is sent as part "imageFile" with type image/jpeg, whatever its actual
                // format is.
                if (filePath != null) {
                    File file = new File(filePath);
                    multipartEntity.addPart("imageFile", new FileBody(file, "image/jpeg"));
                }

                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setFixedLengthStreamingMode((int) multipartEntity.getContentLength());
                connection.setRequestProperty("Connection", "close");
                connection.setRequestProperty(multipartEntity.getContentType().getName(), multipartEntity.getContentType().getValue());
                OutputStream outputStream = connection.getOutputStream();
                multipartEntity.writeTo(outputStream);
                outputStream.close();
                int responseCode = connection.getResponseCode();
                Log.i("ProfileNet", "HTTP status code " + responseCode);
                if (responseCode != 200) {
                    Log.e("ProfileNet", "HTTP status code is not http ok!!!. status code : " + responseCode);
                } else {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder responseStringBuilder = new StringBuilder();
                    String line;

                    while ((line = in.readLine()) != null) {
                        responseStringBuilder.append(line);
                    }

                    in.close();
                    Log.i("ProfileNet", "Response before parsing " + responseStringBuilder.toString().trim());
                    String[] respArray = ProfileManager.parseServerResponse(responseStringBuilder.toString().trim());
                    // A reply with one or two values yields its first value as the status. Any
                    // second value is ignored here.
                    if (respArray != null) {
                        if (respArray.length == 1) {
                            retval = Integer.parseInt(respArray[0]);
                        } else if (respArray.length == 2) {
                            retval = Integer.parseInt(respArray[0]);
                        } else {
                            retval = -1;
                        }
                    } else {
                        Log.i("ProfileNet", "Response can not be parsed properly");
                        retval = -1;
                    }
                }
            } catch (MalformedURLException e) {
                Log.e("ProfileNet", "MalformedURLException in fileUploadRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                Log.e("ProfileNet", "SocketTimeoutException in fileUploadRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("ProfileNet", "IOException in fileUploadRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("ProfileNet", "Exception in fileUploadRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return retval;
        }
    }

    /**
     * Runs a nonce handshake and then one of two requests. Mode 1001, set by the no-argument
     * constructor, updates profile fields and takes eight params. Mode 1002, set by the callback
     * constructor, fetches the profile and takes three. The result type depends on the mode:
     * NonceResponse for 1001 and ProfileInfo for 1002.
     */
    final class InfoUpdateTask extends AsyncTask<String, Void, Object> {
        public ProgressDialog progressDialog;

        /**
         * Decides the request sent, the type returned from doInBackground, and which branches run
         * in onPostExecute.
         */
        private int mode;
        private boolean autoUpdate = false;
        private ProfileInfoCallback callback;

        private InfoUpdateTask() {
            this.mode = 1001;
        }

        private InfoUpdateTask(ProfileInfoCallback callback) {
            this.mode = 1002;
            this.callback = callback;
            this.autoUpdate = false;
        }

        /**
         * The dialog is built here rather than in the constructor. Any failure to show it is
         * printed and the request still runs.
         */
        protected final void onPreExecute() {
            try {
                this.progressDialog = new ProgressDialog(ProfileManager.this.context, com.countrycom.bubbletone.R.style.ProgressDialog);
                this.progressDialog.setMessage(ProfileManager.this.context.getString(com.countrycom.bubbletone.R.string.uploading));
                this.progressDialog.setCancelable(true);
                this.progressDialog.setIndeterminate(true);

                if (!this.progressDialog.isShowing()) {
                    this.progressDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Params 0 to 2 are the address, user name and password. In mode 1001, params 3 to 7 are
         * the name, email, country id, birth date and gender.
         */
        protected final Object doInBackground(String... params) {
            String address = params[0];
            String userName = params[1];
            String password = params[2];

            ProfileManager.NonceResponse nonceResponse = new ProfileManager.NonceResponse();
            ProfileInfo profileInfo = new ProfileInfo();
            profileInfo.statusCode = -1;
            nonceResponse.statusCode = -1;
            Log.i("ProfileNet", "User :" + userName);
            // No hash is sent, because this handshake is only for a nonce. If no nonce comes back
            // in mode 1001, the handshake's own status, such as 109, is what onPostExecute
            // receives.
            nonceResponse = ProfileManager.requestNonce(address, userName, null);
            if (nonceResponse != null && nonceResponse.nonce != null) {
                String md5 = ProfileManager.md5Hash(nonceResponse.nonce, userName, password);
                if (this.mode == 1001) {
                    // The name is stored on the outer manager before the request, whether or not
                    // the update then succeeds.
                    ProfileManager.this.fullName = params[3];
                    nonceResponse = this.sendInfoUpdateRequest(address, userName, md5, nonceResponse.nonce, params[3], params[4], params[5], params[6], params[7]);
                } else {
                    profileInfo = this.fetchProfileInfoRequest(address, userName, md5, nonceResponse.nonce);
                }
            }

            // In mode 1002 a failed handshake returns profileInfo still at status -1.
            return this.mode == 1002 ? profileInfo : nonceResponse;
        }

        /**
         * Runs on the main thread. Status 0 and, in both modes, status 110 count as success. Codes
         * 108, 109, 113 and 114 show an alert dialog, and -1 shows a generic failure toast. In
         * mode 1001 a success also sends the status broadcast and the profile-updated toast.
         */
        protected final void onPostExecute(Object result) {
            try {
                if (this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }

                int responseCode = -1;
                ProfileInfo profileInfo = null;
                // The cast follows the mode, so the mode must match what doInBackground returned.
                if (this.mode == 1001 && result != null) {
                    responseCode = ((ProfileManager.NonceResponse) result).statusCode;
                } else if (this.mode == 1002 && result != null) {
                    profileInfo = (ProfileInfo) result;
                    responseCode = profileInfo.statusCode;
                }

                boolean mSuccess = false;
                if (responseCode != -1) {
                    switch (responseCode) {
                        case 0:
                            Log.i("ProfileNet", "Profile Info Fetched successfully");

                            try {
                                HashMap<String, Integer> terminalMap = new HashMap<>();
                                // A JSON object of {"pup":1} is sent through
                                // IntentUtil.sendTerminalMessage after a status 0. A failure is
                                // only printed.
                                terminalMap.put("pup", 1);
                                JSONObject terminalMsg = new JSONObject(terminalMap);
                                IntentUtil.sendTerminalMessage(ProfileManager.this.context, terminalMsg.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // With a callback, the parsed info is handed over as it is. Without
                            // one, the fields are written to preferences again here, in the same
                            // way fetchProfileInfoRequest already wrote them, and the status
                            // broadcast follows.
                            if (this.mode == 1002 && this.callback != null) {
                                this.callback.onProfileInfo(profileInfo);
                            } else if (this.mode == 1002 && this.callback == null && profileInfo != null) {
                                SharedPreferences sharedPreferences = ProfileManager.this.context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE);
                                String name = "";
                                String email = "";
                                if (profileInfo.name != null && !profileInfo.name.equalsIgnoreCase("null")) {
                                    // replaceAll treats the resource string as a regular
                                    // expression and removes every match, not just the leading
                                    // one. A dot in the resource would match any character.
                                    if (profileInfo.name.startsWith(ProfileManager.this.context.getString(com.countrycom.bubbletone.R.string.name_initial_male))) {
                                        name = profileInfo.name.replaceAll(ProfileManager.this.context.getString(com.countrycom.bubbletone.R.string.name_initial_male), "").trim();
                                    } else {
                                        name = profileInfo.name.replaceAll(ProfileManager.this.context.getString(com.countrycom.bubbletone.R.string.name_initial_female), "").trim();
                                    }
                                }

                                if (profileInfo.email != null && !profileInfo.email.equalsIgnoreCase("null")) {
                                    email = profileInfo.email;
                                }

                                sharedPreferences.edit().putString("FULL_NAME", name).putString("dateofbirth", profileInfo.dateOfBirth).putString("gender", profileInfo.gender).putString("nationality", profileInfo.nationality).apply();
                                if (!TextUtils.isEmpty(email)) {
                                    // The limit of -1 keeps empty trailing pieces. The first piece
                                    // is the main address, the second the alternative, and the
                                    // third is stored as phone_number; later pieces are dropped.
                                    // Example: "a@x," gives ["a@x", ""], so the alternative is
                                    // saved as an empty string.
                                    String[] emailAddress = email.split(",", -1);
                                    if (emailAddress.length == 1) {
                                        sharedPreferences.edit().putString("emailaddress", emailAddress[0]).putInt("emailaddress_status", 1).apply();
                                    } else if (emailAddress.length == 2) {
                                        sharedPreferences.edit().putString("emailaddress", emailAddress[0]).putInt("emailaddress_status", 1).putString("emailaddress_alternative", emailAddress[1]).putInt("emailaddress_alternative_status", 1).apply();
                                    } else if (emailAddress.length > 2) {
                                        sharedPreferences.edit().putString("emailaddress", emailAddress[0]).putInt("emailaddress_status", 1).putString("emailaddress_alternative", emailAddress[1]).putInt("emailaddress_alternative_status", 1).putString("phone_number", emailAddress[2]).putInt("phone_number_status", 1).apply();
                                    }
                                }

                                ProfileManager.this.broadcastUpdateStatus(true);
                            }

                            mSuccess = true;
                            break;
                        // The error codes below only show a dialog and leave mSuccess false. Any
                        // code not listed falls through silently.
                        case 108:
                            ProfileManager.this.showAlertDialog(ProfileManager.this.context != null ? ProfileManager.this.context.getString(com.countrycom.bubbletone.R.string.error_profile_invalid_password) : "");
                            break;
                        case 109:
                            ProfileManager.this.showAlertDialog(ProfileManager.this.context != null ? ProfileManager.this.context.getString(com.countrycom.bubbletone.R.string.error_profile_invalid_user) : "");
                            break;
                        // Status 110 already shows the profile-updated toast here. Mode 1001 shows
                        // it once more in the block after the switch.
                        case 110:
                            if (ProfileManager.this.context != null) {
                                ToastUtil.show(ProfileManager.this.context.getString(com.countrycom.bubbletone.R.string.profile_updated_successfully));
                            }
                            mSuccess = true;
                            break;
                        case 113:
                            ProfileManager.this.showAlertDialog(ProfileManager.this.context != null ? ProfileManager.this.context.getString(com.countrycom.bubbletone.R.string.error_profile_insufficient_param) : "");
                            break;
                        case 114:
                            ProfileManager.this.showAlertDialog(ProfileManager.this.context != null ? ProfileManager.this.context.getString(com.countrycom.bubbletone.R.string.error_profile_invalid_param) : "");
                            break;
                        default:
                            break;
                    }
                } else if (ProfileManager.this.context != null) {
                    ToastUtil.show(ProfileManager.this.context.getString(com.countrycom.bubbletone.R.string.error_profile_operation_failed));
                }

                if (this.mode == 1001 && mSuccess) {
                    ProfileManager.this.broadcastUpdateStatus(true);
                    if (ProfileManager.this.context != null) {
                        ToastUtil.show(ProfileManager.this.context.getString(com.countrycom.bubbletone.R.string.profile_updated_successfully));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Posts the update fields, skipping any that are null, with updateData=1. The request type
         * is the same uploadImage that picture uploads use, just without a file or hash. The reply
         * is read like a nonce reply, so a two-value answer also fills the nonce field. A non-200
         * reply, a parse failure or an exception leaves status -1.
         */
        private ProfileManager.NonceResponse sendInfoUpdateRequest(String address, String username, String password, String nonce, String fullName, String email, String countryId, String dob, String gender) {
            int responseCode = -1;
            Log.i("ProfileNet", "**********Inside infoUpdateRequest http url connection  ************");
            ProfileManager.NonceResponse nonceResponse = new ProfileManager.NonceResponse();
            ProfileManager.disableKeepAliveOnOldSdk();
            HttpURLConnection connection = null;
            try {
                URL url = new URL(address);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);
                MultipartEntity multipartEntity = new MultipartEntity();
                // The server tells profile updates apart from picture uploads by updateData and by
                // the absence of a file, not by the request type.
                multipartEntity.addPart("requesttype", new StringBody("uploadImage", Charset.forName("UTF-8")));
                multipartEntity.addPart("username", new StringBody(username, Charset.forName("UTF-8")));
                multipartEntity.addPart("nonce", new StringBody(nonce, Charset.forName("UTF-8")));
                multipartEntity.addPart("password", new StringBody(password, Charset.forName("UTF-8")));
                multipartEntity.addPart("updateData", new StringBody("1", Charset.forName("UTF-8")));
                if (fullName != null) {
                    multipartEntity.addPart("name", new StringBody(fullName, Charset.forName("UTF-8")));
                    Log.i("ProfileNet", "Optional info name : " + fullName);
                }

                if (email != null) {
                    multipartEntity.addPart("emailID", new StringBody(email, Charset.forName("UTF-8")));
                    Log.i("ProfileNet", "Optional info emailID : " + email);
                }

                if (countryId != null) {
                    multipartEntity.addPart("nationality", new StringBody(countryId, Charset.forName("UTF-8")));
                    Log.i("ProfileNet", "Optional info nationality : " + countryId);
                }

                if (dob != null) {
                    multipartEntity.addPart("dateOfBirth", new StringBody(dob, Charset.forName("UTF-8")));
                    Log.i("ProfileNet", "Optional info dateOfBirth : " + dob);
                }

                if (gender != null) {
                    multipartEntity.addPart("gender", new StringBody(gender, Charset.forName("UTF-8")));
                    Log.i("ProfileNet", "Optional info gender : " + gender);
                }

                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setFixedLengthStreamingMode((int) multipartEntity.getContentLength());
                connection.setRequestProperty("Connection", "close");
                connection.setRequestProperty(multipartEntity.getContentType().getName(), multipartEntity.getContentType().getValue());
                OutputStream outputStream = connection.getOutputStream();
                multipartEntity.writeTo(outputStream);
                outputStream.close();
                responseCode = connection.getResponseCode();
                Log.i("ProfileNet", "HTTP status code " + responseCode);
                String line;
                if (responseCode == 200) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder responseStringBuilder = new StringBuilder();

                    while ((line = in.readLine()) != null) {
                        responseStringBuilder.append(line);
                    }

                    in.close();
                    Log.i("ProfileNet", "Response before parsing " + responseStringBuilder.toString().trim());
                    String[] respArray = ProfileManager.parseServerResponse(responseStringBuilder.toString().trim());
                    // Reply counts other than one or two keep the -1 default.
                    if (respArray != null) {
                        if (respArray.length == 1) {
                            nonceResponse.statusCode = Integer.parseInt(respArray[0]);
                            nonceResponse.nonce = null;
                        } else if (respArray.length == 2) {
                            nonceResponse.statusCode = Integer.parseInt(respArray[0]);
                            nonceResponse.nonce = respArray[1];
                        }
                    } else {
                        nonceResponse.statusCode = -1;
                        nonceResponse.nonce = null;
                        Log.i("ProfileNet", "Response can not be parsed properly");
                    }
                } else {
                    Log.e("ProfileNet", "HTTP status code is not http ok!!!. status code : " + responseCode);
                    nonceResponse.statusCode = -1;
                    nonceResponse.nonce = null;
                }
            } catch (MalformedURLException e) {
                Log.e("ProfileNet", "MalformedURLException in infoUpdateRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                Log.e("ProfileNet", "SocketTimeoutException in infoUpdateRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("ProfileNet", "IOException in infoUpdateRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("ProfileNet", "Exception in infoUpdateRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return nonceResponse;
        }

        /**
         * Posts requesttype=getProfileInfo and parses the "<br>"-separated reply. For any parsed
         * status other than -1, the name, birth date, gender and nationality are saved to
         * preferences right away, on the background thread, followed by the email fields when
         * present. A non-200 reply sets status -1.
         */
        private ProfileManager.ProfileInfo fetchProfileInfoRequest(String address, String username, String password, String nonce) {
            int responseCode = -1;
            Log.i("ProfileNet", "**********Inside getProfileInfo http url connection ************");
            ProfileManager.ProfileInfo profileInfo = new ProfileManager.ProfileInfo();
            ProfileManager.disableKeepAliveOnOldSdk();
            HttpURLConnection connection = null;
            try {
                URL url = new URL(address);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);
                MultipartEntity multipartEntity = new MultipartEntity();
                multipartEntity.addPart("requesttype", new StringBody("getProfileInfo", Charset.forName("UTF-8")));
                multipartEntity.addPart("username", new StringBody(username, Charset.forName("UTF-8")));
                multipartEntity.addPart("nonce", new StringBody(nonce, Charset.forName("UTF-8")));
                multipartEntity.addPart("password", new StringBody(password, Charset.forName("UTF-8")));
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setFixedLengthStreamingMode((int) multipartEntity.getContentLength());
                connection.setRequestProperty("Connection", "close");
                connection.setRequestProperty(multipartEntity.getContentType().getName(), multipartEntity.getContentType().getValue());
                Log.i("ProfileNet", "multipartEntity.getContentType().getName(): " + multipartEntity.getContentType().getName() + " multipartEntity.getContentType().getValue(): " + multipartEntity.getContentType().getValue());
                OutputStream outputStream = connection.getOutputStream();
                multipartEntity.writeTo(outputStream);
                outputStream.close();
                responseCode = connection.getResponseCode();
                Log.i("ProfileNet", "HTTP status code " + responseCode);
                String line;
                if (responseCode == 200) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder responseStringBuilder = new StringBuilder();

                    while ((line = in.readLine()) != null) {
                        responseStringBuilder.append(line);
                    }

                    in.close();
                    Log.i("ProfileNet", "Response before parsing " + responseStringBuilder.toString().trim());
                    profileInfo = this.parseProfileInfo(responseStringBuilder.toString().trim());
                    // The check is only against -1, so an error status from the server also leads
                    // to the writes below, using whatever fields were parsed.
                    if (profileInfo.statusCode != -1) {
                        Log.i("ProfileNet", "Profile Info parsed");
                        Log.i("ProfileNet", "Name :" + profileInfo.name + "\nEmail :" + profileInfo.email + "\nCountryId :" + profileInfo.nationality + "\nDate Of Birth :" + profileInfo.dateOfBirth + "\nState :" + profileInfo.state);
                        Log.i("ProfileNet", "Status code :" + profileInfo.statusCode + " Description :" + ProfileManager.getResponseDescription(profileInfo.statusCode));
                        SharedPreferences sharedPreferences = ProfileManager.this.context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE);
                        String name = "";
                        String email = "";
                        if (profileInfo.name != null && !profileInfo.name.equalsIgnoreCase("null")) {
                            if (profileInfo.name.startsWith(ProfileManager.this.context.getString(com.countrycom.bubbletone.R.string.name_initial_male))) {
                                name = profileInfo.name.replaceAll(ProfileManager.this.context.getString(com.countrycom.bubbletone.R.string.name_initial_male), "").trim();
                            } else {
                                name = profileInfo.name.replaceAll(ProfileManager.this.context.getString(com.countrycom.bubbletone.R.string.name_initial_female), "").trim();
                            }
                        }

                        if (profileInfo.email != null && !profileInfo.email.equalsIgnoreCase("null")) {
                            email = profileInfo.email;
                        }

                        sharedPreferences.edit().putString("FULL_NAME", name).putString("dateofbirth", profileInfo.dateOfBirth).putString("gender", profileInfo.gender).putString("nationality", profileInfo.nationality).apply();
                        // An empty or "null" email skips both the email keys and the broadcast.
                        // The other fields were already written above.
                        if (!TextUtils.isEmpty(email)) {
                            String[] emailAddress = email.split(",", -1);
                            if (emailAddress.length == 1) {
                                ProfileManager.this.context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE).edit().putString("emailaddress", emailAddress[0]).putInt("emailaddress_status", 1).apply();
                            } else if (emailAddress.length == 2) {
                                ProfileManager.this.context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE).edit().putString("emailaddress", emailAddress[0]).putInt("emailaddress_status", 1).putString("emailaddress_alternative", emailAddress[1]).putInt("emailaddress_alternative_status", 1).apply();
                            } else if (emailAddress.length > 2) {
                                ProfileManager.this.context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE).edit().putString("emailaddress", emailAddress[0]).putInt("emailaddress_status", 1).putString("emailaddress_alternative", emailAddress[1]).putInt("emailaddress_alternative_status", 1).putString("phone_number", emailAddress[2]).putInt("phone_number_status", 1).apply();
                            }

                            // This broadcast is sent from the background thread.
                            // LocalBroadcastManager delivers it to receivers on the main thread.
                            ProfileManager.this.broadcastUpdateStatus(true);
                        }
                    } else {
                        Log.i("ProfileNet", "Response can not be parsed properly");
                    }
                } else {
                    Log.e("ProfileNet", "HTTP status code is not http ok!!!. status code : " + responseCode);
                    profileInfo.statusCode = -1;
                }
            } catch (MalformedURLException e) {
                Log.e("ProfileNet", "MalformedURLException in getProfileInfo - ", e);
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                Log.e("ProfileNet", "SocketTimeoutException in getProfileInfo - ", e);
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("ProfileNet", "IOException in getProfileInfo - ", e);
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("ProfileNet", "Exception in getProfileInfo - ", e);
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return profileInfo;
        }

        /**
         * Splits the reply on "<br>". A single part is read as "key=status". Otherwise the status
         * comes from the first name=value of the first part, and each later field is recognised by
         * which key name its part contains. Example: "status=0,name=N<br>emailID=e@x<br>gender=F"
         * gives status 0, name N, email e@x and gender F.
         */
        private ProfileManager.ProfileInfo parseProfileInfo(String responseFromServer) {
            ProfileManager.ProfileInfo clientInfo = new ProfileManager.ProfileInfo();
            clientInfo.statusCode = -1;
            String[] parts = responseFromServer.split("<br>");
            int i;
            // A single-part reply carries only a status. A reply without exactly one "=" in it
            // leaves the status at -1.
            if (parts.length == 1) {
                String[] pieces = parts[0].split("=");
                if (pieces.length == 2) {
                    clientInfo.statusCode = Integer.parseInt(pieces[1]);
                }
            } else if (parts.length >= 2) {
                if (parts.length >= 2) {
                    try {
                        // If the first part does not have that shape, the status falls back to 0,
                        // which callers treat as success.
                        clientInfo.statusCode = Integer.parseInt(parts[0].split(",")[0].split("=")[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        clientInfo.statusCode = 0;
                    }
                }

                Charset UTF8_CHARSET = Charset.forName("UTF-8");
                if (parts.length > 0) {
                    for (i = 0; i < parts.length; ++i) {
                        if (parts.length >= 2) {
                            String[] keyValuePair;
                            // The name must share its part with one other comma-separated pair,
                            // usually the status, as in "status=0,name=N". A part with more commas
                            // is skipped.
                            if (parts[i].trim().contains("name")) {
                                keyValuePair = parts[i].split(",");
                                if (keyValuePair.length == 2) {
                                    keyValuePair = keyValuePair[1].split("=");
                                    if (keyValuePair.length == 2) {
                                        clientInfo.name = keyValuePair[1];
                                    }
                                }
                            } else if (parts[i].trim().contains("emailID")) {
                                keyValuePair = parts[i].split("=");
                                if (keyValuePair.length == 2) {
                                    clientInfo.email = keyValuePair[1];
                                }
                            } else if (parts[i].trim().contains("nationality")) {
                                keyValuePair = parts[i].split("=");
                                if (keyValuePair.length == 2) {
                                    clientInfo.nationality = keyValuePair[1];
                                }
                            } else if (parts[i].trim().contains("dateOfBirth")) {
                                keyValuePair = parts[i].split("=");
                                if (keyValuePair.length == 2) {
                                    clientInfo.dateOfBirth = keyValuePair[1];
                                }
                            } else if (parts[i].trim().contains("state")) {
                                keyValuePair = parts[i].split("=");
                                if (keyValuePair.length == 2) {
                                    clientInfo.state = keyValuePair[1];
                                }
                            } else if (parts[i].trim().contains("gender")) {
                                keyValuePair = parts[i].split("=");
                                if (keyValuePair.length == 2) {
                                    clientInfo.gender = keyValuePair[1];
                                }
                            }
                        }
                    }
                }
            }

            return clientInfo;
        }
    }

    /**
     * Marker type with no methods. PictureUploadTask holds a field of this type but sets it only
     * to null.
     */
    public interface ProfileListener {
    }

    /**
     * Called on the main thread from InfoUpdateTask.onPostExecute, and only when the fetch
     * returned status 0.
     */
    public interface ProfileInfoCallback {
        void onProfileInfo(ProfileManager.ProfileInfo info);
    }

    public interface PictureSelectListener {
        void onPictureSelected(String code, String phone, String resumeKey, String message, String fromActivity, String context, boolean isInsideMsgOrProfile, int isVideoAndDuration, String url, MessageRecord messageRecord);
    }

    public interface DownloadListener {
        void OnDownloadFinished(String filePath, Boolean isMediaDownloaded, boolean isStrangeMessage, boolean isPTTExpired);
    }

    public interface ResultListener {
        void onResult(String phone, String result);
    }

    public interface ValueListener {
        void onValue(String phone, String callGroupId);
    }

    /**
     * Filled by InfoUpdateTask.parseProfileInfo. A statusCode of -1 means the reply could not be
     * read or the HTTP call failed. The text fields stay null when their key was missing from the
     * reply.
     */
    public static final class ProfileInfo {
        public int statusCode;
        public String name;
        public String email;
        public String nationality;
        public String dateOfBirth;
        public String state;
        public String gender;
    }

    /**
     * The defaults of -1 and null stand for failure and survive any exception in the request. The
     * nonce is set only when the reply carries two values.
     */
    static final class NonceResponse {
        public int statusCode = -1;
        public String nonce = null;
    }
}
