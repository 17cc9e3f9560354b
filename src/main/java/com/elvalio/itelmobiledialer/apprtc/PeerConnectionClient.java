/*
 * Drives one WebRTC connection through its negotiation. createPeerConnection must come first;
 * createOffer or createAnswer then leads to onCreateSuccess, which sets the local description, and
 * onSetSuccess hands it to the events. Every touch of peerConnection runs as a task on the shared
 * executor, so calls made in order see each other's results. Callbacks that the engine makes on
 * its own threads are either re-queued there or passed straight to the events. After close, or
 * when the factory was missing, peerConnection is null and the queued tasks do nothing.
 */
package com.elvalio.itelmobiledialer.apprtc;

import android.util.Log;

import com.elvalio.itelmobiledialer.apprtc.executor.ExecutorHolder;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * One peer connection of a call, made on the shared factory and local tracks of a WebRtcManager.
 * Its work runs on the call's executor; what the connection reports goes to the events: the local
 * description once set, gathered candidates, ICE connected or lost, and failures. A failed offer or
 * answer means this connection cannot negotiate again, which is reported as onPeerClosed so that the
 * caller builds a new one.
 */
public final class PeerConnectionClient implements PeerConnection.Observer, SdpObserver {
    private final WebRtcManager manager;
    private final SignalingEvents events;
    private final String logTag;
    /**
     * Filled from the caller's list and attached to the peer's video when its stream arrives.
     */
    private final List<VideoSink> remoteSinks = new ArrayList<>();
    private PeerConnection peerConnection;
    /**
     * True when the manager had a local video track at creation; it decides whether video is asked
     * for in offers and answers.
     */
    private boolean videoCall;
    /**
     * Set on the caller's thread before the creation task runs, so it is true even if that task
     * later finds no factory.
     */
    public volatile boolean peerConnectionCreated;

    public PeerConnectionClient(WebRtcManager manager, SignalingEvents events, String logTag) {
        this.manager = manager;
        this.events = events;
        this.logTag = logTag;
    }

    public void createPeerConnection(List<VideoSink> remoteSinks, SignalingParams params) {
        peerConnectionCreated = true;
        this.remoteSinks.addAll(remoteSinks);
        // Offer, answer, description and candidate calls made later are queued behind this task,
        // so they find peerConnection already set.
        ExecutorHolder.execute(() -> {
            if (manager.peerConnectionFactory == null) {
                events.onError("Peer connection factory is not created");
                return;
            }
            peerConnection = manager.peerConnectionFactory.createPeerConnection(params.iceServers, new MediaConstraints(), this);
            // Local audio and video are sent as one stream; either track is skipped when the
            // manager has none.
            MediaStream stream = manager.peerConnectionFactory.createLocalMediaStream("ARDAMS");
            if (manager.localAudioTrack != null) stream.addTrack(manager.localAudioTrack);
            if (manager.localVideoTrack != null) stream.addTrack(manager.localVideoTrack);
            videoCall = manager.localVideoTrack != null;
            peerConnection.addStream(stream);
            Log.i(logTag, "Peer connection created.");
        });
    }

    private MediaConstraints sdpConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        // Audio is always requested from the peer; video only when this side sends video.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(videoCall)));
        return constraints;
    }

    public void createOffer() {
        ExecutorHolder.execute(() -> {
            // Before creation, or after close, this is a no-op.
            if (peerConnection != null) peerConnection.createOffer(this, sdpConstraints());
        });
    }

    public void createAnswer() {
        ExecutorHolder.execute(() -> {
            if (peerConnection != null) peerConnection.createAnswer(this, sdpConstraints());
        });
    }

    public void setRemoteDescription(SessionDescription sdp) {
        ExecutorHolder.execute(() -> {
            // A separate observer is used so that setting the remote description does not reach
            // onSetSuccess below, which would report the local description again.
            if (peerConnection != null) peerConnection.setRemoteDescription(new RemoteSdpObserver(), sdp);
        });
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        ExecutorHolder.execute(() -> {
            if (peerConnection != null) peerConnection.addIceCandidate(candidate);
        });
    }

    public void removeRemoteIceCandidates(IceCandidate[] candidates) {
        ExecutorHolder.execute(() -> {
            if (peerConnection != null) peerConnection.removeIceCandidates(candidates);
        });
    }

    /**
     * Disposing and clearing the field turns every task queued after this one into a no-op.
     * onChannelClosed is reported even when no connection was ever made.
     */
    public void close() {
        ExecutorHolder.execute(() -> {
            if (peerConnection != null) {
                peerConnection.dispose();
                peerConnection = null;
            }
            events.onChannelClosed();
        });
    }

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        // Called on the engine's thread; the description is set from the executor like every other
        // use of the connection.
        ExecutorHolder.execute(() -> {
            if (peerConnection != null) peerConnection.setLocalDescription(this, sdp);
        });
    }

    /** The local description is set: it can go to the peer. */
    @Override
    public void onSetSuccess() {
        ExecutorHolder.execute(() -> {
            // Read after the set succeeds, then passed on to be sent to the peer.
            if (peerConnection != null) events.onLocalDescription(peerConnection.getLocalDescription());
        });
    }

    @Override
    public void onCreateFailure(String error) {
        Log.e(logTag, "createSDP error: " + error);
        // Reported straight from the engine's thread, without going through the executor.
        events.onPeerClosed();
    }

    @Override
    public void onSetFailure(String error) {
        // A failure to set the local description is only an error; unlike a failed creation, it
        // does not report the peer as closed.
        events.onError("setSDP error: " + error);
    }

    /** A remote description needs no reply of its own. */
    private final class RemoteSdpObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
            Log.i(logTag, "Remote SDP set");
        }

        @Override
        public void onCreateFailure(String error) {
            events.onError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            events.onError("setSDP error: " + error);
        }
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        // Each candidate is forwarded as soon as it is gathered, on the engine's thread.
        events.onIceCandidate(candidate);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        events.onIceCandidatesRemoved(candidates);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        Log.i(logTag, "IceConnectionState: " + state);
        // NEW, CHECKING, COMPLETED and CLOSED are only logged.
        if (state == PeerConnection.IceConnectionState.CONNECTED) events.onConnected();
        else if (state == PeerConnection.IceConnectionState.DISCONNECTED) events.onDisconnected();
        else if (state == PeerConnection.IceConnectionState.FAILED) events.onError("ICE connection failed.");
    }

    /** The peer's video goes to the call's remote sinks. */
    @Override
    public void onAddStream(MediaStream stream) {
        // Every incoming video track feeds every remote sink.
        for (VideoTrack track : stream.videoTracks) {
            for (VideoSink sink : remoteSinks) track.addSink(sink);
        }
    }

    /**
     * The remaining observer callbacks need no action here.
     */
    @Override
    public void onSignalingChange(PeerConnection.SignalingState state) {
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }
}
