package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.session.CallSession;
import com.elvalio.itelmobiledialer.util.ByteArray;

final class DialerService$20 implements Runnable {

    final DialerService service;
    final String fromNumber;
    final String toNumber;
    final String callId;
    final String info;

    DialerService$20(DialerService service, String fromNumber, String toNumber, String callId, String info) {
        this.service = service;
        this.fromNumber = fromNumber;
        this.toNumber = toNumber;
        this.callId = callId;
        this.info = info;
    }

    @Override
    public final void run() {
        // Nothing is sent without a SIP provider or without a session for this call id.
        if(this.service.sipProvider != null) {
            SIPProvider provider = this.service.sipProvider;
            String from = this.fromNumber;
            String to = this.toNumber;
            String sessionCallId = this.callId;
            String extraInfo = this.info;
            CallSession session = provider.sessionManager.getSession(sessionCallId);
            if(session != null) {
                // Incremented before building, so each UPDATE carries a higher CSeq. The counter
                // is shared by every call on this provider.
                ++provider.updateCseq;
                ByteArray array = new ByteArray(1500);
                array.append("UPDATE sip:").append(to).append("@");
                SIPProvider.appendDomain(array);
                array.append(" SIP/2.0\r\n");
                array.append("Via: SIP/2.0/UDP ").append(SIPProvider.localIp).append(':').append(provider.localPort).append(";rport;branch=").append("z9hGad4b-andrd-21584");
                SIPProvider.appendUniqueSuffix(array);
                array.append("\r\n");
                array.append("From: ").append("<sip:").append(from).append("@");
                SIPProvider.appendDomain(array);
                // The From tag must equal the session's tag so the server ties this UPDATE to the
                // existing dialog.
                array.append(">;tag=").append(session.fromTag).append("\r\n");
                array.append("To: <sip:").append(to);
                array.append("@");
                SIPProvider.appendDomain(array);
                array.append(">\r\n");
                array.append("Call-ID: ").append(sessionCallId).append("\r\n");
                array.append("CSeq: ").append(provider.updateCseq).append(" UPDATE\r\n");
                array.append("Timestamp: ").append(System.currentTimeMillis()).append("\r\n");
                array.append("Max-Forwards: 70\r\n");
                array.append("X-iTelIMEI: ").append(provider.imei).append("\r\n");
                array.append("Event: Switching\r\n");
                array.append("X-iTelInfo: ").append(extraInfo).append("\r\n");
                // The empty body is announced and the headers end with a blank line, as SIP
                // requires.
                array.append("Content-Length: 0\r\n\r\n");
                // Sent once, straight to the server address, without the retransmission thread the
                // forwarding requests use.
                provider.sendMessage(provider.serverAddress, array);
            }
        }
    }
}
