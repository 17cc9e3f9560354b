/*
 * Holds one reusable RTP packet buffer and sends it over the call's shared video socket. The
 * constructor fills in the fixed header fields once. For each packet, callers write the payload
 * after byte 12, set the timestamp, the sequence number and an optional marker, then call
 * sendPacket with the total length. sendPacket resets the marker for the next packet.
 */
package com.elvalio.itelmobiledialer.video.stream.packetizer;

import android.util.Log;

import com.elvalio.itelmobiledialer.dialer.call.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.signalling.session.RtpSession;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Random;

public final class RtpSender {
    private final byte[] magicBytes = {'e', 'o', 'p'};
    private String logTag = "RTPSocket";

    DatagramSocket socket;
    /**
     * Bytes 0 to 11 are the RTP header; the packetizer writes its payload into this same array.
     */
    byte[] packetBuffer = new byte[1120];

    private short sequenceNumber = 0;
    private byte payloadType;
    private int ssrc;
    int timestamp;

    public RtpSender() throws SocketException {
        ssrc = new Random().nextInt();

        // Version 2, with no padding, no extension and no CSRC entries.
        packetBuffer[0] = (byte) 0x80;

        packetBuffer[1] = 0x00;
        payloadType = 99;
        // Dynamic payload type 99 goes in the low seven bits; the top bit is the marker.
        packetBuffer[1] |= payloadType & 0x7F;

        packetBuffer[8] = (byte) ((ssrc >> 24) & 0xFF);
        packetBuffer[9] = (byte) ((ssrc >> 16) & 0xFF);
        packetBuffer[10] = (byte) ((ssrc >> 8) & 0xFF);
        packetBuffer[11] = (byte) ((ssrc) & 0xFF);

        this.socket = new DatagramSocket();
    }

    public final void setMarker() {
        packetBuffer[1] |= 0x80;
    }

    /**
     * Writes the current number big-endian, then increments it, so the first packet gets 0. The
     * short wraps from 32767 to -32768, whose low 16 bits carry on as 32768.
     */
    public final void writeSequenceNumber() {
        packetBuffer[2] = (byte) ((sequenceNumber >> 8) & 0xFF);
        packetBuffer[3] = (byte) (sequenceNumber & 0xFF);
        sequenceNumber++;
    }

    public final void setTimestamp(long ts) {
        // Only the low 32 bits are kept, so the value wraps as RTP timestamps do.
        this.timestamp = (int) (ts & 0xFFFFFFFFL);
        packetBuffer[4] = (byte) ((timestamp >> 24) & 0xFF);
        packetBuffer[5] = (byte) ((timestamp >> 16) & 0xFF);
        packetBuffer[6] = (byte) ((timestamp >> 8) & 0xFF);
        packetBuffer[7] = (byte) ((timestamp) & 0xFF);
    }

    public final void sendPacket(int length) throws IOException {
        DatagramPacket packet = new DatagramPacket(packetBuffer, length);
        packet.setSocketAddress(RtpSession.sharedAddress);

        Log.d(logTag, "sendVideoData: " + CallFrameGUIActivity.isVideoOn
                + " SIPProvider.videoSocket: " + RtpSession.sharedSocket
                + (RtpSession.sharedSocket != null ? " SIPProvider.videoSocket.isClosed(): " + RtpSession.sharedSocket.isClosed() : ""));

        try {
            // The packet is dropped without error when the shared socket is missing or closed, or
            // video is off. The sequence number has still been used up.
            if (RtpSession.sharedSocket != null && !RtpSession.sharedSocket.isClosed() && CallFrameGUIActivity.isVideoOn) {
                RtpSession.sharedSocket.send(packet);
                Log.d(logTag, "Rtp sent using LocalVideoSocket: " + RtpSession.sharedSocket.getLocalSocketAddress() + " to :" + RtpSession.sharedAddress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clears the marker so the next packet starts unmarked, whether or not this one was sent.
        packetBuffer[1] &= 0x7F;
    }
}
