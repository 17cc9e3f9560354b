/*
 * Holds the media side of one call: a UDP socket on the audio port, the ports and codec to
 * advertise, candidate remote addresses and two media pipelines. The constructor picks ports,
 * binds the socket and resets the static timestamp, sequence and address that all sessions share.
 * writeSdp writes the SDP body for a SIP message. markRemoteConfirmed and sendKeepAliveIfDue work
 * as a pair: keep-alives fall due every second until a packet arrives from a listed remote
 * address, then every 30 to 60 seconds. sendKeepAlive and DtmfSender send on that socket, and
 * stopMedia closes it and releases the pipelines.
 */
package com.elvalio.itelmobiledialer.signalling.session;

import android.util.Log;

import com.elvalio.itelmobiledialer.media.AudioPipeline;
import com.elvalio.itelmobiledialer.media.VideoPipeline;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.ThreadHelper;
import com.elvalio.itelmobiledialer.video.VideoSupport;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class RtpSession {
    public static volatile int rtpBaseSize = 264;
    /**
     * Stays 0 until markRemoteConfirmed sees a packet from one of remoteAddresses, then becomes 1.
     * Within this class only the constructor sets it back to 0.
     */
    public volatile int remoteConfirmed;
    /**
     * codecPayloadType selects the audio codec that writeSdp advertises and starts at 18.
     * payloadType is the number written for the opus case (codec 120) once remoteTag is set.
     */
    public volatile int payloadType, codecPayloadType;

    private SIPProvider provider;

    public CallSession session;
    public ByteArray rtpHeader = new ByteArray(16);

    public int packetCount = 0;
    public int byteCount = 0;
    public int videoPort = 0;
    public int audioPort = 0;
    public int callType = 0;
    public int dtmfPayloadType;
    public List<InetSocketAddress> localAddresses = new ArrayList<InetSocketAddress>();
    /**
     * Candidate peer addresses. markRemoteConfirmed matches incoming senders against them, and
     * sendKeepAlive sends to each one.
     */
    public List<InetSocketAddress> remoteAddresses = new ArrayList<InetSocketAddress>();
    /**
     * Static, so every session shares them. The constructor zeroes them, and DtmfSender advances
     * them.
     */
    public static int sharedTimestamp;
    public static int sharedSequence;
    public static volatile InetSocketAddress sharedAddress;

    /**
     * The destination of DTMF packets. Until it is replaced, it is the wildcard address with port
     * 0.
     */
    public volatile InetSocketAddress remoteAddress;
    public int keepAliveRetries;
    public long lastKeepAliveTime;
    public volatile boolean sendingAudio;
    public volatile boolean receivingAudio;
    /** The peer's description has video (a video port): set with each one the peer sends. */
    public volatile boolean receivingVideo;
    public volatile boolean sendingVideo;

    public static int audioPayloadType = 120, g729PayloadType = 18;

    public VideoPipeline audioPipeline;

    public AudioPipeline videoPipeline;

    /**
     * writeSdp appends each payload type it offers while remoteTag is null. Nothing in this class
     * removes entries.
     */
    public ArrayList<Integer> offeredPayloadTypes = new ArrayList<>();

    public volatile static DatagramSocket sharedSocket;

    public RtpSession(SIPProvider sipProvider, CallSession cs) {
        provider = sipProvider;
        session = cs;
        dtmfPayloadType = 101;
        codecPayloadType = 18;

        // pick random ports that do not clash with the signalling port or each other
        while ((audioPort = NetworkUtil.randomInt()%1000 + 4000) == provider.localPort) ;
        while ((videoPort = NetworkUtil.randomInt()%10000 + 20000) == provider.localPort || videoPort == audioPort) ;

        // socket is declared further down, but its null initializer runs before this constructor
        // body, so the loop runs at least once. When the audio port will not bind, the next port
        // up is tried until one binds, so audioPort ends up as the port actually in use in the
        // m=audio line. With a non-negative random value, audioPort starts in 4000 to 4999 and
        // videoPort in 20000 to 29999.
        while(socket == null) {
            try {
                socket = new DatagramSocket(audioPort);
            } catch (SocketException e) {
                audioPort +=1;
            }
        }

        // These fields are static, so creating any session restarts the timestamp and sequence
        // that DtmfSender uses in every other session too.
        sharedTimestamp = 0;
        sharedSequence = 0;
        remoteAddress = new InetSocketAddress(0);
        sharedAddress = new InetSocketAddress(0);
        remoteConfirmed = 0;
        keepAliveRetries = 0;
        lastKeepAliveTime = 0;

        audioPipeline = new VideoPipeline(sipProvider, this);
        videoPipeline = new AudioPipeline(sipProvider, this);
    }

    /**
     * After this runs, sendKeepAlive and DtmfSender meet a null socket. Both catch the resulting
     * exception and send nothing.
     */
    public final synchronized void stopMedia() {
        // Each resource is set to null after release, so a second call, even from another thread
        // at the same time, does nothing.
        if(socket!=null) {socket.close();socket=null;}
        if(audioPipeline!=null) {
            audioPipeline.stop();
            audioPipeline.release();
            audioPipeline=null;
        }
        if(videoPipeline!=null) {
            videoPipeline.stop();
            videoPipeline.release();
            videoPipeline=null;
        }
    }

    /**
     * Writes the session lines, one audio m-line with its rtpmap, telephone-event 101 and ptime,
     * a direction attribute, and then an optional video m-line with its own direction attribute.
     */
    public final void writeSdp(ByteArray bodyBuffer, boolean isReinvite, boolean bHoldFromOthers) {
        // Every line ends with CRLF. The o= line uses 22469580 as both the session id and the
        // version.
        bodyBuffer.append("v=0");
        bodyBuffer.append("\r\n");
        bodyBuffer.append("o=- ");
        bodyBuffer.append(22469580);
        bodyBuffer.append(" ");
        bodyBuffer.append(22469580);
        bodyBuffer.append(" IN IP4 ");
        bodyBuffer.append(SIPProvider.localIp);
        bodyBuffer.append("\r\n");
        bodyBuffer.append("s=");
        bodyBuffer.append(provider.sdpSessionName);
        bodyBuffer.append("\r\n");
        bodyBuffer.append("c=IN IP4 ");
        if (isReinvite) {
            bodyBuffer.append("0.0.0.0");
            bodyBuffer.append("\r\n");
        }
        else
        {
            bodyBuffer.append(SIPProvider.localIp);
            bodyBuffer.append("\r\n");
        }
        bodyBuffer.append("t=0 0");
        bodyBuffer.append("\r\n");
        bodyBuffer.append("m=audio ");
        bodyBuffer.append(audioPort);
        // Once the peer's tag is known, the body carries only the codec in codecPayloadType. Opus
        // uses the negotiated payloadType number, the other codecs use fixed numbers, and
        // offeredPayloadTypes is left unchanged. Only the values 120, 9818, 9018, 8, 0 and 18
        // write a protocol and format list.
        if(session.remoteTag!=null) {
            if(codecPayloadType==120){
                bodyBuffer.append(" RTP/AVP ");
                bodyBuffer.append(payloadType);
                bodyBuffer.append(" 101");
                bodyBuffer.append("\r\n");
                bodyBuffer.append("a=rtpmap:");
                bodyBuffer.append(payloadType);
                bodyBuffer.append(" opus/48000/2");
                bodyBuffer.append("\r\n");
            } else if(codecPayloadType==9818){
                bodyBuffer.append(" RTP/AVP 9818 101");
                bodyBuffer.append("\r\n");
                bodyBuffer.append("a=rtpmap:9818 PCMAG729/8000");
                bodyBuffer.append("\r\n");
            } else if(codecPayloadType==9018){
                bodyBuffer.append(" RTP/AVP 9018 101");
                bodyBuffer.append("\r\n");
                bodyBuffer.append("a=rtpmap:9018 PCMUG729/8000");
                bodyBuffer.append("\r\n");
            } else if(codecPayloadType==8){
                bodyBuffer.append(" RTP/AVP 8 101");
                bodyBuffer.append("\r\n");
                bodyBuffer.append("a=rtpmap:8 PCMA/8000");
                bodyBuffer.append("\r\n");
            } else if(codecPayloadType==0){
                bodyBuffer.append(" RTP/AVP 0 101");
                bodyBuffer.append("\r\n");
                bodyBuffer.append("a=rtpmap:0 PCMU/8000");
                bodyBuffer.append("\r\n");
            } else if (codecPayloadType==18) {
                bodyBuffer.append(" RTP/AVP 18 101");
                bodyBuffer.append("\r\n");
                // A nonzero audioSetting names the codec G729 and zero names it G729a. Payload
                // number 18 is the same either way.
                int  nAudioCallSetting=SIPProvider.getInstance().audioSetting;
                if (nAudioCallSetting!= 0)
                {
                    bodyBuffer.append("a=rtpmap:18 G729/8000");
                    bodyBuffer.append("\r\n");
                }else
                {
                    bodyBuffer.append("a=rtpmap:18 G729a/8000");
                    bodyBuffer.append("\r\n");
                }
            }
        }  else {
            // With no remote tag this is an initial offer, and each offered number is added to
            // offeredPayloadTypes. With offerG729Fallback set, only the opus case differs: it
            // offers 120 and then 18, for example m=audio 4321 RTP/AVP 120 18 101, with an rtpmap
            // for each. Every other codec is still offered alone.
            if (!DialerService.offerG729Fallback) {
                if(codecPayloadType==120){
                    offeredPayloadTypes.add(120);
                    bodyBuffer.append(" RTP/AVP 120 101");
                    bodyBuffer.append("\r\n");
                    bodyBuffer.append("a=rtpmap:120 opus/48000/2");
                    bodyBuffer.append("\r\n");
                } else if(codecPayloadType==9818){
                    offeredPayloadTypes.add(9818);
                    bodyBuffer.append(" RTP/AVP 9818 101");
                    bodyBuffer.append("\r\n");
                    bodyBuffer.append("a=rtpmap:9818 PCMAG729/8000");
                    bodyBuffer.append("\r\n");
                } else if(codecPayloadType==9018){
                    offeredPayloadTypes.add(9018);
                    bodyBuffer.append(" RTP/AVP 9018 101");
                    bodyBuffer.append("\r\n");
                    bodyBuffer.append("a=rtpmap:9018 PCMUG729/8000");
                    bodyBuffer.append("\r\n");
                } else if(codecPayloadType==8){
                    offeredPayloadTypes.add(8);
                    bodyBuffer.append(" RTP/AVP 8 101");
                    bodyBuffer.append("\r\n");
                    bodyBuffer.append("a=rtpmap:8 PCMA/8000");
                    bodyBuffer.append("\r\n");
                } else if(codecPayloadType==0){
                    offeredPayloadTypes.add(0);
                    bodyBuffer.append(" RTP/AVP 0 101");
                    bodyBuffer.append("\r\n");
                    bodyBuffer.append("a=rtpmap:0 PCMU/8000");
                    bodyBuffer.append("\r\n");
                } else if (codecPayloadType==18) {
                    offeredPayloadTypes.add(18);
                    bodyBuffer.append(" RTP/AVP 18 101");
                    bodyBuffer.append("\r\n");
                    int  nAudioCallSetting=SIPProvider.getInstance().audioSetting;
                    if (nAudioCallSetting!= 0)
                    {
                        bodyBuffer.append("a=rtpmap:18 G729/8000");
                        bodyBuffer.append("\r\n");
                    }else
                    {
                        bodyBuffer.append("a=rtpmap:18 G729a/8000");
                        bodyBuffer.append("\r\n");
                    }
                }

            } else {
                if(codecPayloadType==120){
                    offeredPayloadTypes.add(120);
                    offeredPayloadTypes.add(18);
                    bodyBuffer.append(" RTP/AVP 120 18 101");
                    bodyBuffer.append("\r\n");
                    bodyBuffer.append("a=rtpmap:120 opus/48000/2");
                    bodyBuffer.append("\r\n");
                    int  nAudioCallSetting=SIPProvider.getInstance().audioSetting;
                    if (nAudioCallSetting!= 0)
                    {
                        bodyBuffer.append("a=rtpmap:18 G729/8000");
                        bodyBuffer.append("\r\n");
                    }else
                    {
                        bodyBuffer.append("a=rtpmap:18 G729a/8000");
                        bodyBuffer.append("\r\n");
                    }
                } else if(codecPayloadType==9818){
                    offeredPayloadTypes.add(9818);
                    bodyBuffer.append(" RTP/AVP 9818 101");
                    bodyBuffer.append("\r\n");
                    bodyBuffer.append("a=rtpmap:9818 PCMAG729/8000");
                    bodyBuffer.append("\r\n");
                } else if(codecPayloadType==9018){
                    offeredPayloadTypes.add(9018);
                    bodyBuffer.append(" RTP/AVP 9018 101");
                    bodyBuffer.append("\r\n");
                    bodyBuffer.append("a=rtpmap:9018 PCMUG729/8000");
                    bodyBuffer.append("\r\n");
                } else if(codecPayloadType==8){
                    offeredPayloadTypes.add(8);
                    bodyBuffer.append(" RTP/AVP 8 101");
                    bodyBuffer.append("\r\n");
                    bodyBuffer.append("a=rtpmap:8 PCMA/8000");
                    bodyBuffer.append("\r\n");
                } else if(codecPayloadType==0){
                    offeredPayloadTypes.add(0);
                    bodyBuffer.append(" RTP/AVP 0 101");
                    bodyBuffer.append("\r\n");
                    bodyBuffer.append("a=rtpmap:0 PCMU/8000");
                    bodyBuffer.append("\r\n");
                } else if (codecPayloadType==18) {
                    offeredPayloadTypes.add(18);
                    bodyBuffer.append(" RTP/AVP 18 101");
                    bodyBuffer.append("\r\n");
                    int  nAudioCallSetting=SIPProvider.getInstance().audioSetting;
                    if (nAudioCallSetting!= 0)
                    {
                        bodyBuffer.append("a=rtpmap:18 G729/8000");
                        bodyBuffer.append("\r\n");
                    }else
                    {
                        bodyBuffer.append("a=rtpmap:18 G729a/8000");
                        bodyBuffer.append("\r\n");
                    }
                }
            }
        }
        // Payload 101, telephone-event with events 0 to 15, follows the codec list in every
        // branch. It is the same number the constructor puts in dtmfPayloadType for DtmfSender.
        bodyBuffer.append("a=rtpmap:101 telephone-event/8000");
        bodyBuffer.append("\r\n");
        bodyBuffer.append("a=fmtp:101 0-15");
        bodyBuffer.append("\r\n");
        bodyBuffer.append("a=ptime:");
        // ptime is ten times the number of frames per packet, so 2 frames per packet gives
        // a=ptime:20.
        bodyBuffer.append(SIPProvider.getInstance().OUTGOING_FRAME_PER_PACKET * 10);
        bodyBuffer.append("\r\n");


        Log.i("SIPProvider", "morgan video callType == CALLTYPE_VIDEO = " + (callType == 1)+" "+rtpBaseSize);

        // A re-INVITE with bHoldFromOthers gives recvonly, any other re-INVITE gives sendonly, and
        // a first offer or an answer gives sendrecv.
        if (isReinvite) {
            if (bHoldFromOthers) {
                bodyBuffer.append("a=recvonly");
                bodyBuffer.append("\r\n");
            }
            else
            {
                bodyBuffer.append("a=sendonly");
                bodyBuffer.append("\r\n");
            }
        }
        else
        {
            bodyBuffer.append("a=sendrecv");
            bodyBuffer.append("\r\n");
        }

        // The video m-line appears only when VideoSupport is enabled and callType is 1. It uses
        // videoPort, H.264 as payload 99, and the same direction rule as the audio.
        if (VideoSupport.enabled && (callType == 1)) {
            bodyBuffer.append("m=video ").append(videoPort).append(" RTP/AVP 99").append("\r\n");
            bodyBuffer.append("a=rtpmap:99 h264/90000").append("\r\n");
            bodyBuffer.append(isReinvite ? (bHoldFromOthers ? "a=recvonly" : "a=sendonly") : "a=sendrecv").append("\r\n");
        }

    }

    /**
     * Compares with InetSocketAddress equality, so both the IP and the port must match a listed
     * remote address. Once the flag is 1, later calls skip the loop.
     */
    public final void markRemoteConfirmed(SocketAddress from)
    {
        if (remoteConfirmed == 0)
            for (int i = 0; i < remoteAddresses.size(); i++) {
                if (from.equals(remoteAddresses.get(i))) {
                    remoteConfirmed = 1;
                    break;
                }
            }
    }

    public final void sendKeepAliveIfDue() {

        if(remoteAddresses.size()>0) {

            // Before confirmation the interval is 1000 ms. After it, the interval is 15000 times
            // (2 plus 0, 1 or 2), that is 30000, 45000 or 60000 ms, drawn again on every call.
            long keepAliveInterval = (remoteConfirmed==1) ? 1000*15*(2+(new Random().nextInt(3))) : 1000*1;

            // lastKeepAliveTime starts at 0, so the first call with any remote address sends at
            // once. Example: confirmed, last send at 100000 and a draw of 45000, so the next send
            // happens on the first call at or after 145000.
            if (System.currentTimeMillis() - lastKeepAliveTime - keepAliveInterval >= 0) {
                sendKeepAlive();
                lastKeepAliveTime = System.currentTimeMillis();
            }
        }

    }

    /**
     * Sends one datagram of 1 to 200 random bytes, each 0 to 9, to every remote address. A failed
     * send, including one on a socket that stopMedia has nulled, is swallowed and the loop goes
     * on.
     */
    public final void sendKeepAlive() {
        Log.d("keep: ", "sending keep alive messages");
        for (int i = 0; i < remoteAddresses.size(); i++) {
            int msgSize = new Random().nextInt(200)+1;
            byte[] bs = new byte[msgSize];

            for (int k = 0; k < bs.length; k++)
            {
                bs[k] = (byte) new Random().nextInt(10);
            }

            DatagramPacket p = new DatagramPacket(bs, bs.length);
            p.setSocketAddress(remoteAddresses.get(i));

            try
            {
                socket.send(p);
            }
            catch (Exception  e)
            {
            }
        }
    }

    public volatile DatagramSocket socket=null;

    public final DtmfSender dtmfSender = new DtmfSender();

    /**
     * Sends a key pressed during the call to the peer as an RFC 4733 telephone event on the audio
     * stream (payload type dtmfPayloadType, the 101 of the SDP): three packets of growing duration,
     * the last one, which ends the event, three times.
     */
    public final class DtmfSender {
        /**
         * Digits 0 to 9 map to events 0 to 9, * to 10, # to 11, and A to D (lowercase too) to 12
         * to 15. Any other character is dropped. The packets go out from a ThreadHelper task, so
         * this call returns at once.
         */
        public void sendDigit(char digit) {
            int event = "0123456789*#ABCD".indexOf(Character.toUpperCase(digit));
            if (event < 0) return;
            ThreadHelper.execute(() -> {
                // All five packets carry the timestamp read here. Only their duration grows.
                int timestamp = sharedTimestamp;
                for (int i = 1; i <= 5; i++) {
                    // Durations run 160, 320, 480, 480, 480 samples, which at 8000 Hz is 20, 40
                    // and then 60 ms.
                    int duration = Math.min(i, 3) * 160;
                    byte[] packet = new byte[16];
                    int sequence = sharedSequence++;
                    // 0x80 is RTP version 2 with no padding, extension or CSRCs. Byte 1 sets the
                    // marker bit on the first packet only and holds the payload type in its low
                    // seven bits.
                    packet[0] = (byte) 0x80;
                    packet[1] = (byte) ((i == 1 ? 0x80 : 0) | dtmfPayloadType);
                    packet[2] = (byte) (sequence >> 8);
                    packet[3] = (byte) sequence;
                    for (int k = 0; k < 4; k++) {
                        packet[4 + k] = (byte) (timestamp >> (24 - 8 * k));
                        // Bytes 4 to 7 hold the timestamp and bytes 8 to 11 hold
                        // CallSession.randomId, most significant byte first. For example, a
                        // timestamp of 480 is written as 00 00 01 E0.
                        packet[8 + k] = (byte) (CallSession.randomId >> (24 - 8 * k));
                    }
                    packet[12] = (byte) event;
                    // Packets 3, 4 and 5 set the end bit 0x80, and the low bits hold volume 10.
                    packet[13] = (byte) ((i >= 3 ? 0x80 : 0) | 10);
                    packet[14] = (byte) (duration >> 8);
                    packet[15] = (byte) duration;
                    try {
                        socket.send(new DatagramPacket(packet, packet.length, remoteAddress));
                    } catch (Exception e) {
                        // A failed send ends the task at once, so the remaining packets are not
                        // sent and sharedTimestamp is not advanced.
                        return;
                    }
                }
                // Advances by the final 480-sample duration, so the next event starts after this
                // one.
                sharedTimestamp += 480;
            });
        }
    }
}
