package com.elvalio.itelmobiledialer.ims;

import com.elvalio.itelmobiledialer.AppOnSwitch;
import com.elvalio.itelmobiledialer.ims.chatHistory.ChatHistoriesHolderActivity;
import com.elvalio.itelmobiledialer.ims.chatHistory.ChatListTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Forwarding, from the app's start: a message of Bob's chat, long-pressed and forwarded to Carol on the
 * forward screen, reaches Carol through the switch.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageForwardTest extends AppOnSwitch {

    @Test
    public void aMessageOfBobsChatIsForwardedToCarol() throws Exception {
        ChatHistoriesHolderActivity chats = startOnChats(A);
        Peer bob = new Peer(B, "pb"), carol = new Peer(C, "pc");
        // Carol wrote before, so the forward screen's recent chats hold her
        ChatListTest.receive(carol, "c1@127.0.0.1", "hi from carol");
        host.waitUntil("Carol's chat", () -> ChatListTest.rows(chats, 0).contains("hi from carol"), 20000);
        openChat(chats, bob, "b1@127.0.0.1", "meet at six");
        host.waitUntil("Bob's message", () -> host.screen().contains("meet at six"), 20000);

        host.view("meet at six").performLongClick();
        host.tap("ivForward");
        host.waitFor(MessageForwardActivity.class, 20000);
        host.waitUntil("Carol's chat", () -> host.screen().contains("hi from carol"), 20000);
        host.tap("Carol");
        carol.await("MESSAGE", CRLF + CRLF + "meet at six");
        // Carol's chat in the list shows it as sent, Bob's as it was
        host.back();
        host.waitUntil("the forward in Carol's chat", () -> ChatListTest.rows(chats, 0).equals(Arrays.asList("You: meet at six", "meet at six")), 20000);
        bob.socket.close();
        carol.socket.close();
    }
}
