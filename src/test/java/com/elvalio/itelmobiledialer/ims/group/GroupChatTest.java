package com.elvalio.itelmobiledialer.ims.group;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import standin.Accounts;
import standin.Nonces;
import standin.SwitchServer;

/**
 * A group of three made and changed on the group screens by the app's user (2001, registered by
 * its DialerService), with the two others (2002, 2003) plain SIP endpoints on the switch stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    static final String CRLF = "\r\n", A = "2001", B = "2002", C = "2003";
    private SwitchServer switchServer;
    private Application app;
    private Peer b, c;

    /** Another member: a SIP endpoint that keeps what the switch sends it. */
    final class Peer {
        final String user;
        final DatagramSocket socket = new DatagramSocket(0);
        final Queue<String> received = new ConcurrentLinkedQueue<>();

        Peer(String user, String password) throws Exception {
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

        void send(String text) throws Exception {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", switchServer.port())));
        }

        /** The first request or answer that starts so and holds text, or null when none comes in time. */
        String poll(String start, String text, long millis) throws Exception {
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

        String await(String start, String text) throws Exception {
            String message = poll(start, text, 20000);
            assertTrue(user + " got no " + start + " with " + text, message != null);
            return message;
        }
    }

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        switchServer = new SwitchServer(0);
        Accounts.put(A, "pa");
        app.getSharedPreferences("DialerPref", 0).edit().putString("username", A).putString("password", "pa")
                .putString("switch_ip", "127.0.0.1").putString("switch_port", String.valueOf(switchServer.port())).commit();
        Robolectric.buildService(DialerService.class).create().startCommand(0, 1);
        waitFor(() -> SIPProvider.isRegistered);
        b = new Peer(B, "pb");
        c = new Peer(C, "pc");
    }

    @After
    public void stop() {
        b.socket.close();
        c.socket.close();
        switchServer.stop();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private CreateGroupFinalizeActivity open(Intent intent) {
        return Robolectric.buildActivity(CreateGroupFinalizeActivity.class, intent.setClass(app, CreateGroupFinalizeActivity.class)
                .putExtra("group_type", 1).putExtra("IS_GROUP_CHAT_CREATOR", true)).setup().get();
    }

    @Test
    public void aGroupOfThreeIsRenamedLosesAMemberAndTalksToTheRest() throws Exception {
        // the contact picker hands the finalize screen the two contacts picked
        CreateGroupFinalizeActivity screen = open(new Intent().putExtra("SELECTED_LIST", new ArrayList<>(Arrays.asList(B, C))));
        ((EditText) screen.findViewById(R.id.group_group_name_field)).setText("team");
        screen.findViewById(R.id.group_done_field_2).performClick();
        String subscribe = b.await("SUBSCRIBE", "Subject: team");
        c.await("SUBSCRIBE", "Subject: team");
        String groupId = subscribe.substring(subscribe.indexOf("sip:") + 4, subscribe.indexOf('@'));
        // the switch's answer opens the new group's chat (storage permission first) and closes the screen
        waitFor(screen::isFinishing);
        // the group's details (its creator among them) come back from the switch
        waitFor(() -> A.equals(DataHelper.getInstance(app).getGroupCreatorNumber(groupId)));

        // the admin opens the group again, renames it and takes 2003 out
        ArrayList<String> members = new ArrayList<>(Arrays.asList(A, B, C));
        CreateGroupFinalizeActivity editor = open(new Intent().putExtra("CREATE", 0).putExtra("GROUP_ID", groupId)
                .putExtra("GROUP_NAME", "team").putExtra("SELECTED_LIST", members).putExtra("PREVIOUS_LIST", new ArrayList<>(members)));
        ((EditText) editor.findViewById(R.id.group_group_name_field)).setText("crew");
        RecyclerView rows = editor.findViewById(R.id.rvParticipants);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.tvName)).getText().toString().contains(C)) {
                rows.getChildAt(i).findViewById(R.id.ivRemove).performClick();
                break;
            }
        }
        editor.findViewById(R.id.group_done_field_2).performClick();
        for (Peer member : new Peer[]{b, c}) {
            member.await("UPDATE", "Subject: \"crew");
            member.await("UPDATE", "X-Members: " + C + CRLF);
        }

        // what the group's chat sends reaches 2002 and no longer 2003
        Intent message = new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                .putExtra("outgoinggroupmessage", new String[]{groupId, "hello crew", "1", "0"});
        LocalBroadcastManager.getInstance(app).sendBroadcast(message);
        b.await("MESSAGE", CRLF + CRLF + "hello crew");
        assertNull(c.poll("MESSAGE", "", 1500));
    }
}
