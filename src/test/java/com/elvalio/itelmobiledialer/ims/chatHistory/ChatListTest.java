package com.elvalio.itelmobiledialer.ims.chatHistory;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.AppOnSwitch;
import com.elvalio.itelmobiledialer.ims.chatWindow.controller.ChatController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The main screen's chats tab: a message that comes in through the switch stand-in shows under
 * All and App, a message scheduled in a chat under Future.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest extends AppOnSwitch {
    /** The last messages the rows of one page show. */
    public static List<String> rows(ChatHistoriesHolderActivity chats, int page) {
        List<String> texts = new ArrayList<>();
        View view = chats.fragments.get(page).getView();
        RecyclerView list = view == null ? null : view.findViewById(R.id.ims_history);
        // an empty list is hidden behind its placeholder
        for (int i = 0; list != null && list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.tvLastMessage)).getText().toString());
        }
        return texts;
    }

    /** Peer sends the app's user a text through the switch. */
    public static void receive(Peer peer, String callId, String text) throws Exception {
        peer.send("MESSAGE sip:" + A + "@127.0.0.1 SIP/2.0" + CRLF + "Via: SIP/2.0/UDP 127.0.0.1:" + peer.socket.getLocalPort() + CRLF
                + "From: <sip:" + peer.user + "@127.0.0.1>;tag=peer" + CRLF + "To: <sip:" + A + "@127.0.0.1>" + CRLF
                + "Call-ID: " + callId + CRLF + "CSeq: 1 MESSAGE" + CRLF + "Timestamp: " + System.currentTimeMillis() + CRLF
                + "X-iTelInfo: e2e=0;OCID=" + callId + ";" + CRLF + "Content-Type: text/plain" + CRLF
                + "Content-Length: " + text.length() + CRLF + CRLF + text);
    }

    @Test
    public void aNewMessageShowsUnderAllAndAppAndAScheduledOneUnderFuture() throws Exception {
        ChatHistoriesHolderActivity chats = startOnChats(A);
        Peer bob = new Peer(B, "pb");
        receive(bob, "m1@127.0.0.1", "hello from bob");
        host.waitUntil("the message under All", () -> rows(chats, 0).contains("hello from bob"), 20000);

        host.tap("bubbleChats");
        host.waitUntil("the message under App", () -> rows(chats, 1).contains("hello from bob"), 20000);

        // written in Bob's chat to go out in an hour
        ChatController.getInstance().open(B, false, false);
        ChatController.getInstance().scheduleText("see you tomorrow", new Date(System.currentTimeMillis() + 3600000), false);
        host.tap("futureChats");
        host.waitUntil("the scheduled message under Future", () -> rows(chats, 2).toString().contains("see you tomorrow"), 20000);
        bob.socket.close();
    }
}
