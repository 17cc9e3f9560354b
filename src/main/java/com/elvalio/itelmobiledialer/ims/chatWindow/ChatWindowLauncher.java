/*
 * Static helpers that build Intents to open screens around a chat: contact details, image and
 * video previews, the chat window, confide messages, the caption screen, the package installer and
 * the contact insert form. Each method starts its activity either from the Context or Activity
 * passed in, or from the activity held in AppContextHolder, so that holder must be set before the
 * methods that use it are called. Chat-window and video launches go through a storage permission
 * request and act only inside its callback. Contact details and contact insertion first look the
 * number up in local contact data and choose a screen from the result.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.data.CommonData;
import com.elvalio.itelmobiledialer.data.PhotoCache;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.ims.chatWindow.bridge.ChatWindowBridge;
import com.elvalio.itelmobiledialer.ims.chatWindow.bridge.ChatWindowEvent;
import com.elvalio.itelmobiledialer.ims.chatWindow.interfaces.Controllable;
import com.elvalio.itelmobiledialer.ims.chatWindow.supportiveActivities.CaptionSetterActivity;
import com.elvalio.itelmobiledialer.ims.confide.SendConfideMessageActivity;
import com.elvalio.itelmobiledialer.ims.preview.ImagePreviewActivity;
import com.elvalio.itelmobiledialer.ims.preview.VideoPlayerExoActivity;
import com.elvalio.itelmobiledialer.permissions.PermissionCallback;
import com.elvalio.itelmobiledialer.permissions.PermissionDialogActivity;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.phonebook.ShowDetailsActivity;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.ConfigUtil;
import com.elvalio.itelmobiledialer.util.NumberDetailsHelper;
import com.elvalio.itelmobiledialer.xdatabase.ContactDatabase;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Holds only static methods and keeps no instance state.
 */
public final class ChatWindowLauncher {

    /**
     * Looks the normalized number up in the local contact database; if a row comes back it opens
     * ShowDetailsActivity with that row's name and contact id, otherwise it hands the number to
     * NumberDetailsHelper.
     */
    public static void openContactDetails(Context context, String number) {
        // Normalizing first means the database lookup and the subscriber map check both use the
        // same form of the number.
        number = NetworkUtil.normalizeNumber(number);

        Cursor cursor = ContactDatabase.queryByProcessedNumbers(new String[]{number});
        boolean isContactAvailable = false;

        // Only the first row is read, so when several rows match, the first one returned supplies
        // the name and id.
        if (cursor != null && cursor.moveToFirst()) {
            isContactAvailable = true;
        }

        if (isContactAvailable) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            long contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
            // Both columns are read before the cursor is closed, because a closed cursor can no
            // longer be read.
            ToastUtil.closeCursor(cursor);

            // Subscriber status comes from the in-memory CommonData.subscribers map, which is
            // keyed here by the normalized number.
            boolean isSubscriber = CommonData.subscribers.containsKey(number);

            Intent intent = new Intent(context, ShowDetailsActivity.class);
            intent.putExtra("isSubscriber", isSubscriber);

            // A null or empty contact name falls back to the localized unknown label.
            if (name != null && name.length() != 0) {
                intent.putExtra("name", name);
            } else {
                intent.putExtra("name", AppContextHolder.context.getString(R.string.unknown));
            }
            intent.putExtra("contactId", contactId);
            intent.putExtra("number", NetworkUtil.normalizeNumber(number));
            // NEW_TASK allows the start to succeed from a non-activity Context, such as an
            // application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            // Number is not in the local contacts
            NumberDetailsHelper.showDetails(context, number);
        }
    }

    /**
     * Opens the image preview for a local file path, launching from the activity held in
     * AppContextHolder, and keeps the preview out of the recent-apps list.
     */
    public static void showImagePreview(final String filePath) {
        // setFlags replaces the flags set before it; addFlags keeps them
        Intent intent = new Intent(AppContextHolder.getInstance().activity, ImagePreviewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("FILE_PATH", filePath);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContextHolder.getInstance().activity.startActivity(intent);
    }

    /**
     * Requests storage permission and opens the video player for the file only in onGranted;
     * onDenied is empty, so on denial nothing opens.
     */
    public static void playVideo(final String filePath) {
        PermissionDialogActivity.requestPermission(
                PermissionDialogActivity.PermissionType.Storage,
                new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        Intent intent = new Intent(
                                AppContextHolder.getInstance().activity,
                                VideoPlayerExoActivity.class
                        );
                        intent.putExtra("FILE_PATH", filePath);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AppContextHolder.getInstance().activity.startActivity(intent);
                    }

                    @Override
                    public void onDenied() {

                    }
                });
    }

    /**
     * Opens the one-to-one or group chat for a number. isGroup decides whether the number is sent
     * as KEY_GROUP_ID or as KEY_NUMBER, and the broadcast flag is always false here.
     */
    public static void openChatWindow(final Context context, final String number, final boolean isGroup, final boolean isSmsChat, final boolean isEncrypted) {
        // The user's own username gets a toast instead of a chat; the match is an exact string
        // comparison with no normalizing.
        if (AppPrefs.getUsername().equals(number)) {
            ToastUtil.showToast(AppContextHolder.context.getString(R.string.you_shall_not_be_able_send_message_to_yourself));
            return;
        }

        // The chat window opens whether or not storage permission is granted
        PermissionDialogActivity.requestPermission(
                PermissionDialogActivity.PermissionType.Storage,
                new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // Example: with isGroup true and number "g1", the Intent carries
                        // KEY_GROUP_ID="g1" and has no KEY_NUMBER extra.
                        Intent intent = new Intent(context, ChatWindowActivity.class);
                        if (isGroup) {
                            intent.putExtra("KEY_GROUP_ID", number);
                        } else {
                            intent.putExtra("KEY_NUMBER", number);
                        }
                        intent.putExtra("KEY_IS_BROADCAST", false);
                        intent.putExtra("KEY_IS_SMS_CHAT", isSmsChat);
                        intent.putExtra("KEY_IS_ENCRYPTED", isEncrypted);
                        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        context.startActivity(intent);
                    }

                    @Override
                    public void onDenied() {
                        // Builds the same Intent as onGranted, so when adding an extra, change
                        // both branches together.
                        Intent intent = new Intent(context, ChatWindowActivity.class);
                        if (isGroup) {
                            intent.putExtra("KEY_GROUP_ID", number);
                        } else {
                            intent.putExtra("KEY_NUMBER", number);
                        }
                        intent.putExtra("KEY_IS_BROADCAST", false);
                        intent.putExtra("KEY_IS_SMS_CHAT", isSmsChat);
                        intent.putExtra("KEY_IS_ENCRYPTED", isEncrypted);
                        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        context.startActivity(intent);
                    }
                }
        );
    }

    /**
     * Chat launch used from a bubble. It passes the caller's broadcast flag, forces SMS chat off,
     * sets KEY_FROM_BUBBLE, and adds NEW_TASK so the start works from a non-activity Context.
     * Unlike openChatWindow, it does not compare the number with the user's own username.
     */
    public static void openChatWindowFromBubble(final Context context, final String number, final boolean isGroup, final boolean isBroadcast, final boolean isEncrypted) {
        PermissionDialogActivity.requestPermission(
                PermissionDialogActivity.PermissionType.Storage,
                new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        Intent intent = new Intent(context, ChatWindowActivity.class);
                        if (isGroup) {
                            intent.putExtra("KEY_GROUP_ID", number);
                        } else {
                            intent.putExtra("KEY_NUMBER", number);
                        }
                        intent.putExtra("KEY_IS_BROADCAST", isBroadcast);
                        intent.putExtra("KEY_IS_SMS_CHAT", false);
                        intent.putExtra("KEY_IS_ENCRYPTED", isEncrypted);
                        intent.putExtra("KEY_FROM_BUBBLE", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        context.startActivity(intent);
                    }

                    @Override
                    public void onDenied() {
                        // Mirrors onGranted exactly, so the chat opens with the same extras
                        // whichever way the permission request ends.
                        Intent intent = new Intent(context, ChatWindowActivity.class);
                        if (isGroup) {
                            intent.putExtra("KEY_GROUP_ID", number);
                        } else {
                            intent.putExtra("KEY_NUMBER", number);
                        }
                        intent.putExtra("KEY_IS_BROADCAST", isBroadcast);
                        intent.putExtra("KEY_IS_SMS_CHAT", false);
                        intent.putExtra("KEY_IS_ENCRYPTED", isEncrypted);
                        intent.putExtra("KEY_FROM_BUBBLE", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        context.startActivity(intent);
                    }
                }
        );
    }

    /**
     * Posts ExitQuoteMode and then HideBottomFragment through ChatWindowBridge, and only
     * afterwards starts SendConfideMessageActivity with the number and the group flag.
     */
    public static void openConfideMessage(final Context context, String number, boolean isGroup) {
        ChatWindowBridge.postEvent(ChatWindowEvent.ExitQuoteMode);
        ChatWindowBridge.postEvent(ChatWindowEvent.HideBottomFragment);

        Intent intent = new Intent(context, SendConfideMessageActivity.class);
        intent.putExtra("KEY_NUMBER", number);
        intent.putExtra("IS_GROUP", isGroup);
        context.startActivity(intent);
    }

    /**
     * Starts the caption screen with the given file paths. If the activity implements
     * Controllable, it then empties the caller's list and asks the activity to hide its bottom
     * fragments.
     */
    public static void openCaptionSetter(Activity activity, ArrayList<String> filePathList) {
        Intent intent = new Intent(activity, CaptionSetterActivity.class);
        intent.putExtra("KEY_FILE_PATH_LIST", filePathList);
        activity.startActivity(intent);

        // The caller's list is emptied only after the Intent has been built and started. When the
        // activity is Controllable, callers must not expect the list to still hold the paths
        // afterwards.
        if (activity instanceof Controllable) {
            filePathList.clear();
            Controllable controllable = (Controllable) activity;
            controllable.onRequest(Controllable.RequestType.HideBottomFragments);
        }
    }

    /**
     * Starts the system installer for an APK uri. From Android N on it uses
     * ACTION_INSTALL_PACKAGE, and before that ACTION_VIEW.
     */
    public static void installApk(Uri uri) {

        Intent i;

        // The branches differ only in the action. The flag calls come in a different order, but
        // both end with NEW_TASK and uri read permission, because addFlags keeps whatever setFlags
        // set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            i = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        AppContextHolder.getInstance().activity.startActivity(i);
    }

    /**
     * Adds a number to the device contacts. It skips the user's own username and requires the
     * PermissionHelper check to pass. It opens the details screen if a contact already exists, and
     * otherwise opens the system insert form prefilled with the number and any cached photo.
     */
    public static void addToContacts(String number) {

        if (AppPrefs.getUsername().equals(number)) {
            return;
        }

        boolean isGranted = PermissionHelper.PermissionChecker.forContext(AppContextHolder.getInstance().activity).isGranted();

        if (isGranted) {
            // A result of -1 from getContactIdByNumber means no contact matches; any other value
            // sends the user to the existing details instead of a new insert.
            if (ConfigUtil.getContactIdByNumber(AppContextHolder.getInstance().activity, number) != -1) {
                Intent intent = new Intent(AppContextHolder.getInstance().activity, ShowDetailsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("number", number);
                AppContextHolder.getInstance().activity.startActivity(intent);
            } else {
                // A null bitmap still produces a photo row carrying only its MIME type, so the
                // insert form always receives exactly one data entry.
                Bitmap bitmap = PhotoCache.loadBitmap(number);
                // Checked again after the photo load; if it fails now, the same permission toast
                // as the outer branch is shown.
                isGranted = PermissionHelper.PermissionChecker.forContext(AppContextHolder.getInstance().activity).isGranted();
                if (isGranted) {
                    ArrayList<ContentValues> contacts = new ArrayList<>();
                    ContentValues photo = new ContentValues();

                    photo.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                    if (bitmap != null) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value of 100 has no effect and the whole
                        // bitmap is encoded into the byte array.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] image = stream.toByteArray();

                        photo.put(ContactsContract.CommonDataKinds.Photo.PHOTO, image);
                    }
                    contacts.add(photo);

                    Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contacts);
                    // The number is converted with NetworkUtil.toEmail and then tested. If that
                    // form is a valid email it is inserted as EMAIL; otherwise the unchanged
                    // number is inserted as PHONE.
                    if (NetworkUtil.isEmail(NetworkUtil.toEmail(number))) {
                        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, NetworkUtil.toEmail(number));
                    } else {
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                    }
                    AppContextHolder.getInstance().activity.startActivity(intent);
                } else {
                    ToastUtil.showToast(AppContextHolder.context.getString(R.string.contacts_permission));
                }
            }
        } else {
            // Without the permission no contact lookup is attempted; only the toast is shown.
            ToastUtil.showToast(AppContextHolder.context.getString(R.string.contacts_permission));
        }

    }
}
