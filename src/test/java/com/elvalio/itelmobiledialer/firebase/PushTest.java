/*
 * Drives the app's push handling under Robolectric. Each test hands ReveFirebaseMessagingService a
 * RemoteMessage whose type, number and CallID select the case, then waits through AppHost for the
 * effect: a stored message, a registration at the switch server, notifications, or the activity on
 * top. setUp puts users 2001 and 2002 into Accounts and stores 2001's login in DialerPref, so the
 * app runs as 2001. tearDown clears the static audioCallPending flag so that one test's call push
 * does not carry into the next. The text test first delivers a SIP MESSAGE from 2002 over UDP, so
 * the pushed CallID has a message behind it.
 */
package com.elvalio.itelmobiledialer.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialer.DialPadActivity;
import com.elvalio.itelmobiledialer.service.gcmservice.GCMMessageReceiver;
import com.elvalio.itelmobiledialer.util.AppReset;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import standin.Accounts;
import standin.Nonces;

/**
 * Push messages. Their delivery is not rebuilt: the test hands each push to
 * ReveFirebaseMessagingService as the host does. The app's user is 2001, the sender 2002.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    static final String CRLF = "\r\n", A = "2001", B = "2002";
    private AppHost host;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.grantAll();
        Accounts.put(A, "pa");
        Accounts.put(B, "pb");
        // commit writes the login synchronously, so it is in place before the first push.
        host.app.getSharedPreferences("DialerPref", 0).edit().putString("username", A).putString("password", "pa").commit();
        notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        GCMMessageReceiver.audioCallPending = false;
        host.stop();
    }

    /** A plain SIP endpoint registers user and sends the app a message. */
    private void sipUser(String user, String password, String message) throws Exception {
        // The socket gets an ephemeral port, and the five-second timeout bounds each wait in
        // exchange.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            socket.setSoTimeout(5000);
            // The %s before Content-Length is filled with nothing on the first REGISTER and with
            // the Authorization line on the second. Both requests share the same Call-ID and CSeq.
            String register = "REGISTER sip:127.0.0.1 SIP/2.0" + CRLF + "Via: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort() + CRLF
                    + "From: <sip:" + user + "@127.0.0.1>;tag=" + user + CRLF + "To: <sip:" + user + "@127.0.0.1>" + CRLF
                    + "Call-ID: reg" + user + CRLF + "CSeq: 1 REGISTER" + CRLF + "Expires: 600" + CRLF + "%s" + "Content-Length: 0" + CRLF + CRLF;
            String challenge = exchange(socket, String.format(register, ""));
            // (?s) lets .* span line breaks, so the whole reply collapses to the quoted nonce
            // value. A reply with no nonce comes back unchanged.
            String nonce = challenge.replaceAll("(?s).*nonce=\"([^\"]*)\".*", "$1");
            // The second REGISTER carries the digest that Nonces.digest computes from the nonce,
            // user and password; its reply is read but not checked.
            exchange(socket, String.format(register, "Authorization: Digest username=\"" + user + "\", nonce=\"" + nonce
                    + "\", response=\"" + Nonces.digest(nonce, user, password) + "\"" + CRLF));
            send(socket, "MESSAGE sip:" + A + "@127.0.0.1 SIP/2.0" + CRLF + "Via: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort() + CRLF
                    + "From: <sip:" + user + "@127.0.0.1>;tag=peer" + CRLF + "To: <sip:" + A + "@127.0.0.1>" + CRLF
                    + "Call-ID: p1@127.0.0.1" + CRLF + "CSeq: 1 MESSAGE" + CRLF + "Timestamp: " + System.currentTimeMillis() + CRLF
                    + "X-iTelInfo: e2e=0;OCID=p1@127.0.0.1;" + CRLF + "Content-Type: text/plain" + CRLF
                    + "Content-Length: " + message.length() + CRLF + CRLF + message);
        }
    }

    private void send(DatagramSocket socket, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // Every datagram goes to the switch server's port on 127.0.0.1.
        socket.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", host.switchServer.port())));
    }

    private String exchange(DatagramSocket socket, String text) throws Exception {
        send(socket, text);
        byte[] buffer = new byte[4096];
        DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
        // Blocks until one reply arrives or the socket's timeout throws SocketTimeoutException;
        // only that one datagram is returned, up to 4096 bytes.
        socket.receive(answer);
        return new String(buffer, 0, answer.getLength(), StandardCharsets.UTF_8);
    }

    /** The push as the host hands it over; the host then runs what the app starts. */
    private void push(String type, String number, String callId) {
        ReveFirebaseMessagingService fcm = Robolectric.buildService(ReveFirebaseMessagingService.class).create().get();
        // The message field is always empty. In these tests the type picks the case: "1" for the
        // text, "0" for the call, "3" for the joined contact and "4" for the badge.
        fcm.onMessageReceived(new RemoteMessage.Builder("app").addData("type", type).addData("number", number)
                .addData("message", "").addData("CallID", callId).build());
        host.run(100);
    }

    private int count(String sql, String... args) {
        // Returns the number of matching rows in the app's database; try-with-resources closes the
        // cursor.
        try (Cursor c = DataHelper.getInstance(host.app).dbHelper.getReadableDatabase().rawQuery(sql, args)) {
            return c.getCount();
        }
    }

    /** The badge notification shows the chats tab's text. */
    private boolean badge(String text) {
        // Checks every notification the shadow NotificationManager holds. Calling text.equals
        // keeps a notification with no EXTRA_TEXT from matching or throwing.
        for (Notification n : shadowOf(notifications).getAllNotifications())
            if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) return true;
        return false;
    }

    @Test
    public void aTextPushMakesTheServiceFetchSaveAndNotifyTheMessage() throws Exception {
        // The app is away: the switch keeps B's message and the push wakes the app for it.
        sipUser(B, "pb", "are you there?");
        push("1", B, "p1@127.0.0.1");
        // The wait needs exactly one row, so a second stored copy of the message would fail it.
        host.waitUntil("the message", () -> count("select * from messages where number=? and messagecontent=?", B, "are you there?") == 1, 20000);
        host.waitUntil("its notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty(), 20000);
    }

    @Test
    public void aCallPushWakesTheServiceForTheCall() {
        push("0", B, "c1@127.0.0.1");
        // The flag is already set when push returns, before any registration is seen.
        assertTrue(GCMMessageReceiver.audioCallPending);
        host.waitUntil("registration", () -> host.switchServer.isRegistered(A), 20000);
    }

    @Test
    public void aContactWhoJoinedIsAnnouncedByName() {
        // Pavel is in the phone book as +7 900 123-45-67, which the app mirrors once it runs; the push names him as the switch writes him
        host.launch();
        host.waitForMirrored("79001234567");
        push("3", "79001234567", "");
        // A second identical push must not add a notification. One remains, titled with the
        // phone-book name, even though the push gives only the digits.
        push("3", "79001234567", "");
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("Pavel", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void bootOpensTheMainScreenOnlyWithAutostartSet() {
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.run(100);
        // Without autostart, the boot broadcast leaves no activity on top.
        assertNull(host.top());
        // commit makes the flag visible before the second broadcast is sent.
        host.app.getSharedPreferences("DialerPref", 0).edit().putInt("autostart", 1).commit();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.waitFor(DialPadActivity.class, 20000);
    }

    @Test
    public void theBadgeFollowsTheUnreadMessages() {
        host.launch();
        host.waitFor(DialPadActivity.class, 20000);
        push("4", "", "s1");
        // Each push carries its own CallID (s1, then s2), and the badge text counts up with them
        // from 1 to 2; AppReset.refresh is called after each push, before the wait.
        AppReset.refresh();
        host.waitUntil("a badge of 1", () -> badge("Chats (1)"), 10000);
        push("4", "", "s2");
        AppReset.refresh();
        host.waitUntil("a badge of 2", () -> badge("Chats (2)"), 10000);
    }
}
