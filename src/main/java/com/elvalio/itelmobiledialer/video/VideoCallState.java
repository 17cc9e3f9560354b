package com.elvalio.itelmobiledialer.video;

/**
 * When the running video call started sending, so that every packetizer of the call counts its RTP
 * timestamps from the same origin; 0 while no video runs.
 */
public final class VideoCallState {
    public static volatile long startTime;
}
