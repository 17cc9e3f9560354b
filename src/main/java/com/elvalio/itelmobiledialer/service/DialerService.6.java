/*
 * A long-running Android Service that links the SIP signalling provider to the app's database, UI
 * and broadcasts. ProfileManager callbacks arrive here: finished transfers set a message delivery
 * status of 200 or 404, or pass long messages to ChatService, and progress values go to
 * ProgressDisplay. The call-control methods build call IDs and call the sipProvider field to dial,
 * hold, re-invite or merge the sessions kept by CallSessionManager. UI work is handed to handler2,
 * and SIP sends are handed to the executors. Static fields such as instance, callInProgress and
 * pendingNumbers carry shared state, and most methods check sipProvider for null before using it.
 */
package com.elvalio.itelmobiledialer.service;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.braodcast.SignalBroadcaster;
import com.elvalio.itelmobiledialer.data.ContactDataHelper;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.bridge.DialerEventBus;
import com.elvalio.itelmobiledialer.ims.chatWindow.bridge.DialerServiceEvent;
import com.elvalio.itelmobiledialer.ims.progress.ProgressDisplay;
import com.elvalio.itelmobiledialer.ims.b.a.RetryScheduler;
import com.elvalio.itelmobiledialer.phonebook.DirectorySearchActivity;
import com.elvalio.itelmobiledialer.phonebook.SearchContactUtil;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.service.commander.Command;
import com.elvalio.itelmobiledialer.service.commander.CommandListener;
import com.elvalio.itelmobiledialer.service.connection.ConnectionController;
import com.elvalio.itelmobiledialer.signalling.InCallRetransmissionThread;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.session.CallSession;
import com.elvalio.itelmobiledialer.signalling.session.CallSessionManager;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.itelmobiledialer.util.TagLogger;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.xdatabase.CompositeDb;

import java.io.File;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;

public class DialerService extends Service implements ProfileManager.DownloadListener, ProfileManager
        .ResultListener, ProfileManager.PictureSelectListener, ProfileManager.ValueListener,
        CommandListener {

    public static boolean debugMode = false;
    public static boolean isEnabled = true;
    public static DialerService instance = null;
    public static boolean imEnabled = true;
    /**
     * Volatile list of numbers that dialNumber empties before each outgoing call.
     */
    public static volatile ArrayList<String> pendingNumbers = new ArrayList<>();
    public static boolean isIncoming = false;
    public static volatile boolean callInProgress = false;
    /**
     * Set to true by outgoingCallReceiver whenever it gets a broadcast; nothing in this class
     * resets it.
     */
    public static boolean intentReceived = false;
    /**
     * One reused Runnable: OnDownloadFinished calls setParams and then posts it to handler2, so it
     * runs with whatever values the last setParams call stored.
     */
    public CallRequest deferredCall;
    /**
     * Handler that receives posted Runnables and Messages, so their work runs on the handler's
     * thread instead of the caller's.
     */
    public ServiceHandler handler2 = null;
    FileRetryManager callHandler;
    SIPProvider sipProvider;
    BroadcastReceiver outgoingCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intentReceived = true;
        }
    };
    TagLogger progressLogger = new TagLogger("ProgressLogger");
    /**
     * Runs the SIP update-info sends from onCommand and the registration task started by
     * restartSipProvider.
     */
    ExecutorService executor;
    /**
     * Timer that onDidSetSuccessfully cancels once the DID setting is confirmed.
     */
    private Timer didTimer;
    /**
     * Single ProviderUpdater instance that restartSipProvider submits again on each allowed
     * restart.
     */
    private ProviderUpdater registrationTask = new ProviderUpdater();
    /**
     * Runs sendCall for dialNumber, so the SIP request is sent off the calling thread.
     */
    private ExecutorService backgroundExecutor;
    private boolean didSettingOk = false;
    private ConnectionController connectionController;

    @Override
    public void OnDownloadFinished(String callerID, Boolean result, boolean isGroup, boolean
            isLongMessage) {
        Log.i("OnDownloadFinished", callerID);
        try {
            String confide_file_name = "";
            boolean isConfide = false;

            // Removes the "::longMessage" suffix to get the key the database uses; for example
            // "5501::longMessage" becomes "5501", and an ID without the suffix stays as it is.
            String callerId = callerID.contains("::longMessage") ? callerID.split("::longMessage")[0] : callerID;
            // Only the first row is read; it supplies the confide flag and the confide file name
            // used later.
            Cursor cursor = CompositeDb.MessageQueries.queryMessagesByCaller(callerId);

            // If the cursor is null or empty, isConfide stays false and confide_file_name stays
            // "", so the download takes the long-message or plain-delivery path.
            if (cursor != null && cursor.moveToFirst()) {
                isConfide = cursor.getInt(cursor.getColumnIndex("is_confide")) == 1;
                confide_file_name = cursor.getString(cursor.getColumnIndex("confide_file_name"));
            }

            // Failure path: closes the cursor and sets the delivery status to 404. For long
            // messages it first removes any queued retry and queues it again with a 1 ms delay, so
            // only one copy is pending.
            if (!result) {
                if (cursor != null) {
                    cursor.close();
                }
                String longMessageCallerID = callerID;
                if (callerID.contains("::longMessage")) {
                    longMessageCallerID = callerID.split("::longMessage")[0];
                    RetryScheduler retryScheduler = RetryScheduler.getInstance(instance);
                    retryScheduler.handler.removeCallbacks(retryScheduler.retryRunnable);
                    retryScheduler.handler.postDelayed(retryScheduler.retryRunnable, 1L);
                }
                if (isGroup) {
                    DataHelper.getInstance(AppContextHolder.getInstance().context).updateGroupMessageDeliveryStatus(longMessageCallerID, 404);
                } else {
                    DataHelper.getInstance(AppContextHolder.getInstance().context).updateMessageDeliveryStatus(longMessageCallerID, 404);
                }
                Log.d("GroupFileTransfer", "Download failed");
                return;
            }

            String number = "";
            String contentName = "";
            // For confide messages the stored number and content are read, and contentName is then
            // replaced with the contact's display name. Any exception resets number to "", so the
            // code continues on the long-message or delivery branches instead.
            if (isConfide) {
                try {
                    int indexCallerNumber = cursor.getColumnIndex("number");
                    int indexMessageContent = cursor.getColumnIndex("messagecontent");
                    number = cursor.getString(indexCallerNumber);
                    contentName = cursor.getString(indexMessageContent);
                    Log.e("number found ", ContactDataHelper.getDisplayName(number));
                    Log.e("on download content ", contentName);
                    contentName = ContactDataHelper.getDisplayName(number);
                } catch (Exception e) {
                    Log.e("number not found ", "for confide");
                    number = "";
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            // A non-empty number means a confide message, so a notification is posted through
            // deferredCall with an empty call ID, callType 1, codec 0, isVideo true and burnTime
            // -1.
            if (!number.equals("")) {
                deferredCall.setParams(number, contentName, "", 1, 0, true, -1);
                handler2.post(deferredCall);
            } else if (callerID.contains("::longMessage") || isLongMessage) {
                if (TextUtils.isEmpty(confide_file_name)) {
                    ChatService.processLongMessage(this, callerID.split("::longMessage")[0], isGroup);
                } else {
                    File dir = prepareFile(callerId, false, isGroup, confide_file_name, true);
                    ChatService.processLongMessage(this, callerID.split("::longMessage")[0],
                            isGroup, confide_file_name, dir.getAbsolutePath());
                }
            } else {
                boolean actionHandled = false;
                if (isGroup) {
                    // The group profile picture download uses this fixed caller ID. It does not
                    // change a delivery status; it refreshes group info, shows a toast and
                    // broadcasts that the download finished.
                    if (callerID.equals("group_profile_pic_caller_id")) {
                        actionHandled = true;
                        if (result) {
                            DialerEventBus.notifyDialerEvent(DialerServiceEvent.GroupInfoUpdate, "");
                            ToastUtil.show(AppContextHolder.context.getString(R.string.group_chat_icon_download_successful));
                            // MESSAGES_URI observers are notified now and again 500 ms later on
                            // the main thread.
                            getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
                                }
                            }, 500L);
                            SignalBroadcaster.broadcast(SignalBroadcaster.SignalType.GROUP_PROFILE_PICTURE_DOWNLOAD_FINISHED);
                        } else {
                            ToastUtil.show(AppContextHolder.context.getString(R.string.group_chat_icon_download_failed));
                        }
                    }
                }

                // Any other successful download marks its message as delivered with status 200, in
                // the group table or the single-chat table depending on isGroup.
                if (!actionHandled) {
                    int deliverStatus = 200;
                    if (isGroup) {
                        DataHelper.getInstance(AppContextHolder.getInstance().context).updateGroupMessageDeliveryStatus(callerID, deliverStatus);
                    } else {
                        DataHelper.getInstance(AppContextHolder.getInstance().context).updateMessageDeliveryStatus(callerID, deliverStatus);
                    }
                    Log.d("GroupFileTransfer", "Downloaded");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(String id, String result) {
        // Download progress: the result string is passed unchanged to ProgressDisplay under the
        // same ID.
        progressLogger.log("onDownloadProgress : callerID = " + id + ", percentage = " + result);
        ProgressDisplay.updateProgress(id, result);
    }

    @Override
    public void onValue(String id, String percentage_or_status) {
        // Upload progress, handled the same way as onResult.
        progressLogger.log("onUploadProgress : callerID = " + id + ", percentage = " + percentage_or_status);
        ProgressDisplay.updateProgress(id, percentage_or_status);
    }

    @Override
    public void onCommand(Command command, HashMap<String, String> data) {
        // Only SendUpdateInfoForCall is handled; any other command leaves the switch without doing
        // anything.
        switch (command) {
            case SendUpdateInfoForCall:
                String callerName = data.get("from");
                String number = data.get("to");
                String callId = data.get("callId");
                String infotext = data.get("updateData");
                // The map values are read on the calling thread, and the send runs on executor.
                // sipProvider is checked again when the task runs, because releaseSipProvider may
                // have set it to null in between.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (sipProvider != null) {
                            sipProvider.sendUpdateInfo(callerName, number, callId, infotext);
                        }
                    }
                });
                break;

        }
    }

    public void resetConnection() {
        // Needs connectionController to be non-null; this class never assigns it.
        connectionController.start2();
    }

    public void handleOutgoingMessage(Message msg) {
        // Null messages are dropped instead of being sent to handler2.
        if (msg != null) {
            handler2.sendMessage(msg);
        }
    }

    private synchronized void restartSipProvider() {
        // Calls less than 500 ms after the last accepted restart are ignored. For example, after a
        // restart at t=1000 a call at 1300 returns at once and a call at 1600 submits the task.
        // The method is synchronized, so the check and the timestamp update happen as one step.
        if (System.currentTimeMillis() - lastRestartTime < 500) return; // prevent spamming
        lastRestartTime = System.currentTimeMillis();
        executor.execute(registrationTask);
    }

    public void onDidSetSuccessfully() {
        Log.d("DIDTEST", "didSetSuccessfully :");
        if (didTimer != null) {
            didTimer.cancel();
            Log.d("DIDTEST", "equestForSixtySecondsTimer.cancel() :");
        }

        // Records the success before broadcasting the result, so listeners that react to the
        // broadcast see didSettingOk already set.
        didSettingOk = true;
        broadcastDidForwardResult(true);
    }

    long lastRestartTime = 0;

    public void onScreenOn() {
        Log.d("DialerService", "Screen is ON: android.intent.action.SCREEN_ON");
        // A started provider with paused registration is resumed. A missing or stopped provider is
        // restarted. A running provider whose registration is not paused is left as it is.
        if (sipProvider != null && sipProvider.isStarted() && sipProvider.isRegistrationPaused()) {
            Log.i("DialerService", "screenOnOffReceiver resuming registration");
            sipProvider.resumeRegistration();
        } else if (sipProvider == null || !sipProvider.isRunning()) {
            Log.i("DialerService", "screenOnOffReceiver restarting SIPProvider");
            restartSipProvider();
        }
    }

    private void pauseRegistration() {
        // Runs only when the static call state is INITIATING or READY. It pauses registration and
        // timers, waits 500 ms on the calling thread, then updates the UI state, clears the
        // balance and clears the static registered and authenticated flags.
        if (sipProvider != null && (SIPProvider.callState == CallState.INITIATING || SIPProvider.callState == CallState.READY)) {
            Log.i("DialerService", "Pausing registration...");
            long t = System.currentTimeMillis();
            sipProvider.pauseRegistration();
            sipProvider.stopTimers();
            sipProvider.setRegistrationState(0);
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            onRegistrationChanged(false);
            showRegistrationStatus(getStatusText(2));
            updateBalance("", SIPProvider.BalanceSource.OTHERS);
            SIPProvider.registered = false;
            SIPProvider.authenticated = false;
            updateCallTime(System.currentTimeMillis());
        }
    }

    private void releaseSipProvider() {
        try {
            if (sipProvider != null) {
                // The static keepRunning flag is cleared before shutdown(false). The field is then
                // set to null, so later null checks in this class treat the provider as gone.
                SIPProvider.keepRunning = false;
                sipProvider.shutdown(false);
                sipProvider = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendCallSwitchBroadcast(boolean switchToVideo) {
        Intent call_switch_intent = new Intent("call_switch_action");
        call_switch_intent.putExtra("is_video_call", switchToVideo);
        // Sent through LocalBroadcastManager, so only receivers inside this app get the
        // call_switch_action intent with its is_video_call extra.
        LocalBroadcastManager.getInstance(this).sendBroadcast(call_switch_intent);
    }

    private void sendSignalOff(String callId, String callerId) {
        CallSession session = CallSessionManager.getInstance(
                sipProvider).getSession(callId);
        if (session != null) {
            // Sets the session's RTP direction to 0 and sends a re-INVITE for the call; does
            // nothing if there is no session for callId.
            session.rtp.direction = 0;
            sipProvider.sendReinvite(callId, new ByteArray(callerId));
        }
    }

    private void sendSignalOn(String callId, String callerId) {
        CallSession session = CallSessionManager.getInstance(
                sipProvider).getSession(callId);
        if (session != null) {
            // Same as sendSignalOff, but sets the direction to 1.
            session.rtp.direction = 1;
            sipProvider.sendReinvite(callId, new ByteArray(callerId));
        }
    }

    private void dialNumber(String callerId, int callType, boolean isVideo) {
        String number = NetworkUtil.formatNumber(callerId);

        // The call ID joins the network prefix, this user's caller ID and System.nanoTime(), so
        // two dials from the same user get different IDs.
        String callId = NetworkUtil.getCallIdPrefix() + getCallerId() + System.nanoTime();

        pendingNumbers.clear();

        Log.i("DialerPref", number);

        // The SIP request is queued on backgroundExecutor while the call screen is launched below
        // on the calling thread, so the two can happen in either order.
        backgroundExecutor.execute(() -> sendCall(callId, number, isVideo, callType, false));

        // callType 0 opens the audio call activity; any other value starts a video call.
        if (callType == 0)
            launchCallActivity("outgoing", number, callId, isVideo);
        else {
            startVideoCall("outgoing", number, callId, "264");
        }
    }

    private void sendCall(String callId, String callerId, boolean isVideo, int callType, boolean isRedial) {
        if (sipProvider != null)
            sipProvider.makeCall(callId, new ByteArray(callerId), isVideo, callType, isRedial);
    }

    private void updateLocationForVideoCall() {
        updateLocation();
    }

    /**
     * Queues a location update on handler2, then places the call directly with callType 1.
     */
    private void postCallRequest(String callId, String fullNumber, boolean isVideo) {
        handler2.post(() -> updateLocationForVideoCall());

        if (sipProvider != null)
            sipProvider.makeCall(callId, new ByteArray(fullNumber), isVideo, 1, false);
    }

    private void updateLocationForAudioCall() {
        updateLocation();
    }

    /**
     * Queues a location update on handler2, then places the call directly with callType 0.
     */
    private void postOutgoingCall(String callId, String fullNumber, boolean isVideo) {
        handler2.post(() -> updateLocationForAudioCall());

        if (sipProvider != null)
            sipProvider.makeCall(callId, new ByteArray(fullNumber), isVideo, 0, false);
    }

    private void resendPendingMessage(String fullNumber) {
        if (sipProvider != null) {
            CallSessionManager sessionManager = CallSessionManager.getExistingInstance();
            if (sessionManager == null)
                return;

            CallSession session = sessionManager.getSession(fullNumber);

            // Resends only when a session is stored under fullNumber, it has a non-empty
            // remoteTag, and the call state is not _200_OK.
            if (session != null && session.remoteTag != null && !session.remoteTag.isEmpty()) {
                if (SIPProvider.callState != CallState._200_OK) {
                    sipProvider.resendRequest(fullNumber, session.remoteTag);
                }
            }
        }
    }

    private void holdAndDial(String callId, String fullNumber, boolean isVideo) {
        if (sipProvider == null)
            return;

        CallSessionManager sessMgr = CallSessionManager.getExistingInstance();

        // put every session on hold before dialing the new call
        List<String> sessionList = Collections.list(sessMgr.sessions.keys());
        for (String sessionKey : sessionList) {
            CallSession cs = sessMgr.sessions.get(sessionKey);
            // Every existing session is marked held and sent hold flag 1 before the new audio call
            // is placed. The UI then gets the new call ID with the "calling" text.
            cs.rtp.held = true;
            sendHoldRequest(sessionKey, 1);
            Log.i("CallManager", "sendHoldFlag for " + cs.uriBuffer.toString() + " is " + (cs.rtp.held
                    ? "true" : "false"));
        }

        sipProvider.makeCall(callId, new ByteArray(fullNumber), isVideo, 0, false);
        broadcastDialerArray("display_status_callid", new String[]{callId, getString(R.string.calling)
        });
    }

    private void toggleHoldAll() {
        if (sipProvider == null)
            return;

        CallSessionManager sessMgr = CallSessionManager.getExistingInstance();

        // toggle the hold state of every session
        List<String> sessionList = Collections.list(sessMgr.sessions.keys());
        for (String sessionKey : sessionList) {
            CallSession cs = sessMgr.sessions.get(sessionKey);

            // Each session flips independently: held sessions are sent 0 and marked not held, and
            // the others are sent 1 and marked held.
            if (cs.rtp.held) {
                cs.rtp.held = false;
                sendHoldRequest(sessionKey, 0);
            } else {
                cs.rtp.held = true;
                sendHoldRequest(sessionKey, 1);
            }
            Log.i("CallManager", "sendHoldFlag for " + cs.uriBuffer.toString() + " is " + (cs.rtp.held
                    ? "true" : "false"));
        }
    }

    private void mergeCalls() {
        try {
            if (sipProvider == null)
                return;

            CallSessionManager sessMgr = CallSessionManager.getExistingInstance();

            // Merging needs exactly two sessions. Any other count shows a toast, posted through
            // handler2, and stops.
            if (sessMgr.sessions.size() != 2) {
                handler2.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showMessage("You can merge exactly 2 calls.");
                    }
                });
                return;
            }

            CallSession[] cSArray = new CallSession[2];
            int i = 0;

            List<String> sessionList = Collections.list(sessMgr.sessions.keys());
            // The size check above means this loop fills both slots of the two-element array.
            for (String sessionKey : sessionList) {
                CallSession cs = sessMgr.sessions.get(sessionKey);
                cSArray[i++] = cs;
            }

            CallSession A, B;

            {
                A = cSArray[0];
                B = cSArray[1];

                if (A == null || B == null)
                    return;

                // If A has not ended, the session that started first becomes A. For example, with
                // start times 500 for A and 300 for B, the two are swapped. If A has ended, the
                // map order is kept.
                if (!A.ended) {
                    if (A.startTime >= B.startTime) {
                        CallSession temp = A;
                        A = B;
                        B = temp;
                    }
                }

                ByteArray sb = new ByteArray(2000);
                // The static CSeq is increased before the request is built, so the CSeq header
                // carries the new value.
                CallSession.cseq++;
                sb.append("MERGE sip:").append(A.answerBuffer).append('@');
                SIPProvider.appendServerHost(sb);
                sb.append(" SIP/2.0\r\n");
                sb.append("Via: SIP/2.0/UDP ").append(SIPProvider.localIp).append(':').append(sipProvider.localPort).append(";branch=");
                ((A.displayNameBuffer)).copy(("andrd-4bK4509").getBytes());
                SIPProvider.appendBranchSuffix(A.displayNameBuffer);
                sb.append(A.displayNameBuffer).append("\r\n");
                sb.append("From: ").append(A.localHost).append(" <sip:").append(A.localUser).append(
                        '@').append(SIPProvider.localIp).append(':').append(sipProvider.localPort).append(">;tag=").
                        append(A.contactBuffer).append("\r\n");
                sb.append("To: <sip:").append(A.answerBuffer).append('@');
                SIPProvider.appendServerHost(sb);
                sb.append(">;tag=").append(A.callIdBuffer).append("\r\n");
                sb.append("Merged-By: ").append("<sip:").append(B.localUser).append('@').append(SIPProvider.localIp).append(':').append(sipProvider.localPort).append
                        (">").append("\r\n");
                sb.append("Call-ID: ").append(A.uriBuffer).append("\r\n");
                sb.append("CSeq: ").append(CallSession.cseq).append(" MERGE\r\n");
                sb.append("Max-Forwards: 70\r\n");
                sb.append("X-iTelIMEI: ").append(sipProvider.imei).append("\r\n");
                sb.append("Contact: ").append(A.localHost).append(" <sip:").append(A.localUser).
                        append('@').append(SIPProvider.localIp).append(':').append(sipProvider.localPort).append
                                (">\r\n");
                // The Merge-To header points at B, with B's Replaces call ID, from-tag and to-tag,
                // while the request line and From/To headers describe A.
                sb.append("Merge-To: <sip:").append(B.answerBuffer).append('@');
                SIPProvider.appendServerHost(sb);
                sb.append("?Replaces=").append(B.uriBuffer).append(";from-tag=").append(B
                        .contactBuffer).append(";to-tag=").append(B.callIdBuffer).append(">\r\n");
                sb.append("Content-Length: 0\r\n\r\n");
                // The request is not sent here; it is queued for retransmission under A's call ID
                // with state MERGE.
                sipProvider.retransmissionThread.add(A.uriBuffer.toString(), sb, InCallRetransmissionThread.State.MERGE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds five values from a message; each is set only in the constructor.
     */
    final class PendingMessage {
        String sender;
        String number;
        String callId;
        int kind;
        int flags;

        public PendingMessage(String sender_, String number_, String callId_, int kind_, int flags_) {
            sender = sender_;
            number = number_;
            callId = callId_;
            kind = kind_;
            flags = flags_;
        }
    }

    /**
     * Holds the sender, message, body, code and flags of one entry; each is set only in the
     * constructor.
     */
    final class PendingEntry {
        String sender;
        String message;
        String body;
        int code;
        int flags;

        public PendingEntry(String sender_, String message_, String body_, int code_, int flags_) {
            sender = sender_;
            message = message_;
            body = body_;
            code = code_;
            flags = flags_;
        }
    }

    /**
     * Carries the parameters for showNotification. setParams must be called before the object is
     * posted, because run passes the fields as they are.
     */
    final class CallRequest implements Runnable {
        String from;
        String displayName;
        String callId;
        int callType;
        int codec;
        int burnTime;
        boolean isVideo;

        public void setParams(String from_, String displayName_, String mId_, int callType_, int
                codec_, boolean isVideo_, int burnTime_) {
            from = from_;
            displayName = displayName_;
            callId = mId_;
            callType = callType_;
            codec = codec_;
            isVideo = isVideo_;
            burnTime = burnTime_;
        }

        @Override
        public void run() {
            showNotification(from, displayName, callId, callType, codec, isVideo, burnTime);
        }
    }

    public final class LocalBinder extends Binder {
        /**
         * Returns whatever the static instance field holds, which is null until something assigns
         * it.
         */
        static DialerService getService() {
            return DialerService.instance;
        }
    }

    /**
     * Starts a directory search for one query through the provider's ContactSearchTask.
     */
    public final class SearchContactRunnable implements Runnable {
        String query;

        public SearchContactRunnable(String query) {
            this.query = query;
        }

        @Override
        public void run() {
            try {
                // Needs sipProvider and its contactSearchTask to be non-null; if either is null,
                // the NullPointerException is caught below and printed.
                ContactSearchTask search = sipProvider.contactSearchTask;
                search.pendingQuery = query;
                Log.v("sendLabelRequest",
                        "sendSearchContactRequest " + query);
                // Results from the previous search are cleared before the new request is sent.
                DirectorySearchActivity.searchResults.clear();

                // The new SearchRunnable is stamped with the current time and stored on the task
                // before the thread below is created, so the thread runs this search's runnable.
                ContactSearchTask.SearchRunnable runnable = search.new SearchRunnable(System.currentTimeMillis());
                search.searchRunnable = runnable;

                search.searchContactUtil = new SearchContactUtil();

                search.query = query;

                byte[] out = new byte[1000];

                // buildRequest writes into the 1000-byte buffer and returns the number of bytes
                // used, which becomes the datagram length.
                int len = search.buildRequest(out, query);

                DatagramPacket dp =
                        new DatagramPacket(out, len);

                dp.setSocketAddress( search.connection
                        .serverAddress);

                search.connection.send(dp);

                // The search thread starts only after the request datagram has been sent to the
                // connection's server address.
                Thread search_thread = new Thread(search.searchRunnable);
                search.searchThread = search_thread;

                search_thread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
