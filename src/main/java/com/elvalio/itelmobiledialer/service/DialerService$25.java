package com.elvalio.itelmobiledialer.service;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.InCallRetransmissionThread;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.util.HashMap;

/**
 * Builds the INFO that disables call forwarding and queues it for retransmission.
 */
final class DialerService$25 implements Runnable {

    final DialerService this$0;


    DialerService$25(DialerService service) {
        this.this$0 = service;
    }

    @Override
    public final void run() {
        if(this.this$0.sipProvider != null) {
            SIPProvider provider = this.this$0.sipProvider;
            Log.v("callForwarding", "sendCallForwardingDisableMessage");
            InCallRetransmissionThread thread = provider.retransmissionThread;
            String previousCallId = provider.callForwardingCallId;
            InCallRetransmissionThread.State state = InCallRetransmissionThread.State.INFO;
            // Only one forwarding request stays in flight, so the previous one's retransmission is
            // dropped first. Replies start from an empty map.
            thread.remove(previousCallId);
            provider.callForwardingResponse = new HashMap();
            // Marks the outstanding forwarding request as a disable.
            provider.callForwardingAction = SIPProvider.CALL_FORWARDING_ACTION_DISABLE;
            ByteArray array = new ByteArray(1400);
            array.append("INFO sip:");
            array.append("*").append("22").append("*0#");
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
            // Branch cookie with a unique suffix, distinct for every transaction.
            part.append("z9hG4bK21584".getBytes());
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
            array.append("*").append("22").append("*0#");
            array.append("@");
            SIPProvider.appendDomain(array);
            array.append(">\r\nCall-ID: ");
            part = new ByteArray(150);
            // Call-ID is built from the time in milliseconds, the user name and a unique suffix.
            // For example, 1234 and "u1" give "1234u1" plus the suffix.
            part.append(("" + System.currentTimeMillis() + provider.userName).getBytes());
            SIPProvider.appendUniqueSuffix(part);
            array.append(part);
            // Stored so the next forwarding request can cancel retransmission of this one.
            provider.callForwardingCallId = part.toString();
            array.append("\r\nCSeq: ");
            // Post-increment, so the next forwarding request gets a CSeq one higher.
            array.append(provider.callForwardingCseq++);
            array.append(" INFO\r\n");
            array.append("Max-Forwards: 70").append("\r\n");
            array.append("X-iTelIMEI: ").append(provider.imei).append("\r\n");
            array.append("Content-Length: 0").append("\r\n");
            // Sending and resending belong to the retransmission thread, keyed by this Call-ID.
            provider.retransmissionThread.add(provider.callForwardingCallId, array, InCallRetransmissionThread.State.INFO);
        }
    }
}
