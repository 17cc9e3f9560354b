/*
 * Keeps the state of one WebRTC voice or video call in a process-wide singleton and drives that
 * call from signaling messages. Incoming stanzas enter through processConversationMessage. It
 * records the caller, conversation id, call type and remote SDP, updates the current call
 * fragment, and ends calls through releaseResource. createPeerConnection builds the connection
 * from the prepared local stream; sdpObserver then edits the local SDP and either sends an invite
 * or stores the answer. peerConnectionObserver forwards ICE candidates, hands remote media to the
 * video fragment and sends the answer once gathering completes. Candidates found before a
 * conversation id is known wait in candidateList until "100 trying" supplies one.
 */
package com.elvalio.revechatsdk.webrtc;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.ToneGenerator;
import android.os.Build;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.elvalio.revechatsdk.AppResources;
import com.elvalio.revechatsdk.Utility.SdkConfig;
import com.elvalio.revechatsdk.chat.ChatAgent;
import com.elvalio.revechatsdk.message.factory.MessageFactory;
import com.elvalio.revechatsdk.message.sender.MessageSender;
import com.elvalio.revechatsdk.ui.ReveChatActivity;
import com.elvalio.revechatsdk.ui.UIManager;
import com.elvalio.revechatsdk.ui.ChatUtils;
import com.elvalio.revechatsdk.ui.VideoCallFragment;
import com.elvalio.revechatsdk.ui.RemoteMediaArrivedRunnable;
import com.elvalio.revechatsdk.ui.VoiceCallFragment;
import com.elvalio.revechatsdk.webrtc.model.IceCandidate2;
import com.elvalio.revechatsdk.webrtc.model.ConversationMessage;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * A single-constant enum gives one shared instance. Its mutable fields are read and written by UI
 * code, signaling handlers and WebRTC callbacks, and this code does no synchronization.
 */
public enum WebRTCHandler {
    INSTANCE;
    private static String TAG = "WebRTCHandler";
    /**
     * Must be assigned before createPeerConnection runs, which calls it without a null check; a
     * failure there only reaches that method's catch and log.
     */
    public PeerConnectionFactory peerConnectionFactory;
    public Ringtone ringtone;
    public MediaPlayer mediaPlayer;
    public AudioManager audioManager;
    public ToneGenerator dtmfGenerator;
    /**
     * One connection per call: createPeerConnection builds it only while this is null, and reset
     * nulls it after releaseResource has disposed it.
     */
    public PeerConnection peerConnection;
    public AudioSource localAudioSource;
    public VideoSource localVideoSource;
    private Fragment currentFragment;
    private boolean isPushReceived = false;
    private boolean isVideoCallRunning = false;
    private String caller = "";
    private String conversationId = "";
    private String callType = "";
    /**
     * Holds the remote SDP: the offer from an incoming invite, later replaced by the answer
     * carried in a "200 ok" of type sdp.
     */
    private String sdp = "";
    /**
     * The edited local SDP from sdpObserver; the answering side sends it only once ICE gathering
     * reports COMPLETE.
     */
    private String agentSdp = "";
    /**
     * Takes the values "Disconnected", "Incoming Call", "Ringing", "Connected", or "" once a
     * remote stream arrives.
     */
    private String callStatus = "Disconnected";
    /**
     * 0 makes this side create and send the offer; an incoming invite sets 1, and 1 or 2 makes
     * this side send its answer after gathering; reset returns it to -1.
     */
    private int callOriginator = -1;
    private String callDuration = "00:00:00";
    private String callerName = "";
    /**
     * Starts true and is set false only by reset; an ICE FAILED state sets it true again. Remote
     * candidates are applied only while it is false.
     */
    private boolean isError = true;
    private boolean isMediaPermissionGranted = false;
    private boolean isCameraPermissionGranted = false;
    /**
     * Lets the "Connected" status be set only on the first CONNECTED ICE state of a call; reset
     * clears it for the next call.
     */
    private boolean isConnectedOnce = false;
    public AudioTrack localAudioTrack = null;
    public VideoTrack localVideoTrack = null;
    MessageFactory messageFactory = MessageFactory.INSTANCE;
    /**
     * Candidate messages built while conversationId is still empty; the "100 trying" handler
     * stamps the real id on them, sends them and empties the list.
     */
    private ArrayList<ConversationMessage> candidateList = new ArrayList<>();
    /**
     * Must already hold the local tracks when createPeerConnection runs, because that stream is
     * added before the offer or answer is created.
     */
    public MediaStream localMediaStream = null;
    public MediaStream remoteMediaStream = null;

    public final boolean isVideoCallRunning() {
        return this.isVideoCallRunning;
    }

    public final void setIsVideoCallRunning(boolean isVideoCallRunning) {
        this.isVideoCallRunning = isVideoCallRunning;
    }

    public final Fragment getCurrentFragment() {
        return this.currentFragment;
    }

    public final void setCurrentFragment(Fragment currentFragment) {
        this.currentFragment = currentFragment;
    }

    public final boolean isMediaPermissionGranted() {
        return this.isMediaPermissionGranted;
    }

    public final void setMediaPermissionGranted(boolean isMediaPermissionGranted) {
        this.isMediaPermissionGranted = isMediaPermissionGranted;
    }

    public final boolean isCameraPermissionGranted() {
        return this.isCameraPermissionGranted;
    }

    public final void setCameraPermissionGranted(boolean isCameraPermissionGranted) {
        this.isCameraPermissionGranted = isCameraPermissionGranted;
    }

    /**
     * Reads the same flag as isVideoCallRunning, so it is true for voice calls too; hangupCall
     * uses it to choose between bye and reject.
     */
    public final boolean isWebRTCCallRunning() {
        return this.isVideoCallRunning;
    }

    /**
     * Writes the same field as setIsVideoCallRunning.
     */
    public final void setVideoCallRunning(boolean isVideoCallRunning) {
        this.isVideoCallRunning = isVideoCallRunning;
    }

    public final String getSdp() {
        return this.sdp;
    }

    public final void setSdp(String sdp) {
        this.sdp = sdp;
    }

    public final ArrayList<ConversationMessage> getCandidateList() {
        return this.candidateList;
    }

    /**
     * Replaces the queue object; onIceCandidate and the "100 trying" flush both reach it through
     * getCandidateList, so they use the replacement.
     */
    public final void setCandidateList(ArrayList<ConversationMessage> candidateList) {
        this.candidateList = candidateList;
    }

    public final String getCaller() {
        return this.caller;
    }

    public final void setCaller(String caller) {
        this.caller = caller;
    }

    public final String getConversationId() {
        return this.conversationId;
    }

    public final void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public final String getCallType() {
        return this.callType;
    }

    public final int getCallOriginator() {
        return this.callOriginator;
    }

    public final void setCallOriginator(int callOriginator) {
        this.callOriginator = callOriginator;
    }

    public final void setCallType(String callType) {
        this.callType = callType;
    }

    public final String getCallStatus() {
        return this.callStatus;
    }

    public final void setCallStatus(String callStatus) {
        this.callStatus = callStatus;
    }

    public final String getCallDuration() {
        return this.callDuration;
    }

    public final void setCallDuration(String callDuration) {
        this.callDuration = callDuration;
    }

    public final String getCallerName() {
        return this.callerName;
    }

    public final void setCallerName(String callerName) {
        this.callerName = callerName;
    }

    public final boolean isPushReceived() {
        return this.isPushReceived;
    }

    public final void setPushReceived(boolean isPushReceived) {
        this.isPushReceived = isPushReceived;
    }

    /**
     * Stops and releases the tone generator, then nulls it so repeated calls do nothing; any
     * exception is only logged. It runs before a new busy tone is made and when ICE connects.
     */
    public final void releaseDtmfTone() {
        try {
            if (this.dtmfGenerator != null) {
                this.dtmfGenerator.stopTone();
                this.dtmfGenerator.release();
                this.dtmfGenerator = null;
            }
        } catch (Exception e) {
            Log.d(TAG, "error to release dtmftone resource," + e);
        }
    }

    /**
     * Does nothing if a connection already exists. For an outgoing call (originator 0) it asks for
     * an offer, and sdpObserver.onCreateSuccess later sends the invite. Otherwise it needs the
     * remote offer already stored by setSdp, which the invite handler does; it applies that offer
     * and asks for an answer.
     */
    public final void createPeerConnection() {
        try {
            if (this.peerConnection == null) {
                ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();
                // The STUN and TURN addresses come from SdkConfig; both go into one list so ICE
                // can use either.
                iceServers.add(new PeerConnection.IceServer(SdkConfig.stunServer));
                iceServers.add(new PeerConnection.IceServer(SdkConfig.turnServer,
                        "TURN_USERNAME",
                        "TURN_PASSWORD"
                ));
                // peerConnectionObserver is set in its field initializer while the enum constant
                // is built, so it is already non-null when passed here.
                peerConnection = peerConnectionFactory.createPeerConnection(iceServers, new MediaConstraints(), INSTANCE.peerConnectionObserver);
                peerConnection.addStream(localMediaStream);
                if (getCallOriginator() == 0) {
                    peerConnection
                            .createOffer(sdpObserver, new MediaConstraints());
                } else {
                    Log.d(TAG, "remote sdp:>> " + getSdp());
                    // The remote offer is applied before createAnswer because an answer can only
                    // be produced against a remote offer.
                    SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.OFFER, getSdp());
                    peerConnection.setRemoteDescription(sdpObserver, sessionDescription);
                    Log.d(TAG, "remote sdp: " + sessionDescription.description);
                    peerConnection.createAnswer(sdpObserver, new MediaConstraints());
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "PeerConnection Setup Error2: " + e);
        }
    }

    /**
     * Only stops what is currently playing; the player and ringtone stay referenced.
     */
    public final void releaseMediaPlayer() {
        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.stop();
        }
        if (this.ringtone != null && this.ringtone.isPlaying()) {
            this.ringtone.stop();
        }
    }

    /**
     * Shared by the create and set calls on the connection. Only onCreateSuccess does any work;
     * the other three callbacks have empty bodies.
     */
    public SdpObserver sdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            Log.d("TAG", "in onCreateSuccess sdpObserver");
            String convertedSdp = sessionDescription.description;
            // Each replace needs the exact text, including CRLF endings and line order. For
            // example, the removal applies only when "a=fmtp:96 apt=100" follows "a=rtpmap:96
            // rtx/90000" directly; otherwise the SDP passes through unchanged.
            convertedSdp = convertedSdp.replace("a=rtpmap:96 rtx/90000" + "\r\n" + "a=fmtp:96 apt=100" + "\r\n", "");
            convertedSdp = convertedSdp.replace("a=rtpmap:97 rtx/90000" + "\r\n" + "a=fmtp:97 apt=96" + "\r\n", "");
            convertedSdp = convertedSdp.replace("a=maxptime:60" + "\r\n", "");

            String manufacturer = Build.MANUFACTURER;
            Log.d(TAG, manufacturer);
            // For one manufacturer name, compared case-insensitively, whole VP8, H264, red and
            // ulpfec attribute blocks are removed. Again, only blocks whose full text matches are
            // removed.
            if (manufacturer.equalsIgnoreCase("asus")) {
                convertedSdp = convertedSdp.replace("a=rtpmap:100 VP8/90000" + "\r\n" + "a=rtcp-fb:100 ccm fir" + "\r\n" + "a=rtcp-fb:100 nack" + "\r\n" + "a=rtcp-fb:100 nack pli" + "\r\n" + "a=rtcp-fb:100 goog-remb" + "\r\n" + "a=rtcp-fb:100 transport-cc" + "\r\n", "");
                convertedSdp = convertedSdp.replace("a=rtpmap:96 VP8/90000" + "\r\n" + "a=rtcp-fb:96 ccm fir" + "\r\n" + "a=rtcp-fb:96 nack" + "\r\n" + "a=rtcp-fb:96 nack pli" + "\r\n" + "a=rtcp-fb:96 goog-remb" + "\r\n" + "a=rtcp-fb:96 transport-cc" + "\r\n", "");
                convertedSdp = convertedSdp.replace("a=rtpmap:100 H264/90000" + "\r\n" + "a=rtcp-fb:100 ccm fir" + "\r\n" + "a=rtcp-fb:100 nack" + "\r\n" + "a=rtcp-fb:100 nack pli" + "\r\n" + "a=rtcp-fb:100 goog-remb" + "\r\n" + "a=rtcp-fb:100 transport-cc" + "\r\n", "");
                convertedSdp = convertedSdp.replace("a=rtpmap:121 H264/90000" + "\r\n" + "a=rtcp-fb:121 ccm fir" + "\r\n" + "a=rtcp-fb:121 nack" + "\r\n" + "a=rtcp-fb:121 nack pli" + "\r\n" + "a=rtcp-fb:121 goog-remb" + "\r\n" + "a=rtcp-fb:121 transport-cc" + "\r\n", "");
                convertedSdp = convertedSdp.replace("a=rtpmap:126 H264/90000" + "\r\n" + "a=rtcp-fb:126 ccm fir" + "\r\n" + "a=rtcp-fb:126 nack" + "\r\n" + "a=rtcp-fb:126 nack pli" + "\r\n" + "a=rtcp-fb:126 goog-remb" + "\r\n", "");
                convertedSdp = convertedSdp.replace("a=rtpmap:97 H264/90000" + "\r\n" + "a=rtcp-fb:97 ccm fir" + "\r\n" + "a=rtcp-fb:97 nack" + "\r\n" + "a=rtcp-fb:97 nack pli" + "\r\n" + "a=rtcp-fb:97 goog-remb" + "\r\n", "");
                convertedSdp = convertedSdp.replace("a=rtpmap:102 red/90000" + "\r\n", "");
                convertedSdp = convertedSdp.replace("a=rtpmap:116 red/90000" + "\r\n", "");
                convertedSdp = convertedSdp.replace("a=rtpmap:127 ulpfec/90000" + "\r\n", "");
                convertedSdp = convertedSdp.replace("a=rtpmap:117 ulpfec/90000" + "\r\n", "");
            }

            Log.d(TAG, "local sdp: " + convertedSdp);
            // The edited text is both applied locally and kept for signaling, so the peer receives
            // the same SDP this side uses.
            agentSdp = convertedSdp;
            // On the offering side the invite goes out as soon as the offer is made, without
            // waiting for ICE gathering; candidates follow separately through onIceCandidate.
            if (callOriginator == 0) {
                sessionDescription = new SessionDescription(SessionDescription.Type.OFFER, convertedSdp);
                peerConnection.setLocalDescription(sdpObserver, sessionDescription);
                ConversationMessage conversationMessage = new ConversationMessage();
                // If callType is neither "video" nor "voice", the default empty
                // ConversationMessage built above is the one sent.
                if (callType.equalsIgnoreCase("video")) {
                    conversationMessage = MessageFactory.INSTANCE.createInviteRequest(caller, convertedSdp, "video");
                } else if (callType.equalsIgnoreCase("voice")) {
                    conversationMessage = MessageFactory.INSTANCE.createInviteRequest(caller, convertedSdp, "voice");
                }
                Log.d(TAG, "local invite: " + conversationMessage.toString());
                MessageSender.INSTANCE.send(conversationMessage);
            } else {
                // On the answering side the answer is only applied locally here; it is sent from
                // onIceGatheringChange once gathering is COMPLETE.
                sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, convertedSdp);
                peerConnection.setLocalDescription(sdpObserver, sessionDescription);
                // Marking the call running here lets incoming candidate messages be applied on the
                // answering side, and makes hangupCall send bye rather than reject.
                setIsVideoCallRunning(true);
            }
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
        }

        @Override
        public void onSetFailure(String error) {
        }
    };

    /**
     * Receives connection events on the WebRTC library's threads; only stream arrival, candidates,
     * ICE connection state and gathering state do more than log.
     */
    public PeerConnection.Observer peerConnectionObserver = new PeerConnection.Observer() {
        @Override
        public void onDataChannel(DataChannel dataChannel) {
            Log.d("TAG", "onDataChannel called");
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            Log.d("TAG", "onAddStream called");
            remoteMediaStream = null;
            // The new remote stream replaces any earlier one, and the empty status marks that
            // media has arrived.
            remoteMediaStream = mediaStream;
            callStatus = "";
            if (callType.equals("video")) {
                VideoCallFragment videoCallFragment = (VideoCallFragment) currentFragment;
                try {
                    // A new single-thread executor is made per arriving stream. shutdown() right
                    // after execute still lets the submitted runnable finish, after which the
                    // thread ends.
                    ExecutorService remoteMediaExecutor = Executors.newSingleThreadExecutor();
                    remoteMediaExecutor.execute(new RemoteMediaArrivedRunnable(videoCallFragment, remoteMediaStream));
                    remoteMediaExecutor.shutdown();
                } catch (Exception e) {
                    Log.d("TAG", "Remote Media Arrival Error: " + e);
                }
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            Log.d("TAG", "onIceCandidate called");
            ConversationMessage conversationMessage;
            // Copies the library candidate into the signaling model field by field so
            // MessageFactory can serialize it.
            IceCandidate2 candidateJson = new IceCandidate2();
            candidateJson.candidate = candidate.sdp;
            candidateJson.sdpMid = candidate.sdpMid;
            candidateJson.sdpMLineIndex = candidate.sdpMLineIndex;
            if (conversationId.equalsIgnoreCase("")) {
                // No conversation id yet: queue the candidate until "100 trying" arrives
                conversationMessage = MessageFactory.INSTANCE.createCandidateRequest(caller, "none", candidateJson);
                INSTANCE.getCandidateList().add(conversationMessage);
            } else {
                // Once the id is known, each candidate is sent at once. On the answering side the
                // invite has already set the id, so nothing is queued there.
                conversationMessage = MessageFactory.INSTANCE.createCandidateRequest(caller, conversationId, candidateJson);
                MessageSender.INSTANCE.send(conversationMessage);
            }
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            Log.d("RTCAPP", "onIceConnectionChange:" + iceConnectionState.toString());
            if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
            } else if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
            } else if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
                // A failed ICE state blocks any later remote candidates until reset clears the
                // flag.
                isError = true;
            }

            // Compares the state by name, which matches the CONNECTED check above. Any tone from
            // dtmfGenerator is stopped, and "Connected" is set only once per call, so a
            // reconnection does not set it again.
            if (iceConnectionState.toString().equalsIgnoreCase("CONNECTED")) {
                releaseDtmfTone();
                if (!isConnectedOnce) {
                    callStatus = "Connected";
                    if (currentFragment instanceof VoiceCallFragment) {
                        getCurrentFragment();
                        System.currentTimeMillis();
                    } else {
                        getCurrentFragment();
                        System.currentTimeMillis();
                    }
                }
                isConnectedOnce = true;
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            Log.d("TAG", "onIceGatheringChange state: " + iceGatheringState);
            Log.d("TAG", "onIceGatheringChange state: callOriginator" + callOriginator);
            Log.d("TAG", "onIceGatheringChange state: callType" + callType);

            // Only the answering side (originator 1 or 2) acts here, sending agentSdp as the
            // answer. The offering side sent its SDP in onCreateSuccess, and with any other
            // callType an empty message is sent.
            if (iceGatheringState.toString().equalsIgnoreCase("COMPLETE")) {
                if (callOriginator == 1 || callOriginator == 2) {
                    ConversationMessage conversationMessage = new ConversationMessage();
                    if (callType.equalsIgnoreCase("video")) {
                        conversationMessage = MessageFactory.INSTANCE.createAnswerRequest(caller, conversationId, agentSdp, "video");
                    } else if (callType.equalsIgnoreCase("voice")) {
                        conversationMessage = MessageFactory.INSTANCE.createAnswerRequest(caller, conversationId, agentSdp, "voice");
                    }
                    MessageSender.INSTANCE.send(conversationMessage);
                }
            }
        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            Log.d("TAG", "onRemoveStream called");
        }

        @Override
        public void onRenegotiationNeeded() {
            Log.d("TAG", "onRenegotiationNeeded called");
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            Log.d("RTCAPP", "onSignalingChange:" + signalingState.toString());
        }

        @Override
        public void onTrack(RtpTransceiver transceiver) {
        }
    };

    public final PeerConnection getPeerConnection() {
        return this.peerConnection;
    }

    /**
     * Restores normal audio mode and speaker routing, stops sounds, disposes the video source,
     * detaches and empties the local stream, disposes the connection, then resets call state. It
     * needs the chat activity's static instance and context, which are read first. An exception at
     * any step skips the remaining steps, including reset.
     */
    public final void releaseResource() {
        try {
            Log.d(TAG, "calling releaseResource");
            this.audioManager = (AudioManager) ReveChatActivity.instance.context.getSystemService(Context.AUDIO_SERVICE);
            this.audioManager.setMode(AudioManager.MODE_NORMAL);
            this.audioManager.setSpeakerphoneOn(false);
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            if (ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
            }
            releaseDtmfTone();
            Log.d(TAG, "calling releaseResource2");

            if (localVideoSource != null) {
                localVideoSource.dispose();
                localVideoSource = null;
            }

            // The stream is removed from the connection before its tracks are removed from the
            // stream and before the connection is disposed; each step is guarded by its own null
            // check.
            if (peerConnection != null && localMediaStream != null) {
                Log.d(TAG, "calling releaseResource3");
                peerConnection.removeStream(localMediaStream);
            }

            if (localMediaStream != null) {
                if (localAudioTrack != null) {
                    localMediaStream.removeTrack(localAudioTrack);
                }
                if (localVideoTrack != null) {
                    localMediaStream.removeTrack(localVideoTrack);
                }
            }

            // The disposed connection stays referenced until reset nulls the field on the next
            // line.
            if (peerConnection != null) {
                peerConnection.dispose();
            }

            reset();
        } catch (Exception e) {
            Log.d(TAG, "releaseResource: hangup call when app removed from recent list: " + e);
        }
    }

    /**
     * Returns the call fields to idle values. It does not touch candidateList, agentSdp,
     * callerName, the local stream and tracks, the permission flags or isPushReceived.
     */
    public final void reset() {
        this.caller = "";
        this.callType = "";
        this.conversationId = "";
        this.sdp = "";
        this.callDuration = "00:00:00";
        this.callOriginator = -1;
        //release all media resource...
        dtmfGenerator = null;
        remoteMediaStream = null;
        // With this null, the next createPeerConnection builds a fresh connection instead of
        // returning early.
        peerConnection = null;
        callStatus = "Disconnected";
        isVideoCallRunning = false;
        isConnectedOnce = false;
        // Clearing the error flag here allows remote candidates to be applied during the next
        // call.
        isError = false;
        releaseMediaPlayer();
        Log.d(TAG, "calling reset>");
    }

    /**
     * A running call gets a bye. Otherwise a reject is sent, covering both declining an incoming
     * invite and ending an unanswered outgoing one. Either message goes to the agent id with the
     * current conversation id, and local resources are freed at once without waiting for a reply.
     */
    public final void hangupCall() {
        try {
            Log.d(TAG, "isWebRTCCallRunning: " + this.isWebRTCCallRunning());
            if (INSTANCE.isWebRTCCallRunning()) {
                ConversationMessage hangupMessage = this.messageFactory.createByeMessage(ChatAgent.INSTANCE.getAgentId(), this.getConversationId());
                MessageSender.INSTANCE.send(hangupMessage);
            } else {
                releaseDtmfTone();
                ConversationMessage rejectMessage = this.messageFactory.createRejectMessage(ChatAgent.INSTANCE.getAgentId(), this.getConversationId());
                MessageSender.INSTANCE.send(rejectMessage);
            }
            releaseResource();
        } catch (Exception e) {
            Log.d(TAG, "hangup call when app removed from recent list: " + e);
        }
    }

    /**
     * Dispatches on the stanza header, compared case-insensitively; unknown headers are ignored.
     * Any exception, including from a missing stanza, is caught by the outer handler and only
     * logged.
     */
    public final void processConversationMessage(ConversationMessage conversationMessage) {
        try {
            if (conversationMessage.stanza.header.equalsIgnoreCase("100 trying")) {
                try {
                    // The id is stored first so that candidates found after this point are sent
                    // directly. For example, three candidates queued with "none" each get the new
                    // id and are sent in order before the list is emptied.
                    setConversationId(conversationMessage.stanza.conversationId);
                    for (int i = 0; i < getCandidateList().size(); i++) {
                        ConversationMessage queuedMessage = getCandidateList().get(i);
                        getCandidateList().get(i).stanza.conversationId = conversationMessage.stanza.conversationId;
                        queuedMessage.stanza.conversationId = conversationMessage.stanza.conversationId;
                        MessageSender.INSTANCE.send(queuedMessage);
                    }
                    // The list is cleared only after the loop, so if a send throws partway, every
                    // queued entry stays in the list.
                    INSTANCE.getCandidateList().clear();
                } catch (Exception e) {
                    Log.d(TAG, "error to process remote 100 trying received");
                }
                Log.d(TAG, "100 trying received");
            } else if (conversationMessage.stanza.header.equalsIgnoreCase("180 ringing")) {
                try {
                    // Any fragment that is not a VideoCallFragment, including null, takes the
                    // voice branch; an exception there is caught and logged.
                    setCallStatus("Ringing");
                    Log.d(TAG, "180 ringing received");
                    if (currentFragment instanceof VideoCallFragment) {
                        ((VideoCallFragment) currentFragment).showCallStatus("Ringing");
                    } else {
                        ((VoiceCallFragment) currentFragment).showCallStatus("Ringing");
                    }
                } catch (Exception e) {
                    Log.d(TAG, "error to process 180 ringing message");
                }
            } else if (conversationMessage.stanza.header.equalsIgnoreCase("486 busy")) {
                // The remote side is busy: the UI returns to chat, the fragment shows a notice,
                // and local resources are released.
                try {
                    Log.d(TAG, "486 busy");
                    UIManager.INSTANCE.showChattingInterface();
                    if (currentFragment != null) {
                        if (currentFragment instanceof VideoCallFragment) {
                            ((VideoCallFragment) currentFragment).addStatusMessage("Agent is busy right now");
                        } else {
                            ((VoiceCallFragment) currentFragment).showCallEndedNotice("Agent is busy right now");
                        }
                    }
                    releaseDtmfTone();
                    // Only the offering side (originator 0) plays the busy tone, on the system
                    // stream at volume 80 for 3000 ms.
                    if (getCallOriginator() == 0) {
                        INSTANCE.dtmfGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 80);
                        INSTANCE.dtmfGenerator.startTone(ToneGenerator.TONE_SUP_BUSY, 3000);
                    }
                    releaseResource();
                } catch (Exception e) {
                    Log.d(TAG, "error to handle remote 486 busy message: " + e);
                }
            } else if (conversationMessage.stanza.header.equalsIgnoreCase("invite")) {
                Log.d(TAG, "invite received");
                // Screen-type invites are always rejected and followed by a release. Other types
                // are either rejected or set up as an incoming call.
                if (!conversationMessage.stanza.callType.equalsIgnoreCase("screen")) {
                    // The flag becomes true only after a local answer is applied or a "200 ok"
                    // with sdp arrives, so only an answered call causes a new invite to be
                    // rejected.
                    if (isVideoCallRunning()) {
                        ConversationMessage newConversationMessage = MessageFactory.INSTANCE.createRejectMessage(conversationMessage.stanza.from, conversationMessage.stanza.conversationId);
                        MessageSender.INSTANCE.send(newConversationMessage);
                    } else {
                        // Originator 1 plus the stored offer SDP are what createPeerConnection
                        // needs later to build the answer.
                        setCallOriginator(1);
                        setCallStatus("Incoming Call");
                        setConversationId(conversationMessage.stanza.conversationId);
                        setCaller(conversationMessage.stanza.from);
                        setCallType(conversationMessage.stanza.callType);
                        setSdp(conversationMessage.stanza.content.sdp);
                        ConversationMessage newConversationMessage = MessageFactory.INSTANCE.createRingingMessage(getCaller(), getConversationId(), getCallType());
                        MessageSender.INSTANCE.send(newConversationMessage);

                        UIManager.INSTANCE.showIncomingCallWindow();

                        Log.d(TAG, "ReveChatActivity.IS_VISIBLE" + ReveChatActivity.inForeground);
                        // A notification is posted only while the activity is not in the
                        // foreground, and only for "voice" or "video" call types.
                        if (conversationMessage.stanza.callType.equalsIgnoreCase("voice")) {
                            if (!ReveChatActivity.inForeground) {
                                ChatUtils.showNotification(ReveChatActivity.instance.context, ChatAgent.INSTANCE.getAgentName(), ReveChatActivity.instance.context.getString(AppResources.Strings.revechatsdk_incoming_voice_call), ChatUtils.CALL_NOTIFICATION_ID);
                            }
                        } else if (conversationMessage.stanza.callType.equalsIgnoreCase("video")) {
                            if (!ReveChatActivity.inForeground) {
                                ChatUtils.showNotification(ReveChatActivity.instance.context, ChatAgent.INSTANCE.getAgentName(), ReveChatActivity.instance.context.getString(AppResources.Strings.revechatsdk_incoming_video_call), ChatUtils.CALL_NOTIFICATION_ID);
                            }
                        }
                    }
                } else {
                    Log.d(TAG, conversationMessage.stanza.conversationId);
                    Log.d(TAG, conversationMessage.stanza.callType);
                    ConversationMessage newConversationMessage = MessageFactory.INSTANCE.createRejectMessage(conversationMessage.stanza.from, conversationMessage.stanza.conversationId);
                    MessageSender.INSTANCE.send(newConversationMessage);
                    releaseResource();
                }
            } else if (conversationMessage.stanza.header.equalsIgnoreCase("cancel")) {
                try {
                    UIManager.INSTANCE.showChattingInterface();
                    if (currentFragment != null) {
                        try {
                            if (currentFragment instanceof VideoCallFragment) {
                                ((VideoCallFragment) currentFragment).addStatusMessage("Agent rejected video call");
                            } else {
                                ((VoiceCallFragment) currentFragment).showCallEndedNotice("Agent rejected voice call");
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "Call cancel errorr5: " + e);
                        }
                    }
                    Log.d(TAG, "getCallOriginator: " + ReveChatActivity.instance.context);
                    Log.d(TAG, "this.getCallOriginator(): " + getCallOriginator());
                    releaseResource();
                } catch (Exception e) {
                    Log.d(TAG, "error to handle remote cancel message: " + e);
                }
                Log.d(TAG, "call canceled");
            } else if (conversationMessage.stanza.header.equalsIgnoreCase("200 ok")) {
                Log.d(TAG, "200 ok received");
                try {
                    // A "200 ok" of type sdp answers this side's invite. One of type bye
                    // acknowledges a bye this side sent, and since hangupCall has usually released
                    // everything already, that release mostly finds null fields.
                    if (conversationMessage.stanza.type.equalsIgnoreCase("sdp")) {
                        // The call is marked running before the remote answer is applied, so
                        // candidate messages arriving from now on are accepted.
                        setIsVideoCallRunning(true);
                        SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, conversationMessage.stanza.content.sdp);
                        Log.d(TAG, "remote sdp: " + conversationMessage.stanza.content.sdp);
                        INSTANCE.peerConnection.setRemoteDescription(INSTANCE.sdpObserver, sessionDescription);
                        setSdp(conversationMessage.stanza.content.sdp);
                        if (currentFragment instanceof VideoCallFragment) {
                            ((VideoCallFragment) currentFragment).showCallStatus("");
                            ((VideoCallFragment) currentFragment).addStatusMessage(currentFragment.getString(AppResources.Strings.revechatsdk_video_call_started));
                        } else {
                            ((VoiceCallFragment) currentFragment).showCallStatus("");
                            ((VoiceCallFragment) currentFragment).showCallEndedNotice(currentFragment.getString(AppResources.Strings.revechatsdk_voice_call_started));
                        }
                    } else if (conversationMessage.stanza.type.equalsIgnoreCase("bye")) {
                        Log.d(TAG, "received 200 ok message against bye: ");
                        releaseResource();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "error to process remote 200 ok message: " + e);
                }
            } else if (conversationMessage.stanza.header.equalsIgnoreCase("bye")) {
                try {
                    if (currentFragment instanceof VideoCallFragment) {
                        ((VideoCallFragment) currentFragment).addStatusMessage(currentFragment.getString(AppResources.Strings.revechatsdk_video_call_ended));
                    } else {
                        ((VoiceCallFragment) currentFragment).showCallEndedNotice(currentFragment.getString(AppResources.Strings.revechatsdk_voice_call_ended));
                    }
                    releaseResource();
                    Log.d(TAG, "call ended");
                    UIManager.INSTANCE.showChattingInterface();
                } catch (Exception e) {
                    Log.d(TAG, "error to handle remote bye message: " + e);
                }
            } else if (conversationMessage.stanza.header.equalsIgnoreCase("candidate")) {
                try {
                    String candidate = conversationMessage.stanza.candidate.candidate;
                    String sdpMid = conversationMessage.stanza.candidate.sdpMid;
                    int sdpMLineIndex = conversationMessage.stanza.candidate.sdpMLineIndex;
                    Log.d(TAG, "1. addIceCandidate: " + INSTANCE.peerConnection.iceGatheringState());
                    Log.d(TAG, "2. addIceCandidate: " + INSTANCE.peerConnection.iceConnectionState());

                    // A remote candidate is applied only while a connection exists, no ICE failure
                    // is flagged and the call is marked running. Otherwise it is dropped, not
                    // queued; for example, on the offering side any candidate arriving before the
                    // "200 ok" with sdp is discarded.
                    if (INSTANCE.peerConnection != null && !isError && isVideoCallRunning) {
                        INSTANCE.peerConnection.addIceCandidate(new IceCandidate(sdpMid, sdpMLineIndex, candidate));
                    }
                } catch (Exception e) {
                    Log.d(TAG, "error to set remote ice candidate information: " + e);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "call packet handle error: " + e);
        }
    }
}
