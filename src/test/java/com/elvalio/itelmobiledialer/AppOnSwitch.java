package com.elvalio.itelmobiledialer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import standin.Accounts;
import standin.Nonces;
import standin.SwitchServer;

/**
 * The app's user registered at the switch stand-in by its own DialerService, and the other users
 * there as plain SIP endpoints.
 */
public abstract class AppOnSwitch {
    public static final String CRLF = "\r\n";
    protected Application app;
    protected SwitchServer switchServer;
    private ServiceController<DialerService> service;

    /** Another user: a SIP endpoint registered at the switch that keeps what the switch sends it. */
    public final class Peer {
        public final String user;
        public final DatagramSocket socket = new DatagramSocket(0);
        final Queue<String> received = new ConcurrentLinkedQueue<>();

        public Peer(String user, String password) throws Exception {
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
                    + "From: <sip:" + user + "@127.0.0.1>;tag=" + user + CRLF + "To: <sip:" + user + "@127.0.0.1>" + CRLF
                    + "Call-ID: reg" + user + CRLF + "CSeq: 1 REGISTER" + CRLF + "Expires: 600" + CRLF;
            send(register + "Content-Length: 0" + CRLF + CRLF);
            String nonce = await("SIP/2.0 401", "").replaceAll("(?s).*nonce=\"([^\"]*)\".*", "$1");
            send(register + "Authorization: Digest username=\"" + user + "\", nonce=\"" + nonce + "\", response=\""
                    + Nonces.digest(nonce, user, password) + "\"" + CRLF + "Content-Length: 0" + CRLF + CRLF);
            await("SIP/2.0 200", "");
        }

        public void send(String text) throws Exception {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", switchServer.port())));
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
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return null;
        }

        public String await(String start, String text) throws Exception {
            String message = poll(start, text, 20000);
            assertTrue(user + " got no " + start + " with " + text + ", only " + received, message != null);
            return message;
        }
    }

    protected void register(String user) throws Exception {
        app = RuntimeEnvironment.getApplication();
        switchServer = new SwitchServer(0);
        Accounts.put(user, "pa");
        app.getSharedPreferences("DialerPref", 0).edit().putString("username", user).putString("password", "pa")
                .putString("switch_ip", "127.0.0.1").putString("switch_port", String.valueOf(switchServer.port())).commit();
        service = Robolectric.buildService(DialerService.class).create().startCommand(0, 1);
        waitFor(() -> SIPProvider.isRegistered);
    }

    @After
    public void stopApp() {
        SIPProvider.getInstance().shutdown(false);
        service.destroy();
        switchServer.stop();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
