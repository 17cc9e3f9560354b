package com.elvalio.itelmobiledialer.apprtc;

/**
 * Marks the row of one conference member: RtcCallManager.setRemoteView puts its own tag on the
 * row, so the audio conference finds the row of a peer that left by comparing tags.
 */
public final class PeerTag {
}
