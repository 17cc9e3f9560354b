package com.elvalio.itelmobiledialer;

import static org.junit.Assert.assertTrue;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.ims.chatHistory.ChatHistoriesHolderActivity;
import com.elvalio.itelmobiledialer.ims.chatHistory.ChatListTest;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatWindowActivity;

import org.junit.After;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import standin.Accounts;
import standin.Nonces;

/**
 * The app started from the launcher (AppHost) by a user who signed up on this device before, and
 * the other users on its switch as plain SIP endpoints.
 */
public abstract class AppOnSwitch {
    public static final String CRLF = "\r\n";
    /** The app's user, and Bob and Carol of the phone book that ContactsTest gives the device. */
    public static final String A = "79123450001", B = "79123450002", C = "79123450003";
    protected AppHost host;

    /** Another user: a SIP endpoint registered at the switch that keeps what the switch sends it. */
    public final class Peer {
        public final String user;
        public final DatagramSocket socket = new DatagramSocket(0);
        final Queue<String> received = new ConcurrentLinkedQueue<>();

        public Peer(String user, String password) throws Exception {
            this(user, password, null);
        }

        /** name, when given, is the one the switch's directory knows the user by. */
        public Peer(String user, String password, String name) throws Exception {
            this.user = user;
            Accounts.put(user, password);
            Thread reader = new Thread(() -> {
                byte[] buffer = new byte[65535];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                        socket.receive(p);
                        received.add(new String(buffer, 0, p.getLength(), StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            reader.setDaemon(true);
            reader.start();
            String register = "REGISTER sip:127.0.0.1 SIP/2.0" + CRLF + "Via: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort() + CRLF
                    + "From: " + (name != null ? "\"" + name + "\" " : "") + "<sip:" + user + "@127.0.0.1>;tag=" + user + CRLF + "To: <sip:" + user + "@127.0.0.1>" + CRLF
                    + "Call-ID: reg" + user + CRLF + "CSeq: 1 REGISTER" + CRLF + "Expires: 600" + CRLF;
            send(register + "Content-Length: 0" + CRLF + CRLF);
            String nonce = await("SIP/2.0 401", "").replaceAll("(?s).*nonce=\"([^\"]*)\".*", "$1");
            send(register + "Authorization: Digest username=\"" + user + "\", nonce=\"" + nonce + "\", response=\""
                    + Nonces.digest(nonce, user, password) + "\"" + CRLF + "Content-Length: 0" + CRLF + CRLF);
            await("SIP/2.0 200", "");
        }

        public void send(String text) throws Exception {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", host.switchServer.port())));
        }

        /** The first request or answer that starts so and holds text, or null when none comes in time. */
        public String poll(String start, String text, long millis) throws Exception {
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                for (String message : received) {
                    if (message.startsWith(start) && message.contains(text)) {
                        received.remove(message);
                        return message;
                    }
                }
                host.run(20);
            }
            return null;
        }

        public String await(String start, String text) throws Exception {
            String message = poll(start, text, 20000);
            assertTrue(user + " got no " + start + " with " + text + ", only " + received, message != null);
            return message;
        }
    }

    /** Starts the app as user (a Russian number, +7) and opens the main screen's chats tab; a host made before keeps its settings. */
    protected ChatHistoriesHolderActivity startOnChats(String user) throws Exception {
        if (host == null) host = new AppHost();
        Accounts.put(user, "pa");
        host.app.getSharedPreferences("DialerPref", 0).edit().putString("username", user).putString("password", "pa")
                .putInt("user_country_code", 7).commit();
        host.grantAll().launch();
        host.waitUntil("registration", () -> host.switchServer.isRegistered(user), 20000);
        host.tab(host.app.getString(R.string.tab_chats));
        return (ChatHistoriesHolderActivity) host.top();
    }

    /** Peer writes text to the app's user; its row on the chat list opens the chat window. */
    protected ChatWindowActivity openChat(ChatHistoriesHolderActivity chats, Peer peer, String callId, String text) throws Exception {
        ChatListTest.receive(peer, callId, text);
        host.waitUntil(peer.user + "'s chat", () -> ChatListTest.rows(chats, 0).contains(text), 20000);
        host.tap(text);
        return host.waitFor(ChatWindowActivity.class, 20000);
    }

    @After
    public void stopApp() throws Exception {
        host.stop();
    }
}
