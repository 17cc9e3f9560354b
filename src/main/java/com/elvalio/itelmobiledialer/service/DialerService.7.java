/*
 * An Android service that drives the dialer's call flow on top of a shared SIP provider. It opens
 * the call screen for audio or video calls and posts a call notification a second later. It also
 * answers a ringing session, builds and queues SIP REFER transfers, cuts a call set down to one
 * kept session, and sends directory search packets. The methods share sipProvider, handler, prefs,
 * executor and the last built pendingIntent, and dereference handler, prefs and executor without
 * checks, so these must be set before any call method runs.
 */
package com.elvalio.itelmobiledialer.service;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.elvalio.itelmobiledialer.data.ContactDataHelper;
import com.elvalio.itelmobiledialer.dialer.call.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.call.CallFrameGUIActivityAppRTC;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.phonebook.DirectorySearchActivity;
import com.elvalio.itelmobiledialer.phonebook.SearchContactUtil;
import com.elvalio.itelmobiledialer.service.commander.CommandListener;
import com.elvalio.itelmobiledialer.signalling.InCallRetransmissionThread;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.session.CallSession;
import com.elvalio.itelmobiledialer.signalling.session.CallSessionManager;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;

public class DialerService extends Service implements ProfileManager.DownloadListener, ProfileManager.ResultListener, ProfileManager.PictureSelectListener, ProfileManager.ValueListener, CommandListener {

    /**
     * Numbers gathered for a conference; broadcastCallStarted copies them into an array before
     * formatting, so later changes to the list don't reach that broadcast. The volatile keyword
     * covers only the reference, not the list's contents.
     */
    public static volatile ArrayList<String> pendingNumbers = new ArrayList<>();
    public volatile LatLng location = null;
    SIPProvider sipProvider;
    Handler handler;
    /**
     * Holds the intent most recently built by launchCallActivity or startVideoCall; the video
     * notification reads it when the delayed task runs, not when it was posted.
     */
    Intent pendingIntent = null;
    public SharedPreferences prefs;

    ExecutorService executor;
    long lastRestartTime = 0L;

    private void disconnectSip() {
        if (sipProvider != null) {
            sipProvider.disconnect();
        }
    }

    /**
     * Each database step runs only when both stored username and password are non-empty strings;
     * with either blank, only the asynchronous unregister is done.
     */
    private void startRegistration() {

        if (prefs.getString("username", "").length() > 0 && prefs.getString("password", "").length() > 0) {
            DataHelper.getInstance(this).close2();
        }

        // Unregistering is handed to the executor, so it may finish after the presence reset below
        // has already run.
        executor.execute(this::unregisterSip);

        if (prefs.getString("username", "").length() > 0 && prefs.getString("password", "").length() > 0) {
            DataHelper.getInstance(this).resetPresenceStates();
            DataHelper.getInstance(this).close2();
        }

        System.currentTimeMillis();
    }

    private void unregisterSip() {
        if (sipProvider != null) {
            sipProvider.setEnabled(false);
            // Both the instance flag and the static SIPProvider.enabled are cleared, so code
            // reading either one sees the provider as off.
            SIPProvider.enabled = false;
        }
    }

    /**
     * Answers only a session that exists and already holds the stored remote request in remoteTag;
     * otherwise nothing happens. Any exception is printed and swallowed, so the caller gets no
     * signal that answering failed.
     */
    private void acceptCall(String callid) {
        try {
            if (sipProvider != null) {
                if (sipProvider.sessionManager.containsSession(callid)) {
                    CallSession session = sipProvider.sessionManager.findSession(callid);
                    if (session.remoteTag != null) {
                        // The CSeq counter is reset before the OK is sent, then the global and
                        // per-session states are both set to 200 OK ahead of the listener
                        // callbacks, so listeners see the connected state.
                        session.cseq = 0;
                        sipProvider.sendOkResponse(session.remoteTag);
                        SIPProvider.callState = CallState._200_OK;
                        session.currentState = CallState._200_OK;
                        sipProvider.onCallAccepted(callid);
                        sipProvider.callEventListener.setStatusMessage("");
                        sipProvider.callEventListener.onCallConnected(CallConnectedFrom.ACCEPT, callid);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void startCall(String callType, String number, String callID) {
        // Audio calls always go out with is_paid_call set to false.
        launchCallActivity(callType, number, callID, false);
    }

    /**
     * Picks the AppRTC screen when the settings enable it and otherwise the plain call screen. The
     * shared extras and flags are then added and the activity is started from this service's
     * context. The flags include NEW_TASK, which starting an activity from a service needs.
     */
    private void launchCallActivity(String callType, String number, String callID, boolean usePublicIP) {
        if (SIPProvider.getSettings().isAppRTCVideoEnabled()) {
            pendingIntent = new Intent(this, CallFrameGUIActivityAppRTC.class);
            // True for any callType other than "incoming", so for example "outgoing" marks this
            // side as the caller.
            pendingIntent.putExtra("apprtc.CALLERID", !callType.equals("incoming"));
            CallSession session = CallSessionManager.getInstance(sipProvider).getSession(callID);
            // With no session for the call ID, the identity extra is an empty string rather than
            // the session body.
            if (session == null) {
                pendingIntent.putExtra("identity", "");
            } else {
                pendingIntent.putExtra("identity", session.bodyBuffer.toString());
            }
        } else {
            pendingIntent = new Intent(this, CallFrameGUIActivity.class);
        }
        pendingIntent.putExtra("is_video_call", false);
        pendingIntent.putExtra("from_dialer", callType);
        pendingIntent.putExtra("number", number);
        pendingIntent.putExtra("callid", callID);
        pendingIntent.putExtra("is_paid_call", usePublicIP);

        pendingIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // commit() writes the flag synchronously, so the call screen started next reads
        // homekeyexit as false.
        prefs.edit().putBoolean("homekeyexit", false).commit();
        startActivity(pendingIntent);
        // The notification is posted 1000 ms after launch and uses the intent built for this call.
        final Intent launchedIntent = pendingIntent;
        handler.postDelayed(() -> {
            if (callType.equals("incoming")) {
                showIncomingCallNotification2(number, 0, launchedIntent);
                return;
            }
            showRunningCallNotification2(number, "outgoing", 0, launchedIntent);
        }, 1000L);
    }

    /**
     * Same branching as the delayed task in launchCallActivity, but it reads the shared
     * pendingIntent instead of a captured one.
     */
    private void notifyAudioCall(String callType, String number) {
        if (callType.equals("incoming")) {
            showIncomingCallNotification2(number, 0, pendingIntent);
            return;
        }
        showRunningCallNotification2(number, "outgoing", 0, pendingIntent);
    }

    /**
     * Builds the same intent as launchCallActivity but with is_video_call true and the codec type
     * added. The paid flag is fixed to false.
     */
    public final void startVideoCall(String callType, String number, String callID, String videoCodecType) {

        if (SIPProvider.getSettings().isAppRTCVideoEnabled()) {
            pendingIntent = new Intent(this, CallFrameGUIActivityAppRTC.class);
            pendingIntent.putExtra("apprtc.CALLERID", !callType.equals("incoming"));
            CallSession session = CallSessionManager.getInstance(sipProvider).getSession(callID);
            if (session == null) {
                pendingIntent.putExtra("identity", "");
            } else {
                pendingIntent.putExtra("identity", session.bodyBuffer.toString());
            }
        } else {
            pendingIntent = new Intent(this, CallFrameGUIActivity.class);
        }

        pendingIntent.putExtra("is_video_call", true);
        pendingIntent.putExtra("call_type", callType);
        pendingIntent.putExtra("from_dialer", callType);
        pendingIntent.putExtra("number", number);
        pendingIntent.putExtra("callid", callID);
        pendingIntent.putExtra("is_paid_call", false);
        pendingIntent.putExtra("codec_type", videoCodecType);

        pendingIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        prefs.edit().putBoolean("homekeyexit", false).commit();
        startActivity(pendingIntent);
        // Posted one second after launch. notifyVideoCall passes 1 where the audio path passes 0
        // and reads pendingIntent at run time.
        handler.postDelayed(() -> notifyVideoCall(callType, number), 1000L);
    }

    private void notifyVideoCall(String callType, String number) {
        if (callType.equals("incoming")) {
            showIncomingCallNotification2(number, 1, pendingIntent);
            return;
        }
        showRunningCallNotification2(number, "outgoing", 1, pendingIntent);
    }

    /**
     * The parameter is the call ID of the kept call. Each pending number is formatted in place in
     * the copied array, then everything is sent as a local broadcast that only this app's
     * receivers get.
     */
    private void broadcastCallStarted(String exception) {
        String[] numbers = pendingNumbers.toArray(new String[0]);
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = ContactDataHelper.formatNumber(numbers[i]);
        }
        Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
        intent.putExtra("conference_started", numbers);
        intent.putExtra("callid", exception);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Uses the existing session manager instance, and the session is marked ended only if it
        // is still registered.
        CallSession callSession = CallSessionManager.getExistingInstance().getSession(exception);
        if (callSession != null) callSession.ended = true;
    }

    // Keeps the given call and stops the media of every other session.
    public final void hangupOthers(String exception) {
        CallSessionManager csm = CallSessionManager.getExistingInstance();
        // The keys are copied into a list first, so removing sessions inside the loop does not
        // disturb the iteration.
        ArrayList<String> keys = Collections.list(csm.sessions.keys());
        for (String key : keys) {
            CallSession session = csm.sessions.get(key);
            if (key.equals(exception)) {
                // The kept session is taken off hold and marked ended, then sendHoldRequest is
                // called for it with 0. broadcastCallStarted marks it ended again.
                session.rtp.onHold = false;
                session.ended = true;
                sendHoldRequest(key, 0);
                continue;
            }
            session.rtp.stop();
            // Every non-kept session is removed once its media is stopped.
            csm.removeSession(key);
        }

        broadcastCallStarted(exception);
    }

    /**
     * Sends a REFER to move the call to the number in to. This happens only when the provider
     * exists, the session exists and the session holds the stored remote request; otherwise the
     * method quietly does nothing. The message is queued on the retransmission thread rather than
     * sent here.
     */
    private void sendRefer(String callid, String to) {
        if (sipProvider != null) {
            ByteArray tmp = new ByteArray(to);
            if (sipProvider.sessionManager.containsSession(callid)) {
                CallSession session = sipProvider.sessionManager.findSession(callid);
                if (session.remoteTag != null) {
                    session.active = true;
                    String number = tmp.toString();
                    // The message is built in a 2000-byte buffer, and scratch holds header values
                    // copied from the stored request, each limited to 150 bytes.
                    ByteArray command = new ByteArray(2000);
                    ByteArray scratch = new ByteArray(150);

                    command.reset();
                    command.append("REFER sip:");
                    command.append(number);
                    command.append('@');
                    SIPProvider.appendDomain(command);
                    command.append(" SIP/2.0\r\n");

                    command.append("Via: SIP/2.0/UDP ");
                    command.append(SIPProvider.localIp);
                    command.append(':');
                    command.append(sipProvider.localPort);
                    command.append(";rport;branch=");
                    // active was set to true just above, so this branch always runs and the Via
                    // branch is rebuilt from a fixed prefix plus a generated suffix on every
                    // REFER.
                    if (session.active) {
                        session.displayNameBuffer.copy("z9hG4bK4509".getBytes());
                        SIPProvider.appendBranchSuffix(session.displayNameBuffer);
                    }
                    command.append(session.displayNameBuffer).append("\r\n");

                    command.append("From: <sip:");
                    command.append(sipProvider.username);
                    command.append("@");
                    SIPProvider.appendDomain(command);
                    command.append(">");
                    command.append(";tag=");
                    command.append(sipProvider.fromTag);
                    command.append("\r\n");

                    command.append("To: <sip:");
                    command.append(session.answerBuffer);
                    command.append("@");
                    SIPProvider.appendDomain(command);
                    command.append(">;tag=");
                    // The To tag comes from the session's contactBuffer, and the From tag is the
                    // provider-wide fromTag.
                    command.append(session.contactBuffer);
                    scratch.reset();
                    command.append("\r\n");

                    // The Call-ID line is copied from the stored remote request. The lookup is
                    // retried with "Call-Id:" because header names can differ in case, so either
                    // spelling works.
                    session.remoteTag.getStrUptoSlashR(new ByteArray(
                            "Call-ID:"), scratch, 150);
                    if (scratch.isEmpty()) {
                        session.remoteTag.getStrUptoSlashR(new ByteArray(
                                "Call-Id:"), scratch, 150);
                    }
                    command.append(scratch).append("\r\n");
                    scratch.reset();

                    // REFER specific
                    command.append("Refer-To: <sip:");
                    command.append(number);
                    command.append('@');
                    SIPProvider.appendDomain(command);
                    command.append(">").append("\r\n");

                    command.append("Referred-By: <sip:");
                    command.append(sipProvider.username);
                    command.append('@');
                    SIPProvider.appendDomain(command);
                    command.append(">").append("\r\n");
                    // endof REFER specific

                    CallSession.randomId++;
                    command.append("CSeq: ");
                    command.append(CallSession.randomId);
                    command.append(" REFER\r\n");

                    // Max-Forwards is copied from the remote request only if it is present there;
                    // otherwise the header is left out.
                    session.remoteTag.getStrUptoSlashR(
                            new ByteArray("Max-Forwards:"), scratch, 150);
                    if (!scratch.isEmpty()) {
                        command.append(scratch).append("\r\n");
                    }
                    scratch.reset();

                    command.append("X-iTelIMEI: ").append(sipProvider.imei)
                            .append("\r\n");
                    command.append("Contact: ");
                    command.append(sipProvider.displayName);
                    command.append(" <sip:");
                    command.append(sipProvider.username);
                    command.append('@');
                    command.append(SIPProvider.localIp);
                    command.append(':');

                    command.append(sipProvider.localPort);
                    command.append(
                            ">\r\nExpires: 240\r\nUser-Agent: ").append(
                            sipProvider.userAgent).append("\r\nContent-Length: 0");

                    command.append("\r\nAllow: ACK, BYE, CANCEL, INFO, INVITE, NOTIFY, OPTIONS\r\nContent-Type: application/sdp\r\n\r\n");

                    // With byteSaver above zero, a line of RTP option tokens is added after the
                    // blank header line. Each token comes from a setting, and the dummy frame and
                    // header length tokens carry their numeric values.
                    if (SIPProvider.getSettings().byteSaver > 0) {
                        if (SIPProvider.getSettings().allowIMEISend && !sipProvider.imei.isEmpty())
                            command.append("IMEI=").append(sipProvider.imei);
                        if (SIPProvider.getSettings().useTCPforRTP)
                            command.append("RTP_Prot:1");
                        if (SIPProvider.getSettings().randomOutgoingPacket)
                            command.append("RTP_Rand:1");
                        if (SIPProvider.getSettings().duplicateOutgoingPacket != 0)
                            command.append("RTP_Dup:1");
                        if (SIPProvider.getSettings().useXorRTP != 0)
                            command.append("RTP_XOR:1");
                        if (SIPProvider.getSettings().useOneByteSequence != 0)
                            command.append("RTP_ONE_BYTE_SEQ:1");
                        if (SIPProvider.getSettings().sendDummyBigFrame != 0) {
                            command.append("RTP_DMY_BIG_FRM:").append(SIPProvider.getSettings().sendDummyBigFrame);
                        }
                        if (SIPProvider.getSettings().getRtpHeaderLength() > 0) {
                            command.append("RTP_HDR_LEN:").append(SIPProvider.getSettings().getRtpHeaderLength());
                        }
                        if (SIPProvider.getSettings().enableSocialBypass == 1) {
                            command.append("RTP_SOCIAL:1");
                        }
                        command.append("\r\n");
                    }

                    // Enqueued under the call ID with the REFER state, so resending is handled by
                    // the retransmission thread.
                    sipProvider.retransmissionThread.enqueue(callid, command, InCallRetransmissionThread.State.REFER);
                }
            }
        }
    }

    /**
     * Tells onCallConnected whether the connection came from this side accepting, as acceptCall
     * passes ACCEPT, or from a 200 OK.
     */
    public enum CallConnectedFrom {ACCEPT, M200OK}

    final class PendingMessage {
        String sender;
        String number;
        String callId;
        int kind;
        int flags;

        public PendingMessage(String _sender, String _number, String _callId, int _kind, int _flags) {
            this.sender = _sender;
            this.number = _number;
            this.callId = _callId;
            this.kind = _kind;
            this.flags = _flags;
        }
    }

    /**
     * setParams must run before the runnable is posted, because run only forwards the stored
     * fields to handleCallRequest. An instance can be reused by setting new values.
     */
    final class CallRequest implements Runnable {

        String from;
        String displayName;
        String callId;
        int callType;
        int codec;
        int burnTime;
        boolean isVideo;

        public final void setParams(String from2, String displayName2, String callId2, int callType2, int codec2, boolean isVideo2, int burnTime2) {
            this.from = from2;
            this.displayName = displayName2;
            this.callId = callId2;
            this.callType = callType2;
            this.codec = codec2;
            this.isVideo = isVideo2;
            this.burnTime = burnTime2;
        }

        @Override
        public final void run() {
            handleCallRequest(from, displayName, callId, callType, codec, isVideo, burnTime);
        }
    }

    final class PendingEntry {
        String sender;
        String message;
        String body;
        int code;
        int flags;

        public PendingEntry(String _sender, String _message, String _body, int _code, int _flags) {
            this.sender = _sender;
            this.message = _message;
            this.body = _body;
            this.code = _code;
            this.flags = _flags;
        }
    }

    /**
     * Sends one directory search for query through the provider's contact search task and starts
     * its timeout. The state written to that task is overwritten by the next search.
     */
    final public class SearchContactRunnable implements Runnable {
        String query;

        public SearchContactRunnable(String q) {
            this.query = q;
        }

        @Override
        public final void run() {
            ContactSearchTask cst = sipProvider.contactSearchTask;
            try {
                cst.lastQuery = query;
                Log.v("sendLabelRequest", "sendSearchContactRequest ".concat(String.valueOf(query)));
                // Clears the shared static result list before sending, so results from an earlier
                // search are dropped.
                DirectorySearchActivity.searchResults.clear();
                // The timeout is stamped with the time before sending, so the wait counts from the
                // request rather than from when the thread starts.
                cst.timeoutTask = cst.new SearchTimeout(System.currentTimeMillis());
                cst.searchContactUtil = new SearchContactUtil();
                cst.searchQuery = query;
                byte[] packetBytes = new byte[1000];
                // The packet is built into a fixed 1000-byte buffer, and only the returned length
                // plen is sent.
                int plen = cst.buildSearchPacket(packetBytes, query);
                DatagramPacket packet = new DatagramPacket(packetBytes,
                        plen);
                packet.setSocketAddress(cst.transport.serverAddress);
                cst.transport.send(packet);
                // The timeout thread starts only after a successful send. If building or sending
                // throws, the exception is printed and no timeout runs.
                cst.timeoutThread = new Thread(cst.timeoutTask);
                cst.timeoutThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
