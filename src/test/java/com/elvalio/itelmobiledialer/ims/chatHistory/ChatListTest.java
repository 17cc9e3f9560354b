package com.elvalio.itelmobiledialer.ims.chatHistory;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.AppOnSwitch;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.ims.chatWindow.controller.ChatController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The main screen's chats tab: a message that comes in through the switch stand-in shows under
 * All and App, a message scheduled in a chat under Future.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest extends AppOnSwitch {
    static final String A = "2001", B = "2002";

    /** The chat list as the main screen's chats tab shows it: the tab screen's parent is the main screen. */
    static ChatHistoriesHolderActivity openChats() {
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        ActivityController<ChatHistoriesHolderActivity> tab = Robolectric.buildActivity(ChatHistoriesHolderActivity.class);
        shadowOf(tab.get()).setParent(root);
        return tab.setup().get();
    }

    /** The last messages the rows of one page show. */
    static List<String> rows(ChatHistoriesHolderActivity chats, int page) {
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
    void receive(Peer peer, String callId, String text) throws Exception {
        peer.send("MESSAGE sip:" + A + "@127.0.0.1 SIP/2.0" + CRLF + "Via: SIP/2.0/UDP 127.0.0.1:" + peer.socket.getLocalPort() + CRLF
                + "From: <sip:" + peer.user + "@127.0.0.1>;tag=peer" + CRLF + "To: <sip:" + A + "@127.0.0.1>" + CRLF
                + "Call-ID: " + callId + CRLF + "CSeq: 1 MESSAGE" + CRLF + "Timestamp: " + System.currentTimeMillis() + CRLF
                + "X-iTelInfo: e2e=0;OCID=" + callId + ";" + CRLF + "Content-Type: text/plain" + CRLF
                + "Content-Length: " + text.length() + CRLF + CRLF + text);
    }

    @Test
    public void aNewMessageShowsUnderAllAndAppAndAScheduledOneUnderFuture() throws Exception {
        register(A);
        Peer bob = new Peer(B, "pb");
        ChatHistoriesHolderActivity chats = openChats();
        receive(bob, "m1@127.0.0.1", "hello from bob");
        waitFor(() -> rows(chats, 0).contains("hello from bob"));

        chats.findViewById(R.id.bubbleChats).performClick();
        waitFor(() -> rows(chats, 1).contains("hello from bob"));

        // written in Bob's chat to go out in an hour
        ChatController.getInstance().open(B, false, false);
        ChatController.getInstance().scheduleText("see you tomorrow", new Date(System.currentTimeMillis() + 3600000), false);
        chats.findViewById(R.id.futureChats).performClick();
        waitFor(() -> rows(chats, 2).toString().contains("see you tomorrow"));
        bob.socket.close();
    }
}
