package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Part of the media-engine stand-in (see PeerConnectionFactory). Offers and answers list one
 * media line per local track; setting the local description gathers a single host candidate;
 * with both descriptions set, ICE connects and the remote stream arrives. Callbacks come on this
 * connection's own signalling thread, as with the real engine.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private String username = "", password = "";

            private Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(uri, username, password);
            }
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    private final Observer observer;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor();
    private final List<MediaStream> localStreams = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /** A null stream fails here, as in the engine, which reads the stream's native handle. */
    public boolean addStream(MediaStream stream) {
        return localStreams.add(Objects.requireNonNull(stream));
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // The constraints are ignored, so the offer lists exactly the local tracks, whereas WebRTC
        // reads them, for example to add receive-only media lines.
        signalingThread.execute(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe())));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER)
                sdpObserver.onCreateFailure("no remote offer to answer");
            else
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        signalingThread.execute(() -> {
            localDescription = description;
            // Any description is accepted in any state, and a PRANSWER lands in STABLE, whereas
            // WebRTC reports an out-of-order description through onSetFailure and moves to
            // HAVE_LOCAL_PRANSWER for a provisional answer.
            signal(description.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            if (iceGatheringState == IceGatheringState.NEW) {
                iceGatheringState = IceGatheringState.GATHERING;
                observer.onIceGatheringChange(iceGatheringState);
                // Always one fixed loopback host candidate, reported at once, whereas WebRTC
                // gathers the device's own candidates over time.
                observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2130706431 127.0.0.1 9 typ host"));
                iceGatheringState = IceGatheringState.COMPLETE;
                observer.onIceGatheringChange(iceGatheringState);
            }
            connectWhenNegotiated();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        signalingThread.execute(() -> {
            remoteDescription = description;
            signal(description.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            connectWhenNegotiated();
        });
    }

    /** Candidates need a remote description first; there is no media path to check them on. */
    public boolean addIceCandidate(IceCandidate candidate) {
        // The candidate itself is never read, whereas WebRTC also rejects one it cannot parse.
        return remoteDescription != null;
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        return remoteDescription != null;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public IceGatheringState iceGatheringState() {
        return iceGatheringState;
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public void dispose() {
        signalingThread.execute(() -> {
            signalingState = SignalingState.CLOSED;
            iceConnectionState = IceConnectionState.CLOSED;
        });
        signalingThread.shutdown();
    }

    private void signal(SignalingState state) {
        signalingState = state;
        observer.onSignalingChange(state);
    }

    /** One media line per local track, as an offer or answer lists them. */
    private String describe() {
        // The description has no ice-ufrag, ice-pwd or fingerprint lines, which WebRTC's offers
        // and answers carry.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        int mid = 0;
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks)
                sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid++)
                        .append("\r\na=sendrecv\r\na=msid:").append(stream.getId()).append(' ').append(track.id())
                        .append("\r\na=rtpmap:111 opus/48000/2\r\n");
            for (VideoTrack track : stream.videoTracks)
                sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid++)
                        .append("\r\na=sendrecv\r\na=msid:").append(stream.getId()).append(' ').append(track.id())
                        .append("\r\na=rtpmap:96 VP8/90000\r\n");
        }
        return sdp.toString();
    }

    /** With both descriptions set, ICE connects and the peer's stream arrives, once. */
    private void connectWhenNegotiated() {
        if (localDescription == null || remoteDescription == null || iceConnectionState != IceConnectionState.NEW)
            return;
        iceConnectionState = IceConnectionState.CHECKING;
        observer.onIceConnectionChange(iceConnectionState);
        // Connects without any connectivity check and never reaches COMPLETED, whereas WebRTC
        // reports CONNECTED only after its checks succeed.
        iceConnectionState = IceConnectionState.CONNECTED;
        observer.onIceConnectionChange(iceConnectionState);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
        // The stream id is always "remote" and only onAddStream is called, whereas WebRTC takes
        // the stream id from the remote description's msid and also calls onAddTrack.
        MediaStream remote = new MediaStream("remote");
        for (String line : remoteDescription.description.split("\r?\n")) {
            if (line.startsWith("m=audio"))
                remote.addTrack(new AudioTrack("remote-audio" + remote.audioTracks.size()));
            else if (line.startsWith("m=video"))
                remote.addTrack(new VideoTrack("remote-video" + remote.videoTracks.size()));
        }
        observer.onAddStream(remote);
    }
}
