package com.elvalio.itelmobiledialer.service;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.InCallRetransmissionThread;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.util.HashMap;

/**
 * Builds the INFO that adds or changes call forwarding. The code sits between the fixed segments
 * of both the request URI and the To header.
 */
final class DialerService$24 implements Runnable {

    final DialerService this$0;
    final String code;


    DialerService$24(DialerService service, String code) {
        this.this$0 = service;
        this.code = code;
    }

    @Override
    public final void run() {
        if(this.this$0.sipProvider != null) {
            SIPProvider provider = this.this$0.sipProvider;
            // Converted once and reused, so the request URI and the To header carry the same code.
            ByteArray codeArray = new ByteArray(this.code);
            Log.v("callForwarding", "sendCallForwardingAddOrChangeMessage");
            InCallRetransmissionThread thread = provider.retransmissionThread;
            String previousCallId = provider.callForwardingCallId;
            InCallRetransmissionThread.State state = InCallRetransmissionThread.State.INFO;
            // Cancels retransmission of any earlier forwarding request before this one is queued.
            // Replies go into a fresh map.
            thread.remove(previousCallId);
            provider.callForwardingResponse = new HashMap();
            // Marks the outstanding forwarding request as an add or change.
            provider.callForwardingAction = SIPProvider.CALL_FORWARDING_ACTION_ADD_OR_CHANGE;
            ByteArray array = new ByteArray(1400);
            array.append("INFO sip:");
            array.append("*").append("22").append("*").append(codeArray).append("*1#");
            array.append("@");
            array.append(SIPProvider.getConfig().SWITCH_IP);
            array.append(":");
            array.append(SIPProvider.getConfig().SWITCH_PORT);
            array.append(" SIP/2.0\r\n");
            array.append("Via: SIP/2.0/UDP ");
            array.append(SIPProvider.localIp);
            array.append(":");
            array.append(provider.localPort);
            array.append(";branch=");
            ByteArray part = new ByteArray(50);
            part.append("z9hG4bK21584".getBytes());
            // Branch cookie plus a unique suffix gives each transaction its own branch.
            SIPProvider.appendUniqueSuffix(part);
            array.append(part);
            array.append("\r\n");
            array.append("From: ");
            array.append(provider.userName);
            array.append(" <sip:");
            array.append(provider.userName);
            array.append("@");
            SIPProvider.appendDomain(array);
            array.append(">;tag=");
            array.append("111");
            SIPProvider.appendUniqueSuffix(array);
            array.append("\r\nTo: <sip:");
            array.append("*").append("22").append("*").append(codeArray).append("*1#");
            array.append("@");
            SIPProvider.appendDomain(array);
            array.append(">\r\nCall-ID: ");
            part = new ByteArray(150);
            // New Call-ID per request: time in milliseconds, user name, then a unique suffix.
            part.append(("" + System.currentTimeMillis() + provider.userName).getBytes());
            SIPProvider.appendUniqueSuffix(part);
            array.append(part);
            // Saved so the next forwarding request can cancel this one's retransmission.
            provider.callForwardingCallId = part.toString();
            array.append("\r\nCSeq: ");
            // This request uses the current CSeq, and the counter moves up by one.
            array.append(provider.callForwardingCseq++);
            array.append(" INFO\r\n");
            array.append("Max-Forwards: 70").append("\r\n");
            array.append("X-iTelIMEI: ").append(provider.imei).append("\r\n");
            array.append("Content-Length: 0").append("\r\n");
            // Handed to the retransmission thread under the new Call-ID instead of being sent
            // directly.
            provider.retransmissionThread.add(provider.callForwardingCallId, array, InCallRetransmissionThread.State.INFO);

        }
    }
}
