/*
 * Hosts the chat screen and turns numbered messages from the chat layer into fragment swaps,
 * sounds, saved chat items and reconnect attempts. Other code posts to the static messageHandler.
 * Its handleMessage either acts directly or builds a Bundle with a fragment_type and hands it to
 * the nested FragmentHandler, which creates the matching fragment and puts it in the container.
 * Lifecycle methods share state with that handler: onPause marks it paused and samples whether the
 * screen is interactive, and onResume clears the flag and resends queued messages. A connectivity
 * receiver and the socket-closed case both call reconnect(), which restarts the chat only while
 * the activity is alive, the network is up and the socket is disconnected. Camera, audio and
 * storage permissions are requested at start and chained in the result callback, and each grant is
 * recorded in SdkConfig.
 */
package com.elvalio.revechatsdk.ui;

import android.Manifest.permission;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.elvalio.revechatsdk.AppResources;
import com.elvalio.revechatsdk.Utility.AppLogger;
import com.elvalio.revechatsdk.Utility.AppUtils;
import com.elvalio.revechatsdk.Utility.PausableHandler;
import com.elvalio.revechatsdk.Utility.SdkConfig;
import com.elvalio.revechatsdk.Utility.VisitorHolder;
import com.elvalio.revechatsdk.chat.ChatAgent;
import com.elvalio.revechatsdk.chat.ChatSession;
import com.elvalio.revechatsdk.connection.ConnectionManager;
import com.elvalio.revechatsdk.connection.ConnectionState;
import com.elvalio.revechatsdk.message.ChatMessage;
import com.elvalio.revechatsdk.message.StanzaPacket;
import com.elvalio.revechatsdk.message.VCardMessage;
import com.elvalio.revechatsdk.message.factory.MessageFactory;
import com.elvalio.revechatsdk.message.sender.MessageSender;
import com.elvalio.revechatsdk.model.VCardData;
import com.elvalio.revechatsdk.state.AgentState;
import com.elvalio.revechatsdk.state.ChatState;
import com.elvalio.revechatsdk.state.LoginState;
import com.elvalio.revechatsdk.storage.SessionPreferences;
import com.elvalio.revechatsdk.webrtc.WebRTCHandler;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Handler.Callback so that messageHandler, built in onCreate with this activity as its
 * callback, routes every posted message into handleMessage on the main thread.
 */
public class ReveChatActivity extends AppCompatActivity implements Handler.Callback {

    /**
     * Static so that code without a reference to the activity can post to it. It is set in
     * onCreate and set to null in onDestroy, so a sender must check for null before posting.
     */
    public static Handler messageHandler;
    public static ReveChatActivity instance;
    /**
     * True between onResume and onPause; shared statically so other code can tell whether the chat
     * screen is showing.
     */
    public static boolean inForeground;
    /**
     * Set to false by the receiver when the network drops. While it is false, a connectivity
     * broadcast that finds the network available calls reconnect().
     */
    public boolean connected = true;
    public Context context;
    /**
     * Counts socket-closed events since the last socket-open, which resets it to 0. A value of 1
     * reconnects at once, and any higher value waits 10 seconds first.
     */
    public int reconnectAttempts = 0;
    /**
     * Set true in onResume and sampled from PowerManager in onPause. When it is false, the
     * socket-closed case does not try to reconnect.
     */
    boolean screenInteractive;
    /**
     * Set by onBackPressed when leaving from the offline form, so that a later socket close is not
     * treated as a dropped connection.
     */
    boolean chatClosedManually = false;
    /**
     * Checked by reconnect(), which can still run from a delayed timer after the activity has been
     * destroyed.
     */
    boolean destroyed = false;
    private RelativeLayout parentLayout;
    private FrameLayout fragmentContainer;
    private boolean chatActive = false;
    /**
     * Set when an offline form is shown by codes 9 and 6; a back press in that state also closes
     * the chat.
     */
    private boolean offline = false;
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    private FragmentHandler fragmentHandler = new FragmentHandler();
    /**
     * A single indefinite snackbar, created on first use and then reused with new text. Only a
     * socket-open message dismisses it.
     */
    private Snackbar snackbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.logDebug("ReveChatActivity", "onCreate");
        setContentView(AppResources.Layouts.revechatsdk_activity_chat);
        parentLayout = (RelativeLayout) findViewById(AppResources.Ids.parentLayout);
        fragmentContainer = (FrameLayout) findViewById(AppResources.Ids.container);
        fragmentContainer.setVisibility(View.VISIBLE);
        AppLogger.logDebug("ReveChatActivity", "Application_id:com.elvalio.revechatsdk");
        Toolbar toolbar = findViewById(AppResources.Ids.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(AppResources.Strings.revechatsdk_title_chat_window));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();
        getSupportActionBar().setElevation(0.0F);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Created on the main thread, so it uses the main looper and messages posted from other
        // threads are handled on the UI thread.
        messageHandler = new Handler(this);
        instance = this;

        // The first screen is a StartFragment (fragment_type 3). Its fragment_message is 1 if the
        // network was available at launch and 2 if it was not.
        Bundle bundle = new Bundle();
        bundle.putInt("fragment_type", 3);
        if (AppUtils.isNetworkAvailable(this)) {
            bundle.putInt("fragment_message", 1);
        } else {
            bundle.putInt("fragment_message", 2);
        }

        Message message = new Message();
        message.setData(bundle);
        fragmentHandler.sendMessage(message);

        // Listens for connectivity changes until onDestroy unregisters the receiver.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
        fragmentHandler.activity = this;
        connected = true;
        context = this;

        // Each permission uses its own request code, which onRequestPermissionsResult switches on:
        // camera 2, storage 3, audio 1. A permission already held sets its SdkConfig flag
        // directly. Below API level M no request is made and the flag is left unchanged.
        if (ContextCompat.checkSelfPermission(this, permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(new String[]{permission.CAMERA}, 2);
        } else
            SdkConfig.cameraGranted = true;

        if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(new String[]{permission.WRITE_EXTERNAL_STORAGE}, 3);
        } else
            SdkConfig.storageGranted = true;

        if (ContextCompat.checkSelfPermission(this, permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(new String[]{permission.RECORD_AUDIO}, 1);
        } else
            SdkConfig.recordAudioGranted = true;

    }

    /**
     * Switches on message.what and returns true for every code it handles. Any other code returns
     * false, which lets the Handler fall back to its own handleMessage.
     */
    @Override
    public boolean handleMessage(Message message) {
        AppLogger.logDebug("ReveChatActivity", "handleMessage:");
        Bundle bundle;
        Message msg;
        switch (message.what) {

            // Shows the offline form (fragment_type 2) with the offline header and marks the
            // activity offline.
            case 9:
                AppLogger.logDebug("ReveChatActivity", "OFFLINE_INTERFACE");
                bundle = new Bundle();
                bundle.putInt("fragment_type", 2);
                bundle.putString("title_message", getString(AppResources.Strings.revechatsdk_header_offline_window));
                msg = new Message();
                msg.setData(bundle);
                fragmentHandler.sendMessage(msg);
                offline = true;
                return true;

            // Only refreshes the options menu and plays the receive sound; the agent's message is
            // not saved in this case.
            case 8:
                AppLogger.logDebug("ReveChatActivity", "AGENT_MESSAGE");
                supportInvalidateOptionsMenu();
                ChatUtils.playReceiveSound(this);

                return true;

            // Codes 3 and 2 both replace the container with a fresh ChatFragment (fragment_type
            // 1).
            case 3:
            case 2:
                AppLogger.logDebug("ReveChatActivity", "CHAT_INITIATE_INTERFACE");
                bundle = new Bundle();
                msg = new Message();
                bundle.putInt("fragment_type", 1);
                msg.setData(bundle);
                fragmentHandler.sendMessage(msg);
                return true;

            case 14:
                AppLogger.logDebug("ReveChatActivity", "CHAT_REQUEST_ACCEPTED");
                // Saves a join notice as a chat item of type 4, timestamped now, and raises the
                // scroll flag so the list shows it. It then swaps in the chat screen.
                ChatFileInfo chatFileInfo = new ChatFileInfo(getString(AppResources.Strings.revechatsdk_agent_join_chat), System.currentTimeMillis(), 4);
                ChatFragment.shouldScrollToBottom = true;
                ChatUtils.saveChatItem(this, chatFileInfo);
                ChatFragment.shouldScrollToBottom = true;
                bundle = new Bundle();
                msg = new Message();
                bundle.putInt("fragment_type", 1);
                msg.setData(bundle);
                fragmentHandler.sendMessage(msg);
                return true;

            case 7:
                AppLogger.logDebug("ReveChatActivity", "VISITOR_MESSAGE");
                // message.obj must hold a ChatMessage; the cast throws otherwise. The message is
                // converted and saved, and the scroll flag is raised so it comes into view.
                ChatFileInfo receivedMessageInfo = ChatUtils.toChatItem((ChatMessage) message.obj);
                ChatUtils.saveChatItem(this, receivedMessageInfo);
                ChatFragment.shouldScrollToBottom = true;
                supportInvalidateOptionsMenu();
                return true;
            // Same as code 9 but with the decline header, and it also marks the activity offline.
            case 6:
                AppLogger.logDebug("ReveChatActivity", "CHAT_REQUEST_DECLINED");
                bundle = new Bundle();
                bundle.putInt("fragment_type", 2);
                bundle.putString("title_message", getString(AppResources.Strings.revechatsdk_header_offline_window_decline));
                msg = new Message();
                msg.setData(bundle);
                fragmentHandler.sendMessage(msg);
                offline = true;
                return true;

            case 5:
                AppLogger.logDebug("ReveChatActivity", "QUEUE_INTERFACE");
                // A queue position above 0 shows the StartFragment with fragment_message 3 and the
                // number; for example, queueNo 2 puts queue_no 2 in its arguments. A value of 0 or
                // less shows the offline form with the decline header, but does not set offline.
                int queueNo = ChatSession.INSTANCE.getQueueNo();
                if (queueNo > 0) {
                    bundle = new Bundle();
                    bundle.putInt("fragment_type", 3);
                    bundle.putInt("fragment_message", 3);
                    bundle.putInt("queue_no", queueNo);
                    msg = new Message();
                    msg.setData(bundle);
                    fragmentHandler.sendMessage(msg);
                } else {
                    bundle = new Bundle();
                    bundle.putInt("fragment_type", 2);
                    bundle.putString("title_message", getString(AppResources.Strings.revechatsdk_header_offline_window_decline));
                    msg = new Message();
                    msg.setData(bundle);
                    fragmentHandler.sendMessage(msg);
                }
                return true;

            // Shows the feedback form (fragment_type 7).
            case 4:
                AppLogger.logDebug("ReveChatActivity", "FEEDBACK_FORM");
                AppLogger.logDebug("ReveChatActivity", "CHAT CLOSED BY VISITOR ");
                bundle = new Bundle();
                msg = new Message();
                bundle.putInt("fragment_type", 7);
                msg.setData(bundle);
                fragmentHandler.sendMessage(msg);
                ChatFragment.shouldScrollToBottom = true;
                return true;

            case 1:
                AppLogger.logDebug("ReveChatActivity", "PRECHAT_FORM");
                // Stores the visitor id only when none is saved yet, so an existing id is kept.
                // VisitorHolder.visitor must be non-null here.
                if (SessionPreferences.getVisitorId(this) == null)
                    SessionPreferences.setVisitorId(this, VisitorHolder.visitor.id);
                // No chat request is sent while the offline form is on screen.
                if (!(getCurrentFragment() instanceof OfflineMessageFragment)) {
                    AppLogger.logDebug("ChatApi", "proceedToRequest");
                    // a chat request is only sent from an idle or finished chat while connected, logged in and an agent is available
                    if ((ChatSession.INSTANCE.getChatState() == ChatState.IDLE
                            || ChatSession.INSTANCE.getChatState() == ChatState.FEEDBACK
                            || ChatSession.INSTANCE.getChatState() == ChatState.END)
                            && ConnectionManager.INSTANCE.getCurrentWebSocketConnectionState() == ConnectionState.CONNECTED
                            && VisitorHolder.visitor.loginState == LoginState.LOGGED_IN
                            && ChatAgent.INSTANCE.getAgentState() == AgentState.YES) {
                        System.out.println("sendChatRequest");
                        // The VCard with the visitor's email, name and phone goes out before the
                        // session request. The state then moves to INITIATE, which fails the state
                        // check above, so a repeated code 1 does not send a second request.
                        VCardData vCardData = new VCardData();
                        vCardData.email = VisitorHolder.visitor.email;
                        vCardData.name = VisitorHolder.visitor.name;
                        vCardData.phone = VisitorHolder.visitor.phone;
                        VCardMessage vCardMessage = MessageFactory.INSTANCE.createVCARDMessage(vCardData);
                        MessageSender.INSTANCE.send(vCardMessage);
                        StanzaPacket requestPacket = MessageFactory.INSTANCE.createChatSessionRequestPacket("initiate");
                        MessageSender.INSTANCE.send(requestPacket);
                        ChatSession.INSTANCE.setChatState(ChatState.INITIATE);
                    }
                }
                return true;

            // Only logged; the screen stays as it is.
            case 12:
                AppLogger.logDebug("ReveChatActivity", "CHAT_TRANSFERRED");
                return true;

            // Voice call screen (fragment_type 5). Codes 19 and 16 do the same for the video call
            // screen (6) and the incoming call screen (4).
            case 18:
                AppLogger.logDebug("ReveChatActivity", "VOICE_CALL_INTERFACE");
                bundle = new Bundle();
                msg = new Message();
                bundle.putInt("fragment_type", 5);
                msg.setData(bundle);
                fragmentHandler.sendMessage(msg);
                return true;

            case 19:
                AppLogger.logDebug("ReveChatActivity", "VIDEO_CALL_INTERFACE");
                bundle = new Bundle();
                msg = new Message();
                bundle.putInt("fragment_type", 6);
                msg.setData(bundle);
                fragmentHandler.sendMessage(msg);
                return true;

            case 16:
                AppLogger.logDebug("ReveChatActivity", "INCOMING_CALL_RECEIVER_INTERFACE");
                bundle = new Bundle();
                msg = new Message();
                bundle.putInt("fragment_type", 4);
                msg.setData(bundle);
                fragmentHandler.sendMessage(msg);
                return true;

            case 10:
                AppLogger.logDebug("ReveChatActivity", "SHOW_AGENT_TYPING");
                // Shows and hides the typing indicator by saving chat items of type 9 and type 10.
                // Both carry the same typing text and the current time.
                ChatFileInfo info = new ChatFileInfo(getString(AppResources.Strings.revechatsdk_agent_typing), System.currentTimeMillis(), 9);
                ChatUtils.saveChatItem(this, info);
                ChatFragment.shouldScrollToBottom = true;
                return true;

            case 11:
                AppLogger.logDebug("ReveChatActivity", "HIDE_AGENT_TYPING");
                info = new ChatFileInfo(getString(AppResources.Strings.revechatsdk_agent_typing), System.currentTimeMillis(), 10);
                ChatUtils.saveChatItem(this, info);
                ChatFragment.shouldScrollToBottom = true;
                return true;

            case 13:
                AppLogger.logDebug("ReveChatActivity", "SOCKET_CLOSED");
                AppLogger.logDebug("ReveChatActivity", "isChatClosedManually:" + chatClosedManually);
                // When the user closed the chat or the screen was off at the last pause, no
                // reconnect is tried. If the chat screen is shown, its send bar is swapped for the
                // start-chat layout and the keyboard is hidden. Failures while hiding the keyboard
                // are only logged.
                if (chatClosedManually || !screenInteractive) {
                    AppLogger.logDebug("ReveChatActivity", "chat closed manually or screen is off");
                    Fragment fragment = getCurrentFragment();
                    if (fragment != null && fragment instanceof ChatFragment) {
                        ChatFragment chatFragment = (ChatFragment) fragment;
                        chatFragment.sendLayout.setVisibility(View.GONE);
                        chatFragment.startChatLayout.setVisibility(View.VISIBLE);
                        Activity activity = ReveChatActivity.instance;
                        try {
                            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (activity.getCurrentFocus() != null) {
                                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                            }
                        } catch (Exception e) {
                            AppLogger.logWarning("Utils", e);
                        }
                    }
                    return true;
                }

                // A visible StartFragment gets fragment_message 4; any other screen gets the
                // connection-problem snackbar.
                Fragment fragment = getCurrentFragment();
                if (fragment instanceof StartFragment) {
                    bundle = new Bundle();
                    bundle.putInt("fragment_message", 4);
                    ((StartFragment) fragment).handleArguments(bundle);
                } else {
                    showSnackBar(getString(AppResources.Strings.revechatsdk_connection_problem));
                }

                // Reconnects only when a network is available. Example: the first close makes
                // reconnectAttempts 1 and reconnects at once; a second close before any
                // socket-open makes it 2 and schedules the 10-second timer.
                if (!AppUtils.isNetworkAvailable(this))
                    AppLogger.logDebug("ReveChatActivity", "Internet not available");
                else {
                    reconnectAttempts++;
                    if (reconnectAttempts == 1)
                        reconnect();
                    else {
                        AppLogger.logDebug("ReveChatActivity", "Will Reconnect after 10 second");
                        // The TimerTask runs on the timer's own thread. It fires once, cancels its
                        // timer and posts reconnect() to the UI thread. reconnect() checks
                        // destroyed and the socket state again at that time.
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        reconnect();
                                    }
                                });
                            }
                        }, 10000);
                    }
                }

                return true;

            case 15:
                AppLogger.logDebug("ReveChatActivity", "SOCKET_OPEN");
                // Resets the counter so the next socket close reconnects at once.
                reconnectAttempts = 0;
                // Dismisses the snackbar and restores focus to the chat input, which showSnackBar
                // made unfocusable.
                if (snackbar != null) {
                    snackbar.dismiss();
                    if (getCurrentFragment() instanceof ChatFragment) {
                        ChatFragment f = (ChatFragment) getSupportFragmentManager().findFragmentById(AppResources.Ids.container);
                        f.messageInput.setFocusable(true);
                    }
                }
                return true;
        }

        return false;
    }

    /**
     * Does nothing after onDestroy, without a network, or when the socket is in any state other
     * than DISCONNECTED, so a second trigger does not start another connection. A visible
     * StartFragment gets fragment_message 1; otherwise the reconnecting snackbar is shown and
     * ChatScreenHelper restarts the chat.
     */
    final void reconnect() {
        if (!destroyed) {
            if (AppUtils.isNetworkAvailable(this)) {
                if (ConnectionManager.INSTANCE.getCurrentWebSocketConnectionState() == ConnectionState.DISCONNECTED) {
                    AppLogger.logDebug("ReveChatActivity", "Reconnecting");
                    Fragment fragment = getCurrentFragment();
                    if (fragment instanceof StartFragment) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("fragment_message", 1);
                        ((StartFragment) fragment).handleArguments(bundle);
                    } else {
                        showSnackBar(getString(AppResources.Strings.revechatsdk_reconnecting));
                        ChatScreenHelper.startChat(this);
                    }
                }
            }
        }
    }

    /**
     * Returns the fragment now in the container, or null before the first transaction completes.
     */
    public final Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(AppResources.Ids.container);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared before the drain so that the resent messages are handled instead of being held
        // back again.
        fragmentHandler.paused = false;
        // deliver the messages that were held back while paused
        while (fragmentHandler.pendingMessages.size() > 0) {
            // Taking from the front resends messages in the order they arrived.
            Message message = fragmentHandler.pendingMessages.elementAt(0);
            fragmentHandler.pendingMessages.removeElementAt(0);
            fragmentHandler.sendMessage(message);
        }

        inForeground = true;
        // Removes every notification this app has posted once the chat is visible again.
        NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();

        screenInteractive = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        fragmentHandler.paused = true;
        inForeground = false;

        // isInteractive exists from API 20 (KITKAT_WATCH); older devices use isScreenOn. The
        // result decides whether a later socket close triggers a reconnect.
        PowerManager powerManager = (PowerManager) this.getSystemService(Service.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            screenInteractive = powerManager.isInteractive();
        else
            screenInteractive = powerManager.isScreenOn();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.logDebug("ReveChatActivity", "onDestroy>>");
        // Hangs up any active call and sets destroyed so a pending timer reconnect does nothing.
        // It then releases the receiver and clears the handler links to this activity.
        WebRTCHandler.INSTANCE.hangupCall();
        destroyed = true;
        unregisterReceiver(connectivityReceiver);
        messageHandler = null;
        fragmentHandler.activity = null;
    }

    @Override
    public void onBackPressed() {
        // Every attached fragment that is a call screen is told to end, cancel or decline its
        // call.
        Fragment fragment = getCurrentFragment();
        Fragment currentFragment;
        List<Fragment> list = getSupportFragmentManager().getFragments();
        for (Fragment frag : list) {
            currentFragment = frag;
            if (currentFragment != null && currentFragment instanceof VoiceCallFragment)
                ((VoiceCallFragment) currentFragment).endCall();
            else if (currentFragment != null && currentFragment instanceof VideoCallFragment)
                ((VideoCallFragment) currentFragment).cancelCall();
            else if (currentFragment != null && currentFragment instanceof IncomingCallFragment)
                ((IncomingCallFragment) currentFragment).declineCall();
        }
        // Back navigation goes ahead only when the container does not hold a call screen, so on a
        // call screen the back press just ends the call. Leaving from the offline form marks the
        // chat as closed manually and closes it.
        if (!(fragment instanceof VoiceCallFragment) && !(fragment instanceof VideoCallFragment) && !(fragment instanceof IncomingCallFragment)) {
            super.onBackPressed();
            AppLogger.logDebug("ReveChatActivity", "onBackPressed");
            if (offline) {
                chatClosedManually = true;
                ChatScreenHelper.closeChat();
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        AppLogger.logDebug("ReveChatActivity", "OnActivityResult");
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Reuses one snackbar and swaps its text. While it shows, the chat input cannot take focus
     * until a socket-open message restores it.
     */
    public final void showSnackBar(String message) {
        AppLogger.logDebug("ReveChatActivity", "displaySnackBar");

        if (snackbar == null)
            snackbar = Snackbar.make(parentLayout, message, Snackbar.LENGTH_INDEFINITE);
        else
            snackbar.setText(message);

        if (getCurrentFragment() instanceof ChatFragment) {
            ChatFragment f = (ChatFragment) getSupportFragmentManager().findFragmentById(AppResources.Ids.container);
            f.messageInput.setFocusable(false);
        }

        snackbar.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grants are chained: a camera grant leads to the audio check and request, and an
        // audio grant leads to the storage check. A denial at any step ends the chain. Storage
        // (code 3) only sets its flag.
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    WebRTCHandler.INSTANCE.setCameraPermissionGranted(true);
                    SdkConfig.cameraGranted = true;
                    if (ContextCompat.checkSelfPermission(this, permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            requestPermissions(new String[]{permission.RECORD_AUDIO}, 1);
                    } else
                        SdkConfig.recordAudioGranted = true;
                }
            }
            break;

            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    WebRTCHandler.INSTANCE.setMediaPermissionGranted(true);
                    SdkConfig.recordAudioGranted = true;
                    if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            requestPermissions(new String[]{permission.WRITE_EXTERNAL_STORAGE}, 3);
                    } else
                        SdkConfig.storageGranted = true;
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
                    Log.d("ReveChatActivity", "Camera Permission Denied");
            }
            break;

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    SdkConfig.storageGranted = true;
            }
            break;

        }
    }

    /**
     * On connectivity broadcasts it calls reconnect() only after an earlier loss set connected to
     * false. On a loss it tells a StartFragment with fragment_message 2, or shows the no-internet
     * snackbar over any other fragment; with no fragment it shows nothing. Any exception is logged
     * by its message.
     */
    final class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            AppLogger.logDebug("ReveChatActivity", "onReceive");
            try {
                if (AppUtils.isNetworkAvailable(ReveChatActivity.this)) {
                    AppLogger.logDebug("ReveChatActivity", "online true");
                    if (!connected) {
                        reconnect();
                    }
                } else {
                    AppLogger.logDebug("ReveChatActivity", "online false");
                    connected = false;
                    Fragment fragment = getCurrentFragment();
                    AppLogger.logDebug("ReveChatActivity", "fragment:" + fragment);
                    if (fragment instanceof StartFragment) {
                        AppLogger.logDebug("ReveChatActivity", "main fragment visible");
                        Bundle bundle = new Bundle();
                        bundle.putInt("fragment_message", 2);
                        ((StartFragment) fragment).handleArguments(bundle);
                    } else if (fragment != null) {
                        AppLogger.logDebug("ReveChatActivity", "main fragment not visible");
                        showSnackBar(getString(AppResources.Strings.revechatsdk_no_internet));
                    }

                }
            } catch (Exception e) {
                AppLogger.logError("ReveChatActivity", e.getMessage());
            }
        }
    }

    /**
     * Static, so it holds no hidden reference to the activity. It maps fragment_type to a new
     * fragment: 1 chat, 2 offline form, 3 start, 4 incoming call, 5 voice call, 6 video call, 7
     * feedback. Any other value, including 0 from a missing key, leaves the screen unchanged.
     */
    static final class FragmentHandler extends PausableHandler {
        @Override
        public final void handleActivityMessage(FragmentActivity activity, Message message) {
            Fragment fragment = null;
            Bundle bundle = message.getData();
            int fragmentType = bundle.getInt("fragment_type");
            switch (fragmentType) {
                case 1:
                    // The chat screen gets no arguments.
                    fragment = new ChatFragment();
                    break;
                case 3:
                    AppLogger.logDebug("ReveChatActivity", "FRAGMENT_START_FRAGMENT");
                    fragment = new StartFragment();
                    // The StartFragment receives the whole bundle, fragment_type included, and
                    // reads fragment_message and queue_no from it.
                    fragment.setArguments(bundle);
                    break;
                case 2:
                    fragment = new OfflineMessageFragment();
                    // The other screens get the bundle with fragment_type removed, so only keys
                    // such as title_message reach them.
                    bundle.remove("fragment_type");
                    String title = bundle.getString("title_message");
                    fragment.setArguments(bundle);
                    break;
                case 4:
                    fragment = new IncomingCallFragment();
                    bundle.remove("fragment_type");
                    title = bundle.getString("title_message");
                    fragment.setArguments(bundle);
                    break;
                case 7:
                    fragment = new FeedbackFormFragment();
                    bundle.remove("fragment_type");
                    title = bundle.getString("title_message");
                    fragment.setArguments(bundle);
                    break;
                case 5:
                    fragment = new VoiceCallFragment();
                    bundle.remove("fragment_type");
                    title = bundle.getString("title_message");
                    fragment.setArguments(bundle);
                    break;
                case 6:
                    fragment = new VideoCallFragment();
                    bundle.remove("fragment_type");
                    title = bundle.getString("title_message");
                    fragment.setArguments(bundle);
                    break;
            }

            if (fragment != null) {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                // Replace removes whatever was in the container, so only one screen is shown at a
                // time. commit() throws IllegalStateException if it is called after the activity
                // has saved its state.
                transaction.replace(AppResources.Ids.container, fragment, null);
                transaction.show(fragment);
                transaction.commit();
            }
        }
    }
}
