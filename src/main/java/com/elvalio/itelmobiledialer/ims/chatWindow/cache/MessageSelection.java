/*
 * Holds the chat window's message selection as static, process-wide state. It also provides the
 * actions that run on that selection: copy, delete, share, forward, send as SMS and edit. Toggle
 * and clear notify a single RefreshCallback, so setListener must be called before either, because
 * both call the listener without a null check. Most actions end by calling clear(), which resets
 * the selection and refreshes the UI. The package-level dialog listeners read selectedMessages
 * directly, so the list must not be cleared before their buttons are pressed.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.cache;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.braodcast.LocalBroadcaster;
import com.elvalio.itelmobiledialer.data.PreferenceStore;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatMessage;
import com.elvalio.itelmobiledialer.ims.chatWindow.CancelDialogListener;
import com.elvalio.itelmobiledialer.ims.chatWindow.CloseDialogListener;
import com.elvalio.itelmobiledialer.ims.chatWindow.MessageTypeChecker;
import com.elvalio.itelmobiledialer.ims.chatWindow.SaveEditedMessageListener;
import com.elvalio.itelmobiledialer.ims.chatWindow.SendFutureMessageAtTimeListener;
import com.elvalio.itelmobiledialer.ims.chatWindow.SendFutureMessageOnDateListener;
import com.elvalio.itelmobiledialer.ims.chatWindow.SendFutureMessageOnTimeListener;
import com.elvalio.itelmobiledialer.ims.chatWindow.group.Group;
import com.elvalio.itelmobiledialer.ims.chatWindow.group.GroupLookup;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.ChatWindowHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.MessageTextHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.PendingMessageHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.SmsGroupState;
import com.elvalio.itelmobiledialer.ims.chatWindow.interfaces.RefreshCallback;
import com.elvalio.itelmobiledialer.ims.chatWindow.controller.ChatController;
import com.elvalio.itelmobiledialer.ims.chatWindow.sender.MediaSender;
import com.elvalio.itelmobiledialer.ims.mimeType.MimeType;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.GenericFileProvider;
import com.elvalio.itelmobiledialer.util.TagLogger;
import com.elvalio.itelmobiledialer.util.ThreadHelper;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.itelmobiledialer.xdatabase.GroupMessageDatabase;
import com.elvalio.itelmobiledialer.xdatabase.MessageDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;

@SuppressWarnings({"unused", "FieldCanBeLocal"})
public final class MessageSelection {

    // Mirrors whether selectedMessages is non-empty. Only toggle and clear keep it in step, so any
    // code that changes the list directly leaves this flag stale.
    public static boolean hasSelection = false;
    private static RefreshCallback selectionListener;
    // Package-private so the delete listeners in this package read the same list. contains and
    // remove match entries through ChatMessage.equals.
    static ArrayList<ChatMessage> selectedMessages = new ArrayList<>();

    // Removes the message if it is present and adds it otherwise. Two calls with the same message
    // therefore leave the selection unchanged, and each call triggers a refresh.
    public static void toggle(ChatMessage message) {
        if (selectedMessages.contains(message)) {
            selectedMessages.remove(message);
        } else {
            selectedMessages.add(message);
        }
        hasSelection = selectedMessages.size() > 0;
        MessageSelection.selectionListener.onRefresh();
    }

    // Returns the live list, not a copy, so changes made by the caller change the selection, and
    // hasSelection is not updated.
    public static ArrayList<ChatMessage> getSelectedMessages() {
        return selectedMessages;
    }

    public static int getCount() {
        return selectedMessages.size();
    }

    public static boolean isSelected(ChatMessage message) {
        return selectedMessages.contains(message);
    }

    public static void setListener(RefreshCallback listener) {
        MessageSelection.selectionListener = listener;
    }

    // Clears the list, resets the flag and refreshes. Nearly every action below calls this as its
    // final step.
    public static void clear() {
        MessageSelection.selectedMessages.clear();
        MessageSelection.hasSelection = false;
        MessageSelection.selectionListener.onRefresh();
    }

    @SuppressWarnings("StringBufferMayBeStringBuilder")
    public static void copyText(Activity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context
                .CLIPBOARD_SERVICE);
        StringBuilder copiedText = new StringBuilder();
        for (ChatMessage message : MessageSelection.selectedMessages) {
            if (message.mimeType != MimeType.Text && message.mimeType != MimeType.Link) {
                ToastUtil.show(AppContextHolder.context.getString(R.string.cannotBeCopied));
                return;
            }
            // For SMS info content, only the part from the first "}:::{" onward is kept, with that
            // marker and every "}}" removed. For example, "_SMS_INFO_{{abc}:::{hello}}" becomes
            // "}:::{hello}}" and then "hello".
            if (message.content.startsWith("_SMS_INFO_{{")) {
                copiedText.append(message.content.substring(message.content.indexOf("}:::{")).replace("}:::{",
                        "").replace("}}", ""));
            } else {
                copiedText.append(message.content);
            }
            copiedText.append("\n");
        }

        // A result that is only whitespace counts as nothing to copy. The selection is cleared
        // only after a successful copy.
        if (copiedText.toString().trim().length() > 0) {
            ClipData clip = ClipData.newPlainText("ChatWindowClipData", copiedText.toString());
            if (clipboard != null && clip != null) {
                clipboard.setPrimaryClip(clip);
                ToastUtil.show(AppContextHolder.context.getString(R.string.text_copied_to_clipboard));
                clear();
            }
        } else {
            ToastUtil.show(AppContextHolder.context.getString(R.string.nothingToCopy));
        }
    }

    // Offers a choice between deleting for everyone and deleting for myself only when three
    // conditions all hold: every selected message is one the user sent, none is already a Deleted
    // tombstone, and none is scheduled. Otherwise it goes straight to the local delete
    // confirmation.
    public static void delete(final Activity activity) {
        boolean allSent = true;
        // received messages (type 1 or 4) cannot be deleted for everyone
        for (ChatMessage message : MessageSelection.selectedMessages) {
            if (message.messageType == 1 || message.messageType == 4) {
                allSent = false;
                break;
            }

        }
        // An empty selection also passes all three checks, so it opens the choice dialog.
        if (allSent && MessageSelection.noneDeleted() && !MessageSelection.hasScheduled()) {
            //if deletable
            AlertDialog.Builder lBuilder = new AlertDialog.Builder(
                    activity);
            lBuilder.setTitle(AppContextHolder.context.getString(R.string.delete_message));
            boolean isAnySentFile = false;
            for (ChatMessage message : MessageSelection.selectedMessages) {
                if (MessageTypeChecker.isSentFile(message)) {
                    isAnySentFile = true;
                    break;
                }
            }
            // "Delete for everyone" is left out whenever any selected message is a sent file
            // according to MessageTypeChecker. In that case only the local option remains.
            if (!isAnySentFile) {
                lBuilder.setPositiveButton(AppContextHolder.context.getString(R.string.delete_for_everyone), new DeleteForEveryoneListener(activity));
            }
            lBuilder.setNegativeButton(AppContextHolder.context.getString(R.string.delete_for_myself), new DeleteForMyselfListener(activity));
            AlertDialog lDialog = lBuilder.create();
            lDialog.show();
        } else {
            //only if not deletable
            confirmDelete(activity);
        }
    }

    @SuppressWarnings("unchecked")
    static void confirmDelete(Activity activity) {
        AlertDialog.Builder lBuilderBlock = new AlertDialog.Builder(
                activity);
        lBuilderBlock.setTitle(AppContextHolder.context.getString(R.string.delete_message));
        lBuilderBlock.setMessage(AppContextHolder.context.getString(R.string.aryYouSureToDeleteSelectedMessages));
        lBuilderBlock.setPositiveButton(AppContextHolder.context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ArrayList callerIds = new ArrayList(MessageSelection.selectedMessages.size());

                // Each message has its caller id collected and is recorded in the deleted-caller
                // store. Any pending file transfer is cancelled by caller id before the rows are
                // removed.
                for (ChatMessage message : MessageSelection.selectedMessages) {
                    callerIds.add(message.callerId);
                    MessageDatabase.DeletedCallerStore.insertDeletedCaller(message);
                    if (message.pendingFile) {
                        PendingMessageHelper.getInstance();
                        PendingMessageHelper.cancelPending(message.callerId);
                    }
                }
                // If any selected message is scheduled, every selected message, not only the
                // scheduled ones, is also passed to ChatController.deleteMessage.
                if (MessageSelection.hasScheduled()) {
                    for (ChatMessage message : MessageSelection.selectedMessages) {
                        MessageDatabase.DeletedCallerStore.insertDeletedCaller(message);
                        ChatController.getInstance().deleteMessage(message);
                    }
                }
                // The group flag chooses which table the caller ids are removed from, so it must
                // match the chat that owns the selection.
                if (ChatWindowHelper.isGroupChat) {
                    GroupMessageDatabase.GroupMessageDeleter.deleteMessagesByCallerIds(callerIds);
                } else {
                    MessageDatabase.MessageDeleter.deleteByCallerIds(callerIds);
                }

                for (ChatMessage message : MessageSelection.selectedMessages) {
                    ChatController.getInstance();
                }

                ToastUtil.show(AppContextHolder.context.getString(R.string.deleted));
                clear();
                dialog.dismiss();
            }
        });

        lBuilderBlock.setNegativeButton(AppContextHolder.context.getString(R.string.no_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                clear();
                dialog.dismiss();
            }
        });
        AlertDialog lDialog = lBuilderBlock.create();
        lDialog.show();

    }

    // Returns true for an empty selection. delete() uses this to keep tombstones away from "delete
    // for everyone".
    public static boolean noneDeleted() {
        for (ChatMessage message : MessageSelection.selectedMessages) {
            if (message.mimeType == MimeType.Deleted) {
                return false;
            }
        }
        return true;
    }

    // Link counts as text here, matching the rule in copyText.
    public static boolean hasNonTextContent() {
        for (ChatMessage message : MessageSelection.selectedMessages) {
            if (message.mimeType != MimeType.Text && message.mimeType != MimeType.Link) {
                return true;
            }
        }
        return false;
    }

    // Returns true as soon as any selected message has a mime type outside the ten listed: Text,
    // GIF, StaticSticker, Video, Image, Audio, Contact, Link, Location and Document. An empty
    // selection gives false.
    public static boolean hasUnsupportedTypes() {
        for (ChatMessage message : MessageSelection.selectedMessages) {
            if (message.mimeType != MimeType.Text && message.mimeType != MimeType.GIF && message.mimeType !=
                    MimeType.StaticSticker && message.mimeType != MimeType.Video && message.mimeType != MimeType
                    .Image && message.mimeType != MimeType.Audio && message.mimeType != MimeType.Contact &&
                    message.mimeType != MimeType.Link && message.mimeType != MimeType.Location && message.mimeType !=
                    MimeType.Document) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("StringBufferMayBeStringBuilder")
    public static void share(Activity activity) {
        StringBuilder lBuilder = new StringBuilder();
        File lFile = null;
        ArrayList<Uri> lUris = new ArrayList<>();
        MimeType type = MimeType.Text;
        for (ChatMessage message : MessageSelection.selectedMessages) {
            if (message.mimeType == MimeType.Text) {
                lBuilder.append(message.content);
                lBuilder.append("\n");
            } else if (message.mimeType == MimeType.Link) {
                lBuilder.append(message.content);
                lBuilder.append("\n");
            } else if (message.mimeType == MimeType.Location) {
                String lLocation = message.content;
                try {
                    if (lLocation.startsWith("location:{{")) {
                        lLocation = lLocation.replace("location:{{", "").replace("}}", "");
                        String[] array = lLocation.split(",");
                        if (array.length == 2) {
                            lLocation = "https://maps.google.com/?q=" + array[0] + "," + array[1];
                        } else if (array.length > 2) {
                            lLocation = "https://maps.google.com/?q=" + array[0] + "," + array[1]
                                    + "\n" + lLocation.substring(array[0].length() + array[1]
                                    .length() + 2);
                        }
                    }
                } catch (Exception e) {
                    lLocation = message.content;
                }
                lBuilder.append(lLocation);
                lBuilder.append("\n");
            } else if (message.mimeType == MimeType.GIF) {
                type = message.mimeType;
                // Reset so that a file from an earlier message is not shared again when this GIF
                // yields none.
                lFile = null;
                // A GIF with no local file is downloaded from the URL after the last "LINK=", cut
                // at the last "}}". The calling thread waits while the download runs on another,
                // as the main thread may not use the network.
                if (TextUtils.isEmpty(message.filePath) && message.content.startsWith("animated_gif:{{")) {
                    String lUrl;
                    if (message.content.contains("LINK=")) {
                        // Adding 5 skips the characters of "LINK=" itself.
                        lUrl = message.content.substring(message.content.lastIndexOf("LINK=") + 5);
                        if (lUrl.contains("}}")) {
                            lUrl = lUrl.substring(0, lUrl.lastIndexOf("}}"));
                        }
                        final String lGifUrl = lUrl;
                        FutureTask<File> lDownload = new FutureTask<>(() -> downloadToFile(lGifUrl));
                        ThreadHelper.execute(lDownload);
                        try {
                            // get() blocks until the download finishes. A failure, or a null
                            // result from downloadToFile, leaves lFile null, and this GIF is
                            // skipped.
                            lFile = lDownload.get();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    lFile = new File(message.filePath);

                }

                if (lFile != null && lFile.exists()) {
                    // Above API 23 a content URI from the file provider is used, and its authority
                    // must match the one the provider is registered under. Older versions share a
                    // plain file URI.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        AppContextHolder lAppContextHolder = AppContextHolder.getInstance();
                        String lAuthority = lAppContextHolder.context.getPackageName()
                                + ".my.package.name.provider";
                        lAppContextHolder = AppContextHolder.getInstance();
                        lUris.add(GenericFileProvider.getUriForFile(lAppContextHolder.context, lAuthority, lFile));
                    } else {
                        lUris.add(Uri.fromFile(lFile));
                    }
                }
            } else if (message.mimeType == MimeType.StaticSticker && message.content.startsWith
                    ("static_sticker:{{")) {
                // The sticker's drawable resource is decoded and inserted into the MediaStore
                // images collection, and the returned location is shared. A NullPointerException
                // along the way, such as when the insert returns null, skips the sticker.
                int lResId = StickerLibrary.getStickerResourceId(MessageTextHelper.extractStickerName(message.content));
                type = message.mimeType;
                try {
                    Uri bitmapUri = Uri.parse(MediaStore.Images.Media.insertImage
                            (activity.getContentResolver(), BitmapFactory.decodeResource
                                            (activity.getResources(), lResId),
                                    null, null));
                    lUris.add(bitmapUri);
                } catch (NullPointerException ignored) {

                }
            } else {
                type = message.mimeType;
                // Every remaining type, such as Image, Video, Audio, Document or Contact, is
                // shared from its local filePath, and only if that file exists.
                lFile = new File(message.filePath);
                if (lFile.exists()) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        AppContextHolder lAppContextHolder = AppContextHolder.getInstance();
                        String lAuthority = lAppContextHolder.context.getPackageName()
                                + ".my.package.name.provider";
                        lAppContextHolder = AppContextHolder.getInstance();
                        lUris.add(GenericFileProvider.getUriForFile(lAppContextHolder.context, lAuthority, lFile));
                    } else {
                        lUris.add(Uri.fromFile(lFile));
                    }
                }
            }
        }

        Intent sendIntent = new Intent();
        if (lUris.size() > 0) {
            if (lUris.size() == 1) {
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_STREAM, lUris.get(0));
                if (type == MimeType.Image) {
                    sendIntent.setType("image/*");
                } else if (type == MimeType.Video) {
                    sendIntent.setType("video/*");
                } else if (type == MimeType.Audio) {
                    sendIntent.setType("audio/*");
                } else {
                    sendIntent.setType("*/*");
                }
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, lUris);
                sendIntent.setType("*/*");
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // Any collected text travels alongside the streams as EXTRA_TEXT.
            if (lBuilder.length() > 0) {
                sendIntent.putExtra(Intent.EXTRA_TEXT, lBuilder.toString());
            }
        } else {
            // With no stream URIs, a plain-text share is sent, even if the text is empty.
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, lBuilder.toString());
        }
        activity.startActivity(Intent.createChooser(sendIntent, AppContextHolder.context.getString(R.string.share_via)));
        clear();
    }


    // Downloads a URL into the profile's temporary directory. The file name is the current time in
    // milliseconds plus everything from the URL's last dot. For example, ".../anim.gif" gives a
    // name like "1700000000000.gif". It returns null on any exception or when the file ends up
    // empty.
    private static File downloadToFile(String pUrl) {
        try {
            String lExtension = "";
            if (pUrl.contains(".")) {
                lExtension = pUrl.substring(pUrl.lastIndexOf("."));
            }
            File lFile = new File(ProfileManager.getTempDirectory(),
                    String.valueOf(System.currentTimeMillis()) + lExtension);
            InputStream is = null;
            URL url = new URL(pUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            is = connection.getInputStream();
            try {
                // Copies in 4096-byte chunks until read returns -1. The nested finally blocks
                // close the output and input streams even if the copy throws.
                byte[] byteChunk = new byte[4096];
                int n;
                OutputStream fos = new FileOutputStream(lFile);
                try {
                    while ((n = is.read(byteChunk)) != -1) {
                        fos.write(byteChunk, 0, n);
                    }
                    fos.flush();
                } finally {
                    fos.close();
                }
            } finally {
                if (is != null) {
                    is.close();
                }
            }
            if (lFile.length() > 0) {
                return lFile;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Sends each selected message to pCallerId as a new outgoing message. An Image with a caption
    // goes through ChatController.sendImage. Image without a caption, Video, Audio, Document,
    // Contact, and GIF with a local file are sent through MediaSender.sendFile. Everything else,
    // including a GIF with no local file, is sent as its raw content text.
    public static void forward(String pCallerId, boolean isGroup, boolean isEncrypted) {
        for (ChatMessage message : MessageSelection.selectedMessages) {
            TagLogger.debug("Forward", "Message: " + message);
            if (message.mimeType == MimeType.Image) {
                String caption = MessageTextHelper.getCaption(message.content);
                if (!TextUtils.isEmpty(caption)) {
                    String path = message.filePath;
                    // The controller holds a single current outgoing message. It is saved, swapped
                    // for one aimed at the forward target while the send runs, and then restored,
                    // so the open chat keeps its own target.
                    ChatController.OutgoingMessage lPreviousMessage = ChatController.getInstance().getOutgoingMessage();
                    ChatController.OutgoingMessage lOutgoingMessage = ChatController.getInstance().createOutgoingMessage();
                    lOutgoingMessage.isGroup = isGroup;
                    lOutgoingMessage.encrypted = isEncrypted;
                    lOutgoingMessage.isReply = false;
                    lOutgoingMessage.callerId = pCallerId;
                    ChatController.getInstance().setOutgoingMessage(lOutgoingMessage);
                    ChatController.getInstance().sendImage(path, caption);
                    ChatController.getInstance().setOutgoingMessage(lPreviousMessage);
                } else {
                    MediaSender.sendFile(message.filePath, pCallerId, isGroup, isEncrypted);
                }
            } else if (message.mimeType == MimeType.Video || message.mimeType == MimeType.Audio) {
                MediaSender.sendFile(message.filePath, pCallerId, isGroup, isEncrypted);
            } else if (message.mimeType == MimeType.Document || message.mimeType == MimeType.Contact) {
                MediaSender.sendFile(message.filePath, pCallerId, isGroup, isEncrypted);
            } else if (message.mimeType == MimeType.GIF && !TextUtils.isEmpty(message.filePath)) {
                MediaSender.sendFile(message.filePath, pCallerId, isGroup, isEncrypted);
            } else {
                String msgBody = message.content;
                // Text longer than 10000 characters is skipped with a toast, and the loop goes on
                // with the next message.
                if (msgBody.length() > 10000) {
                    ToastUtil.show(AppContextHolder.context.getString(R.string.text_length_is_too_big));
                } else {
                    ChatController.OutgoingMessage lPreviousMessage = ChatController.getInstance().getOutgoingMessage();
                    ChatController.OutgoingMessage lOutgoingMessage = ChatController.getInstance().createOutgoingMessage();
                    lOutgoingMessage.isGroup = isGroup;
                    lOutgoingMessage.encrypted = isEncrypted;
                    lOutgoingMessage.isReply = false;
                    lOutgoingMessage.callerId = pCallerId;
                    ChatController.getInstance().setOutgoingMessage(lOutgoingMessage);
                    ChatController.getInstance().sendText(msgBody);
                    ChatController.getInstance().setOutgoingMessage(lPreviousMessage);
                }
            }
        }
        clear();
    }

    // Sends the selected Text messages as SMS by broadcasting an intent through LocalBroadcaster.
    // Messages that are not Text are skipped without notice. Group sends set "sendsmsfromgroup",
    // and one-to-one sends set "sendsms". Every intent carries the body as "compose" and the
    // recipients as "to1".
    public static void sendAsSms(String person, boolean isGroup) {
        for (ChatMessage message : MessageSelection.selectedMessages) {
            if (message.mimeType == MimeType.Text) {
                String msgBody = message.content;//send text message
                Intent smsIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                if (isGroup) {
                    smsIntent.putExtra("sendsmsfromgroup", true);

                    try {
                        // The limit is 1000 UTF-8 bytes, not characters. For example, 400
                        // characters that each take 3 bytes come to 1200 bytes and are rejected.
                        int size_of_sms = msgBody.getBytes("UTF-8").length;
                        if (size_of_sms <= 1000) {
                            smsIntent.putExtra("compose", msgBody);
                            if (!isGroup) {
                                smsIntent.putExtra("to1", new String[]{person});
                            } else {
                                // Within this branch isGroup is true, so the recipients are the
                                // other members of the group found by person, and the group id is
                                // added.
                                Group group = GroupLookup.findGroup(person);
                                smsIntent.putExtra("to1", group.allOtherMembersNumberButMe);
                                smsIntent.putExtra("groupid", group.id);
                            }
                            LocalBroadcaster.send(smsIntent);
                        } else {
                            ToastUtil.show(AppContextHolder.context.getString(R.string.text_length_is_too_big));
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    smsIntent.putExtra("sendsms", true);

                    try {
                        int size_of_sms = msgBody.getBytes("UTF-8").length;
                        if (size_of_sms <= 1000) {
                            smsIntent.putExtra("compose", msgBody);
                            if (!isGroup) {
                                // In the one-to-one branch the recipient comes from
                                // SmsGroupState.recipientNumber, not from the person argument.
                                smsIntent.putExtra("to1", new String[]{SmsGroupState.recipientNumber});
                            } else {
                                Group group = GroupLookup.findGroup(person);
                                smsIntent.putExtra("to1", group.allOtherMembersNumberButMe);
                                smsIntent.putExtra("groupid", group.id);
                            }
                            LocalBroadcaster.send(smsIntent);
                        } else {
                            ToastUtil.show(AppContextHolder.context.getString(R.string.text_length_is_too_big));
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        MessageSelection.clear();
    }

    // Unlike hasNonTextContent, this counts Link messages as non-text.
    public static boolean hasNonText() {
        for (ChatMessage message : MessageSelection.selectedMessages) {
            if (message.mimeType != MimeType.Text) {
                return true;
            }
        }
        return false;
    }

    // Edits the message only when exactly one is selected. Otherwise it shows an error toast. The
    // selection is cleared as soon as the dialog is shown, so the dialog listeners work on the
    // message passed to them, not on the selection.
    public static void edit(Activity activity) {
        if (MessageSelection.selectedMessages.size() == 1) {
            ChatMessage message = MessageSelection.selectedMessages.get(0);
            // A scheduled message, with scheduledTime above zero, gets a full-screen options
            // dialog. Its style follows the stored theme index of 0, 1 or 2.
            if (message.scheduledTime > 0) {
                Dialog lDialog = null;
                switch (PreferenceStore.getInt("APPLICATION_THEME_INDEX", 0)) {
                    case 0:
                        lDialog = new Dialog(
                                activity,
                                R.style.Theme_Dialog_Fullscreen_Blue);
                        break;
                    case 1:
                        lDialog = new Dialog(
                                activity,
                                R.style.Theme_Dialog_Fullscreen_Bounty);
                        break;
                    case 2:
                        lDialog = new Dialog(
                                activity,
                                R.style.Theme_Dialog_Fullscreen_Graphite);
                        break;
                }

                lDialog.setContentView(R.layout.dialog_options_edit_future_message);
                lDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                lDialog.show();
                LinearLayout editTimeOnly = (LinearLayout) lDialog.findViewById(R
                        .id.edit_future_message_time_only);
                // Each option in the options dialog gets its own listener, built with the
                // activity, the message and the dialog, so the listener can close the dialog.
                editTimeOnly.setOnClickListener(new SendFutureMessageAtTimeListener(activity, message, lDialog));
                LinearLayout editTextOnly = (LinearLayout) lDialog.findViewById(R.id
                        .edit_future_message_only);
                editTextOnly.setOnClickListener(new SendFutureMessageOnTimeListener(activity, message, lDialog));
                LinearLayout editTextAndTime = (LinearLayout) lDialog.findViewById(R
                        .id.edit_future_message_time_both);
                editTextAndTime.setOnClickListener(new SendFutureMessageOnDateListener(activity, message, lDialog));
                LinearLayout cancel = (LinearLayout) lDialog.findViewById(R.id.close);
                cancel.setOnClickListener(new CancelDialogListener(lDialog));
            } else {
                // An unscheduled message gets a plain edit dialog prefilled with its content. The
                // field scrolls after 10 lines.
                Dialog dialog = new Dialog(activity);
                dialog.setContentView(R.layout.dialog_edit_message);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                EditText messageText = (EditText) dialog.findViewById(R.id.message);
                messageText.setText(message.content);
                messageText.setMaxLines(10);
                messageText.setVerticalScrollBarEnabled(true);
                messageText.setMovementMethod(new ScrollingMovementMethod());
                Button done = (Button) dialog.findViewById(R.id.done_button);
                done.setOnClickListener(new SaveEditedMessageListener(messageText, dialog, message));
                Button cancel = (Button) dialog.findViewById(R.id.cancel_button);
                cancel.setOnClickListener(new CloseDialogListener(dialog));
                dialog.show();
            }
        } else {
            ToastUtil.show(AppContextHolder.context.getString(R.string.something_went_wrong));//show error
        }
        MessageSelection.clear();
    }

    // Types 1 and 4 are received messages; hasIncoming checks the same condition.
    public static boolean hasReceived() {
        for (ChatMessage message : MessageSelection.selectedMessages) {
            if (message.messageType == 1 || message.messageType == 4) {
                return true;
            }
        }
        return false;
    }

    // A quote reference counts as absent when it is empty or is the literal string "null".
    public static boolean hasQuote() {
        for (ChatMessage message : MessageSelection.selectedMessages) {
            if (!TextUtils.isEmpty(message.quotedOcid) && !"null".equals(message.quotedOcid)) {
                return true;
            }
        }
        return false;
    }

    // Detects SMS info content by the same prefix that copyText removes.
    public static boolean hasSmsInfo() {
        for (ChatMessage message : MessageSelection.selectedMessages) {
            if (message.content.startsWith("_SMS_INFO_{{")) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasPendingFile() {
        for (ChatMessage message : MessageSelection.selectedMessages) {
            if (message.pendingFile) {
                return true;
            }
        }
        return false;
    }

    // Only a positive scheduledTime counts as scheduled. delete() and confirmDelete() branch on
    // this.
    public static boolean hasScheduled() {
        for (ChatMessage message : MessageSelection.selectedMessages) {
            if (message.scheduledTime > 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasIncoming() {
        for (ChatMessage message : MessageSelection.selectedMessages) {
            if (message.messageType == 1 || message.messageType == 4) {
                return true;
            }
        }
        return false;
    }
}
