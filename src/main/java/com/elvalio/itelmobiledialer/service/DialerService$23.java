package com.elvalio.itelmobiledialer.service;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.InCallRetransmissionThread;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.util.HashMap;

/**
 * Builds the call-forwarding query INFO and hands it to the retransmission thread.
 */
final class DialerService$23 implements Runnable {

    final DialerService this$0;


    DialerService$23(DialerService service) {
        this.this$0 = service;
    }

    @Override
    public final void run() {
        if(this.this$0.sipProvider != null) {
            SIPProvider provider = this.this$0.sipProvider;
            Log.v("callForwarding", "sendCallForwardingQueryMessage");
            InCallRetransmissionThread thread = provider.retransmissionThread;
            String previousCallId = provider.callForwardingCallId;
            InCallRetransmissionThread.State state = InCallRetransmissionThread.State.INFO;
            // Stops retransmitting the previous forwarding request so only one is outstanding.
            // Replies are then collected in a fresh map.
            thread.remove(previousCallId);
            provider.callForwardingResponse = new HashMap();
            // Records which forwarding request is outstanding. The other builders set
            // ADD_OR_CHANGE or DISABLE here.
            provider.callForwardingAction = 1;
            ByteArray array = new ByteArray(1400);
            array.append("INFO sip:");
            array.append("*").append("22").append("*2#");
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
            ByteArray branch = new ByteArray(50);
            // The z9hG4bK prefix is the SIP branch cookie. The unique suffix keeps each
            // transaction's branch distinct.
            branch.append("z9hG4bK21584".getBytes());
            SIPProvider.appendUniqueSuffix(branch);
            array.append(branch);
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
            array.append("*").append("22").append("*2#");
            array.append("@");
            SIPProvider.appendDomain(array);
            array.append(">\r\nCall-ID: ");
            ByteArray newCallId = new ByteArray(150);
            // Call-ID is the time in milliseconds, the user name, then a unique suffix. For
            // example, 1234 and "u1" give "1234u1" before the suffix.
            newCallId.append(("" + System.currentTimeMillis() + provider.userName).getBytes());
            SIPProvider.appendUniqueSuffix(newCallId);
            array.append(newCallId);
            // Kept so the next forwarding request can cancel retransmission of this one.
            provider.callForwardingCallId = newCallId.toString();
            array.append("\r\nCSeq: ");
            // Post-increment, so this request uses the current value and the next request gets one
            // higher.
            array.append(provider.callForwardingCseq++);
            array.append(" INFO\r\n");
            array.append("Max-Forwards: 70").append("\r\n");
            array.append("X-iTelIMEI: ").append(provider.imei).append("\r\n");
            array.append("Content-Length: 0").append("\r\n");
            // Queued under the new Call-ID. The retransmission thread sends it and keeps it until
            // it is removed.
            provider.retransmissionThread.add(provider.callForwardingCallId, array, InCallRetransmissionThread.State.INFO);
        }

    }
}
