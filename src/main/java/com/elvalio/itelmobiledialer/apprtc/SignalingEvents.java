/*
 * Callback contract for a signaling channel, covering connection lifecycle, the local SDP, ICE
 * candidates added or removed, and errors given as text.
 */
package com.elvalio.itelmobiledialer.apprtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public interface SignalingEvents {
    void onConnected();

    void onDisconnected();

    void onPeerClosed();

    void onChannelClosed();

    void onLocalDescription(final SessionDescription sdp);

    void onIceCandidate(final IceCandidate candidate);

    void onIceCandidatesRemoved(final IceCandidate[] candidates);

    void onError(final String description);
}
