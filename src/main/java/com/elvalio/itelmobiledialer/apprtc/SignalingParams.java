/*
 * Bundles the ICE servers, the initiator role and an optional offer SDP for starting a session.
 */
package com.elvalio.itelmobiledialer.apprtc;

import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public final class SignalingParams {
    public final List<PeerConnection.IceServer> iceServers;
    public final boolean initiator;
    public final List<IceCandidate> iceCandidates;
    public final SessionDescription offerSdp;

    public SignalingParams(List<PeerConnection.IceServer> iceServers, boolean initiator, SessionDescription offerSdp) {
        this.iceServers = iceServers;
        this.initiator = initiator;
        this.offerSdp = offerSdp;
        // This is the class's only constructor, so iceCandidates is always null.
        iceCandidates = null;
    }
}
