package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.newMessaging.MessageProcessor;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.session.CallSession;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.Accounts;
import standin.SwitchServer;

/**
 * Two users of the switch stand-in, each with the signalling client its DialerService makes: a
 * message, a call answered and ended, a wrong password; then the rules the client rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class SIPProviderTest {
    static SwitchServer server;

    @BeforeClass
    public static void startSwitch() throws Exception {
        server = new SwitchServer(0);
        Accounts.put("1001", "pw1");
        Accounts.put("1002", "pw2");
        Accounts.put("1003", "pw3");
    }

    @AfterClass
    public static void stopSwitch() {
        server.stop();
    }

    /** The clients stop and the next one reads the saved login again, as after a log out. */
    @After
    public void logout() {
        for (SIPProvider p : started) p.shutdown(false);
        started.clear();
        SIPProvider.sipUsername = SIPProvider.sipPassword = "";
    }

    static final List<SIPProvider> started = new CopyOnWriteArrayList<>();

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Starts a DialerService for user, with the switch setting pointed at the stand-in. */
    static SIPProvider login(String user, String password, int switchPort) throws InterruptedException {
        RuntimeEnvironment.getApplication().getSharedPreferences("DialerPref", Context.MODE_PRIVATE).edit()
                .putString("switch_ip", "127.0.0.1").putString("switch_port", "" + switchPort).commit();
        // the account the next signalling client registers with; one process is one user in the app
        SIPProvider.sipUsername = user;
        SIPProvider.sipPassword = password;
        SIPProvider before = SIPProvider.getInstance();
        Robolectric.buildService(DialerService.class).create();
        waitFor(() -> SIPProvider.getInstance() != before && SIPProvider.getInstance().isStarted());
        started.add(SIPProvider.getInstance());
        return SIPProvider.getInstance();
    }

    @Test
    public void twoUsersMessageAndCall() throws Exception {
        SIPProvider a = login("1001", "pw1", server.port());
        waitFor(() -> server.isRegistered("1001"));

        // 1002 is away: the switch keeps the message until it registers. The copy in the one
        // process's queue is the sender's; the receiver's phone has none.
        a.sendMessage("1002", "hello", false, 0, 0);
        waitFor(() -> !MessageProcessor.messageQueue.isEmpty() && MessageProcessor.messageQueue.values().iterator().next().isSuccessful);
        String callId = MessageProcessor.messageQueue.keySet().iterator().next();
        MessageProcessor.messageQueue.clear();

        SIPProvider b = login("1002", "pw2", server.port());
        waitFor(() -> server.isRegistered("1002"));
        waitFor(() -> received(callId).equals("hello"));

        a.makeCall("call1", new ByteArray("1002"), false, 0, false);
        String sipCallId = "call1@" + SIPProvider.localIp;
        // the session shows before the INVITE is read into it: the caller's number and the offer's address
        waitFor(() -> b.sessionManager.getSession(sipCallId) != null && b.sessionManager.getSession(sipCallId).rtp.remoteAddress != null
                && "1001".equals(b.sessionManager.getSession(sipCallId).answerBuffer.toString()));
        CallSession incoming = b.sessionManager.getSession(sipCallId);
        b.sendOkResponse(incoming.remoteTag);
        b.onCallAccepted(sipCallId);
        waitFor(() -> a.sessionManager.getSession("call1").currentState == CallState._200_OK);
        // the caller's ACK ends the resending of the 200 OK
        waitFor(() -> b.retransmissionThread.stateOf(sipCallId) == null);
        // a holds, then resumes: b answers that it only receives, then that it sends again
        CallSession outgoing = a.sessionManager.getSession("call1");
        outgoing.hold = true;
        a.sendReinvite("call1", null);
        waitFor(() -> outgoing.bodyBuffer.toString().contains("a=recvonly"));
        outgoing.hold = false;
        a.sendReinvite("call1", null);
        waitFor(() -> outgoing.bodyBuffer.toString().contains("a=sendrecv"));

        a.endCall("call1");
        waitFor(() -> b.sessionManager.getSession(sipCallId) == null);
        assertNull(a.sessionManager.getSession("call1"));
        assertEquals(CallState.READY, SIPProvider.callState);
    }

    /** The text of the message stored under callId, or "". */
    static String received(String callId) {
        try (Cursor cursor = DataHelper.getInstance(RuntimeEnvironment.getApplication()).dbHelper.getReadableDatabase()
                .rawQuery("select messagecontent from messages where callerid=?", new String[]{callId})) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> statuses = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.elvalio.itelmobiledialer.message.update_display_status");
                if (status != null) statuses.add(status);
            }
        }, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        login("1003", "wrong", server.port());
        waitFor(() -> statuses.contains(app.getString(R.string.invalid_login)));
        assertFalse(server.isRegistered("1003"));
    }

    /** A switch the test plays: what the client sends arrives on this socket. */
    @Test
    public void requestsAreResentUntilAnswered() throws Exception {
        try (DatagramSocket fake = new DatagramSocket(0)) {
            fake.setSoTimeout(200);
            SIPProvider p = login("1009", "pw9", fake.getLocalPort());
            p.retransmissionThread.add("k1", new ByteArray("INFO sip:x@y SIP/2.0\r\nCall-ID: k1\r\n\r\n"), InCallRetransmissionThread.State.INFO);
            // sent at once, then after 0.5 s and 1 s more
            assertEquals(3, count(fake, "INFO", 1800));
            assertTrue(p.retransmissionThread.remove("k1"));
            assertEquals(0, count(fake, "INFO", 1500));
        }
    }

    static int count(DatagramSocket socket, String method, long millis) throws Exception {
        int n = 0;
        byte[] buffer = new byte[65535];
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            }
            if (new String(buffer, 0, packet.getLength(), StandardCharsets.ISO_8859_1).startsWith(method + " ")) n++;
        }
        return n;
    }

    @Test
    public void messagesAreBuiltAndParsed() throws Exception {
        String invite = "INVITE sip:1002@h SIP/2.0\r\nVia: SIP/2.0/UDP 10.0.0.1:5;branch=z9hG4bK1\r\n"
                + "From: <sip:1001@h>;tag=abc\r\nto: <sip:1002@h>\r\nCall-ID: c1\r\nCSeq: 4 INVITE\r\n"
                + "Content-Type: application/sdp\r\nContent-Length: 5\r\n\r\nv=0\r\nextra";
        // header names match in any case, values are trimmed, the body stops at Content-Length
        assertEquals("<sip:1002@h>", SIPProvider.header(invite, "To"));
        assertEquals("", SIPProvider.header(invite, "Subject"));
        assertEquals("abc", SIPProvider.param(SIPProvider.header(invite, "From"), "tag"));
        assertEquals("1001", SIPProvider.sipUser(SIPProvider.header(invite, "From")));
        assertEquals("v=0\r\n", SIPProvider.body(invite));

        SIPProvider p = login("1001", "pw1", server.port());
        // an answer copies Via, From, Call-ID and CSeq and tags To; a 100 Trying leaves To alone
        String ok = p.response(invite, 200, "OK", null, null);
        assertTrue(ok.startsWith("SIP/2.0 200 OK\r\n"));
        assertEquals("SIP/2.0/UDP 10.0.0.1:5;branch=z9hG4bK1", SIPProvider.header(ok, "Via"));
        assertEquals("4 INVITE", SIPProvider.header(ok, "CSeq"));
        assertEquals(p.fromTag, SIPProvider.param(SIPProvider.header(ok, "To"), "tag"));
        assertEquals("", SIPProvider.param(SIPProvider.header(p.response(invite, 100, "Trying", null, null), "To"), "tag"));

        // the switch's digest: MD5 of nonce, user and password, in hex
        assertEquals("99a2be13bb815551ca821b40cced3156", SIPProvider.digest("n", "1001", "pw1"));
    }
}
