package com.elvalio.itelmobiledialer.ims.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.AppOnSwitch;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.ims.chatHistory.ChatHistoriesHolderActivity;
import com.elvalio.itelmobiledialer.ims.chatHistory.ChatListTest;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatWindowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Accounts;

/**
 * A group of three made on the chat list's new-group screens, then renamed and a member taken
 * out from its chat's menu; the group's messages reach only the members left.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest extends AppOnSwitch {

    /** A request of Bob's to group id, as the app sends it. */
    private static void toGroup(Peer bob, String method, String groupId, String headers, String body) throws Exception {
        bob.send(method + " sip:" + groupId + "@127.0.0.1 SIP/2.0" + CRLF + "Via: SIP/2.0/UDP 127.0.0.1:" + bob.socket.getLocalPort() + CRLF
                + "From: <sip:" + B + "@127.0.0.1>;tag=bob" + CRLF + "To: <sip:" + groupId + "@127.0.0.1>" + CRLF
                + "Call-ID: " + method + groupId + "@127.0.0.1" + CRLF + "CSeq: 1 " + method + CRLF + "Timestamp: " + System.currentTimeMillis() + CRLF
                + "Event: Group Chat" + CRLF + headers + "X-iTelInfo: e2e=0" + CRLF + "Content-Length: " + body.length() + CRLF + CRLF + body);
    }

    /** Two groups that Bob makes with the app's user show once each on the chat list, the first one by its message. */
    @Test
    public void groupsMadeByAnotherUserShowOnceEach() throws Exception {
        ChatHistoriesHolderActivity chats = startOnChats(A);
        Peer bob = new Peer(B, "pb");
        toGroup(bob, "SUBSCRIBE", "1001", "Subject: first" + CRLF + "X-Members: " + A + CRLF, "");
        toGroup(bob, "SUBSCRIBE", "1002", "Subject: second" + CRLF + "X-Members: " + A + CRLF, "");
        host.waitUntil("both groups", () -> ChatListTest.rows(chats, 0).size() == 2, 20000);
        toGroup(bob, "MESSAGE", "1001", "X-GroupID: 1001" + CRLF + "Content-Type: text/plain" + CRLF, "hello group");
        host.waitUntil("the message", () -> ChatListTest.rows(chats, 0).contains("hello group"), 20000);
        assertEquals(2, ChatListTest.rows(chats, 0).size());
    }

    @Test
    public void aGroupOfThreeIsRenamedLosesAMemberAndTalksToTheRest() throws Exception {
        // Bob and Carol of the phone book both have the app
        Accounts.put(B, "pb");
        Accounts.put(C, "pc");
        startOnChats(A);
        // the profile tab has the app ask the switch which of the contacts use it
        host.tab(host.app.getString(R.string.tab_profile));
        host.tab(host.app.getString(R.string.tab_chats));
        Peer bob = new Peer(B, "pb"), carol = new Peer(C, "pc");
        host.tap("btnNewChat");
        host.tap("openChat");
        host.waitFor(CreateGroupActivity.class, 20000);
        host.waitUntil("Bob and Carol", () -> host.screen().contains("Bob") && host.screen().contains("Carol"), 20000);
        host.tap("Bob");
        host.tap("Carol");
        host.tap("group_done_field");
        host.waitFor(CreateGroupFinalizeActivity.class, 20000);
        host.type("group_group_name_field", "team");
        host.tap("group_done_field_2");
        String subscribe = bob.await("SUBSCRIBE", "Subject: team");
        carol.await("SUBSCRIBE", "Subject: team");
        String groupId = subscribe.substring(subscribe.indexOf("sip:") + 4, subscribe.indexOf('@'));
        // the conference screens read a group's id as a long
        Long.parseLong(groupId);

        // the new group's chat opens; once the switch names its creator, its menu edits it
        host.waitFor(ChatWindowActivity.class, 20000);
        host.waitUntil("the creator", () -> A.equals(DataHelper.getInstance(host.app).getGroupCreatorNumber(groupId)), 20000);
        host.tap("btnMenu");
        host.tap("addChatParty");
        host.waitFor(CreateGroupActivity.class, 20000);
        host.tap("group_done_field");
        CreateGroupFinalizeActivity editor = host.waitFor(CreateGroupFinalizeActivity.class, 20000);
        host.type("group_group_name_field", "crew");
        RecyclerView members = editor.findViewById(R.id.rvParticipants);
        for (int i = 0; i < members.getChildCount(); i++) {
            if (((TextView) members.getChildAt(i).findViewById(R.id.tvName)).getText().toString().contains("Carol")) {
                members.getChildAt(i).findViewById(R.id.ivRemove).performClick();
                break;
            }
        }
        host.tap("group_done_field_2");
        // the two changes may reach the switch in either order, so Carol may miss the new name
        bob.await("UPDATE", "Subject: \"crew");
        bob.await("UPDATE", "X-Members: " + C + CRLF);
        carol.await("UPDATE", "X-Members: " + C + CRLF);

        // back in the group's chat, what is sent reaches Bob and no longer Carol
        host.waitFor(ChatWindowActivity.class, 20000);
        host.type("etMessage", "hello crew");
        host.tap("ivSend");
        bob.await("MESSAGE", CRLF + CRLF + "hello crew");
        assertNull(carol.poll("MESSAGE", "", 1500));
    }
}
