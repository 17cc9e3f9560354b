/*
 * Drives one WebRTC call leg for a room and user. It builds the ICE server list, creates a
 * PeerConnectionClient, acts as offerer or answerer, and passes local SDP and ICE candidates to
 * the RtcCallListener. Remote SDP and candidates come in through the public setters, and
 * PeerConnectionClient reports back through the SignalingEvents callbacks. The flags
 * connectionCreated, remoteSdpReceived, iceConnected and closed are shared by these paths and
 * decide whether input is applied, ignored, or causes the client to be torn down and rebuilt.
 * After errors and disconnects, two main-looper timers run: a 5-second reconnect loop and a
 * 50-second drop check.
 */
package com.elvalio.itelmobiledialer.apprtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSink;

public final class RtcCallManager implements SignalingEvents {
    private String logTag = "LibRTCCMgr";
    public View remoteView;
    public final PeerTag peerTag = new PeerTag();

    private PeerConnectionClient peerConnectionClient;
    private WebRtcManager manager;
    public String roomId;
    final private List<VideoSink> videoSinks = new ArrayList<>();

    private boolean iceConnected = false;
    /**
     * Separates the first remote SDP, which starts or completes negotiation, from later ones,
     * where only a changed offer causes a rebuild. It is cleared on every rebuild.
     */
    private boolean remoteSdpReceived = false;
    private SignalingParams signalingParams;

    public RtcCallListener listener;
    private Context context;
    private boolean initiator;

    private String userId;
    private String roomUrl;

    /**
     * Volatile because timer runnables and callers on other threads read it. The rebuild paths
     * check it before and after their one-second wait, so a close during the wait stops the
     * rebuild.
     */
    private volatile boolean closed = false;

    public VideoSinkProxy localRenderer;

    public boolean initialized;

    /**
     * True only while the current client has created its peer connection. Remote candidates that
     * arrive while it is false are dropped, not queued.
     */
    private volatile boolean connectionCreated;
    private HostAddress iceServerConfig;


    public RtcCallManager(Context context, String userId, String roomId, String roomUrl, final VideoSinkProxy localRenderer, WebRtcManager manager, HostAddress iceServerConfig) {
        peerConnectionClient = null;
        signalingParams = null;
        this.roomId = roomId;
        this.roomUrl = roomUrl;
        this.userId = userId;
        this.context = context;
        this.manager = manager;
        this.localRenderer = localRenderer;
        this.iceServerConfig = iceServerConfig;

        if (localRenderer != null) {
            this.videoSinks.add(localRenderer);
        }

        // A fresh client is made here and again on every rebuild. onConnectedToRoom relies on this
        // field being non-null.
        this.peerConnectionClient = new PeerConnectionClient(manager, this, "LibRTCPCC_" + roomId);
        this.initialized = true;
        // Timers post to the main looper, so restartNegotiation and onCallDropped run there.
        handler = new Handler(Looper.getMainLooper());

        logTag += "_" + roomId;
    }

    public final void setRemoteView(View v) {
        this.remoteView = v;
        // The shared peerTag is attached to the view so code holding only the View can reach this
        // call's tag.
        v.setTag(peerTag);
    }

    private void prepareConnection(SessionDescription remoteSDP, final boolean initiator) {
        Log.i(logTag, "gatherICEInfo");

        this.initiator = initiator;

        // The offer text is kept so setRemoteDescription can tell a repeated offer from a new one.
        if (remoteSDP != null && remoteSDP.type == SessionDescription.Type.OFFER) {
            remoteOfferDescription = remoteSDP.description;
        }

        try {
            // Both servers use the same host and port. The first uses the turn: scheme with
            // credentials, the second the stun: scheme with empty credentials.
            String turnServer = "turn:" + iceServerConfig.getHostPort();
            String turnServerTCP = "stun:" + iceServerConfig.getHostPort();
            List<PeerConnection.IceServer> iceServers = new ArrayList<>();
            iceServers.add(PeerConnection.IceServer.builder(turnServer).setUsername(iceServerConfig.username).setPassword(iceServerConfig.password).createIceServer());

            iceServers.add(PeerConnection.IceServer.builder(turnServerTCP).setUsername("").setPassword("").createIceServer());

            this.onConnectedToRoom(new SignalingParams(iceServers, initiator, remoteSDP));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void startConnection() {
        // Clearing remoteSdp makes onPeerClosed rebuild this side as a fresh offerer rather than
        // replay an old remote description.
        remoteSdp = null;

        this.prepareConnection(null, true);
    }

    /**
     * remoteSDP must be non-null, because its type is read without a check.
     */
    public final void setRemoteDescription(SessionDescription remoteSDP, final boolean initiator) {
        Log.i(logTag, "setRemoteSDP");

        this.initiator = initiator;
        remoteSdp = remoteSDP;

        if (!remoteSdpReceived) {

            if (remoteSDP.type == SessionDescription.Type.OFFER) {
                remoteOfferDescription = remoteSDP.description;
            }

            // The offerer that already has a connection applies the incoming SDP (normally the
            // answer) to it. Every other case, such as an answerer receiving its first offer,
            // builds the connection from the SDP through prepareConnection.
            if (initiator && this.connectionCreated) {
                if (this.connectionCreated) {
                    if (this.peerConnectionClient == null) {
                        Log.e(logTag, "Received remote SDP for non-initilized peer connection.");
                    } else {
                        Log.i(logTag, "onRemoteDescription setRemoteDescription");

                        this.peerConnectionClient.setRemoteDescription(remoteSDP);

                        // The role is taken from the parameters that created the connection, not
                        // from the initiator argument.
                        if (!this.signalingParams.initiator) {
                            Log.i(logTag, "Creating ANSWER...");

                            this.peerConnectionClient.createAnswer();
                        }
                    }
                }
            } else {
                prepareConnection(remoteSDP, initiator);
            }

            remoteSdpReceived = true;
        } else {

            // After the first SDP, answers and repeated offers are ignored. Only an offer whose
            // text differs from the stored one tears the client down and rebuilds it as answerer.
            if (remoteSDP.type == SessionDescription.Type.OFFER && !remoteSDP.description.equals(remoteOfferDescription)) {

                if (closed) return;

                Log.w(logTag, "restartNegotiationFromOffer");

                if (this.peerConnectionClient != null) {

                    this.connectionCreated = false;

                    this.peerConnectionClient.close();
                    this.peerConnectionClient = null;
                }

                this.iceConnected = false;
                this.remoteSdpReceived = false;

                // This blocks the calling thread for one second between closing the old client and
                // creating the new one.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (closed) return;

                this.peerConnectionClient = new PeerConnectionClient(manager, this, "LibRTCPCC_" + roomId);
                prepareConnection(remoteSDP, false);
            }
        }
    }

    private void onConnectedToRoom(final SignalingParams params) {
        Log.i(logTag, "onConnectedToRoomInternal createPeerConnection...");

        // A client creates its peer connection once, so signalingParams keeps the parameters from
        // that first call. Later calls on the same client reuse that role.
        if (!this.peerConnectionClient.peerConnectionCreated) {
            this.signalingParams = params;

            this.peerConnectionClient.createPeerConnection(this.videoSinks, params);
            this.connectionCreated = true;
        }


        // Offerer: it creates an offer, which comes back through onLocalDescription. Answerer:
        // only when the parameters carry an offer does it apply it and create an answer.
        if (this.signalingParams.initiator) {
            Log.i(logTag, "Creating OFFER...");
            this.peerConnectionClient.createOffer();
        } else {
            if (params.offerSdp != null) {
                Log.i(logTag, "Creating ANSWER...");

                this.peerConnectionClient.setRemoteDescription(params.offerSdp);
                this.peerConnectionClient.createAnswer();
            }
            if (params.iceCandidates != null) {
                // Add the remote ICE candidates that came with the signaling parameters.
                for (IceCandidate iceCandidate : params.iceCandidates) {
                    this.peerConnectionClient.addRemoteIceCandidate(iceCandidate);
                }
            }
        }
    }

    public final void addRemoteIceCandidate(final IceCandidate candidate) {
        // Candidates received before the connection exists are silently discarded.
        if (this.connectionCreated) {
            if (this.peerConnectionClient == null) {
                Log.e(logTag, "Received ICE candidate for a non-initialized peer connection.");
                return;
            }
            this.peerConnectionClient.addRemoteIceCandidate(candidate);

            Log.d(logTag, "remote candidate added : " + candidate);
        }
    }

    public final void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        if (this.connectionCreated) {
            if (this.peerConnectionClient == null) {
                Log.e(this.logTag, "Received ICE candidate removals for a non-initialized peer connection.");
                return;
            }
            this.peerConnectionClient.removeRemoteIceCandidates(candidates);

            Log.d(this.logTag, "remote remove candidates removed.");
        }
    }

    @Override
    public void onConnected() {
        Log.w(logTag, "ICE Call connected");

        // A successful connection stops both the reconnect loop and the pending drop report.
        cancelReconnect();
        cancelDropCheck();

        iceConnected = true;

        if (this.listener != null) this.listener.onIceConnected(roomId, userId);
    }

    @Override
    public void onLocalDescription(SessionDescription sdp) {
        // A positive maxVideoBitrate is applied through the manager before each local description
        // is sent. A value of zero or less leaves the bitrate unchanged.
        if (this.manager.parameters.maxVideoBitrate > 0) {
            Log.i(logTag, "Set video maximum bitrate: " + this.manager.parameters.maxVideoBitrate);
            manager.setMaxVideoBitrate(this.manager.parameters.maxVideoBitrate);
        }

        Log.v(logTag, "SDP Type " + sdp.type + " len: " + sdp.description.length() + " description: \n" + sdp.description);

        if (this.listener != null) {
            this.listener.sendSessionDescription(roomId, userId, sdp);
        }
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        Log.v(logTag, "ICECandidate " + candidate.toString());
        if (this.listener != null) {
            this.listener.sendIceCandidate(roomId, userId, candidate);
        }
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        Log.v(logTag, "onIceCandidatesRemoved removed candidates: " + Arrays.toString(candidates));
        if (this.listener != null) {
            this.listener.sendIceCandidates(roomId, userId, candidates);
        }
    }

    @Override
    public void onDisconnected() {
        Log.w(logTag, "ICE disconnected");
        iceConnected = false;
        String message = "Poor internet connection";
        Log.e(logTag, "message : " + message);
        if (this.listener != null) {
            this.listener.onIceDisconnected(roomId, userId);
        }
        // Only the drop check is started, not a reconnect. If onConnected arrives within 50
        // seconds, the drop is never reported.
        scheduleDropCheck();
    }

    @Override
    public void onChannelClosed() {
        Log.w(logTag, "Peer Connection closed");
        iceConnected = false;
        if (this.listener != null) {
            this.listener.onPeerConnectionClosed(roomId, userId);
        }
    }

    @Override
    public void onError(final String message) {

        iceConnected = false;

        Log.e(logTag, message);

        if (this.listener != null) {
            this.listener.onPeerConnectionError(roomId, userId, message);
        }

        // Errors start both timers. Each new error restarts the 5-second and 50-second countdowns.
        scheduleReconnect();
        scheduleDropCheck();
    }

    @Override
    public void onPeerClosed() {
        Log.e(logTag, "already called create offer or answer on this peerconnection. recreating it to call again.");

        // The client is rebuilt with the last remote SDP and the stored role. After
        // startConnection that SDP is null, so the new client makes a fresh offer.
        if (!closed) {

            cancelReconnect();

            Log.w(logTag, "reCreatePeerConnection");

            if (this.peerConnectionClient != null) {

                this.connectionCreated = false;
                this.peerConnectionClient.close();
                this.peerConnectionClient = null;
            }

            this.iceConnected = false;
            this.remoteSdpReceived = false;

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (closed) return;

            this.peerConnectionClient = new PeerConnectionClient(manager, this, "LibRTCPCC_" + roomId);
            prepareConnection(remoteSdp, this.initiator);
        }
    }

    public final void close() {
        Log.w(logTag, "Closing Call Manager");
        // The flag is set first so that timer runnables and rebuild waits already in progress see
        // it and stop.
        closed = true;

        cancelReconnect();
        cancelDropCheck();

        if (this.peerConnectionClient != null) {
            this.connectionCreated = false;
            this.peerConnectionClient.close();
            this.peerConnectionClient = null;
        }

        // Only VideoSinkProxy instances are ever added to videoSinks (the constructor adds only
        // localRenderer), so the cast holds. Clearing the target stops frames going to the
        // renderer.
        for (final VideoSink videoSink : this.videoSinks) {
            if (videoSink != null) {

                ((VideoSinkProxy) videoSink).setTarget(null);
            }
        }
    }

    private Handler handler;
    private String remoteOfferDescription = "";
    private SessionDescription remoteSdp;

    // Posted on the main looper to retry negotiation and to report a dropped call.
    private Runnable reconnectRunnable = () -> restartNegotiation();
    private Runnable dropCheckRunnable = () -> onCallDropped();

    private void restartNegotiation() {
        Log.w(logTag, "restartNegotiationRunnable iceConnected: " + iceConnected + " initiator: " + initiator + " isClosed: " + closed);

        // The reconnect only acts for the offerer that is still unconnected and open. In any other
        // case it does nothing and does not reschedule.
        if (!iceConnected && initiator && !closed) {

            if (!closed) {

                Log.w(logTag, "restartNegotiation");

                if (this.peerConnectionClient != null) {

                    this.connectionCreated = false;
                    this.peerConnectionClient.close();
                    this.peerConnectionClient = null;
                }

                this.iceConnected = false;
                this.remoteSdpReceived = false;

                // The new client is created one second later on the main looper, and the closed
                // flag is checked again at that point.
                handler.postDelayed(() -> {
                    if (!closed) {
                        this.peerConnectionClient = new PeerConnectionClient(manager, this, "LibRTCPCC_" + roomId);
                        prepareConnection(null, true);
                    }
                }, 1000);
            }

            // The runnable schedules itself again, so an unconnected offerer retries every 5
            // seconds. For example, after an error at t=0, teardown happens at 5 s, a new offer at
            // 6 s and the next check at 10 s, until onConnected or close cancels it.
            scheduleReconnect();
        }
    }

    private void onCallDropped() {
        Log.w(logTag, "restartNegotiationRunnable onCallDropped: " + iceConnected + " initiator: " + initiator + " isClosed: " + closed);

        // Only the listener is told. The connection is not closed here.
        if (this.listener != null) {
            this.listener.onCallDropped(roomId, userId);
        }
    }

    private void scheduleReconnect() {
        Log.w(logTag, "reconnectRetry" + 5000 + " ");

        // Removing any pending copy before posting keeps at most one reconnect queued.
        cancelReconnect();
        handler.postDelayed(reconnectRunnable, 5000);
    }

    private void cancelReconnect() {
        handler.removeCallbacks(reconnectRunnable);
    }

    private void scheduleDropCheck() {
        cancelDropCheck();
        // A new disconnect or error restarts the countdown. Events at t=0 s and t=30 s report the
        // drop at t=80 s unless the call reconnects first.
        handler.postDelayed(dropCheckRunnable, 50 * 1000);
    }

    private void cancelDropCheck() {
        handler.removeCallbacks(dropCheckRunnable);
    }

}
