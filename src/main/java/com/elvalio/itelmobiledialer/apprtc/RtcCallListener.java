package com.elvalio.itelmobiledialer.apprtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * What RtcCallManager reports of one peer connection: the signalling it has to send and the
 * connection's changes; every method takes the room id and the peer's user id ahead of its payload.
 */
public interface RtcCallListener {

    void onIceConnected(String roomId, String userId);

    void onPeerConnectionError(String roomId, String userId, String errorMessage);

    void sendIceCandidate(String roomId, String userId, IceCandidate candidate);

    void sendSessionDescription(String roomId, String userId, SessionDescription sessionDescription);

    void sendIceCandidates(String roomId, String userId, IceCandidate[] candidates);

    void onIceDisconnected(String roomId, String userId);

    void onPeerConnectionClosed(String roomId, String userId);

    void onCallDropped(String roomId, String userId);
}
