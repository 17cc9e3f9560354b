package com.elvalio.itelmobiledialer.apprtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Outbound signaling messages; every method takes the same two string keys ahead of its payload.
 */
public interface MessageSender2 {

    void sendMessage(String key, String key2);

    void sendMessageTo(String key, String key2, String sdpType);

    void sendIceCandidate(String key, String key2, IceCandidate candidate);

    void sendSessionDescription(String key, String key2, SessionDescription sessionDescription);

    void sendIceCandidates(String key, String key2, IceCandidate[] candidates);

    void sendLeave(String key, String key2);

    void sendStatus(String key, String key2);

    void sendError(String key, String key2);
}
