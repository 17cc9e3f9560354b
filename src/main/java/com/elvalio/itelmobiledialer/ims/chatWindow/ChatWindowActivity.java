/*
 * Shows one conversation, either with a contact by number or with a group by id, based on the
 * launching intent's extras. onCreate builds the header, list and compose bar. It registers a
 * content observer on DataHelper.MESSAGES_URI and a local broadcast receiver, then loads the
 * messages. Both the observer and the receiver call loadMessages again, which swaps a fresh cursor
 * into ChatAdapter and queues seen notices through SeenSender. onResume publishes this chat into
 * static fields of SmsGroupState, ChatWindowHelper, ChatWindowBridge and MessageSelection, and the
 * ChatController singleton carries sends and the quote state of the outgoing message.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.braodcast.LocalBroadcaster;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.ims.FullscreenCameraCaptureActivity;
import com.elvalio.itelmobiledialer.ims.MessageForwardActivity;
import com.elvalio.itelmobiledialer.ims.chatWindow.bridge.ChatWindowBridge;
import com.elvalio.itelmobiledialer.ims.chatWindow.bridge.ChatWindowEvent;
import com.elvalio.itelmobiledialer.ims.chatWindow.bridge.ChatWindowListener;
import com.elvalio.itelmobiledialer.ims.chatWindow.cache.MessageHighlighter;
import com.elvalio.itelmobiledialer.ims.chatWindow.cache.MessageSelection;
import com.elvalio.itelmobiledialer.ims.chatWindow.controller.ChatController;
import com.elvalio.itelmobiledialer.ims.chatWindow.datetimepicker.DateTimePickerHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.group.Group;
import com.elvalio.itelmobiledialer.ims.chatWindow.group.GroupLookup;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.ChatWindowHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.SmsGroupState;
import com.elvalio.itelmobiledialer.ims.chatWindow.interfaces.Controllable;
import com.elvalio.itelmobiledialer.ims.chatWindow.interfaces.OverFlowMenuOptionSelectListener;
import com.elvalio.itelmobiledialer.ims.chatWindow.interfaces.RefreshCallback;
import com.elvalio.itelmobiledialer.ims.chatWindow.seenSending.SeenSender;
import com.elvalio.itelmobiledialer.ims.chatWindow.stickers.StaticStickerFragment;
import com.elvalio.itelmobiledialer.ims.chatWindow.stickers.StickeroidFragment;
import com.elvalio.itelmobiledialer.ims.chatWindow.stickers.TenorGifFragment;
import com.elvalio.itelmobiledialer.ims.chatWindow.supportiveActivities.ContactShareActivity;
import com.elvalio.itelmobiledialer.ims.chatWindow.supportiveActivities.FullScreenImageGalleryActivity;
import com.elvalio.itelmobiledialer.ims.confide.SmokeEffects;
import com.elvalio.itelmobiledialer.permissions.PermissionCallback;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.itelmobiledialer.wrappres.CallHelper;
import com.elvalio.itelmobiledialer.xdatabase.GroupMessageDatabase;
import com.elvalio.itelmobiledialer.xdatabase.MessageDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;

/**
 * One conversation, with a contact or a group: its messages, newest last, and the compose bar.
 * Everything it sends goes through ChatController; the list follows the messages table.
 */
public final class ChatWindowActivity extends BaseActivity implements ChatWindowListener, Controllable,
        OverFlowMenuOptionSelectListener, RefreshCallback {

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell a camera
     * capture from a picked document.
     */
    private static final int REQUEST_CAMERA = 59;
    private static final int REQUEST_DOCUMENT = 60;
    /**
     * Set in onCreate and onResume. onDestroy clears it only if it still points at this window, so
     * an older window's onDestroy cannot null out a newer one.
     */
    private static ChatWindowActivity instance;

    /** The contact's number, or the group id. */
    String contactNumber;
    /**
     * True only when the intent carries KEY_GROUP_ID. It selects group or one-to-one queries,
     * calls, SMS recipients and state everywhere below.
     */
    boolean isGroup;
    boolean isEncrypted;
    /**
     * When set, sendMessage hands the text to the dialer GUI broadcast as an SMS instead of to
     * ChatController.
     */
    boolean isSmsChat;
    /** A broadcast, or a group the user is no longer in, can be read but not written to. */
    boolean isReadOnly;
    /**
     * The bottom panel (GIFs or stickers) now shown, or null. onBackPressed hides it before
     * leaving the screen.
     */
    Fragment currentFragment;
    FrameLayout fragmentContainer;

    /**
     * False lists the chat's normal messages and true lists its scheduled ones. toggleScheduled
     * flips it, and both queries in loadMessages take it.
     */
    private boolean showFuture;
    /**
     * The cursor the adapter currently holds. It is closed only after a newer one has been swapped
     * in, or in onDestroy.
     */
    private Cursor shownCursor;
    private ChatAdapter adapter;
    private RecyclerView messageList;
    private EditText messageEdit;
    private View quoteView;
    private TextView quotedText;
    private TextView typingView;
    private View selectionBar;
    private TextView selectionCount;
    private ChatHeaderHelper headerHelper;
    private SeenSender seenSender;
    /**
     * Non-null while a voice note is recording. recordVoice uses that to decide between starting
     * and stopping.
     */
    private MediaRecorder recorder;
    private File recording;
    /**
     * Wall-clock milliseconds at which recording started; the sent duration is the stop time minus
     * this.
     */
    private long recordingStart;
    /**
     * Bound to the main looper, so anything posted through it, including the observer's callbacks,
     * runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final MessageObserver messageObserver = new MessageObserver();
    private final MessageReceiver messageReceiver = new MessageReceiver();

    /** The messages table changed: the list is read again. */
    private final class MessageObserver extends ContentObserver {
        MessageObserver() {
            // Passing the main-thread handler makes onChange run on the UI thread, where
            // loadMessages may touch the RecyclerView.
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Reloads the whole list from the database on any change; no diff is made against the
            // old cursor.
            loadMessages();
        }
    }

    /** What the dialer service tells the open chat: typing, burning, smoke, group changes. */
    private final class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String typing = intent.getStringExtra("typing_mesage");
            // For a contact, typing must equal the chat's number. For a group, the intent's
            // groupID must equal the chat's id.
            if (typing != null && (typing.equals(contactNumber) || contactNumber.equals(intent.getStringExtra("groupID")))) {
                headerHelper.showTemporaryMessage(typingView, getString(R.string.typing));
            } else if (intent.getBooleanExtra("SMOKE_ANIMATION_INDICATION", false)) {
                // The effect is queued for the CALLER_ID before the reload, so the rows are bound
                // again after it is queued.
                SmokeEffects.queue(intent.getStringExtra("CALLER_ID"));
                loadMessages();
            } else if (intent.hasExtra("update_group_members")) {
                // The group is refreshed first, then the count is set again from the header
                // helper, so the count follows the refresh.
                headerHelper.refreshGroup(intent.getStringExtra("update_group_members"));
                headerHelper.setParticipantCount((TextView) findViewById(R.id.tvParticipantCount));
            } else if (intent.hasExtra("CALLER_ID")) {
                // A burn message's time is up: its row burns when it is bound again.
                loadMessages();
            }
        }
    }

    /**
     * A permission answer as two actions (a denial may do nothing).
     */
    private static final class PermissionAnswer implements PermissionCallback {
        private final Runnable granted;
        private final Runnable denied;

        /**
         * granted must not be null, because onGranted runs it unconditionally; denied may be null.
         */
        PermissionAnswer(Runnable granted, Runnable denied) {
            this.granted = granted;
            this.denied = denied;
        }

        @Override
        public void onGranted() {
            granted.run();
        }

        @Override
        public void onDenied() {
            // A null denial action means a refusal is silently ignored, as recordVoice uses it.
            if (denied != null) {
                denied.run();
            }
        }
    }

    /**
     * Returns the window most recently created or resumed, which may be paused, or null once that
     * window is destroyed.
     */
    public static ChatWindowActivity getInstance() {
        return instance;
    }

    /** A dialog over the open chat window. */
    public static AlertDialog.Builder getAlertDialogBuilder() {
        // Needs a live window, because instance is the builder's context.
        return new AlertDialog.Builder(instance);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_chat_window);
        Intent intent = getIntent();
        // The group flag comes only from the presence of KEY_GROUP_ID. If it is present,
        // contactNumber is that id; otherwise it is KEY_NUMBER.
        isGroup = intent.hasExtra("KEY_GROUP_ID");
        contactNumber = isGroup ? intent.getStringExtra("KEY_GROUP_ID") : intent.getStringExtra("KEY_NUMBER");
        isEncrypted = intent.getBooleanExtra("KEY_IS_ENCRYPTED", false);
        isSmsChat = intent.getBooleanExtra("KEY_IS_SMS_CHAT", false);
        Group group = isGroup ? GroupLookup.findGroup(contactNumber) : null;
        // For example, a KEY_GROUP_ID that GroupLookup cannot find gives group == null, so the
        // chat is read-only and the compose bar is hidden below.
        isReadOnly = intent.getBooleanExtra("KEY_IS_BROADCAST", false) || (isGroup && group == null);

        // Set before the header and adapter are built from it; onResume sets it again each time
        // the window returns.
        SmsGroupState.currentGroup = group;

        headerHelper = new ChatHeaderHelper(this, contactNumber, isGroup);
        headerHelper.updateAvatar((ImageView) findViewById(R.id.ivAvatar));
        headerHelper.setTitle((TextView) findViewById(R.id.tvTitle));
        headerHelper.setParticipantCount((TextView) findViewById(R.id.tvParticipantCount));
        typingView = findViewById(R.id.tvTyping);

        messageList = findViewById(R.id.rvMessages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation at the bottom next to the compose bar,
        // with the newest message last.
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);
        // An encrypted chat opens with the end-to-end notice above its messages.
        adapter = new ChatAdapter(isEncrypted, ChatAdapter.AdapterType.REGULAR, this);
        messageList.setAdapter(adapter);

        selectionBar = findViewById(R.id.selectionBar);
        selectionCount = findViewById(R.id.tvSelectionCount);
        quoteView = findViewById(R.id.composeQuoteView);
        quotedText = findViewById(R.id.tvComposeQuote);
        fragmentContainer = findViewById(R.id.fragmentContainer);
        messageEdit = findViewById(R.id.etMessage);
        // Watches the compose field as the user types.
        messageEdit.addTextChangedListener(new MessageTextWatcher(this));
        findViewById(R.id.composeBar).setVisibility(isReadOnly ? View.GONE : View.VISIBLE);

        EmojIconActions emojIconActions = new EmojIconActions(this, findViewById(R.id.root), messageEdit, (ImageView) findViewById(R.id.ivEmoji));
        emojIconActions.setKeyboardListener(new KeyboardOpenListener(this));
        // Attaches the emoji panel to the compose field and the emoji icon;
        // onRequest(ShowEmojiKeyboard) later clicks that icon.
        emojIconActions.ShowEmojIcon();

        // Queue for the seen notices that loadMessages collects; onDestroy stops it through its
        // running flag.
        seenSender = new SeenSender(contactNumber, isGroup);
        // Registered with descendants included, so a change under any URI beneath MESSAGES_URI
        // reloads. Registering before the first load leaves no gap in which a change could be
        // missed.
        getContentResolver().registerContentObserver(DataHelper.MESSAGES_URI, true, messageObserver);
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
        // First load; it also builds the highlighter positions that the highlight below relies on.
        loadMessages();

        String ocid = intent.getStringExtra("KEY_OCID_ID");
        if (ocid != null) {
            // The message id from the intent is highlighted only after loadMessages has built
            // positions from the cursor.
            MessageHighlighter.highlight(ocid);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set again because another chat window may have replaced it while this one was in the
        // background.
        instance = this;
        // The chat in front is the one messages go to and the rows and menus read.
        SmsGroupState.currentNumber = contactNumber;
        SmsGroupState.chatId = contactNumber;
        // A group has no single recipient, so the recipient is null for group chats.
        SmsGroupState.recipientNumber = isGroup ? null : contactNumber;
        SmsGroupState.currentGroup = isGroup ? GroupLookup.findGroup(contactNumber) : null;
        // ChatController is one shared instance, so it is pointed at this chat every time the
        // window comes to the front; later sends go to whichever chat was opened last.
        ChatController.getInstance().open(contactNumber, isGroup, isEncrypted);
        ChatWindowHelper.openChat = contactNumber;
        ChatWindowHelper.isGroupChat = isGroup;
        ChatWindowHelper.isSecret = isEncrypted;
        ChatWindowHelper.chatWindow = this;
        ChatWindowBridge.listener = this;
        MessageSelection.setListener(this);
        // The wallpaper chosen in IMSBackgroundSelector, kept under the chat id, "01010101" and the encrypted flag.
        int wallpaper = getSharedPreferences("DialerPref", MODE_PRIVATE).getInt(contactNumber + "01010101" + (isEncrypted ? 1 : 0), 0);
        // 0 means no wallpaper was chosen, so the list keeps its layout background.
        if (wallpaper != 0) messageList.setBackgroundResource(wallpaper);
    }

    @Override
    public void onPause() {
        // Only the open-chat markers are cleared here. SmsGroupState, the bridge listener and
        // instance stay set until another window replaces them or onDestroy runs.
        ChatWindowHelper.openChat = null;
        ChatWindowHelper.chatWindow = null;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The observer and receiver are removed first so that no reload can reach a cursor or view
        // that is being torn down.
        getContentResolver().unregisterContentObserver(messageObserver);
        if (shownCursor != null) {
            shownCursor.close();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        // Stops the seen-notice sender through its flag; queued ids may not all be sent.
        seenSender.running = false;
        // A recording still running when the window closes is released without being sent.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        // Cleared only if no newer window has already taken the listener.
        if (ChatWindowBridge.listener == this) {
            ChatWindowBridge.listener = null;
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Reads the chat's messages (or its scheduled ones), marks the unread ones read, and tells the
     * other side that each incoming one it holds no seen mark (3210) for is seen, also one that came
     * while the chat was open; a confide one is told when it is opened.
     */
    void loadMessages() {
        // The empty string is the search filter, so every message of the chat is listed. Group and
        // one-to-one messages come from different tables.
        Cursor cursor = isGroup
                ? GroupMessageDatabase.GroupMessageQuery.searchGroupMessages(contactNumber, showFuture, "")
                : MessageDatabase.MessageQuery.searchMessages(contactNumber, "", showFuture, isEncrypted);
        // Caller ids of incoming rows to report as seen, collected during the single pass over the
        // cursor.
        ArrayList<String> unseen = new ArrayList<>();
        boolean unread = false;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int type = cursor.getInt(cursor.getColumnIndex("messagetype"));
                // Only message types 1 and 4 count as incoming; every other type is skipped for
                // both read marking and seen notices.
                boolean incoming = type == 1 || type == 4;
                unread |= incoming && cursor.getInt(cursor.getColumnIndex("notification")) == 1;
                // A row is queued unless its delivery status is already 3210 or it is a confide
                // message.
                if (incoming && cursor.getInt(cursor.getColumnIndex("deliverystatus")) != 3210
                        && cursor.getInt(cursor.getColumnIndex("is_confide")) == 0) {
                    unseen.add(cursor.getString(cursor.getColumnIndex("callerid")));
                }
            } while (cursor.moveToNext());
        }
        // The new cursor is swapped in before the old one is closed, so the adapter never holds a
        // closed cursor.
        adapter.swapCursor(cursor);
        if (shownCursor != null) {
            shownCursor.close();
        }
        shownCursor = cursor;
        // Positions are rebuilt on every reload, so a highlight maps to the row's current index.
        MessageHighlighter.buildPositions(cursor);
        for (String id : unseen) {
            seenSender.enqueue(id);
        }
        // The database is written only when at least one incoming row had notification 1; a reload
        // with nothing unread writes nothing.
        if (unread) {
            if (isGroup) {
                DataHelper.getDefaultInstance().markGroupMessagesSeen(contactNumber);
            } else {
                // The one-to-one mark passes the encrypted flag as 1 or 0, so the regular and
                // secret chats with one number are marked separately.
                DataHelper.getDefaultInstance().markMessagesSeen(contactNumber, isEncrypted ? 1 : 0);
            }
        }
        // Every reload jumps to the last row, including reloads caused by broadcasts.
        messageList.scrollToPosition(adapter.getItemCount() - 1);
    }

    /** Sends the typed text; an empty text is refused. */
    public void sendMessage(View view) {
        String text = messageEdit.getText().toString();
        // Whitespace-only text is refused by the trimmed check, but accepted text is sent
        // untrimmed, with its spaces.
        if (TextUtils.isEmpty(text.trim())) {
            ToastUtil.show(getString(R.string.cannotSendEmptyMessage));
            return;
        }
        // 10000 characters pass; 10001 are refused.
        if (text.length() > 10000) {
            ToastUtil.show(getString(R.string.text_length_is_too_big));
            return;
        }
        if (isSmsChat) {
            Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            // a group's SMS goes to its other members, under the group's id
            intent.putExtra(isGroup ? "sendsmsfromgroup" : "sendsms", true);
            intent.putExtra("compose", text);
            // A group's recipients are its allOtherMembersNumberButMe array; a contact gets a
            // one-element array with its number.
            intent.putExtra("to1", isGroup ? GroupLookup.findGroup(contactNumber).allOtherMembersNumberButMe : new String[]{contactNumber});
            intent.putExtra("groupid", isGroup ? contactNumber : null);
            LocalBroadcaster.send(intent);
        } else {
            ChatController.getInstance().sendText(text);
        }
        // The field is cleared and the quote dropped only after the text was handed on; a refused
        // text keeps both.
        messageEdit.setText("");
        exitQuoteMode();
    }

    /** Schedules the typed text for the date and time the user picks. */
    public void scheduleMessage(View view) {
        // Captured now, so edits made while the picker is open do not change what is scheduled.
        final String text = messageEdit.getText().toString();
        if (TextUtils.isEmpty(text.trim())) {
            ToastUtil.show(getString(R.string.cannotSendEmptyMessage));
            return;
        }
        DateTimePickerHelper.showDialog(this, (date, sendOriginalTime) -> {
            // A null date schedules nothing and leaves the text in the field.
            if (date != null) {
                // Unlike sendMessage, this does not leave quote mode.
                ChatController.getInstance().scheduleText(text, date, sendOriginalTime);
                messageEdit.setText("");
            }
        });
    }

    /** Shows the chat's scheduled messages instead of its sent ones, or back. */
    public void toggleScheduled(View view) {
        showFuture = !showFuture;
        // A new adapter is made each time. Its first flag is true only for the regular view of an
        // encrypted chat, so the scheduled list never shows the encryption notice.
        adapter = new ChatAdapter(isEncrypted && !showFuture, showFuture ? ChatAdapter.AdapterType.FUTURE : ChatAdapter.AdapterType.REGULAR, this);
        messageList.setAdapter(adapter);
        loadMessages();
    }

    /** The next message burns this many seconds after it is seen; the dialer service reads it when sending. */
    public void chooseBurnTime(View view) {
        final String[] seconds = getResources().getStringArray(R.array.burn_time_display_value);
        String[] labels = new String[seconds.length];
        for (int i = 0; i < seconds.length; i++) {
            // Each array entry becomes a label through the burn_seconds format, while the raw
            // entries are kept for parsing.
            labels[i] = getString(R.string.burn_seconds, seconds[i]);
        }
        getAlertDialogBuilder().setTitle(R.string.burn_after)
                .setItems(labels, (dialog, which) -> getSharedPreferences("DialerPref", Context.MODE_PRIVATE).edit()
                        .putInt("BURN_MESSAGE_TIME", Integer.parseInt(seconds[which])).apply())
                .show();
    }

    /** Starts a voice note, or stops and sends the one being recorded. */
    public void recordVoice(View view) {
        if (recorder == null) {
            // Recording starts only after microphone permission is granted; a denial does nothing.
            PermissionHelper.microphone.with(this).request(this, new PermissionAnswer(this::startRecording, null));
        } else {
            try {
                // MediaRecorder.stop throws when no valid audio was captured, for example when
                // stopped right after starting. The recorder is then released and nothing is sent.
                recorder.stop();
            } catch (RuntimeException e) {
                recorder.release();
                recorder = null;
                return;
            }
            recorder.release();
            recorder = null;
            // Milliseconds between start and stop. For example, start at 1000 and stop at 4500
            // gives 3500.
            int duration = (int) (System.currentTimeMillis() - recordingStart);
            ChatController.getInstance().sendAudio(recording.getAbsolutePath(), "", duration, true);
        }
    }

    private void startRecording() {
        try {
            File folder = new File(getFilesDir(), "voice");
            folder.mkdirs();
            // Each note is named by the current time in milliseconds under files/voice, so
            // successive notes get distinct files.
            recording = new File(folder, System.currentTimeMillis() + ".m4a");
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recording.getAbsolutePath());
            // MediaRecorder needs the source, format, encoder and output file set in this order
            // before prepare, and prepare before start.
            recorder.prepare();
            recorder.start();
            recordingStart = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
            if (recorder != null) {
                recorder.release();
            }
            recorder = null;
        }
    }

    public void openAttachments(View view) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_chat_attachment);
        dialog.findViewById(R.id.attachGallery).setOnClickListener(v -> {
            dialog.dismiss();
            launchPicker("gallery");
        });
        dialog.findViewById(R.id.attachCamera).setOnClickListener(v -> {
            dialog.dismiss();
            // The camera choice goes through a permission request; CameraPermissionCallback
            // handles the outcome.
            PermissionHelper.camera.with(this).request(this, new CameraPermissionCallback(this));
        });
        dialog.findViewById(R.id.attachDocument).setOnClickListener(v -> {
            dialog.dismiss();
            launchPicker("document");
        });
        dialog.findViewById(R.id.attachContact).setOnClickListener(v -> {
            dialog.dismiss();
            launchPicker("contact");
        });
        dialog.findViewById(R.id.attachConfide).setOnClickListener(v -> {
            dialog.dismiss();
            ChatWindowLauncher.openConfideMessage(this, contactNumber, isGroup);
        });
        dialog.findViewById(R.id.attachLocation).setOnClickListener(new ShowLocationListener(dialog, this));
        dialog.findViewById(R.id.attachAskLocation).setOnClickListener(new ShareLocationRequestListener(this, dialog));
        dialog.findViewById(R.id.close).setOnClickListener(new DismissAttachmentDialogListener(dialog));
        dialog.show();
    }

    /**
     * "camera", "gallery" and "contact" are matched by name. Any other value, such as "document",
     * opens the system picker for any openable file.
     */
    void launchPicker(String type) {
        switch (type) {
            case "camera":
                // Only the camera and the document picker return results to onActivityResult; the
                // gallery and contact screens are started without a request code.
                startActivityForResult(new Intent(this, FullscreenCameraCaptureActivity.class), REQUEST_CAMERA);
                break;
            case "gallery":
                startActivity(new Intent(this, FullScreenImageGalleryActivity.class));
                break;
            case "contact":
                startActivity(new Intent(this, ContactShareActivity.class));
                break;
            default:
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, REQUEST_DOCUMENT);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one with no data, is ignored for both request codes.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_CAMERA) {
            ArrayList<String> paths = new ArrayList<>();
            // The capture screen returns one path, which goes to the caption step as a one-item
            // list instead of being sent directly.
            paths.add(data.getStringExtra("resultFilePath"));
            ChatWindowLauncher.openCaptionSetter(this, paths);
        } else if (requestCode == REQUEST_DOCUMENT && data.getData() != null) {
            // The picked content is copied into app storage first, because sendFile takes a path.
            File file = copyToFile(data.getData());
            if (file != null) {
                ChatController.getInstance().sendFile(file.getAbsolutePath());
            }
        }
    }

    /** A picked document is copied under its own name, as the upload sends a file. */
    private File copyToFile(Uri uri) {
        String name = uri.getLastPathSegment();
        File folder = new File(getFilesDir(), "documents");
        folder.mkdirs();
        // getName keeps only the text after the last separator, so the copy lands directly in
        // files/documents. With no segment, the time in milliseconds is the name, and an existing
        // file of that name is overwritten.
        File file = new File(folder, name == null ? String.valueOf(System.currentTimeMillis()) : new File(name).getName());
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // Returned only after both streams are closed by the try-with-resources.
            return file;
        } catch (Exception e) {
            // On any failure, the user is told the file does not exist and nothing is sent.
            e.printStackTrace();
            ToastUtil.show(getString(R.string.file_does_not_exist));
            return null;
        }
    }

    public void showStickers(View view) {
        onRequest(RequestType.ShowStickers);
    }

    public void showGifs(View view) {
        onRequest(RequestType.ShowGif);
    }

    public void showOverflowMenu(View view) {
        onRequest(RequestType.OpenOptionMenu);
    }

    public void goBack(View view) {
        onBackPressed();
    }

    // The header's call buttons: a group's call is its conference, a contact's a call to them.
    public void audioCall(View view) {
        if (isGroup) CallHelper.startConferenceAudioOnly(contactNumber);
        else CallHelper.makeAudioCall(contactNumber);
    }

    public void videoCall(View view) {
        if (isGroup) CallHelper.startConferenceWithVideo(contactNumber);
        else CallHelper.makeVideoCall(contactNumber);
    }

    @Override
    public void onBackPressed() {
        // Back first clears a selection, then closes a bottom panel, and only then leaves the
        // chat.
        if (MessageSelection.hasSelection) {
            MessageSelection.clear();
        } else if (currentFragment != null) {
            onRequest(RequestType.HideBottomFragments);
        } else {
            super.onBackPressed();
        }
    }

    /** The actions on the selected messages. */
    public void onSelectionAction(View view) {
        // Dispatches on the tapped icon's id; the copy, delete, edit and share actions are left to
        // MessageSelection.
        int id = view.getId();
        if (id == R.id.ivCopy) {
            MessageSelection.copyText(this);
        } else if (id == R.id.ivDelete) {
            MessageSelection.delete(this);
        } else if (id == R.id.ivEdit) {
            MessageSelection.edit(this);
        } else if (id == R.id.ivShare) {
            MessageSelection.share(this);
        } else if (id == R.id.ivForward) {
            // The forward screen sends the selection to the chat the user picks there.
            startActivity(new Intent(this, MessageForwardActivity.class));
        } else if (id == R.id.ivReply && MessageSelection.getCount() == 1) {
            ChatController.OutgoingMessage outgoing = ChatController.getInstance().getOutgoingMessage();
            outgoing.isReply = true;
            // The quote is stored on the controller's shared outgoing message, so the next
            // sendText carries it until exitQuoteMode resets it.
            outgoing.quotedMessage = MessageSelection.getSelectedMessages().get(0);
            quotedText.setText(outgoing.quotedMessage.content);
            quoteView.setVisibility(View.VISIBLE);
            // The selection is cleared after the quote is taken, since the quote no longer reads
            // from it.
            MessageSelection.clear();
        }
    }

    public void closeQuote(View view) {
        exitQuoteMode();
    }

    /**
     * Resets both reply fields and hides the quote bar, so a later send carries no quote.
     */
    private void exitQuoteMode() {
        ChatController.OutgoingMessage outgoing = ChatController.getInstance().getOutgoingMessage();
        outgoing.isReply = false;
        outgoing.quotedMessage = null;
        quoteView.setVisibility(View.GONE);
    }

    void closeFragment() {
        if (currentFragment != null) {
            // commitAllowingStateLoss lets this run even after the activity state has been saved,
            // for example from a late callback.
            getSupportFragmentManager().beginTransaction().remove(currentFragment).commitAllowingStateLoss();
            currentFragment = null;
        }
    }

    private void showFragment(Fragment fragment) {
        // The previous panel is removed first, so at most one bottom fragment is shown at a time.
        closeFragment();
        currentFragment = fragment;
        fragmentContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commitAllowingStateLoss();
    }

    @Override
    public void onRequest(RequestType type) {
        switch (type) {
            case HideBottomFragments:
                closeFragment();
                // The container is hidden only for this request; showFragment makes it visible
                // again.
                fragmentContainer.setVisibility(View.GONE);
                break;
            case ShowEmojiKeyboard:
                // Reuses the emoji icon's own click handling instead of opening the panel
                // directly.
                findViewById(R.id.ivEmoji).performClick();
                break;
            case ShowGif:
                showFragment(TenorGifFragment.getInstance());
                break;
            case ShowStickers:
                showFragment(StaticStickerFragment.getInstance());
                break;
            case ShowBubbleToneStickers:
                showFragment(StickeroidFragment.getInstance());
                break;
            case ShowLocation:
                ChatController.getInstance().shareLocation();
                break;
            case OpenOptionMenu:
                Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.dialog_chat_overflow);
                // One listener serves every option id below and receives this activity twice, once
                // in each of its two roles, along with the dialog.
                OverflowMenuItemClickListener listener = new OverflowMenuItemClickListener(this, this, dialog);
                for (int id : new int[]{R.id.changeBackground, R.id.addChatParty, R.id.sendSMS, R.id.addToContacts, R.id.block,
                        R.id.unblock, R.id.openRegularChat, R.id.openSecretChat}) {
                    dialog.findViewById(id).setOnClickListener(listener);
                }
                dialog.findViewById(R.id.close).setOnClickListener(new DismissOverflowMenuListener(dialog));
                dialog.show();
                break;
            case ExitQuoteMode:
                exitQuoteMode();
                break;
        }
    }

    @Override
    public void onOptionSelected(OptionType type) {
        // A group's SMS chat sends to every member through the SMS gateway.
        ChatWindowLauncher.openChatWindow(this, contactNumber, true, true, false);
    }

    /** The selection changed: the action bar shows while anything is selected. */
    @Override
    public void onRefresh() {
        // The bar and count follow MessageSelection; with nothing selected, the bar hides.
        selectionBar.setVisibility(MessageSelection.hasSelection ? View.VISIBLE : View.GONE);
        selectionCount.setText(String.valueOf(MessageSelection.getCount()));
        // Every row is rebound so that its selected look matches the new selection.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onEvent(ChatWindowEvent event) {
        // Events other than these two are ignored here.
        if (event == ChatWindowEvent.ExitQuoteMode) {
            exitQuoteMode();
        } else if (event == ChatWindowEvent.HideBottomFragment) {
            onRequest(RequestType.HideBottomFragments);
        }
    }

    @Override
    public void onEventIndex(ChatWindowEvent event, int index) {
        // The row is rebound for every event, but only Highlight also scrolls to it.
        adapter.notifyItemChanged(index);
        if (event == ChatWindowEvent.Highlight) {
            messageList.scrollToPosition(index);
        }
    }

    /** An incoming location request was tapped: the user may answer it with the location. */
    @Override
    public void onEventMessage(ChatWindowEvent event, ChatMessage message) {
        PermissionHelper.location.with(this).request(this, new PermissionAnswer(() -> {
            // Runs only after location permission is granted; a denial shows a toast and opens no
            // dialog.
            ChatController.getInstance().setLocationRequestPending();
            Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_location_request);
            // Both answers get the request's content and caller id; the two listeners differ in
            // how the location is shared.
            dialog.findViewById(R.id.btnAccept).setOnClickListener(new LocationAcceptedListener(message.content, message.callerId, dialog));
            dialog.findViewById(R.id.btnShareOnce).setOnClickListener(new LocationUsedListener(message.content, message.callerId, dialog));
            dialog.findViewById(R.id.close).setOnClickListener(new DismissDialogListener(dialog));
            dialog.show();
        }, () -> ToastUtil.show(getString(R.string.location_permission))));
    }
}
