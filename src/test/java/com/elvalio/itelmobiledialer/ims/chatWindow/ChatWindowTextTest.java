package com.elvalio.itelmobiledialer.ims.chatWindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.AppOnSwitch;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.ims.chatHistory.ChatHistoriesHolderActivity;
import com.elvalio.itelmobiledialer.ims.confide.ConfidePreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The chat window with Bob, opened from the chat list after the app's start: text, messages
 * scheduled for later, burning and confide messages.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatWindowTextTest extends AppOnSwitch {
    private ChatWindowActivity chat;

    /** The rows of the chat window that show a text, by that text. */
    private List<View> rows() {
        List<View> rows = new ArrayList<>();
        RecyclerView list = chat.findViewById(R.id.rvMessages);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.tvMessage);
            if (text != null && text.getVisibility() == View.VISIBLE) rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private View row(String text) {
        for (View row : rows())
            if (((TextView) row.findViewById(R.id.tvMessage)).getText().toString().equals(text)) return row;
        return null;
    }

    private boolean taken(String text) {
        try (Cursor c = DataHelper.getInstance(host.app).dbHelper.getReadableDatabase()
                .rawQuery("SELECT * FROM messages WHERE messagecontent = ? AND deliverystatus = 100", new String[]{text})) {
            return c.getCount() == 1;
        }
    }

    /** Long-presses a message, which selects it. */
    private void select(String text) {
        row(text).findViewById(R.id.row).performLongClick();
        host.run(100);
    }

    /** A request from peer to the app through the switch. */
    private static void request(Peer peer, String method, String callId, String headers, String body) throws Exception {
        peer.send(method + " sip:" + A + "@127.0.0.1 SIP/2.0" + CRLF + "Via: SIP/2.0/UDP 127.0.0.1:" + peer.socket.getLocalPort() + CRLF
                + "From: <sip:" + peer.user + "@127.0.0.1>;tag=peer" + CRLF + "To: <sip:" + A + "@127.0.0.1>" + CRLF
                + "Call-ID: " + callId + CRLF + "CSeq: 1 " + method + CRLF + "Timestamp: " + System.currentTimeMillis() + CRLF
                + headers + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + CRLF + CRLF + body);
    }

    /** An UPDATE from Bob to the app: X-Status typing, or read for one of the app's messages. */
    private static void update(Peer peer, String callId, String status) throws Exception {
        request(peer, "UPDATE", callId, "X-Status: " + status + CRLF, "");
    }

    /** A text from Bob whose X-iTelInfo goes on with info and which has more headers. */
    private static void message(Peer peer, String callId, String info, String headers, String text) throws Exception {
        request(peer, "MESSAGE", callId, "X-iTelInfo: e2e=0;" + info + "OCID=" + callId + ";" + CRLF + headers + "Content-Type: text/plain" + CRLF, text);
    }

    /** Bob's phone answers a request of the app, as the app answers his. */
    private static void ok(Peer peer, String request) throws Exception {
        StringBuilder answer = new StringBuilder("SIP/2.0 200 OK" + CRLF);
        for (String line : request.substring(0, request.indexOf(CRLF + CRLF)).split(CRLF))
            if (line.matches("(Via|From|To|Call-ID|CSeq): .*")) answer.append(line).append(CRLF);
        peer.send(answer + "Content-Length: 0" + CRLF + CRLF);
    }

    private static String callId(String message) {
        return message.replaceAll("(?s).*\r\nCall-ID: ([^\r]*)\r\n.*", "$1");
    }

    /** Starts the app, has Bob write to it and opens his chat from the chat list. */
    private Peer openBobsChat() throws Exception {
        ChatHistoriesHolderActivity chats = startOnChats(A);
        Peer bob = new Peer(B, "pb");
        chat = openChat(chats, bob, "m1@127.0.0.1", "hello from bob");
        host.waitUntil("Bob's text", () -> row("hello from bob") != null, 20000);
        return bob;
    }

    /** Types text and picks a time some minutes on in the schedule dialog. */
    private void schedule(String text, int minutes) {
        host.type("etMessage", text);
        host.tap("ivSchedule");
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, minutes);
        ((DatePicker) host.view("datePicker")).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        host.tap("time_button");
        TimePicker time = (TimePicker) host.view("timePicker");
        time.setHour(at.get(Calendar.HOUR_OF_DAY));
        time.setMinute(at.get(Calendar.MINUTE));
        host.tap("done_button");
    }

    @Test
    public void textIsSentReceivedEditedDeletedQuotedTypedAndSeen() throws Exception {
        Peer bob = openBobsChat();
        // the open chat tells Bob his message was read
        assertTrue(bob.await("UPDATE", "Call-ID: m1@127.0.0.1").contains("X-Status: read"));

        // an empty message is refused
        host.type("etMessage", "  ");
        host.tap("ivSend");
        assertEquals(chat.getString(R.string.cannotSendEmptyMessage), ShadowToast.getTextOfLatestToast());

        host.type("etMessage", "hello bob");
        host.tap("ivSend");
        String first = bob.await("MESSAGE", "");
        assertTrue(first.contains(CRLF + CRLF + "hello bob"));
        String sent = callId(first);
        host.waitUntil("the sent text", () -> row("hello bob") != null, 20000);

        // Bob types, then reads it
        update(bob, "t1@127.0.0.1", "typing");
        host.waitUntil("Bob typing", () -> chat.<TextView>findViewById(R.id.tvTyping).getText().toString().equals(chat.getString(R.string.typing)), 20000);
        update(bob, sent, "read");
        host.waitUntil("the seen mark", () -> shadowOf(((ImageView) row("hello bob").findViewById(R.id.ivStatus)).getDrawable()).getCreatedFromResId() == R.drawable.seen, 20000);

        // an edit reaches Bob under the message's Call-ID with its edit count; an empty one is refused
        select("hello bob");
        host.tap("ivEdit");
        host.type("message", "");
        host.tap("done_button");
        host.type("message", "hello again bob");
        host.tap("done_button");
        String edit = bob.await("MESSAGE", "X-iTelEditCount: 1");
        assertEquals(sent, callId(edit));
        assertTrue(edit.contains(CRLF + CRLF + "hello again bob"));
        host.waitUntil("the edited text", () -> row("hello again bob") != null && row("hello bob") == null, 20000);

        // a reply carries the quoted message
        select("hello from bob");
        host.tap("ivReply");
        host.type("etMessage", "a reply");
        host.tap("ivSend");
        String reply = bob.await("MESSAGE", CRLF + CRLF + "a reply");
        assertTrue(reply.contains("msgoriginator=" + B + ";QCID=m1@127.0.0.1"));
        host.waitUntil("the reply", () -> row("a reply") != null, 20000);

        // deleted for everyone, Bob gets edit count -1 and the row says so
        select("hello again bob");
        host.tap("ivDelete");
        host.tap(chat.getString(R.string.delete_for_everyone));
        host.tap(chat.getString(R.string.yes_button));
        assertEquals(sent, callId(bob.await("MESSAGE", "X-iTelEditCount: -1")));
        host.waitUntil("the deleted mark", () -> row(chat.getString(R.string.youDeletedThisMessage)) != null, 20000);

        // one's own message quoted is the user's
        select("a reply");
        host.tap("ivReply");
        host.type("etMessage", "about mine");
        host.tap("ivSend");
        assertTrue(bob.await("MESSAGE", CRLF + CRLF + "about mine").contains("msgoriginator=" + A + ";QCID=" + callId(reply)));

        // deleted for me, the row goes and Bob hears of no delete (he still gets the app's resends until he answers)
        select("a reply");
        host.tap("ivDelete");
        host.tap(chat.getString(R.string.delete_for_myself));
        host.tap(chat.getString(R.string.yes_button));
        host.waitUntil("the row gone", () -> row("a reply") == null, 20000);
        assertNull(bob.poll("MESSAGE", "X-iTelEditCount: -1" + CRLF + "X-iTelInfo: e2e=0;msgoriginator=" + A + ";OCID=" + callId(reply) + ";", 2000));
        bob.socket.close();
    }

    /** Bob's message, once reported read, stays read through the history that the chat list fetches. */
    @Test
    public void aReadMessageIsReportedOnce() throws Exception {
        Peer bob = openBobsChat();
        ok(bob, bob.await("UPDATE", "Call-ID: m1@127.0.0.1"));
        BooleanSupplier synced = host.heard("GENERIC_HISTORY_RECEIVED_ACTION");
        host.back();
        host.waitUntil("the history", synced, 20000);
        // the resends of the first read mark, sent before Bob's answer came
        while (bob.poll("UPDATE", "Call-ID: m1@127.0.0.1", 200) != null) ;
        host.tap("hello from bob");
        host.waitFor(ChatWindowActivity.class, 20000);
        assertNull(bob.poll("UPDATE", "Call-ID: m1@127.0.0.1", 3000));
        bob.socket.close();
    }

    @Test
    public void aScheduledMessageGoesOutAtItsTimeAndACancelledOneNever() throws Exception {
        Peer bob = openBobsChat();
        schedule("see you later", 2);
        schedule("never mind", 2);
        host.tap("btnScheduled");
        host.waitUntil("both scheduled", () -> row("see you later") != null && row("never mind") != null, 20000);
        // the switch takes each at once (100 Trying): its row shows so
        host.waitUntil("both taken", () -> taken("see you later") && taken("never mind"), 20000);
        select("never mind");
        host.tap("ivDelete");
        host.tap(chat.getString(R.string.yes_button));
        host.waitUntil("the cancelled one gone", () -> row("never mind") == null, 20000);
        assertNull(bob.poll("MESSAGE", "see you later", 1000));

        // three minutes on, the switch sends what is due
        host.switchServer.clock = Clock.offset(Clock.systemUTC(), Duration.ofMinutes(3));
        bob.await("MESSAGE", CRLF + CRLF + "see you later");
        assertNull(bob.poll("MESSAGE", "never mind", 2000));
        bob.socket.close();
    }

    @Test
    public void aBurnMessageGoesAfterItsTimeAndAConfideOneShowsOnce() throws Exception {
        Peer bob = openBobsChat();
        // the next message the app sends carries the burn time picked, 5 s
        host.tap("ivBurn");
        ((AlertDialog) host.dialog()).getListView().performItemClick(null, 0, 0);
        host.type("etMessage", "this burns");
        host.tap("ivSend");
        assertTrue(bob.await("MESSAGE", CRLF + CRLF + "this burns").contains("X-iTelBurnAfter: 5"));

        // Bob's burning message goes from the open chat once its time is up
        long sent = System.currentTimeMillis();
        message(bob, "b1@127.0.0.1", "", "X-iTelBurnAfter: 5" + CRLF, "burns soon");
        host.waitUntil("the burning message", () -> row("burns soon") != null, 20000);
        ok(bob, bob.await("UPDATE", "Call-ID: b1@127.0.0.1"));
        host.waitUntil("the burnt message gone", () -> row("burns soon") == null, 20000);
        assertTrue(System.currentTimeMillis() - sent >= 5000);

        // Bob's confide message hides its text in the chat; opened, it shows once (a rotation keeps
        // it), is reported read and goes
        String confide = chat.getString(R.string.confide);
        message(bob, "c1@127.0.0.1", "CC=1;", "", "for your eyes only");
        host.waitUntil("the confide message", () -> host.screen().contains(confide), 20000);
        assertFalse(host.screen().contains("for your eyes only"));
        host.tap(confide);
        host.waitFor(ConfidePreviewActivity.class, 20000);
        host.view("for your eyes only");
        bob.await("UPDATE", "Call-ID: c1@127.0.0.1");
        host.rotate();
        host.view("for your eyes only");
        host.tap("close");
        host.waitFor(ChatWindowActivity.class, 20000);
        host.waitUntil("the confide message gone", () -> !host.screen().contains(confide), 20000);
        bob.socket.close();
    }
}
