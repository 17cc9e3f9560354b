/*
 * Runs the SDK's chat screen. It lists stored chat rows, sends typed text and typing notices,
 * attaches files and images, and opens the call, close and clear actions from the options menu.
 * Stored messages reach the list through a CursorLoader over the chat content URI, and a broadcast
 * receiver, registered while the fragment is attached, asks the adapter to redraw. Each attachment
 * action first passes a runtime permission check, remembered in pendingPermissionAction, then
 * starts an external picker or camera. That result comes back to onActivityResult by request code
 * and ends in an upload. Most calls go through shared singletons such as ChatSession,
 * MessageSender, UIManager and ReveChatActivity.instance, so the chat state held there decides
 * which packets go out.
 */
package com.elvalio.revechatsdk.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Fade;
import android.transition.Transition;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.revechatsdk.AppResources;
import com.elvalio.revechatsdk.AppResources.Ids;
import com.elvalio.revechatsdk.AppResources.Layouts;
import com.elvalio.revechatsdk.AppResources.Strings;
import com.elvalio.revechatsdk.Utility.AppLogger;
import com.elvalio.revechatsdk.Utility.AppUtils;
import com.elvalio.revechatsdk.Utility.ConfirmationDialog;
import com.elvalio.revechatsdk.Utility.FileUtils;
import com.elvalio.revechatsdk.Utility.PackageIds;
import com.elvalio.revechatsdk.Utility.SdkConfig;
import com.elvalio.revechatsdk.chat.ChatSession;
import com.elvalio.revechatsdk.client.ClientInfo;
import com.elvalio.revechatsdk.message.ChatMessage;
import com.elvalio.revechatsdk.message.StanzaPacket;
import com.elvalio.revechatsdk.message.factory.MessageFactory;
import com.elvalio.revechatsdk.message.TypingMessage;
import com.elvalio.revechatsdk.message.sender.MessageSender;
import com.elvalio.revechatsdk.state.ChatState;
import com.elvalio.revechatsdk.storage.ChatContract;
import com.elvalio.revechatsdk.transfer.UploadFileTask;
import com.elvalio.revechatsdk.webrtc.WebRTCHandler;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment is its own text watcher, loader callback and click listener for every button and
 * layout it wires up, so all of those callbacks are methods of this class.
 */
public final class ChatFragment extends Fragment implements TextWatcher, View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

  /**
   * Reset to true whenever a view is created and cleared once onLoadFinished has scrolled to the
   * newest row. As a public static it is shared by every instance and can be read or set from
   * other classes.
   */
  public static boolean shouldScrollToBottom = true;

  EditText messageInput;
  private Button sendButton;
  private Button startChatButton;

  private RecyclerView recyclerView;

  private ChatListCursorAdapter messageAdapter;
  private LinearLayoutManager layoutManager;

  private LinearLayout attachDocumentLayout, attachFromCameraLayout, recordFromCameraLayout, attachFromGalleryLayout;
  LinearLayout sendLayout;
  LinearLayout startChatLayout;
  LinearLayout revealItems;

  boolean itemsHidden = true;
  private View coverView;

  /**
   * Records which action to resume when a permission request returns: 1 document, 2 camera image,
   * 3 gallery, 5 camera video, and 4 for the startup storage request, which resumes nothing.
   */
  private int pendingPermissionAction;

  /**
   * Id under which the message CursorLoader is registered with the activity's loader manager.
   */
  private int loaderId = 1;

  /**
   * Time of the latest keystroke, set in beforeTextChanged. The one-second timers started in
   * onTextChanged compare against it to decide that typing has stopped.
   */
  private Date lastTypingTime = null;

  /**
   * True between the typing "true" notice and the matching "false" notice, so one burst of
   * keystrokes sends a single start notice.
   */
  private boolean typingNotified = false;

  /**
   * Registered on the activity context in onAttach and unregistered in onDetach, so it only hears
   * "refresh_list" broadcasts while the fragment is attached.
   */
  private RefreshReceiver refreshReceiver = new RefreshReceiver();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The action bar title is blanked right after inflating. The cast requires the shared context
    // to be an AppCompatActivity.
    View view = inflater.inflate(Layouts.revechatsdk_fragment_chat, container, false);
    ((AppCompatActivity) ReveChatActivity.instance.context).getSupportActionBar().setTitle("");

    revealItems = (LinearLayout) view.findViewById(Ids.reveal_items);

    attachDocumentLayout = (LinearLayout) view.findViewById(Ids.attachDocument);
    attachFromCameraLayout = (LinearLayout) view.findViewById(Ids.attachFromCamera);
    recordFromCameraLayout = (LinearLayout) view.findViewById(Ids.recordFromCamera);
    attachFromGalleryLayout = (LinearLayout) view.findViewById(Ids.attachFromGallery);

    sendLayout = (LinearLayout) view.findViewById(Ids.sendLayout);
    startChatLayout = (LinearLayout) view.findViewById(Ids.startChatLayout);
    // Only the send row is visible on a fresh view; the start-chat row stays hidden.
    startChatLayout.setVisibility(View.GONE);

    coverView = view.findViewById(Ids.coverView);

    // INVISIBLE rather than GONE keeps the attachment panel laid out, so toggleRevealItems can
    // read its bounds for the circular reveal.
    revealItems.setVisibility(View.INVISIBLE);

    attachDocumentLayout.setOnClickListener(this);
    attachFromCameraLayout.setOnClickListener(this);
    recordFromCameraLayout.setOnClickListener(this);
    attachFromGalleryLayout.setOnClickListener(this);
    // The cover view catches taps outside the opened panel, and its click closes the panel through
    // toggleRevealItems.
    coverView.setOnClickListener(this);

    recyclerView = (RecyclerView) view.findViewById(Ids.recyclerView);
    layoutManager = new LinearLayoutManager(ReveChatActivity.instance.context);
    recyclerView.setLayoutManager(layoutManager);

    messageInput = (EditText) view.findViewById(Ids.enterMessage);
    messageInput.addTextChangedListener(this);
    sendButton = (Button) view.findViewById(Ids.sendMessage);
    sendButton.setOnClickListener(this);
    startChatButton = (Button) view.findViewById(Ids.startChat);
    startChatButton.setOnClickListener(this);
    // Send starts half transparent (alpha 128 of 255) and disabled. onTextChanged enables it once
    // the trimmed text is non-empty.
    sendButton.getBackground().setAlpha(128);
    sendButton.setEnabled(false);

    messageAdapter = new ChatListCursorAdapter(this);
    recyclerView.setAdapter(messageAdapter);

    shouldScrollToBottom = true;

    //start loading from db
    ReveChatActivity.instance.getSupportLoaderManager().initLoader(loaderId, null, this);

    // Storage permission is requested once, when the view is built. Action 4 matches no follow-up
    // branch in onRequestPermissionsResult, so a grant here only allows later attachments and
    // launches nothing.
    if (ContextCompat.checkSelfPermission(ReveChatActivity.instance.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      pendingPermissionAction = 4;
      requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Turns the options menu on. onPrepareOptionsMenu then rebuilds it from the chat state.
    setHasOptionsMenu(true);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    IntentFilter intentFilter = new IntentFilter("refresh_list");
    // The receiver is registered on the shared activity context, not on the context passed in.
    // onDetach unregisters it from that same context, so these two calls must stay paired.
    ReveChatActivity.instance.context.registerReceiver(refreshReceiver, intentFilter);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    ReveChatActivity.instance.context.unregisterReceiver(refreshReceiver);
  }

  /**
   * Runs before each edit, ahead of onTextChanged, so lastTypingTime is set before any timer from
   * onTextChanged reads it. The "true" notice goes out only in CHATTING state, but typingNotified
   * is set either way, so no notice is sent until a timer clears the flag.
   */
  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    AppLogger.logInfo("ChatFragment", "beforeTextChanged");
    lastTypingTime = new Date();
    if (!typingNotified) {
      if (ChatSession.INSTANCE.getChatState() == ChatState.CHATTING) {
        TypingMessage typingMessage = MessageFactory.INSTANCE.createTypingMessage("true");
        MessageSender.INSTANCE.send(typingMessage);
      }
      typingNotified = true;
    }
  }

  /**
   * Sets the send button from the trimmed text, starts a one-shot idle timer, and forwards the
   * current text while chatting or initiating.
   */
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    AppLogger.logInfo("ChatFragment", "onTextChanged");
    // Whitespace-only text counts as empty: "   " trims to length 0, which keeps send disabled at
    // alpha 128.
    if (s.toString().trim().length() == 0) {
      sendButton.setEnabled(false);
      sendButton.getBackground().setAlpha(128);
    } else {
      sendButton.setEnabled(true);
      sendButton.getBackground().setAlpha(255);
    }

    // Each edit gets its own Timer. Its task runs once, on the timer's background thread, after
    // 1000 ms and then cancels that timer. "false" goes out only if no newer keystroke arrived.
    // With keystrokes at 0 ms and 600 ms, the first task fires at 1000 ms and finds 600 + 1000 >
    // 1000, so it does nothing. The second fires at 1600 ms, finds 1600 <= 1600, and ends the
    // burst.
    final Timer buttonTimer = new Timer();
    buttonTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        Date now = new Date();
        if (lastTypingTime.getTime() + 1000L <= now.getTime()) {
          AppLogger.logInfo("ChatFragment", "typing finished!!!");
          if (ChatSession.INSTANCE.getChatState() == ChatState.CHATTING) {
            TypingMessage typingMessage = MessageFactory.INSTANCE.createTypingMessage("false");
            MessageSender.INSTANCE.send(typingMessage);
          }
          typingNotified = false;
        }
        buttonTimer.cancel();
      }
    }, 1000L);

    // The whole trimmed input goes out on every edit, not only on send. It is sent as a packet
    // built with code 777 instead of the 18 the send button uses, and it is never appended to the
    // chat area.
    String msg = messageInput.getText().toString().trim();
    AppLogger.logDebug("ChatApi", "proceedToSendMessage");
    AppLogger.logDebug("ChatApi", "chat state:" + ChatSession.INSTANCE.getChatState());
    if (ChatSession.INSTANCE.getChatState() == ChatState.CHATTING
        || ChatSession.INSTANCE.getChatState() == ChatState.INITIATE) {
      AppLogger.logDebug("ChatApi", "sending sneak peak message");
      ChatMessage chatMessage = MessageFactory.INSTANCE.createMessagePacket(msg, 777);
      MessageSender.INSTANCE.send(chatMessage);
    }
  }

  @Override
  public void afterTextChanged(Editable s) {
    AppLogger.logInfo("ChatFragment", "afterTextChanged");
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Loads every column of every chat row, oldest first, so the last position holds the newest
    // message and is the scroll target in onLoadFinished.
    return new CursorLoader(ReveChatActivity.instance.context, ChatContract.getChatUri(), null, null, null, "time asc");
  }

  @Override
  public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
    AppLogger.logInfo("ChatFragment", "onLoadFinished");
    // Scrolls only when rows exist; a null or empty cursor leaves shouldScrollToBottom unchanged.
    // For example, 12 rows scroll to position 11. The cursor is swapped in after the scroll, even
    // when it is null.
    if (data != null && data.getCount() != 0) {
      AppLogger.logInfo("ChatFragment", "scroll to bottom,data count:" + data.getCount());
      layoutManager.scrollToPosition(data.getCount() - 1);
      shouldScrollToBottom = false;
    }
    messageAdapter.swapCursor(data);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> cursorLoader) {
    // Drops the adapter's cursor when the loader resets, so the adapter stops using a cursor the
    // loader is about to release.
    messageAdapter.swapCursor(null);
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == Ids.sendMessage) {
      // Connection checks run only when the shared context is a ReveChatActivity. Having no
      // network only shows a warning and carries on. Pending reconnect attempts show a warning and
      // return before sending, leaving the typed text in the box.
      if (ReveChatActivity.instance.context instanceof ReveChatActivity) {
        ReveChatActivity instance = (ReveChatActivity) ReveChatActivity.instance.context;
        if (!AppUtils.isNetworkAvailable(ReveChatActivity.instance.context)) {
          instance.showSnackBar(getString(Strings.revechatsdk_no_internet));
        }
        if (instance.reconnectAttempts > 0) {
          instance.showSnackBar(getString(Strings.revechatsdk_connection_problem));
          return;
        }
      }

      String msg = messageInput.getText().toString().trim();
      AppLogger.logDebug("ChatFragment", "sending message:" + msg);
      AppLogger.logDebug("ChatApi", "proceedToSendMessage");
      AppLogger.logDebug("ChatApi", "chat state:" + ChatSession.INSTANCE.getChatState());
      // The message is sent and shown as a visitor message only in CHATTING or INITIATE state, but
      // the input is cleared in every state.
      if (ChatSession.INSTANCE.getChatState() == ChatState.CHATTING
          || ChatSession.INSTANCE.getChatState() == ChatState.INITIATE) {
        AppLogger.logDebug("ChatApi", "sending chat message");
        ChatMessage chatMessage = MessageFactory.INSTANCE.createMessagePacket(msg, 18);
        MessageSender.INSTANCE.send(chatMessage);
        UIManager.INSTANCE.appendMessageFromVisitorToChatArea(chatMessage);
      }
      messageInput.setText("");
    }
    if (id == Ids.coverView) {
      toggleRevealItems();
    }
    // Each attachment branch either launches at once when the permissions are held, or records
    // which action to resume and requests them. Both paths toggle the panel, closing the one the
    // tap came from.
    if (id == Ids.attachDocument) {
      if (ContextCompat.checkSelfPermission(ReveChatActivity.instance.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
          == PackageManager.PERMISSION_GRANTED) {
        pickDocument();
      } else {
        pendingPermissionAction = 1;
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
      }
      toggleRevealItems();
    }
    if (id == Ids.attachFromCamera) {
      if (ContextCompat.checkSelfPermission(ReveChatActivity.instance.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
          == PackageManager.PERMISSION_GRANTED
          && ContextCompat.checkSelfPermission(ReveChatActivity.instance.context, Manifest.permission.CAMERA)
          == PackageManager.PERMISSION_GRANTED) {
        captureImage();
      } else {
        String[] permissions = new String[]{Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Image capture needs both CAMERA and storage, requested under code 2 in that order.
        // onRequestPermissionsResult depends on that order when it checks grantResults[0] and
        // grantResults[1].
        pendingPermissionAction = 2;
        requestPermissions(permissions, 2);
      }
      toggleRevealItems();
    }
    if (id == Ids.recordFromCamera) {
      if (ContextCompat.checkSelfPermission(ReveChatActivity.instance.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
          == PackageManager.PERMISSION_GRANTED
          && ContextCompat.checkSelfPermission(ReveChatActivity.instance.context, Manifest.permission.CAMERA)
          == PackageManager.PERMISSION_GRANTED) {
        captureVideo();
      } else {
        String[] permissions = new String[]{Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // video recording waits for the same permissions as image capture
        pendingPermissionAction = 5;
        requestPermissions(permissions, 2);
      }
      toggleRevealItems();
    }
    if (id == Ids.attachFromGallery) {
      if (ContextCompat.checkSelfPermission(ReveChatActivity.instance.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
          == PackageManager.PERMISSION_GRANTED) {
        pickFromGallery();
      } else {
        pendingPermissionAction = 3;
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
      }
      toggleRevealItems();
    }
    // Replaces the chat screen with StartFragment, passing fragment_message 1. This transaction is
    // not added to the back stack.
    if (id == Ids.startChat) {
      StartFragment startFragment = new StartFragment();
      Bundle bundle = new Bundle();
      bundle.putInt("fragment_message", 1);
      startFragment.setArguments(bundle);
      getFragmentManager().beginTransaction().replace(Ids.container,
          startFragment, null).commit();
    }
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    AppLogger.logDebug("ChatFragment", "onPrepareOptionsMenu");

    // Builds the menu from scratch each time: empty in FEEDBACK state, the chat menu when stored
    // chats exist, and the close-only menu otherwise.
    menu.clear();
    if (ChatSession.INSTANCE.getChatState() == ChatState.FEEDBACK) {
      // nothing to show
    } else if (ChatUtils.getChatCount(ReveChatActivity.instance.context) > 0) {
      ReveChatActivity.instance.getMenuInflater().inflate(AppResources.Menus.revechatsdk_menu_chat, menu);

      // The call items appear only for the two call package ids, and each then only if its voice
      // or video flag is on. Any other package hides both.
      if (ClientInfo.INSTANCE.getPackageId() != PackageIds.CALL_PACKAGE
          && ClientInfo.INSTANCE.getPackageId() != PackageIds.CALL_PACKAGE_EXTENDED) {
        menu.findItem(Ids.action_voice_call).setVisible(false);
        menu.findItem(Ids.action_video_call).setVisible(false);
      } else {
        if (ClientInfo.INSTANCE.isVoiceEnabled()) {
          menu.findItem(Ids.action_voice_call).setVisible(true);
        } else {
          //hidden
          menu.findItem(Ids.action_voice_call).setVisible(false);
        }

        if (ClientInfo.INSTANCE.isVideoEnabled()) {
          menu.findItem(Ids.action_video_call).setVisible(true);
        } else {
          menu.findItem(Ids.action_video_call).setVisible(false);
        }
      }
    } else {
      ReveChatActivity.instance.getMenuInflater().inflate(AppResources.Menus.revechatsdk_menu_close, menu);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int id = item.getItemId();
    // The dialog's wording depends on whether any chats exist; only the texts and the final flag
    // differ between the two. The yes listener deletes all chats and invalidates the menu, so
    // onPrepareOptionsMenu can fall back to the close menu.
    if (id == Ids.action_clear_all) {
      final ConfirmationDialog clearDialog;
      if (ChatUtils.getChatCount(ReveChatActivity.instance.context) != 0) {
        clearDialog = new ConfirmationDialog(ReveChatActivity.instance.context,
            getString(Strings.revechatsdk_clear_chat) + "?",
            getString(Strings.revechatsdk_msg_clear_all_chat),
            getString(Strings.revechatsdk_txt_clear),
            getString(Strings.revechatsdk_cancel),
            true);
      } else {
        clearDialog = new ConfirmationDialog(ReveChatActivity.instance.context,
            getString(Strings.revechatsdk_clear_chat) + "?",
            getString(Strings.revechatsdk_no_text_clear_messages),
            getString(Strings.revechatsdk_txt_clear),
            getString(Strings.revechatsdk_btn_ok),
            false);
      }
      clearDialog.setYesClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ChatUtils.deleteAllChats(ReveChatActivity.instance.context);
          ((AppCompatActivity) ReveChatActivity.instance.context).supportInvalidateOptionsMenu();
          clearDialog.dismiss();
        }
      });
      clearDialog.setNoClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          clearDialog.dismiss();
        }
      });
      clearDialog.show();
    } else if (id == Ids.action_close) {
      final ConfirmationDialog closeDialog = new ConfirmationDialog(ReveChatActivity.instance.context,
          getString(Strings.revechatsdk_close_chat) + "?",
          getString(Strings.revechatsdk_msg_close_chat),
          getString(Strings.revechatsdk_btn_ok),
          getString(Strings.revechatsdk_cancel),
          true);
      closeDialog.setYesClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AppLogger.logDebug("ChatFragment", "yes click,chat state:" + ChatSession.INSTANCE.getChatState());
          // The "you left" row is stored with type 4 before the session is touched. If saving
          // fails, the error is logged and the close continues.
          try {
            ChatFileInfo chatFileInfo = new ChatFileInfo(getString(Strings.revechatsdk_you_left_chat),
                System.currentTimeMillis(), 4);
            ChatUtils.saveChatItem(ReveChatActivity.instance.context, chatFileInfo);
          } catch (Exception e) {
            AppLogger.logWarning("ChatFragment", e);
          }
          ((ReveChatActivity) ReveChatActivity.instance.context).chatClosedManually = true;
          AppLogger.logDebug("ChatApi", "proceedToCloseChat");
          // While chatting, a terminate request goes to the server; in any other state the chat is
          // reset locally at once. Either way the feedback form opens once the dialog is
          // dismissed.
          if (ChatSession.INSTANCE.getChatState() == ChatState.CHATTING) { //send session request terminate
            AppLogger.logDebug("ChatApi", "ChatState:Chatting");
            StanzaPacket chatSessionRequest = MessageFactory.INSTANCE.createChatSessionRequestPacket("terminate");
            MessageSender.INSTANCE.send(chatSessionRequest);
          } else {
            ChatScreenHelper.resetChat();
          }
          closeDialog.dismiss();
          UIManager.INSTANCE.showFeedBackForm();
        }
      });
      closeDialog.setNoClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          closeDialog.dismiss();
        }
      });
      closeDialog.show();
    } else if (id == Ids.action_attach) {
      toggleRevealItems();
    } else if (id == Ids.action_voice_call) {
      try {
        // Call setup runs in an AsyncTask's background method and does nothing while a video call
        // is already running. The call type and originator 0 are set before the call window is
        // shown.
        new AsyncTask() {
          @Override
          protected Object doInBackground(Object[] objects) {
            if (!WebRTCHandler.INSTANCE.isVideoCallRunning()) {
              WebRTCHandler.INSTANCE.setCallType("voice");
              WebRTCHandler.INSTANCE.setCallOriginator(0);
              UIManager.INSTANCE.showVoiceCallWindow();
            }
            return null;
          }
        }.execute();
      } catch (android.content.ActivityNotFoundException ane) {
        Log.d("Calling a Phone Number", "Call failed" + ane);
      }
    } else if (id == Ids.action_video_call) {
      try {
        new AsyncTask() {
          @Override
          protected Object doInBackground(Object[] objects) {
            if (!WebRTCHandler.INSTANCE.isVideoCallRunning()) {
              WebRTCHandler.INSTANCE.setCallType("video");
              WebRTCHandler.INSTANCE.setCallOriginator(0);
              UIManager.INSTANCE.showVideoCallWindow();
            }
            return null;
          }
        }.execute();
      } catch (android.content.ActivityNotFoundException ane) {
        Log.d("Calling a Phone Number", "Call failed" + ane);
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onDestroy() {
    // Invalidating the menu makes the activity rebuild its options without this fragment's items.
    super.onDestroy();
    AppLogger.logDebug("ChatFragment", "onDestroy");
    ((AppCompatActivity) ReveChatActivity.instance.context).supportInvalidateOptionsMenu();
  }

  /**
   * On Lollipop and later, each call builds both a show and a hide circular reveal from the
   * panel's current bounds, and itemsHidden picks which one runs. Showing flips itemsHidden at
   * once. Hiding flips it only when the animation ends.
   */
  private void toggleRevealItems() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Animator animShow, animHide;

      // get the origin for the clipping circle
      int cx = (revealItems.getLeft() + revealItems.getRight());
      // With left 0 and right 600, the circle grows from x 600 on the top edge. For a 600 by 200
      // panel, the radius computed below is 600.
      int cy = revealItems.getTop();

      // get the final radius for the clipping circle
      int finalRadius = Math.max(revealItems.getWidth(), revealItems.getHeight());

      // create the animator for this view (the start radius is zero)
      animShow = ViewAnimationUtils.createCircularReveal(revealItems, cx, cy, 0, finalRadius);
      animShow.setInterpolator(new AccelerateDecelerateInterpolator());
      animShow.setDuration(400);

      // get the final radius for the clipping circle
      finalRadius = Math.max(revealItems.getWidth(), revealItems.getHeight());

      // create the animator for this view (the end radius is zero)
      animHide = ViewAnimationUtils.createCircularReveal(revealItems, cx, cy, finalRadius, 0);

      if (itemsHidden) {
        revealItems.setVisibility(View.VISIBLE);
        animShow.start();
        itemsHidden = false;
        coverView.setVisibility(View.VISIBLE);
      } else {
        // The panel is kept visible so the shrinking circle has something to draw. The cover goes
        // away at once, while the panel turns invisible only in the end listener.
        revealItems.setVisibility(View.VISIBLE);

        animHide.addListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            revealItems.setVisibility(View.INVISIBLE);
            itemsHidden = true;
          }
        });
        animHide.start();
        coverView.setVisibility(View.GONE);
      }
    } else {
      // Below Lollipop, visibility and the flag switch immediately, with no animation.
      if (itemsHidden) {
        revealItems.setVisibility(View.VISIBLE);
        itemsHidden = false;
        coverView.setVisibility(View.VISIBLE);
      } else {
        revealItems.setVisibility(View.INVISIBLE);
        itemsHidden = true;
        coverView.setVisibility(View.GONE);
      }
    }
  }

  private void pickDocument() {
    Intent intent = new Intent();
    intent.setType("*/*");
    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/msword", "text/plain", "application/pdf"});
    intent.setAction(Intent.ACTION_GET_CONTENT);
    startActivityForResult(Intent.createChooser(intent, "Choose File to Upload.."), 1);
  }

  /**
   * The camera writes into the file from ChatUtils.getCapturedImageFile through a FileProvider
   * URI. Read and write access is granted to every activity that can handle the capture intent.
   * onActivityResult under code 2 fetches the same file again rather than reading returned data.
   * Failures are only logged.
   */
  private void captureImage() {
    try {
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      File imageFile = ChatUtils.getCapturedImageFile(getContext());
      Uri photoUri = FileProvider.getUriForFile(ReveChatActivity.instance.context,
          FileUtils.getFileProviderAuthority(ReveChatActivity.instance.context), imageFile);
      List<ResolveInfo> resolvedIntentActivities = ReveChatActivity.instance.context.getPackageManager()
          .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
      for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
        String packageName = resolvedIntentInfo.activityInfo.packageName;
        ReveChatActivity.instance.context.grantUriPermission(packageName, photoUri,
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
      intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
      startActivityForResult(intent, 2);
    } catch (Exception e) {
      AppLogger.logWarning("ChatFragment", e);
    }
  }

  /**
   * Uses request code 1, so the recording comes back through the document branch of
   * onActivityResult, where video/mp4 is one of the accepted types.
   */
  private void captureVideo() {
    try {
      Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
      File videoFile = ChatUtils.getCapturedVideoFile(getContext());
      Uri videoUri = FileProvider.getUriForFile(ReveChatActivity.instance.context,
          FileUtils.getFileProviderAuthority(ReveChatActivity.instance.context), videoFile);
      List<ResolveInfo> resolvedIntentActivities = ReveChatActivity.instance.context.getPackageManager()
          .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
      for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
        String packageName = resolvedIntentInfo.activityInfo.packageName;
        ReveChatActivity.instance.context.grantUriPermission(packageName, videoUri,
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
      intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
      startActivityForResult(intent, 1);
    } catch (Exception e) {
      AppLogger.logWarning("ChatFragment", e);
    }
  }

  /**
   * Picks from external images. The result comes back under code 3, with the chosen URI in data.
   */
  private void pickFromGallery() {
    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    startActivityForResult(intent, 3);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only RESULT_OK is handled; cancelled requests fall through silently. The codes are 1 for
    // document or video, 2 for camera image and 3 for gallery image.
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == 1) {
        if (data == null) {
          return;
        }
        Uri uri = data.getData();
        AppLogger.logDebug("ChatFragment", "File Uri : " + uri);
        String mimeType = FileUtils.getMimeType(ReveChatActivity.instance.context, uri);
        AppLogger.logDebug("ChatFragment", "mimeType:" + mimeType);
        if (mimeType != null && (mimeType.equalsIgnoreCase("application/msword")
            || mimeType.equalsIgnoreCase("text/plain")
            || mimeType.equalsIgnoreCase("video/mp4")
            || mimeType.equalsIgnoreCase("application/pdf"))) {
          try {
            long size;
            // The stream is cast to FileInputStream so its channel size can be read. If the
            // provider returns another stream type, the ClassCastException lands in the outer
            // catch and is only logged.
            try (FileInputStream sizeStream = (FileInputStream) ReveChatActivity.instance.context.getContentResolver()
                .openInputStream(uri)) {
              size = sizeStream.getChannel().size();
            }
            // Integer division gives whole MiB, so only files under 10 MiB upload. 10,485,759
            // bytes gives 9 and uploads; 10,485,760 gives 10 and shows the too-large toast.
            int fileSizeInMB = (int) (size / (1024 * 1024));
            AppLogger.logDebug("ChatFragment", "File size is " + fileSizeInMB + " MB");
            if (fileSizeInMB < 10) {
              UploadFileTask.upload(ReveChatActivity.instance.context, uri, SdkConfig.uploadUrl, "datafile");
            } else {
              Toast.makeText(ReveChatActivity.instance.context, Strings.revechatsdk_large_file, Toast.LENGTH_LONG).show();
            }
          } catch (Exception e) {
            AppLogger.logWarning("ChatFragment", e);
          }
        } else {
          Toast.makeText(ReveChatActivity.instance.context, getString(Strings.revechatsdk_invalid_file), Toast.LENGTH_LONG).show();
        }
      }
      // The original capture is resized into a new path and then deleted. filePath stays null if
      // no capture file exists, and upload is called with whatever filePath holds.
      if (requestCode == 2) {
        File capturedImageFile = ChatUtils.getCapturedImageFile(ReveChatActivity.instance.context);
        String filePath = null;
        if (capturedImageFile.exists()) {
          String imagePath = capturedImageFile.getPath();
          filePath = ChatUtils.resizeImage(ReveChatActivity.instance.context, imagePath);
          capturedImageFile.delete();
        }
        AppLogger.logDebug("ChatFragment", "filePath : " + filePath);
        UploadFileTask.upload(ReveChatActivity.instance.context, filePath, SdkConfig.uploadUrl, "datafile");
      }
      // The gallery URI is mapped to a file path and resized, and the resized copy is what gets
      // uploaded.
      if (requestCode == 3) {
        Uri selectedImage = data.getData();
        AppLogger.logDebug("ChatFragment", "gallery image uri: " + selectedImage);
        String imagePath = ChatUtils.getPathFromUri(ReveChatActivity.instance.context, selectedImage);
        AppLogger.logDebug("ChatFragment", "Absolute Image Path: " + imagePath);
        String resizedPath = ChatUtils.resizeImage(ReveChatActivity.instance.context, imagePath);
        AppLogger.logDebug("ChatFragment", "Compressed Image Path: " + resizedPath);
        UploadFileTask.upload(ReveChatActivity.instance.context, resizedPath, SdkConfig.uploadUrl, "datafile");
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // An empty result array, as when the request is interrupted, returns before any index is read.
    if (grantResults == null || grantResults.length < 1) return;
    // Camera actions (2 image, 5 video) need both grants, and a partial grant starts nothing.
    // Other actions check only the first result and dispatch by the permission's name: storage
    // resumes gallery (3) or document (1), and action 4 matches neither.
    if (pendingPermissionAction == 2 || pendingPermissionAction == 5) {
      if (grantResults.length >= 2
          && grantResults[0] == PackageManager.PERMISSION_GRANTED
          && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
        if (pendingPermissionAction == 5) {
          captureVideo();
        } else {
          captureImage();
        }
      }
    } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      switch (permissions[0]) {
        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
          if (pendingPermissionAction == 3) {
            pickFromGallery();
          } else if (pendingPermissionAction == 1) {
            pickDocument();
          }
          break;
        case Manifest.permission.CAMERA:
          pickDocument();
          break;
      }
    }
  }

  /**
   * Opens the full-screen image fragment with the chat id and file path as arguments, and on API
   * 21 and later adds fade and shared-element transitions. The tapped view is paired under
   * "myImage_" plus the id, so id 42 gives "myImage_42". The back stack entry lets back return to
   * the chat.
   */
  public void openImageFragment(long chatItemId, String path, ImageView imageView) {
    ImageViewFragment imageViewFragment = new ImageViewFragment();
    Bundle bundle = new Bundle();
    bundle.putLong("chat_id", chatItemId);
    bundle.putString("file_path", path);
    imageViewFragment.setArguments(bundle);

    if (Build.VERSION.SDK_INT >= 21) {
      imageViewFragment.setSharedElementEnterTransition(new DetailsTransition());
      Transition fadeTransition = new Fade();
      Transition exitTransition = new Fade();
      imageViewFragment.setEnterTransition(fadeTransition);
      this.setExitTransition(exitTransition);
      imageViewFragment.setSharedElementReturnTransition(new DetailsTransition());
    }
    FragmentTransaction ft = ReveChatActivity.instance.getSupportFragmentManager()
        .beginTransaction().replace(Ids.container, imageViewFragment, null);

    String shareName = "myImage_" + chatItemId;
    ft.addSharedElement(imageView, shareName);

    ft.addToBackStack(null).commit();
  }

  public static void openDocument(String path) {
    AppLogger.logDebug("ChatFragment", "onDocumentClicked");
    try {
      Intent target = new Intent(Intent.ACTION_VIEW);
      AppLogger.logDebug("ChatFragment", "filePath:" + path);
      String mimetype = "*/*";
      if (path.toString().contains(".doc") || path.toString().contains(".docx")) {
        mimetype = "application/msword";
        // Word document
      } else if (path.toString().contains(".pdf")) {
        mimetype = "application/pdf";
        // PDF file
      } else if (path.toString().contains(".txt")) {
        mimetype = "text/plain";
        // Text file
      }
      File file = new File(path);

      Uri photoUri = FileProvider.getUriForFile(ReveChatActivity.instance.context,
          FileUtils.getFileProviderAuthority(ReveChatActivity.instance.context), file);
      List<ResolveInfo> resolvedIntentActivities = ReveChatActivity.instance.context.getPackageManager()
          .queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);
      for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
        String packageName = resolvedIntentInfo.activityInfo.packageName;
        ReveChatActivity.instance.context.grantUriPermission(packageName, photoUri,
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
      target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      target.setDataAndType(photoUri, mimetype);
      target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ReveChatActivity.instance.context.startActivity(target);
    } catch (Exception e) {
      AppLogger.logWarning("ChatFragment", e);
    }
  }

  /**
   * chat_id defaults to 0, which means no id; a non-zero id is removed from the adapter's pending
   * download ids. Every broadcast then ends in notifyDataSetChanged, which redraws the current
   * cursor without querying the loader again.
   */
  final class RefreshReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      AppLogger.logDebug("ChatFragment", "refresh list");
      long chatId = intent.getLongExtra("chat_id", 0);
      if (chatId != 0) {
        ChatListCursorAdapter adapter = messageAdapter;
        AppLogger.logDebug(adapter.logTag, "Removing download id:" + chatId);
        adapter.pendingDownloadIds.remove(Long.valueOf(chatId));
      }
      messageAdapter.notifyDataSetChanged();
    }
  }
}
