/*
 * Holds the mutable state of one SIP call: byte buffers for its header parts, counters such as
 * cseq and retryCount, hold, mute and recording flags, and the RtpSession that carries its media.
 * The constructor is package-private, and CallSessionManager.getOrCreateSession creates sessions
 * through it. A new session starts in CallState.INITIATING, with the session name in uriBuffer and
 * the account's user name and host copied into localUser and localHost.
 */
package com.elvalio.itelmobiledialer.signalling.session;

import com.elvalio.itelmobiledialer.database.SubscriberEntry;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import java.io.File;
import java.io.OutputStream;

public final class CallSession {
    public int retryCount;
    public RtpSession rtp;

    public ByteArray uriBuffer = new ByteArray(100);
    public ByteArray displayNameBuffer = new ByteArray(20);
    public ByteArray contactBuffer = new ByteArray(50);
    public ByteArray callIdBuffer = new ByteArray(75);
    public ByteArray localUser = new ByteArray(100);
    public ByteArray localHost = new ByteArray(100);
    /**
     * Stays null until it is set elsewhere. While it is null, RtpSession.writeSdp writes an offer
     * list. Once it is set, writeSdp writes only the chosen codec.
     */
    public ByteArray remoteTag = null;
    public ByteArray routeBuffer = new ByteArray(50);
    public ByteArray authBuffer = new ByteArray(100);
    public ByteArray branchBuffer = new ByteArray(15);
    public ByteArray viaBuffer = new ByteArray(50);
    public ByteArray bodyBuffer = new ByteArray(1000);
    public CallState currentState;
    public int state = 0;
    public boolean active;
    public boolean hold = false;
    public boolean muted = false;
    public int cseq = 0;
    public boolean registered = false;
    public ByteArray answerBuffer = new ByteArray(100);
    public long startTime = 0;

    public String sessionName = null;
    public OutputStream outputStream = null;
    public File outputFile = null;
    /** Record was asked for while the call still rang: the recording starts when it connects. */
    public boolean recordOnConnect;
    private SIPProvider provider;
    public int rtpPort;
    public int sipPort;
    public SubscriberEntry callInfo;
    /**
     * Computed once when the class loads and shared by every session. RtpSession's DtmfSender
     * writes it as the SSRC of its RTP packets.
     */
    public static int randomId = NetworkUtil.randomInt()%1000;
    public boolean ended;
    public int callDuration;

    CallSession(SIPProvider provider, String sessionName) {
        this.provider = provider;
        // Building the RtpSession opens its audio socket, so creating a session binds a UDP port.
        this.rtp = new RtpSession(provider, this);
        this.hold = false;
        this.muted = false;
        this.rtpPort = 0;
        this.sipPort = 0;
        this.currentState = CallState.INITIATING;
        this.uriBuffer.append(sessionName);
        this.answerBuffer.reset();
        this.localUser.reset();
        this.localHost.reset();
        this.localUser.copy(new ByteArray(provider.account.getUserName()));
        this.localHost.copy(new ByteArray(provider.account.getHost()));
        // Wall-clock milliseconds at the time the session was created.
        this.startTime = System.currentTimeMillis();
        this.ended = false;
    }
}
