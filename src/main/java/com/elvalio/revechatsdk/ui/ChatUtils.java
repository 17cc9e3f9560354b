/*
 * Static helpers for the chat screen. They turn outgoing and incoming ChatMessage objects into
 * ChatFileInfo rows and write them to the chat content provider. They also format timestamps into
 * time and date labels, play the received-message sound, post notifications that reopen
 * ReveChatActivity, and prepare captured or picked image files. The usual message path is
 * toChatItem or toChatItemWithType, then saveChatItem. formatDate and getDateLabel share the "dd
 * MMMM yyyy" pattern with Locale.US, so labels from one are recognised by the other. resizeImage
 * relies on calculateInSampleSize to decode a large image at reduced size before scaling it to fit
 * 612 by 816.
 */
package com.elvalio.revechatsdk.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.elvalio.revechatsdk.AppResources;
import com.elvalio.revechatsdk.Utility.AppLogger;
import com.elvalio.revechatsdk.Utility.DateParts;
import com.elvalio.revechatsdk.message.ChatMessage;
import com.elvalio.revechatsdk.storage.ChatContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public final class ChatUtils {
    public static int sequence = 1;
    /** Chat notifications replace one another under this id; call notifications use their own. */
    public static final int NOTIFICATION_ID = 1;
    public static final int CALL_NOTIFICATION_ID = 2;

    /**
     * Builds a row item for an outgoing message, stamped with the current time and message type 1.
     * The recipient goes into peerId and the agent name into peerName. A null recipient or name
     * leaves the ChatFileInfo default in place. body must be non-null, or toString throws.
     */
    public static ChatFileInfo toChatItem(ChatMessage chatMessage) {
        String peerId = chatMessage.to;
        String agentName = chatMessage.aname;
        AppLogger.logDebug("ChatUtils", "Agent Name:" + agentName);
        String body = chatMessage.body.toString();
        long timeStamp = System.currentTimeMillis();
        ChatFileInfo chatItem = new ChatFileInfo(body, timeStamp, 1);
        if (peerId != null) chatItem.peerId = peerId;
        if (agentName != null) chatItem.peerName = agentName;
        return chatItem;
    }

    /**
     * Builds a row item for an incoming message: the sender (from) becomes peerId, and the
     * message's own timestamp is used instead of the current time. The message type picks the
     * stored type: 117 is a file whose JSON body gives 7 when it has a "thumb" key and 8
     * otherwise, 1919 becomes 6, and every other type becomes 2.
     */
    public static ChatFileInfo toChatItemWithType(ChatMessage chatMessage) {
        String peerId = chatMessage.from;
        String agentName = chatMessage.aname;
        AppLogger.logDebug("ChatUtils", "Agent Name:" + agentName);
        String body = chatMessage.body.toString();
        // A null or non-numeric timestamp throws NumberFormatException here, before any row is
        // built.
        long timeStamp = Long.parseLong(chatMessage.timestamp);

        int type = chatMessage.type;
        int fileType;
        switch (type) {
            case 117:
                AppLogger.logDebug("ChatUtils", "AGENT FILE RECEIVED");
                try {
                    // Example: a 117 body of {"thumb":"a","url":"b"} is stored as 7, while
                    // {"url":"b"} is stored as 8.
                    JSONObject jsonObject = new JSONObject(body);
                    if (jsonObject.has("thumb")) {
                        AppLogger.logDebug("ChatUtils", "Image");
                        fileType = 7;
                    } else {
                        AppLogger.logDebug("ChatUtils", "doc");
                        fileType = 8;
                    }
                } catch (Exception e) {
                    // A body that is not valid JSON is logged and stored with type 0 instead of
                    // failing the whole message.
                    AppLogger.logWarning("ChatUtils", e);
                    fileType = 0;
                }
                break;
            case 1919:
                AppLogger.logDebug("ChatUtils", "AGENT_LOCATION RECEIVED");
                fileType = 6;
                break;
            default:
                fileType = 2;
                break;
        }
        ChatFileInfo chatItem = new ChatFileInfo(body, timeStamp, fileType);
        if (peerId != null) chatItem.peerId = peerId;
        if (agentName != null) chatItem.peerName = agentName;
        return chatItem;
    }

    /**
     * Inserts the item into the chat provider. First, every existing row whose message_type is 9
     * is deleted, so saving any message removes all such rows. Only incoming type 2 messages are
     * marked seen, and only while ReveChatActivity is in the foreground; every other row is stored
     * unseen.
     */
    public static void saveChatItem(Context context, ChatFileInfo chatItem) {
        int deleted = context.getContentResolver().delete(ChatContract.getChatUri(), "message_type=?" , new String[]{"9"});
        AppLogger.logDebug("ChatUtils", "deleted:" + deleted);
        ContentValues values = new ContentValues();
        values.put("pear_id", chatItem.peerId);
        AppLogger.logDebug("ChatUtils", "Pear Name:" + chatItem.peerName);
        values.put("pear_name", chatItem.peerName);
        values.put("message", chatItem.message);
        values.put("time", chatItem.timestamp);
        values.put("message_type", Long.valueOf(chatItem.messageType));
        // Types 6, 7 and 8 from toChatItemWithType stay unseen even while the chat screen is
        // showing, because only type 2 passes this check.
        if (ReveChatActivity.inForeground && chatItem.messageType == 2) {
            values.put("is_seen", 1);
        } else {
            values.put("is_seen", 0);
        }
        Uri uri = context.getContentResolver().insert(ChatContract.getChatUri(), values);
        AppLogger.logDebug("ChatUtils", "uri:" + uri);
    }

    /**
     * Uses the device's default time zone and a 12-hour clock, with Locale.US keeping the AM/PM
     * marker in English; for example 14:05 local time becomes "02:05 PM".
     */
    public static String formatTime(long timeStamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);
        return new SimpleDateFormat("hh:mm aa", Locale.US).format(calendar.getTime());
    }

    /**
     * Only the year, month and day that DateParts extracts are compared, so two times on the same
     * calendar day match whatever their hours.
     */
    public static boolean isSameDay(long timeStampA, long timeStampB) {
        DateParts dateA = new DateParts(timeStampA);
        DateParts dateB = new DateParts(timeStampB);
        return dateA.year == dateB.year && dateA.month == dateB.month && dateA.day == dateB.day;
    }

    public static void deleteAllChats(final Context context) {
        // A null selection removes every row in the chat table.
        int deleted = context.getContentResolver().delete(ChatContract.getChatUri(), null, null);
        AppLogger.logDebug("ChatUtils","all chats deleted :" + deleted);
    }

    /**
     * Counts rows by fetching only the _id column, and returns 0 when the provider gives back no
     * cursor.
     */
    public static int getChatCount(final Context context) {
        String[] projection = new String[]{"_id"};
        Cursor cursor = context.getContentResolver().query(ChatContract.getChatUri(), projection, null, null, null);
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            return count;
        } else {
            return 0;
        }
    }

    /**
     * Gives the day, the full English month name and a four-digit year in the default time zone;
     * getDateLabel expects strings in exactly this form.
     */
    public static String formatDate(long timeStamp) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);
        return simpleDateFormat.format(calendar.getTime());
    }

    /**
     * Replaces a formatDate string with the localized "today" or "yesterday" text when it matches
     * the current or the previous calendar day, and returns any other string unchanged. The match
     * is exact string equality, so the input must come from the same pattern and locale.
     */
    public static String getDateLabel(Context context, String dateString) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
        if (dateString.equals(simpleDateFormat.format(calendar.getTime()))) {
            dateString = context.getString(AppResources.Strings.revechatsdk_today);
        } else {
            simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
            calendar = Calendar.getInstance();
            // Subtracting one DATE rolls across month and year boundaries, so on the first of a
            // month the previous month's last day matches.
            calendar.add(Calendar.DATE, -1);
            if (dateString.equals(simpleDateFormat.format(calendar.getTime()))) {
                dateString = context.getString(AppResources.Strings.revechatsdk_yesterday);
            }
        }
        return dateString;
    }

    /**
     * Plays the bundled msg_rcv.mp3 asset on the ring stream. Any failure, such as a missing asset
     * or an audio error, is logged and swallowed, so a received message is never blocked by its
     * sound.
     */
    public static void playReceiveSound(Context context) {
        try {
            final MediaPlayer mediaPlayer = new MediaPlayer();
            AssetFileDescriptor assetFileDescriptor = context.getAssets().openFd("msg_rcv.mp3");
            mediaPlayer.setDataSource(
                    assetFileDescriptor.getFileDescriptor(),
                    assetFileDescriptor.getStartOffset(),
                    assetFileDescriptor.getLength());
            // setDataSource has already taken the descriptor, offset and length, so the asset
            // descriptor can be closed before prepare.
            assetFileDescriptor.close();
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            int volume = am.getStreamVolume(AudioManager.STREAM_RING);
            // When the ring volume is zero, the player is released at once without preparing, so
            // muted devices hear nothing.
            if (volume != 0) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mediaPlayer.prepare();
                // The listener stops and releases the player when playback ends; otherwise each
                // received message would leave a MediaPlayer allocated.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        AppLogger.logDebug("ChatUtils", "sound stop");
                        mediaPlayer.stop();
                        mediaPlayer.release();
                    }
                });
                mediaPlayer.start();
            } else {
                mediaPlayer.release();
            }
            AppLogger.logDebug("ChatUtils", "sound played");

        } catch (Exception e) {
            AppLogger.logWarning("ChatUtils", e);

        }
    }

    /**
     * Posts a notification whose tap opens ReveChatActivity, with SINGLE_TOP and CLEAR_TOP reusing
     * an instance already on the stack. Posting again with the same notificationId replaces the
     * earlier notification.
     */
    public static void showNotification(Context context, String title, String message, int notificationId) {
        AppLogger.logDebug("ChatUtils", ">>>>>-------sendNotification-------");

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder;
        Intent intent = new Intent(context, ReveChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call share one PendingIntent for
        // this activity intent, updated in place rather than duplicated.
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setSmallIcon(AppResources.Drawables.revechatsdk_notification_icon);

        // Before Lollipop, the notification icon is also decoded and set as the large icon.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), AppResources.Drawables.revechatsdk_notification_icon));
        }

        mBuilder.setAutoCancel(true);

        // BigTextStyle lets a long message expand past the single collapsed line.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                .bigText(message);
        mBuilder.setStyle(bigTextStyle);

        mBuilder.setSound(alarmSound);
        mBuilder.setContentIntent(pending);

        mNotifyMgr.notify(notificationId, mBuilder.build());
        Log.d("ChatUtils", "notificationId:" + notificationId);
    }

    /**
     * Each call returns the same path, files/images/captured_image.jpg. mkdir creates the images
     * directory on first use and does nothing if it already exists.
     */
    public static File getCapturedImageFile(Context context) {
        File filesDir = context.getFilesDir(); //data/data/package.name/files/
        File imageDir = new File(filesDir, "images");
        imageDir.mkdir();
        return new File(imageDir, "captured_image.jpg");
    }

    /**
     * Each call returns the same path, files/videos/captured_video.mp4, creating the videos
     * directory when it is absent.
     */
    public static File getCapturedVideoFile(Context context) {
        File filesDir = context.getFilesDir(); //data/data/package.name/files/
        File videoDir = new File(filesDir, "videos");
        videoDir.mkdir();
        return new File(videoDir, "captured_video.mp4");
    }

    /**
     * Queries the DATA column for the given Uri and returns the first row's value. The cursor is
     * closed in finally on every path. If the query yields no cursor or the column is missing, an
     * exception propagates to the caller.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Writes a downscaled, rotation-corrected JPEG copy of filePath into the cache directory at
     * quality 80, and returns its path. Any exception or OutOfMemoryError is printed rather than
     * thrown, and the result is null if the failure happens before the output file is named.
     */
    public static String resizeImage(Context context, String filePath) {
        String outFilePath = null;
        try {
            final int TARGET_DEF_HEIGHT = 816;
            final int TARGET_DEF_WIDTH = 612;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions into options; no pixels are decoded, so bmp
            // is null here.
            options.inJustDecodeBounds = true;
            Bitmap bmp = BitmapFactory.decodeFile(filePath, options);
            int actualHeight = options.outHeight;
            int actualWidth = options.outWidth;
            int targetHeight = actualHeight;
            int targetWidth = actualWidth;
            float ratio = (float) actualWidth / actualHeight;
            // Images already within both limits keep their own size.
            if (actualHeight > TARGET_DEF_HEIGHT || actualWidth > TARGET_DEF_WIDTH) {
                // Comparing the aspect ratio with 612/816 = 0.75 decides which side is pinned. A
                // 1000x3000 image has ratio 0.333, so its height becomes 816 and its width
                // 816/3000*1000 = 272. A 3000x4000 image has ratio exactly 0.75 and falls to the
                // last branch, becoming 612x816.
                if (ratio < ((float) TARGET_DEF_WIDTH / (float) TARGET_DEF_HEIGHT)) {
                    targetHeight = TARGET_DEF_HEIGHT;
                    targetWidth = (int) ((((float) TARGET_DEF_HEIGHT / (float) actualHeight)) * (float) actualWidth);
                } else if (ratio > ((float) TARGET_DEF_WIDTH / (float) TARGET_DEF_HEIGHT)) {
                    // Example: a 4000x1000 image has ratio 4, so its width becomes 612 and its
                    // height 612/4000*1000 = 153.
                    targetWidth = TARGET_DEF_WIDTH;
                    targetHeight = (int) (((float) TARGET_DEF_WIDTH / (float) actualWidth) * (float) actualHeight);
                } else {
                    targetWidth = TARGET_DEF_WIDTH;
                    targetHeight = TARGET_DEF_HEIGHT;
                }
            }
            // The second pass decodes real pixels at a reduced sample size, keeping memory near
            // the target rather than the full original.
            options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);
            options.inJustDecodeBounds = false;
            options.inTempStorage = new byte[16 * 1024];
            bmp = BitmapFactory.decodeFile(filePath, options);
            Bitmap scaledBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            // After the real decode, outWidth and outHeight hold the sampled bitmap's size, so
            // these factors stretch the decoded bitmap exactly onto the target size.
            float scaleX = targetWidth / (float) options.outWidth;
            float scaleY = targetHeight / (float) options.outHeight;
            float pivotX = targetWidth / 2f;
            float pivotY = targetHeight / 2f;

            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY);

            Canvas canvas = new Canvas(scaledBitmap);
            canvas.setMatrix(scaleMatrix);
            // Drawing the bitmap centred on the pivot, with the scale applied about that same
            // pivot, maps its edges onto the target bitmap's edges.
            canvas.drawBitmap(bmp, pivotX - bmp.getWidth() / 2, pivotY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
            ExifInterface exif = new ExifInterface(filePath);
            // EXIF orientations 6, 3 and 8 rotate by 90, 180 and 270 degrees. Any other value,
            // including the default 0 when the tag is absent, keeps the identity matrix.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            Matrix matrix = new Matrix();
            if (orientation == 6) {
                matrix.postRotate(90);
            } else if (orientation == 3) {
                matrix.postRotate(180);
            } else if (orientation == 8) {
                matrix.postRotate(270);
            }
            // Builds a rotated copy with filtering. A 90 or 270 turn swaps the sides, so 612x816
            // becomes 816x612.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);

            String extension = null;
            // The output name reuses the text after the last dot, so photo.jpg gives resized.jpg,
            // and each call with that extension overwrites the same cache file.
            if (filePath.lastIndexOf(".") != -1) {
                extension = filePath.substring(filePath.lastIndexOf(".") + 1);
            }
            String filename = "resized." + extension;
            File dir = new File(context.getCacheDir(), filename);
            outFilePath = dir.getPath();
            FileOutputStream out = new FileOutputStream(outFilePath);

            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outFilePath;
    }

    /**
     * Picks a decode sample size from the bounds in options. It starts from the smaller of the
     * rounded height and width ratios, then raises the size until the sampled pixel count is at
     * most twice the requested area. Example: 3000x4000 into 612x816 gives round(4.90) = 5 on both
     * axes, and 12,000,000/25 = 480,000 is within 998,784, so 5 is returned.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, final int reqWidth, final int reqHeight){
        final int actualHeight = options.outHeight;
        final int actualWidth = options.outWidth;
        int inSampleSize = 1;
        if (actualHeight > reqHeight || actualWidth > reqWidth){
            final int halfHeight = Math.round((float) actualHeight / reqHeight);
            final int halfWidth = Math.round((float) actualWidth / reqWidth);
            inSampleSize = Math.min(halfHeight, halfWidth);
        }
        final float totalPixels = actualWidth * actualHeight;
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        // raise the sample size until the decoded pixel count fits within twice the target
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }
        return inSampleSize;
    }
}
