/*
 * Runs the app's DialerService under Robolectric against a SwitchServer on the loopback address,
 * signed in as A through the "DialerPref" preferences, and plays B with a plain UDP socket. A
 * daemon thread queues every datagram B receives and answers each MESSAGE with a 200 OK. await
 * takes from that queue and waitFor polls database or key state, and both idle the main looper so
 * the service's posted work runs. The tests fetch B's public key and a group's keys from the
 * switch, rebuild the messages table from the switch's history after the schema is reset, and
 * receive a file offered in an INVITE.
 */
package com.elvalio.itelmobiledialer.e2eencryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.filetransfer.FileSender;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.history.HistoryRequestSender;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.Accounts;
import standin.Nonces;
import standin.SwitchServer;

/**
 * Key exchange, history and files between the app (2001, registered by its DialerService) and a
 * second user (2002, a plain SIP endpoint) through the switch stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerExchangeTest {
    static final String CRLF = "\r\n", A = "2001", B = "2002";
    private SwitchServer switchServer;
    private Application app;
    private DatagramSocket peer;
    /**
     * Filled by the reader thread and drained by await on the test thread, hence a thread-safe
     * queue.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The switch's real port is read back through port() wherever it is needed.
        switchServer = new SwitchServer(0);
        Accounts.put(A, "pa");
        Accounts.put(B, "pb");
        // Written before the service starts, so it registers as A at this switch.
        app.getSharedPreferences("DialerPref", 0).edit().putString("username", A).putString("password", "pa")
                .putString("switch_ip", "127.0.0.1").putString("switch_port", String.valueOf(switchServer.port())).commit();
        Robolectric.buildService(DialerService.class).create().startCommand(0, 1);
        // B's socket is opened only after A is registered.
        waitFor(() -> switchServer.isRegistered(A));
        // Port 0 binds any free local port; request puts that port in Via, so the switch sends B's
        // traffic here.
        peer = new DatagramSocket(0);
        Thread reader = new Thread(() -> {
            // 65535 bytes holds any UDP datagram; the buffer is reused, so each packet is turned
            // into a String before the next receive.
            byte[] buffer = new byte[65535];
            while (!peer.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                    peer.receive(p);
                    String message = new String(buffer, 0, p.getLength(), StandardCharsets.UTF_8);
                    // The reply below copies the headers between the request line and the blank
                    // line, keeping the last CRLF through the +2, drops Content-Length and
                    // Content-Type, and adds Content-Length: 0. A MESSAGE with Via, From, To,
                    // Call-ID, CSeq, Content-Type and the body "hello" thus becomes a 200 OK with
                    // the same Via to CSeq lines and no body.
                    received.add(message);
                    // messages are answered, as the app answers them
                    if (message.startsWith("MESSAGE")) send("SIP/2.0 200 OK" + CRLF + message.substring(message.indexOf(CRLF) + 2, message.indexOf(CRLF + CRLF) + 2)
                            .replaceAll("(?m)^Content-(Length|Type):.*\r\n", "") + "Content-Length: 0" + CRLF + CRLF);
                } catch (Exception e) {
                    // Closing the socket in stop makes receive throw, which ends the thread here.
                    return;
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    @After
    public void stop() {
        peer.close();
        switchServer.stop();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails with "timed out" after 20 seconds; each round idles the main looper, then sleeps
        // 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void send(String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        peer.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", switchServer.port())));
    }

    /**
     * Messages that do not start with the prefix are taken off the queue and dropped, so a later
     * await cannot see them.
     */
    private String await(String start) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            String message = received.poll(50, TimeUnit.MILLISECONDS);
            if (message != null && message.startsWith(start)) return message;
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no " + start);
    }

    private static String header(String message, String name) {
        // Matches the name case-sensitively at the start of a line and returns the trimmed value
        // after the colon, or "" when no line matches.
        for (String line : message.split(CRLF)) if (line.startsWith(name + ":")) return line.substring(name.length() + 1).trim();
        return "";
    }

    /**
     * Always sent as B with a fixed tag; Content-Length counts characters, which equals bytes for
     * the ASCII bodies used here.
     */
    private String request(String method, String to, String callId, String headers, String body) {
        return method + " sip:" + to + "@127.0.0.1 SIP/2.0" + CRLF + "Via: SIP/2.0/UDP 127.0.0.1:" + peer.getLocalPort() + CRLF
                + "From: <sip:" + B + "@127.0.0.1>;tag=peer" + CRLF + "To: <sip:" + to + "@127.0.0.1>" + CRLF + "Call-ID: " + callId + CRLF
                + "CSeq: 1 " + method + CRLF + headers + "Content-Length: " + body.length() + CRLF + CRLF + body;
    }

    /** B registers; with e2eKey it publishes that public key and seed as the app does. */
    private void register(String e2eKey) throws Exception {
        String headers = "Expires: 600" + CRLF + (e2eKey == null ? "" : "X-iTelE2EKey: " + e2eKey + CRLF);
        // The first REGISTER has no credentials and draws a 401 whose WWW-Authenticate carries the
        // nonce.
        send(request("REGISTER", B, "reg" + B, headers, ""));
        // The regex keeps only the quoted nonce value.
        String nonce = header(await("SIP/2.0 401"), "WWW-Authenticate").replaceAll(".*nonce=\"([^\"]*)\".*", "$1");
        send(request("REGISTER", B, "reg" + B, headers + "Authorization: Digest username=\"" + B + "\", nonce=\"" + nonce
                + "\", response=\"" + Nonces.digest(nonce, B, "pb") + "\"" + CRLF, ""));
        await("SIP/2.0 200");
    }

    /**
     * Returns the number of rows the query yields; the cursor is closed afterwards.
     */
    private int count(String sql, String... args) {
        try (Cursor c = DataHelper.getInstance(app).dbHelper.getReadableDatabase().rawQuery(sql, args)) {
            return c.getCount();
        }
    }

    @Test
    public void aKeyRequestedFromTheSwitchEncryptsWhatOnlyItsOwnerReads() throws Exception {
        KeyPair keys = End2EndEncryption.newKeyPair();
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        String privateKey = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()), seed = "c2VlZA==";
        // Published as the key followed by ;seed= and the seed, the form the app uses.
        register(publicKey + ";seed=" + seed);
        // Makes the service fetch B's keys from the switch.
        DialerService.instance.addSubscriber(B);
        waitFor(() -> DataHelper.getInstance(app).hasSubscriberKeys(B));

        SIPProvider.getInstance().sendMessage(B, "meet at noon", false, 1, 0);
        String message = await("MESSAGE");
        // The encrypted body is everything after the blank line, taken as ASCII bytes.
        byte[] body = message.substring(message.indexOf(CRLF + CRLF) + 4).getBytes(StandardCharsets.US_ASCII);
        // B's private key and seed recover the plain text.
        assertEquals("meet at noon", new String(End2EndEncryption.decrypt(body, privateKey, seed), StandardCharsets.UTF_8));
        // a key that does not match opens nothing
        assertEquals(0, End2EndEncryption.decrypt(body, E2EKeyStore.decryptKey, E2EKeyStore.secretKey).length);

        // an encrypted group gets its keys from the switch for its members
        SIPProvider.getInstance().createGroup(B, "team", "0", 1);
        String subscribe = await("SUBSCRIBE");
        String groupId = subscribe.substring(subscribe.indexOf("sip:") + 4, subscribe.indexOf('@'));
        // Waits until the switch's answer has stored the group's private key.
        waitFor(() -> DataHelper.getInstance(app).getGroupKeys(groupId).groupPrivateKey != null);
        ContactKeys group = DataHelper.getInstance(app).getGroupKeys(groupId);
        // Sealed with the group's buddy public key and opened with the group private key, so the
        // two stored keys form one pair.
        byte[] sealed = End2EndEncryption.encrypt("to the team".getBytes(), group.buddyPublicKey, group.buddySeed);
        assertEquals("to the team", new String(End2EndEncryption.decrypt(sealed, group.groupPrivateKey, group.buddySeed)));
    }

    @Test
    public void afterAReinstallTheMessagesComeBackFromTheSwitch() throws Exception {
        register(null);
        // a confide message that Bob withdrew: the history gives it first, as a status entry that hides none after it
        String confide = "X-iTelInfo: e2e=0;CC=1;OCID=c1@127.0.0.1;" + CRLF;
        send(request("MESSAGE", A, "c1@127.0.0.1", confide + "Content-Type: text/plain" + CRLF, "for your eyes only"));
        send(request("MESSAGE", A, "c1@127.0.0.1", "X-iTelEditCount: -1" + CRLF + confide, ""));
        // An outgoing message, expected as messagetype 0; await consumes the copy B receives.
        SIPProvider.getInstance().sendMessage(B, "sent before", false, 0, 0);
        await("MESSAGE");
        send(request("MESSAGE", A, "h1@127.0.0.1", "Timestamp: " + System.currentTimeMillis() + CRLF
                + "X-iTelInfo: e2e=0;OCID=h1@127.0.0.1;" + CRLF + "Content-Type: text/plain" + CRLF, "received before"));
        waitFor(() -> count("select * from messages where messagecontent=?", "received before") == 1);

        // Resetting the schema empties the messages table, as checked next.
        DataHelper.getInstance(app).initSchema();
        assertEquals(0, count("select * from messages"));
        // The history comes back from the switch through the running service.
        HistoryRequestSender.sendMainHistoryRequest(app, -1L);
        // B's rows are expected to settle at two, the sent and the received message, which are
        // checked one by one next.
        waitFor(() -> count("select * from messages where number=?", B) == 2);
        assertEquals(1, count("select * from messages where messagecontent=? and messagetype=0", "sent before"));
        assertEquals(1, count("select * from messages where messagecontent=? and messagetype=1 and callerid=?", "received before", "h1@127.0.0.1"));
    }

    @Test
    public void aFileOfferedThroughTheSwitchArrivesWhole() throws Exception {
        register(null);
        // 40 KiB plus 5 bytes, so the size is not a whole number of KiB; the fixed seed 3 gives
        // the same content on every run.
        byte[] content = new byte[40 * 1024 + 5];
        new Random(3).nextBytes(content);
        File file = File.createTempFile("offer", ".bin");
        Files.write(file.toPath(), content);
        // Listens on a local port, which the INVITE advertises to the app in the addr field of
        // X-iTelFile.
        FileSender sender = new FileSender(file);
        send(request("INVITE", A, "f1@127.0.0.1", "Subject: holiday" + CRLF + "X-iTelFile: " + file.getName() + ";size="
                + file.length() + ";addr=127.0.0.1:" + sender.getLocalPort() + CRLF, ""));
        // The sender runs on its own thread once the INVITE is out, while waitFor keeps the main
        // looper turning.
        Thread thread = new Thread(sender);
        thread.start();
        // A delivery status of 200 on the row for this Call-ID marks the transfer as received.
        waitFor(() -> count("select * from messages where callerid=? and deliverystatus=200", "f1@127.0.0.1") == 1);
        thread.join(10000);
        // complete is read after join, once the sender has finished or ten seconds have passed.
        assertTrue(sender.complete);
        try (Cursor c = DataHelper.getInstance(app).dbHelper.getReadableDatabase()
                .rawQuery("select messagecontent, file_path from messages where callerid=?", new String[]{"f1@127.0.0.1"})) {
            c.moveToFirst();
            // The content wraps the path as sendFILE:{{{path:::::holiday}}}, with the INVITE's
            // subject after the colons; stripping both ends leaves the path.
            String path = c.getString(0).replace("sendFILE:{{{", "").replace(":::::holiday}}}", "");
            // the row's file, which its Retry looks for
            assertEquals(path, c.getString(1));
            assertArrayEquals(content, Files.readAllBytes(new File(path).toPath()));
        }
    }
}
